/*
 * Plain serializable holder of public fields for a favorite entry: an int id plus artist, album,
 * track and song strings and an image path.
 */
package com.evnoza.lyrics.values;

import java.io.Serializable;

public class FavoritesInfo implements Serializable {
	
	private static final long serialVersionUID = 8608427692755307533L;

	public int favID;
	public String artistName;
	public String albumName;
	public String trackID;
	public String songName;
	public String albumID;
	public String imagePath;
}
