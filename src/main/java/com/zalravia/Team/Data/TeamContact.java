/*
 * Serializable holder for a contact's name, phone number, sort key and status.
 */
package com.zalravia.Team.Data;

import java.io.Serializable;

public class TeamContact implements Serializable {
	private static final long serialVersionUID = 1L;
	public String name;
	public String phoneNumber;
	public String sortKey;
	public String status;
}
