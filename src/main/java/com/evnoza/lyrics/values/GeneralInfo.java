/*
 * Plain serializable holder of public fields describing one item: type, image, artist, album and
 * track ids and names, genre, additional info, an int rank and an int change amount.
 */
package com.evnoza.lyrics.values;

import java.io.Serializable;

public class GeneralInfo implements Serializable {
	
	private static final long serialVersionUID = 9024663680580131967L;

	public String type;
	public String image;
	public String artistId;
	public String artistName;
	public String albumId;
	public String albumName;
	public int rank;
	public int changeAmount;
	public String additionalInfo;
	public String trackId;
	public String trackName;
	public String genre;

}
