/*
 * Plain holder for one feedback entry's id, content, creation time and status.
 */
package com.zalravia.Team.Data;

public class TeamFeedback{
	public long id;
	public String content;
	public long createTime;
	public String status;
}
