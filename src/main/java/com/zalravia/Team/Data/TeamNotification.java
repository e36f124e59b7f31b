/*
 * Plain holder for one notification's fields, such as a push token, upgrade versions and feedback
 * details, with no behavior.
 */
package com.zalravia.Team.Data;

public class TeamNotification {
    public String type;
    public String msg;
    public String extra;
    public String pushAccessToken;
    public float upgradeMinVersion;
    public float upgradeVersion;
    public String upgradeDesc;
    public String feedbackContent;
    public long feedbackId;
    public long feedbackCreateTime;
}
