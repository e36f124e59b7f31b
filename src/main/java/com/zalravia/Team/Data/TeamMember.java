/*
 * Serializable record of one user's membership in a team; its status string drives the role
 * checks.
 */
package com.zalravia.Team.Data;

import java.io.Serializable;

public class TeamMember implements Serializable {
	private static final long serialVersionUID = 1L;

	public long memberId;
	public long teamId;
	public long userId;
	public long createTime;
	public String userName;
	public String mobile;
	public String avatarUrl;
	public String status;

	/**
	 * Status "owner" counts as both manager and creator. A null status throws
	 * NullPointerException.
	 */
	public boolean isManager(){
		return status.equals("owner") || status.equals("manager");
	}
	
	public boolean isCreator(){
		return status.equals("owner");
	}
}
