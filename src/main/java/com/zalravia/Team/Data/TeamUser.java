/*
 * Serializable user record holding account, profile and creation fields, plus lastGetAts and
 * newAtNum kept beside them.
 */
package com.zalravia.Team.Data;

import java.io.Serializable;

public class TeamUser implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public long userId;
    public String mobile;
    public String realName;
    public String password;
    public String avatarUrl;
    public long createTime;

    public long lastGetAts;
    public int newAtNum;    
}
