package com.zenvara.util;

public class StringUtil {
	
	// Cleans a string specifically for being written as a filename
	public static String cleanString(String artist) {
		// Lowercases the text, removes ` ' < > / ?, then turns colons and spaces into underscores.
		// For example, "AC/DC: Live" becomes "acdc__live". A null argument throws.
		String clean_artist = artist.toLowerCase().replaceAll("[\\`'<>/?]", "");
		clean_artist = clean_artist.replaceAll("[: ]", "_");
		return clean_artist;
	}
}
