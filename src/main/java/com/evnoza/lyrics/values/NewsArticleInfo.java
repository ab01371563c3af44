/*
 * Plain serializable holder of one news article as RSSParser fills it: source, title, snippet,
 * url, image and date strings.
 */
package com.evnoza.lyrics.values;

import java.io.Serializable;

public class NewsArticleInfo implements Serializable {
	
	private static final long serialVersionUID = -2479803679855954959L;

	public String source;
	public String title;
	public String snippet;
	public String url;
	public String image;
	public String date;
	
}
