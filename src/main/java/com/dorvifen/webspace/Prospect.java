/*
 * Holds one prospect's contact details, next action time and notes as public fields.
 */
package com.dorvifen.webspace;

import java.util.Date;

public class Prospect {
	public int id;
	public String firstName;
	public String lastName;
	public String email;
	public String phone;
	public Date nextAction;
	public String notes;
}
