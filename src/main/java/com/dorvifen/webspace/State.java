/*
 * Holds one state's numeric id, country code and short code.
 */
package com.dorvifen.webspace;

public class State {
	public int id;
	public int countryCode;
	public String code;
}
