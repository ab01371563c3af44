/*
 * Downloads an RSS feed and turns up to 15 of its item elements into NewsArticleInfo records
 * tagged with the source description. download opens the stream and hands it to parse, which sets
 * up a pull parser and calls readFeed. readFeed scans for item start tags, and readEntry reads
 * each item's children through the small per-tag readers. Those readers share readText and skip,
 * which leave the parser on each element's end tag. Results accumulate in the instance list, so
 * the cap and the returned list cover every call made on the same instance.
 */
package com.evnoza.lyrics.utilities;

import android.util.Log;
import android.util.Xml;

import com.flurry.android.FlurryAgent;
import com.evnoza.lyrics.App;
import com.evnoza.lyrics.values.NewsArticleInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RSSParser {
	String sourceURL;
	String source;
	/**
	 * Shared by download and readFeed and never cleared, so repeated download calls append to the
	 * same list.
	 */
	ArrayList<NewsArticleInfo> mNews = new ArrayList<NewsArticleInfo>();
	/**
	 * A null namespace makes each require call skip the namespace check, which fits namespace
	 * processing being turned off in parse.
	 */
	private static final String ns = null;
    
	public RSSParser(String url, String description) {
		sourceURL = url;
		source = description;
	}
	
	/**
	 * Any failure in connecting or parsing is logged, reported to Flurry when enabled, and
	 * swallowed. The list is returned either way, holding the items read before the failure or
	 * nothing.
	 */
	public ArrayList<NewsArticleInfo> download() {
		try {
			URL url = new URL(sourceURL);
			URLConnection connection = url.openConnection();
			connection.addRequestProperty("User-Agent", "RSS READER");
			// Five seconds for the connection to open; this bounds only connecting, not reading.
			connection.setConnectTimeout(5000);
			connection.connect();
			InputStream in= connection.getInputStream();
			parse(in);
		}
		catch (Exception e) {
			e.printStackTrace();
			if(App.Config.isFlurryEnabled()) {
		    	FlurryAgent.onError("Parse RSS Input Stream Exception", "RSS Parser : download() method : Exception : " + e.toString() + " " + System.currentTimeMillis(), "Exception");
		    }
			Log.e("Lyrics :: RSS PARSER ", "EXCPTION: "+ sourceURL + " " + e.toString());
		}
		return mNews;
	}

	
	public void parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the charset from the stream itself.
            parser.setInput(in, null);
            // After setInput the event is the document start, so nextTag moves past the prolog to
            // the root element's start tag.
            if(parser.getEventType() != XmlPullParser.END_TAG) {
            	parser.nextTag();
            }
            readFeed(parser);
        } finally {
            in.close();
        }
    }
	
	 private void readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
	        	
	        // Text and other unnamed events are passed over; only element events are compared
	        // against item.
	        while (parser.next() != XmlPullParser.END_DOCUMENT) 
	        {
	        	String name = parser.getName();
	            // Starts by looking for the item tag
	            if (name == null) {
	                continue;
	            }
	            if (name.equals("item")) 
	            {
	            	// Checked before each item is read, so the list never grows past 15 and the
	            	// rest of the feed is left unread.
	            	if (mNews.size() >= 15) {
	            		break;
	            	}
	            	
	            	mNews.add(readEntry(parser));
	            }
	        }  
	    }
	 
	    // Processes title, description, link, pubDate and enclosure tags of an item.
		private NewsArticleInfo readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        	parser.require(XmlPullParser.START_TAG, ns, "item");
        	NewsArticleInfo newsItem = new NewsArticleInfo();
        	newsItem.source = source;
        	
        	// Each child reader leaves the parser on that child's end tag, so the first end tag
        	// met here is the item's own, which ends the loop.
        	while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                	continue;
                }
                String name = parser.getName();
                // A repeated child tag overwrites the value read from the earlier one.
                if (name.equals("title")) {
                	newsItem.title = readTitle(parser);
                }
                else if (name.equals("description")) {
                	newsItem.snippet = readSummary(parser);
                }
                else if (name.equals("link")) {
                	newsItem.url = readUrl(parser);
                } 
                else if (name.equals("pubDate")) {
                	newsItem.date = readDate(parser);
                } 
                else if (name.equals("enclosure")) {
                	// A later non-image enclosure replaces an earlier image url with an empty
                	// string.
                	newsItem.image = readEnclosure(parser);
                }
                else {
                    skip(parser);
                }
            }
            return  newsItem;
        }
		
		
		// Processes title tags in the feed.
	    private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
	        parser.require(XmlPullParser.START_TAG, ns, "title");
	        String title = readText(parser);        
	        parser.require(XmlPullParser.END_TAG, ns, "title");
	        return title;
	    }
	 
	    // Processes url tags in the feed.
	    private String readUrl(XmlPullParser parser) throws IOException, XmlPullParserException {
	        parser.require(XmlPullParser.START_TAG, ns, "link");
	        String url = readText(parser);
	        parser.require(XmlPullParser.END_TAG, ns, "link");
	        return url;
	    }
	 
	    // Processes pubDate tags, dropping the last space-separated token (the time zone).
	    private String readDate(XmlPullParser parser) throws IOException, XmlPullParserException {
	        parser.require(XmlPullParser.START_TAG, ns, "pubDate");
	        String date = readText(parser);	     
	        // The check on the trimmed text needs at least two tokens. For example "x y z" becomes
	        // "x y", while a single token such as "x" is returned as read.
	        if(date != null && date.trim().length() > 0 && date.trim().lastIndexOf(" ") > 0) {
	        	 date = date.trim();
	        	 date = date.substring(0, date.lastIndexOf(" "));
	        }
	       
	        parser.require(XmlPullParser.END_TAG, ns, "pubDate");
	        return date;
	    }
	 
	 
	    // Returns the enclosure url if it points to a jpeg, png or gif image.
	    private String readEnclosure(XmlPullParser parser) throws IOException, XmlPullParserException {
	        String image = "";
	        parser.require(XmlPullParser.START_TAG, ns, "enclosure");
	        String type = parser.getAttributeValue(null, "type");
	        // getAttributeValue gives null for a missing attribute, so an image-typed enclosure
	        // without a url yields null rather than the empty string.
	        if (type != null) {
	            if ((type.equals("image/jpeg")) || (type.equals("image/png")) || (type.equals("image/gif"))) {
	            	image = parser.getAttributeValue(null, "url");
	            }
	        }
	        // A self-closing enclosure is still reported as a start tag followed by an end tag, so
	        // nextTag lands on that end tag.
	        if(parser.getEventType() != XmlPullParser.END_TAG) {
            	parser.nextTag();
            }
	        parser.require(XmlPullParser.END_TAG, ns, "enclosure");
	        return image;
	    }
	
		// Processes summary tags in the feed.
	    private String readSummary(XmlPullParser parser) throws IOException, XmlPullParserException {
	        parser.require(XmlPullParser.START_TAG, ns, "description");
	        String summary = readText(parser);
	        parser.require(XmlPullParser.END_TAG, ns, "description");
	        return summary;
	    }
		
	    // For the text-only tags, extracts their text values.
	    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	    	   String result = "";
	    	    // An empty element makes next return its end tag, so "" comes back with the parser
	    	    // already where the caller's require expects it. If a child element comes first,
	    	    // that require throws and the whole parse stops.
	    	    if (parser.next() == XmlPullParser.TEXT) {
	    	        result = parser.getText();
	    	        // The event here is always TEXT, so nextTag moves on to the closing tag and
	    	        // throws if another element follows the text.
	    	        if(parser.getEventType() != XmlPullParser.END_TAG) {
	    	        	parser.nextTag();
	    	        }
	    	    }
	    	    return result;
	    	}
	 
	    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
	        // Must be called on a start tag; the loop then consumes that element with all its
	        // descendants.
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            throw new IllegalStateException();
	        }
	        // Counts open elements. For an element a holding an element b: start a gives 1, start
	        // b gives 2, end b gives 1 and end a gives 0, leaving the parser on a's end tag.
	        int depth = 1;
	        while (depth != 0) {
	            switch (parser.next()) {
	            case XmlPullParser.END_TAG:
	                depth--;
	                break;
	            case XmlPullParser.START_TAG:
	                depth++;
	                break;
	            }
	        }
	    }
	 
}
