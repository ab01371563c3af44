/*
 * Tests the news section, an article page, the share screen, Facebook posting and the RSS parser,
 * mostly against the feeds served by the local server. The helpers at the bottom navigate as a
 * user would: launch, tracks, news nav button, first article, share button, each step picking up
 * the started intent with Host.next. The tab helpers dig through the TabHost to a tab's ListView
 * and build rows straight from its adapter, so rows can be inspected without scrolling. Facebook's
 * active session and its recorded posts are static, so both are cleared before each test.
 */
package com.evnoza.lyrics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.evnoza.helpers.AdHelper;
import com.evnoza.lyrics.activities.*;
import com.evnoza.lyrics.utilities.RSSParser;
import com.evnoza.lyrics.values.NewsArticleInfo;
import com.facebook.Request;
import com.facebook.Session;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsShareTest {
	/**
	 * Text the news list shows for a source whose feed has no items.
	 */
	static final String NO_RESULTS = "No results to display at this time.";
	/**
	 * Title and snippet of the first item in the first source's feed.
	 */
	static final String TITLE = "The Paper Lanterns announce a harbour tour";
	static final String SNIPPET = "The band will play twelve shows in seaside towns this spring, starting at the old ferry terminal.";

	@Before
	public void reset() {
		App.showAd = false;
		Session.setActiveSession(null);
		Request.posted.clear();
	}

	@Test
	public void newsEntryShowsATabPerSourceFilledFromItsFeed() {
		NewsListActivity news = openNews();
		assertEquals(View.VISIBLE, news.findViewById(R.id.artistListActivity).getVisibility());
		// With sources present, the list is shown and the empty view is gone.
		assertEquals(View.GONE, news.findViewById(R.id.empty).getVisibility());
		String[] names = { "Soundcheck Daily", "Backstage Wire", "Vinyl Corner" };
		for (int i = 0; i < names.length; i++) {
			// Tab labels are padded with three spaces on each side. Only the third source's tab is
			// empty.
			assertEquals(Arrays.asList("   " + names[i] + "   "), Host.texts(spec(news, i).getIndicatorAsView()));
			assertEquals(i == 2, Host.texts(tab(news, i)).contains(NO_RESULTS));
		}

		View first = row(list(news, 0), 0);
		// A row shows the title, the publication date reformatted for display, and the snippet.
		assertEquals(Arrays.asList(TITLE, "Tuesday, March 11, 2014 9:30 AM", SNIPPET), Host.texts(first));
		assertNotNull(App.imageCache.get(Host.base() + "images/news.jpg"));	// from the enclosure
		assertNotNull(App.imageCache.get(Host.base() + "images/plum.png"));	// from src="..." at the snippet's start
		int[] shown = { View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE };	// enclosure, <img> tag, enclosure | src= first, none
		for (int i = 0; i < shown.length; i++) {
			// Indices 0–2 map to tab 0 rows 0–2 and indices 3–4 to tab 1 rows 0–1; e.g. index 4 is
			// tab 1 row 1.
			assertEquals(shown[i], row(list(news, i / 3), i % 3).findViewById(R.id.newsImage).getVisibility());
		}
		// a row hidden for lacking an image, recycled for an article with one, shows it
		assertEquals(View.VISIBLE, list(news, 0).getAdapter().getView(0, row(list(news, 0), 1), list(news, 0))
				.findViewById(R.id.newsImage).getVisibility());
		// The third text of tab 1 row 1 is its snippet as displayed.
		assertEquals("Our editors pick slow songs for grey days, from Paper Boats to Cedar Smoke.", Host.texts(row(list(news, 1), 1)).get(2));

		first.performClick();
		// The article extras carry the raw publication date without its zone suffix, not the
		// display format.
		Bundle article = Host.next().getExtras();
		assertEquals(Arrays.asList(Host.base() + "news/soundcheck/0", TITLE, SNIPPET,
				"Soundcheck Daily", "Tue, 11 Mar 2014 09:30:00"), Arrays.asList(article.getString("url"), article.getString("title"),
				article.getString("snippet"), article.getString("source"), article.getString("date")));
	}

	@Test
	public void articleLoadsInTheWebViewAndSharesItsStory() {
		// AdHelper's count is not reset here, so only the change from this baseline is checked.
		int interstitials = AdHelper.interstitialsShown;
		NewsActivity article = openArticle();
		assertEquals(interstitials + 1, AdHelper.interstitialsShown);
		assertEquals("NewsActivity", AdHelper.lastInterstitialActivity);
		WebView web = (WebView) article.findViewById(R.id.newsArticleContent);
		assertEquals(Host.base() + "news/soundcheck/0", shadowOf(web).getLastLoadedUrl());
		// Reporting 100% progress should hide the loading indicator.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, article.findViewById(R.id.progress).getVisibility());

		article.findViewById(R.id.news_story_share).performClick();
		Intent share = Host.next();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		// The share message is the title, a source line with the app link, the date, the snippet
		// and a read-more link, separated by blank lines.
		assertEquals(TITLE + "\n\nFrom Soundcheck Daily via Song Lyrics FREE: " + Host.base() + "app\n\n"
				+ "Tue, 11 Mar 2014 09:30:00\n\n" + SNIPPET + "\n\nRead more: " + Host.base() + "news/soundcheck/0",
				share.getStringExtra("message"));
		Host.open(share);
		// Opening the share screen shows no further interstitial.
		assertEquals(interstitials + 1, AdHelper.interstitialsShown);

		article.findViewById(R.id.news_story_back).performClick();
		assertTrue(article.isFinishing());
	}

	@Test
	public void shareScreenListsSendingAppsAndHandsTheMessageOn() throws Exception {
		// Registers two apps that accept ACTION_SEND with text/plain, so the share screen lists
		// exactly these two.
		installSharer("org.example.notes", "Notes");
		installSharer("com.facebook.katana", "Facebook");
		Intent shareIntent = shareIntent();
		ShareActivity share = Host.open(shareIntent);
		assertEquals(2, ((ViewGroup) share.findViewById(R.id.listOptions)).getChildCount());
		View notes = row(share, "Notes");
		assertNotNull(((ImageView) notes.findViewById(R.id.icon)).getDrawable());
		notes.performClick();
		Intent sent = Host.next();
		// The message goes out as an explicit ACTION_SEND intent to the chosen app's component.
		assertEquals(Arrays.asList(Intent.ACTION_SEND, "org.example.notes/.Share", "text/plain", shareIntent.getStringExtra("message")),
				Arrays.asList(sent.getAction(), sent.getComponent().flattenToShortString(), sent.getType(), sent.getStringExtra(Intent.EXTRA_TEXT)));
		assertTrue(share.isFinishing());

		share = Host.open(shareIntent);
		row(share, "Facebook").performClick();
		Intent fb = Host.next();
		// Facebook is handled in-app by FbActivity. The share screen stays open until that returns
		// RESULT_OK.
		assertEquals(FbActivity.class.getName(), fb.getComponent().getClassName());
		assertEquals(shareIntent.getStringExtra("message"), fb.getStringExtra("message"));
		assertFalse(share.isFinishing());
		shadowOf(share).receiveResult(fb, Activity.RESULT_OK, null);
		assertTrue(share.isFinishing());
	}

	@Test
	public void facebookPostsTheEditedMessageAsAStatus() throws Exception {
		installSharer("com.facebook.katana", "Facebook");
		ShareActivity share = Host.open(shareIntent());
		row(share, "Facebook").performClick();
		FbActivity fb = Host.open(Host.next());
		assertTrue(Session.getActiveSession().isOpened());
		// The session opens without publish permission; publishing is requested only when posting.
		assertFalse(Session.getActiveSession().getPermissions().contains("publish_stream"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view holds the EditText as its second child, prefilled with the
		// share message.
		EditText input = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
		assertTrue(input.getText().toString().startsWith(TITLE + "\n\nFrom Soundcheck Daily"));
		input.setText("Worth a read");
		press(DialogInterface.BUTTON_POSITIVE);
		// A text post goes to me/feed with the edited text, not the original message.
		assertEquals("[me/feed message=Worth a read]", Request.posted.toString());
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog()); // the permission grant opens no second dialog
		assertEquals("Status posted successfully.", ShadowToast.getTextOfLatestToast());
		assertTrue(fb.isFinishing());
	}

	@Test
	public void facebookPhotoEmptyTextAndCancel() throws Exception {
		File photo = File.createTempFile("news", ".png");
		// A file path given in imageFilePath switches the post to me/photos, with the message as
		// caption.
		FbActivity fb = Host.open(fbIntent("Caption here").putExtra("imageFilePath", photo.getPath()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[me/photos message=Caption here photo=" + photo.getPath() + "]", Request.posted.toString());
		assertTrue(Session.getActiveSession().getPermissions().containsAll(Arrays.asList("publish_stream", "photo_upload")));
		assertTrue(fb.isFinishing());

		// An empty message posts nothing and keeps the screen open.
		fb = Host.open(fbIntent(""));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, Request.posted.size());
		assertFalse(fb.isFinishing());

		fb = Host.open(fbIntent("Never sent"));
		// Cancelling closes the screen without posting.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, Request.posted.size());
		assertTrue(fb.isFinishing());
	}

	@Test
	public void newsListWithoutSourcesOrWithAFailedRequest() {
		// Built without Host.open, so no settle runs and the service request stays queued for
		// Host.answer instead of reaching the server.
		NewsListActivity news = Robolectric.buildActivity(NewsListActivity.class).setup().get();
		Host.answer(1, "{\"news\": []}");	// as the service hands on a list without sources
		assertTrue(Host.texts(news.getWindow().getDecorView()).contains(NO_RESULTS));

		news = Robolectric.buildActivity(NewsListActivity.class).setup().get();
		// Code 2 sends the user to the error screen and closes the news list.
		Host.answer(2, null);
		assertEquals(ErrorActivity.class.getName(), Host.next().getComponent().getClassName());
		assertTrue(news.isFinishing());
	}

	@Test
	public void rssParserRules() throws Exception {
		StringBuilder many = new StringBuilder("<rss><channel><title>Feed</title>");
		// Seventeen items, of which the parser keeps the first fifteen.
		for (int i = 1; i <= 17; i++) {
			many.append("<item><title>Item ").append(i).append("</title></item>");
		}
		List<NewsArticleInfo> capped = parse(many.append("</channel></rss>").toString());
		assertEquals(15, capped.size());
		assertEquals("Item 15", capped.get(14).title);

		List<NewsArticleInfo> items = parse("<rss><channel>"
				+ "<item><pubDate> Tue, 11 Mar 2014 09:30:00 +0000 </pubDate><enclosure url=\"http://x/a.png\" type=\"image/png\"/></item>"
				+ "<item><pubDate>Yesterday</pubDate><enclosure url=\"http://x/a.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><enclosure type=\"image/gif\"/></item>"
				+ "<item><media:group><title>Inner</title><media:content><link>x</link></media:content></media:group>"
				+ "<title>Outer</title><link>http://x/story</link><description>Text</description></item>"
				+ "</channel></rss>");
		// The first pubDate is trimmed and loses its zone suffix. A date the parser cannot read is
		// kept as written. A non-image enclosure gives "", an enclosure without url gives null.
		// Title and link nested inside media:group are ignored in favour of the item's own.
		assertEquals(4, items.size());
		assertEquals("Tue, 11 Mar 2014 09:30:00", items.get(0).date);
		assertEquals("Yesterday", items.get(1).date);
		assertEquals("http://x/a.png", items.get(0).image);
		assertEquals("", items.get(1).image);
		assertNull(items.get(2).image);
		NewsArticleInfo outer = items.get(3);
		assertEquals(Arrays.asList("Outer", "http://x/story", "Text", "Source"), Arrays.asList(outer.title, outer.url, outer.snippet, outer.source));

		// An unreachable feed yields an empty list rather than an exception.
		assertTrue(new RSSParser("http://127.0.0.1:1/rss", "Source").download().isEmpty());
	}

	static List<NewsArticleInfo> parse(String xml) throws Exception {
		File feed = File.createTempFile("feed", ".xml");
		// Served from a temporary file through a file: URI, so parser tests need no server.
		Files.write(feed.toPath(), xml.getBytes("UTF-8"));
		return new RSSParser(feed.toURI().toString(), "Source").download();
	}

	static NewsListActivity openNews() {
		Host.open(MainActivity.class);
		TrackListActivity tracks = Host.open(Host.next());
		tracks.getSupportActionBar().getCustomView().findViewById(R.id.news).performClick();
		return Host.open(Host.next());
	}

	static NewsActivity openArticle() {
		row(list(openNews(), 0), 0).performClick();
		return Host.open(Host.next());
	}

	static Intent shareIntent() {
		openArticle().findViewById(R.id.news_story_share).performClick();
		return Host.next();
	}

	static ShadowTabHost.ShadowTabSpec spec(NewsListActivity news, int tab) {
		// Tags are one-based: tab index 0 is "tab1".
		return shadowOf(shadowOf((TabHost) news.findViewById(R.id.tabhost)).getSpecByTag("tab" + (tab + 1)));
	}

	static View tab(NewsListActivity news, int tab) {
		// Looks up the tab's content view by id under the shared tab content frame.
		return news.findViewById(android.R.id.tabcontent).findViewById(spec(news, tab).getContentViewId());
	}

	static ListView list(NewsListActivity news, int tab) {
		// The tab's content holds the ListView as its first child.
		return (ListView) ((ViewGroup) tab(news, tab)).getChildAt(0);
	}

	static View row(ListView list, int position) {
		// Passing no convertView builds a fresh row, independent of what is on screen.
		return list.getAdapter().getView(position, null, list);
	}

	static View row(Activity share, String label) {
		ViewGroup rows = (ViewGroup) share.findViewById(R.id.listOptions);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Matches a row by any visible text in it. The loop ends in an AssertionError when no
			// row matches.
			if (Host.texts(rows.getChildAt(i)).contains(label)) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + label);
	}

	static void installSharer(String pkg, String label) throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName activity = new ComponentName(pkg, pkg + ".Share");
		// Adds the activity once and gives its application the label that rows are found by.
		pm.addActivityIfNotPresent(activity).applicationInfo.nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		// Adds the DEFAULT category so that resolving an implicit ACTION_SEND intent with type
		// text/plain includes this activity.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		pm.addIntentFilterForActivity(activity, filter);
	}

	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Settles so the post triggered by the button and its toast finish first.
		Host.settle();
	}

	static Intent fbIntent(String message) {
		// Opens FbActivity directly, skipping the share screen.
		return new Intent(RuntimeEnvironment.getApplication(), FbActivity.class).putExtra("message", message);
	}
}
