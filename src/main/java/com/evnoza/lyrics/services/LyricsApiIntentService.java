/*
 * Turns action-tagged intents into HTTP GET requests against a single lyrics API endpoint and
 * reports each reply back through an optional ResultReceiver. onHandleIntent matches the intent's
 * action, builds a query string that starts with "?f=" followed by encoded extras, and hands it to
 * onActionGetInfo. onActionGetInfo appends the query to BASE_URL, runs the request with 15-second
 * timeouts, and sends SUCCESS with the body or FAILURE with the exception type and message. The
 * app-URL action goes to onActionGetUrl instead, which also parses the reply as JSON and stores
 * its "appurl" value in App.Settings. As an IntentService, it handles intents one at a time on its
 * worker thread, so each request runs to completion before the next starts.
 */
package com.evnoza.lyrics.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.evnoza.lyrics.App;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LyricsApiIntentService extends IntentService {
  
   /**
    * An {@link IntentService} subclass for handling asynchronous task requests in
    * a service on a separate handler thread.
    */
   
   /* --[ CONSTANTS ]------------------------------------------------------- */
   
   public static final String BASE_URL = System.getProperty("lyrics.api.url", "http://api.songtext-service.example/lyrics_v2.php");
   
   /**
    * ACTION_GET_URL is the only action routed to onActionGetUrl; every other action builds a query
    * for onActionGetInfo.
    */
   public static final String ACTION_GET_URL = "com.evnoza.lyrics.intent.action.GET_URL";
   public static final String ACTION_SEND_CONTACT_US = "com.evnoza.lyrics.intent.action.SEND_CONTACT_US";
   
   public static final String ACTION_GET_FEATURED = "com.evnoza.lyrics.intent.action.GET_FEATURED";
   public static final String ACTION_GET_ARTIST_INFO = "com.evnoza.lyrics.intent.action.GET_ARTIST_INFO";
   public static final String ACTION_GET_ARTIST_BIO = "com.evnoza.lyrics.intent.action.GET_ARTIST_BIO";
   public static final String ACTION_GET_FAVORITES = "com.evnoza.lyrics.intent.action.GET_FAVORITES";
   public static final String ACTION_DELETE_FAVORITE = "com.evnoza.lyrics.intent.action.DELETE_FAVORITE";
   public static final String ACTION_ADD_FAVORITE = "com.evnoza.lyrics.intent.action.ADD_FAVORITE";
   public static final String ACTION_RATE_TRACK = "com.evnoza.lyrics.intent.action.RATE_TRACK";
   public static final String ACTION_GET_LYRICS = "com.evnoza.lyrics.intent.action.GET_LYRICS";
   public static final String ACTION_GET_SEARCH = "com.evnoza.lyrics.intent.action.GET_SEARCH";
   public static final String ACTION_GET_ARTIST_LIST_INFO = "com.evnoza.lyrics.intent.action.GET_ARTIST_LIST_INFO";
   public static final String ACTION_GET_ALBUM_LIST_INFO = "com.evnoza.lyrics.intent.action.GET_ALBUM_LIST_INFO";
   public static final String ACTION_GET_TRACK_LIST_INFO = "com.evnoza.lyrics.intent.action.GET_TRACK_LIST_INFO";
   public static final String ACTION_GET_NEWS_LIST = "com.evnoza.lyrics.intent.action.GET_NEWS_LIST";
   public static final String ACTION_UPDATE_TRAFFIC = "com.evnoza.lyrics.intent.action.UPDATE_TRAFFIC";
   public static final String ACTION_REQUEST_LYRICS = "com.evnoza.lyrics.intent.action.REQUEST_LYRICS";
   
   // defines for intent extras
   public static final String EXTRA_CALLBACK = "com.evnoza.lyrics.intent.extra.CALLBACK";

   /**
    * These are the result codes passed to ResultReceiver.send: a SUCCESS bundle carries
    * "response", and a FAILURE bundle carries "type" and "message".
    */
   public static final int SUCCESS = 1;
   public static final int FAILURE = 2;
   
   /* --[ CONSTRUCTORS ]---------------------------------------------------- */
   public LyricsApiIntentService() {
       // This name labels the worker thread that IntentService creates to run onHandleIntent.
       super("LyricsApiIntentService");
   }

   /* --[ EXECUTOR ]-------------------------------------------------------- */
   Executor executor = Executors.newFixedThreadPool(1);
   
   /* --[ OVERRIDES ]------------------------------------------------------- */
   @Override
   protected void onHandleIntent(Intent intent)
   {
	   // An action that matches none of the branches is dropped without a request or a callback.
	   String action = intent.getAction();
	   if (action.equals(ACTION_GET_URL)) {
		   onActionGetUrl(intent);
	   } else if (action.equals(ACTION_SEND_CONTACT_US)) {
		   String email = intent.getStringExtra("email");
		   String subject = intent.getStringExtra("subject");
		   String body = intent.getStringExtra("body");
		   
		   StringBuilder queryBuilder = new StringBuilder();
		   queryBuilder.append("?f=contact");
		   if (email != null) {
			   queryBuilder.append("&e=");
			   queryBuilder.append(URLEncoder.encode(email));
		   }
		   if (subject != null) {
			   queryBuilder.append("&s=");
			   queryBuilder.append(URLEncoder.encode(subject));
		   }
		   if (body != null) {
			   queryBuilder.append("&b=");
			   queryBuilder.append(URLEncoder.encode(body));
		   }
		   
		   String query = queryBuilder.toString();
		   onActionGetInfo(intent, query);
	   } else if (action.equals(ACTION_GET_FEATURED)) {
		   String query = "?f=featured";
		   onActionGetInfo(intent, query);
	   } else if (action.equals(ACTION_GET_ARTIST_INFO)) {
		   // Either id may be absent. With only artistID "42", the query is "?f=artist&ai=42".
		   String artistId = intent.getStringExtra("artistID");
		   String albumId = intent.getStringExtra("albumID");
		   
		   StringBuilder queryBuilder = new StringBuilder();
		   queryBuilder.append("?f=artist");
		   if (artistId != null) {
			   queryBuilder.append("&ai=");
			   queryBuilder.append(Uri.encode(artistId));
		   }
		   if (albumId != null) {
			   queryBuilder.append("&al=");
			   queryBuilder.append(Uri.encode(albumId));
		   }
		   
		   String query = queryBuilder.toString();
		   onActionGetInfo(intent, query);
	   } else if (action.equals(ACTION_GET_ARTIST_BIO)) {
		   String artistId = intent.getStringExtra("artistID");
		   
		   StringBuilder queryBuilder = new StringBuilder();
		   queryBuilder.append("?f=bio");
		   if (artistId != null) {
			   queryBuilder.append("&ai=");
			   queryBuilder.append(Uri.encode(artistId));
		   }
		   
		   String query = queryBuilder.toString();
		   onActionGetInfo(intent, query);
	   } else if (action.equals(ACTION_GET_FAVORITES)) {
		   // Favourites are identified by the device key from App.Settings, not by any intent
		   // extra.
		   String query = "?f=getfavs&di=" + Uri.encode(App.Settings.getDeviceKey());
		   onActionGetInfo(intent, query);
	   } else if (action.equals(ACTION_DELETE_FAVORITE)) {
		   String favId = intent.getStringExtra("favId");
		   
		   // Without favId, no request is made and nothing is sent to the receiver.
		   if (favId != null) {
			   StringBuilder queryBuilder = new StringBuilder();
			   queryBuilder.append("?f=delfavs");
			   queryBuilder.append("&di=");
			   queryBuilder.append(Uri.encode(App.Settings.getDeviceKey()));
			   queryBuilder.append("&fi=");
			   queryBuilder.append(favId);
			   String query = queryBuilder.toString();
			   onActionGetInfo(intent, query);
		   }
	   } else if (action.equals(ACTION_ADD_FAVORITE)) {
		   String trackId = intent.getStringExtra("trackID");
		   String albumId = intent.getStringExtra("albumID");
		   String imageName = intent.getStringExtra("imageName");
		   String artistName = intent.getStringExtra("artistName");
		   String songTitle = intent.getStringExtra("songTitle");
		   String albumTitle = intent.getStringExtra("albumTitle");
		   
		   // Only trackID is checked. The other five extras are added to the query whether or not
		   // they were supplied.
		   if (trackId != null) {
			   String query = "?f=addfavs&di=" + Uri.encode(App.Settings.getDeviceKey()) +
					   "&ti=" + Uri.encode(trackId) + "&ai=" + Uri.encode(albumId) + "&ii=" + Uri.encode(imageName) +
					   "&ar=" + Uri.encode(artistName) + "&sn=" + Uri.encode(songTitle)
					   + "&al=" + Uri.encode(albumTitle);
			   onActionGetInfo(intent, query);
		   }
	   } else if (action.equals(ACTION_RATE_TRACK)) {
		   String ratingId = intent.getStringExtra("rating");
		   String trackId = intent.getStringExtra("trackID");

		   // Both the rating and the trackID must be present; otherwise no request or callback
		   // happens.
		   if (ratingId != null && trackId != null) {
			   StringBuilder queryBuilder = new StringBuilder();
			   queryBuilder.append("?f=rate");
			   queryBuilder.append("&ti=");
			   queryBuilder.append(Uri.encode(trackId));
			   queryBuilder.append("&ri=");
			   queryBuilder.append(ratingId);

			   String query = queryBuilder.toString();
			   onActionGetInfo(intent, query);
		   }
	   } else if (action.equals(ACTION_GET_LYRICS)) {
		   String albumId = intent.getStringExtra("albumID");
		   String trackId = intent.getStringExtra("trackID");

		   if (albumId != null && trackId != null) {
			   // The lyrics request always carries the fixed ah=1 flag and this device's key along
			   // with the track and album ids.
			   String query = "?f=lyrics&ah=1&ti=" + Uri.encode(trackId) + "&ai=" + Uri.encode(albumId) + "&di=" + Uri.encode(App.Settings.getDeviceKey());
			   onActionGetInfo(intent, query);
		   }
	   } else if (action.equals(ACTION_GET_SEARCH)) {
		   String searchType = intent.getStringExtra("type");
		   String searchTerm = intent.getStringExtra("searchTerm");

		   if (searchType != null && searchTerm != null) {
			   // The "type" extra is sent as st and the search term as ss. The fixed l=100
			   // parameter goes with every search.
			   String query = "?f=search&l=100&st=" + Uri.encode(searchType) + "&ss=" + Uri.encode(searchTerm);
			   onActionGetInfo(intent, query);
		   }
	   } else if (action.equals(ACTION_GET_ARTIST_LIST_INFO)) {
		   String query = "?f=artist_list";
		   onActionGetInfo(intent, query);
	   } else if (action.equals(ACTION_GET_ALBUM_LIST_INFO)) {
		   String query = "?f=album_list";
		   onActionGetInfo(intent, query);
	   } else if (action.equals(ACTION_GET_TRACK_LIST_INFO)) {
		   String query = "?f=track_list&di=" + Uri.encode(App.Settings.getDeviceKey());
		   onActionGetInfo(intent, query);
	   } else if (action.equals(ACTION_GET_NEWS_LIST)) {
		   String query = "?f=news_sources";
		   onActionGetInfo(intent, query);
	   } else if (action.equals(ACTION_UPDATE_TRAFFIC)) {
		   String trackId = intent.getStringExtra("trackID");
		   if (trackId != null) {
			   // Traffic counts are sent per track; a missing trackID skips the request.
			   String query = "?f=update_mobile_traffic_count&ti=" + Uri.encode(trackId);
			   onActionGetInfo(intent, query);
		   }
	   } else if (action.equals(ACTION_REQUEST_LYRICS)) {
		   String trackId = intent.getStringExtra("trackID");
		   if (trackId != null) {
			   // As with the other track actions, a missing trackID means nothing is sent.
			   String query = "?f=request_lyrics&ti=" + Uri.encode(trackId);
			   onActionGetInfo(intent, query);
		   }
	   }
   }

   protected void onActionGetUrl(Intent intent)
   {
	   // The receiver is optional. Without EXTRA_CALLBACK the request still runs and App.Settings
	   // is still updated, but no result is delivered.
	   Bundle extras = intent.getExtras();
	   ResultReceiver receiver = extras.getParcelable(EXTRA_CALLBACK);
	   
	   // The client uses default connection parameters, whereas onActionGetInfo sets 15-second
	   // limits.
	   HttpClient httpClient = new DefaultHttpClient();
       HttpGet request = new HttpGet();
       
       try {
    	   StringBuilder uri = new StringBuilder(BASE_URL);
    	   uri.append("?f=appurl");
    	   // URI parsing throws URISyntaxException if BASE_URL plus the query is not a valid URI;
    	   // this is reported as FAILURE.
    	   request.setURI(new URI(uri.toString()));
           HttpResponse response = httpClient.execute(request);
           HttpEntity entity = response.getEntity();
           
           // EntityUtils reads the whole response body into one string before parsing.
           String responseString = EntityUtils.toString(entity);
           // The reply must be a JSON object. Anything else raises JSONException, which leaves
           // App.Settings untouched and reports FAILURE with type "JSONException".
           JSONObject object = new JSONObject(responseString);
           
           // The stored app URL changes only when the key is present. A reply without it still
           // counts as SUCCESS.
           if (object.has("appurl")) {
        	   String url = object.getString("appurl");
        	   App.Settings.setAppUrl(url);
           }
           
           if (receiver != null) {
        	   Bundle result = new Bundle();
        	   // The receiver gets the parsed object serialized again with toString, not the raw
        	   // response text.
        	   result.putString("response", object.toString());
        	   receiver.send(SUCCESS, result);
           }
       } catch(URISyntaxException e) {
    	   if (receiver != null) {
    		   Bundle result = new Bundle();
    		   result.putString("type", "URISyntaxException");
    		   result.putString("message", e.getMessage());
    		   receiver.send(FAILURE, result);
    	   }
       } catch (ClientProtocolException e) {
    	   if (receiver != null) {
    		   Bundle result = new Bundle();
    		   result.putString("type", "ClientProtocolException");
    		   result.putString("message", e.getMessage());
    		   receiver.send(FAILURE, result);
    	   }
       } catch (IOException e) {
    	   if (receiver != null) {
    		   Bundle result = new Bundle();
    		   result.putString("type", "IOException");
    		   result.putString("message", e.getMessage());
    		   receiver.send(FAILURE, result);
    	   }
       } catch (JSONException e) {
    	   if (receiver != null) {
    		   Bundle result = new Bundle();
    		   result.putString("type", "JSONException");
    		   result.putString("message", e.getMessage());
    		   receiver.send(FAILURE, result);
    	   }
       }
   }
   
   protected void onActionGetInfo(Intent intent, String query)
   {
	   Bundle extras = intent.getExtras();
	   // As in onActionGetUrl, a missing callback just means the result is discarded after the
	   // request completes.
	   ResultReceiver receiver = extras.getParcelable(EXTRA_CALLBACK);
	   
	   final HttpParams httpParams = new BasicHttpParams();
	   // The connect timeout and the socket read timeout are both 15000 ms. A server that stalls
	   // past either limit raises an IOException, which is reported with type "IOException".
	   HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
	   HttpConnectionParams.setSoTimeout(httpParams, 15000);
	   HttpClient httpClient = new DefaultHttpClient(httpParams);
       HttpGet request = new HttpGet();
       
       try {
    	   StringBuilder uri = new StringBuilder(BASE_URL);
    	   uri.append(query);
    	   
    	   // The query is appended as given, so it must begin with "?" and already be encoded.
    	   // Every branch of onHandleIntent builds it that way, for example BASE_URL +
    	   // "?f=featured".
    	   request.setURI(new URI(uri.toString()));
           HttpResponse response = httpClient.execute(request);
           HttpEntity entity = response.getEntity();
           
           // The body is passed on unparsed, so a reply that is not JSON still arrives as SUCCESS,
           // and it is up to the caller to interpret it.
           String responseString = EntityUtils.toString(entity);

           if (receiver != null) {
        	   Bundle result = new Bundle();
        	   result.putString("response", responseString);
        	   receiver.send(SUCCESS, result);
           }
       } catch(URISyntaxException e) {
    	   if (receiver != null) {
    		   Bundle result = new Bundle();
    		   result.putString("type", "URISyntaxException");
    		   result.putString("message", e.getMessage());
    		   receiver.send(FAILURE, result);
    	   }
       } catch (ClientProtocolException e) {
    	   if (receiver != null) {
    		   Bundle result = new Bundle();
    		   result.putString("type", "ClientProtocolException");
    		   result.putString("message", e.getMessage());
    		   receiver.send(FAILURE, result);
    	   }
       } catch (IOException e) {
    	   if (receiver != null) {
    		   Bundle result = new Bundle();
    		   result.putString("type", "IOException");
    		   result.putString("message", e.getMessage());
    		   receiver.send(FAILURE, result);
    	   }
       }
   }
}
