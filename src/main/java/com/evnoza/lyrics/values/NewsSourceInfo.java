/*
 * Plain serializable holder that pairs a news source's title and url with its list of
 * NewsArticleInfo items.
 */
package com.evnoza.lyrics.values;

import java.io.Serializable;
import java.util.ArrayList;

public class NewsSourceInfo implements Serializable {
	
	private static final long serialVersionUID = 2560287537609261074L;
	
	public String title;
	public String url;
	public ArrayList<NewsArticleInfo> newsItems;

}
