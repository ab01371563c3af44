/*
 * Plain serializable holder of one search result: an int search type, item name and description,
 * two ids, an image path and an artist name.
 */
package com.evnoza.lyrics.values;

import java.io.Serializable;

public class SearchResultsInfo implements Serializable{
	
	private static final long serialVersionUID = 487030046541108221L;

	public int searchType;
	
	public String itemName;
	public String itemDescription;
	public String itemID;
	public String imagePath;
	public String itemOtherId;
	public String artistName;

}
