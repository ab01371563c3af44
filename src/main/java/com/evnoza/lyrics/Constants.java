/*
 * Maps SearchActivity's type number to the search type the web API takes.
 */
package com.evnoza.lyrics;

public class Constants {
	/** The web API's search types, by SearchActivity's type number: 0 artist, 1 song, 2 album. */
	public static final String[] searchTypes = { "artist", "song", "album" };
}
