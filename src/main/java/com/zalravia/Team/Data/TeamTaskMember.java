/*
 * Serializable record that ties a user to a note id, with name and status strings.
 */
package com.zalravia.Team.Data;

import java.io.Serializable;

public class TeamTaskMember implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public long noteId;
    public long userId;
    public String name;
    public String status;
}
