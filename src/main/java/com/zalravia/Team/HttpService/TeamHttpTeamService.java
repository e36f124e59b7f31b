/*
 * Turns team-management actions into HTTP requests to the team server. Each public handler reads
 * its arguments by position from aAction.inputs, builds JSON params, and runs a child OpenUrl
 * action with a method ("POST" or "UPLOAD") and an endpoint name. It then reads that child's
 * outputs to call finished or failed on the parent action. Handlers that change server state also
 * update the local database and record a change flag through TeamDb.addChange. The handlers are
 * registered by name only in the private constructor, so registration happens when getInstance
 * first creates the singleton.
 */
package com.zalravia.Team.HttpService;

import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.Data.TeamContact;
import com.zalravia.Team.Data.TeamNoteUtils;
import com.zalravia.Team.Database.TeamDb;
import com.zalravia.Team.Database.TeamMemberDbHelper;
import com.zalravia.Team.Database.TeamTeamDbHelper;
import com.zalravia.Team.General.Log;
import com.zalravia.Team.Utils.TeamFileUtils;
import com.zalravia.Team.Utils.TeamJsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamHttpTeamService {

    private static final String TAG = "TeamHttpTeamService";

    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed instance.
     */
    private static volatile TeamHttpTeamService singleton = null;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two racing threads from each constructing one and registering every runner
     * twice.
     */
    public static TeamHttpTeamService getInstance() {
        if (singleton == null) {
            synchronized (TeamHttpTeamService.class) {
                if (singleton == null) {
                    singleton = new TeamHttpTeamService();
                }
            }
        }
        return singleton;
    }

    private TeamHttpTeamService() {
        Log.d(TAG, "TeamHttpTeamService()");
        // Handlers are named by string here, so these strings must stay in step with the public
        // method names below.
        TNAction.regRunner(TeamActionType.CreateTeam, this, "createTeam");
        TNAction.regRunner(TeamActionType.DeleteTeam, this, "deleteTeam");
        TNAction.regRunner(TeamActionType.SetTeamInfo, this, "setTeamInfo");
        TNAction.regRunner(TeamActionType.Invite, this, "invite");
        TNAction.regRunner(TeamActionType.HandleInvite, this, "handleInvite");
        TNAction.regRunner(TeamActionType.NetGetTeams, this, "getTeams");
        TNAction.regRunner(TeamActionType.NetGetTeamNews, this, "getTeamNews");
        TNAction.regRunner(TeamActionType.NetGetMembers, this, "getMembers");
        TNAction.regRunner(TeamActionType.Remove, this, "remove");
        TNAction.regRunner(TeamActionType.GetTeamInfo, this, "getTeamInfo");
        TNAction.regRunner(TeamActionType.AddAdmin, this, "addAdmin");
        TNAction.regRunner(TeamActionType.DelAdmin, this, "delAdmin");
        TNAction.regRunner(TeamActionType.UploadLogo, this, "uploadLogo");
    }

    /**
     * The new team's id is taken from the response and passed to finished. No local database row
     * is written here. A non-zero resultCode is mapped to an error code by getErrorCode.
     */
    public void createTeam(TNAction aAction) {
        String teamName = (String) aAction.inputs.get(0);
        JSONObject params = TeamJsonUtils.makeJSON("teamName", teamName);
        aAction.runChildAction(TeamActionType.OpenUrl, "POST", "createTeam", params);
        JSONObject data = (JSONObject) aAction.childAction.outputs.get(0);
        int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(data, "resultCode")
                .toString());
        if (resultCode == 0) {
            aAction.finished(TeamJsonUtils.getFromJSON(data, "teamId"));
        } else {
            aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
        }
    }

    public void deleteTeam(TNAction aAction) {
        // The cast requires a boxed Long here, while handlers such as invite parse any input whose
        // toString is a number.
        long teamId = (Long) aAction.inputs.get(0);
        JSONObject params = TeamJsonUtils.makeJSON("teamId", teamId);
        aAction.runChildAction(TeamActionType.OpenUrl, "POST", "deleteTeam", params);
        int resultCode = TeamHttpServiceUtils.getResultCode(aAction.childAction.outputs.get(0));
        if (resultCode == 0) {
            // Local team data is cleared only after the server confirms the delete, so a failed
            // request leaves the local copy intact.
            TeamHttpServiceUtils.clearTeamData(teamId);
            aAction.finished();

        } else {
            aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
        }
    }

    public void setTeamInfo(TNAction aAction) {
        long teamId = (Long) aAction.inputs.get(0);
        String newName = (String) aAction.inputs.get(1);
        JSONObject params = TeamJsonUtils.makeJSON("teamId", teamId, "teamName", newName);
        aAction.runChildAction(TeamActionType.OpenUrl, "POST", "setTeamInfo", params);
        int resultCode = TeamHttpServiceUtils.getResultCode(aAction.childAction.outputs.get(0));
        if (resultCode == 0) {
            // The local name changes only on success. It is flagged as a teams change, as in
            // uploadLogo.
            TeamTeamDbHelper.setTeamName(teamId, newName);
            TeamDb.addChange(TeamDb.DB_TEAMS_CHANGE);
            aAction.finished();
        } else {
            aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
        }
    }

    public void getTeams(TNAction aAction) {
        // Sends no params and leaves the finished or failed decision to handleResult.
        aAction.runChildAction(TeamActionType.OpenUrl, "POST", "getTeams");
        TeamHttpServiceUtils.handleResult(aAction);
    }

    public void getTeamNews(TNAction aAction) {
        // Inputs are teamId, fromTime and pageSize in that order, passed through unconverted.
        JSONObject params = TeamJsonUtils.makeJSON("teamId", aAction.inputs.get(0),
                "fromTime", aAction.inputs.get(1),
                "pageSize", aAction.inputs.get(2));
        aAction.runChildAction(TeamActionType.OpenUrl, "POST", "getTeamNews", params);
        int resultCode = TeamHttpServiceUtils.getResultCode(aAction.childAction.outputs.get(0));
        if (resultCode == 0) {
            // On success the second child output, not the first, becomes the action's result.
            aAction.finished(aAction.childAction.outputs.get(1));
        } else {
            aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
        }
    }

    public void invite(TNAction aAction) {
        // Inputs are teamId, a list of TeamContact and the inviter's name.
        long teamId = Long.valueOf(aAction.inputs.get(0).toString());
        ArrayList<TeamContact> contacts = (ArrayList<TeamContact>) aAction.inputs.get(1);
        String inviteName = (String) aAction.inputs.get(2);

        // Builds a semicolon-terminated list; contacts "123" and "456" give "123;456;". An empty
        // list sends an empty string.
        String mobiles = "";
        for (TeamContact con : contacts) {
            mobiles = mobiles + con.phoneNumber + ";";
        }

        JSONObject params = TeamJsonUtils.makeJSON("teamId", teamId,
                "mobile", mobiles,
                "sendSMS", "true",
                "inviteName", inviteName
                );
        aAction.runChildAction(TeamActionType.OpenUrl, "POST", "invite", params);
        JSONObject data = (JSONObject) aAction.childAction.outputs.get(0);
        int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(data, "resultCode")
                .toString());
        if (resultCode == 0) {
            int successCount = 0;
            int failedCount = 0;
            JSONArray array = (JSONArray) TeamJsonUtils.getFromJSON(data, "body");
            // Each body entry counts once: type "success" increments successCount, and any other
            // type increments failedCount. This holds even when its mobile matches no contact.
            for (int i = 0; i < array.length(); i++) {
                String mobile = (String) TeamJsonUtils.getFromJSON(array, i, "mobile");
                String type = (String) TeamJsonUtils.getFromJSON(array, i, "type");
                if (type.equals("success"))
                    successCount++;
                else
                    failedCount++;
                // Only the first contact with a matching number gets the status, so a duplicated
                // number leaves later copies unchanged.
                for (TeamContact con : contacts) {
                    if (con.phoneNumber.equals(mobile)) {
                        con.status = type;
                        break;
                    }
                }
            }
            // Finishes with the same contacts list it received, now carrying per-contact status,
            // plus the two counts.
            aAction.finished(contacts, successCount, failedCount);
        } else {
            aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
        }
    }

    public void handleInvite(TNAction aAction) {
        long teamId = Long.valueOf(aAction.inputs.get(0).toString());
        String status = (String) aAction.inputs.get(1);
        // The status input is sent verbatim as inviteOperation.
        JSONObject params = TeamJsonUtils.makeJSON("teamId", teamId,
                "inviteOperation", status);
        aAction.runChildAction(TeamActionType.OpenUrl, "POST", "handleInvite", params);
        TeamHttpServiceUtils.handleResult(aAction);
    }

    public void getMembers(TNAction aAction) {
        long teamId = Long.valueOf(aAction.inputs.get(0).toString());
        JSONObject params = TeamJsonUtils.makeJSON("teamId", teamId);
        aAction.runChildAction(TeamActionType.OpenUrl, "POST", "getMembers", params);
        TeamHttpServiceUtils.handleResult(aAction);

    }

    public void remove(TNAction aAction) {
        long teamId = Long.valueOf(aAction.inputs.get(0).toString());
        // The member to remove is identified by mobile number, not by user id.
        String mobile = (String) aAction.inputs.get(1);
        JSONObject params = TeamJsonUtils.makeJSON("teamId", teamId,
                "mobile", mobile);
        aAction.runChildAction(TeamActionType.OpenUrl, "POST", "remove", params);
        TeamHttpServiceUtils.handleResult(aAction);
    }

    public void getTeamInfo(TNAction aAction) {
        long teamId = Long.valueOf(aAction.inputs.get(0).toString());
        JSONObject params = TeamJsonUtils.makeJSON("teamId", teamId);
        aAction.runChildAction(TeamActionType.OpenUrl, "POST", "getTeamInfo", params);
        TeamHttpServiceUtils.handleResult(aAction);

    }

    /**
     * Sends one request per user, in list order, with each call to runChildAction giving a new
     * aAction.childAction. An empty list sends nothing but still flags a member change and
     * finishes.
     */
    public void addAdmin(TNAction aAction) {
        long teamId = (Long) aAction.inputs.get(0);
        ArrayList<Long> users = (ArrayList<Long>) aAction.inputs.get(1);
        for (long targetUserId : users) {
            JSONObject params = TeamJsonUtils.makeJSON("teamId", teamId, "targetUserId",
                    targetUserId);
            aAction.runChildAction(TeamActionType.OpenUrl, "POST", "addAdmin", params);
            int resultCode = TeamHttpServiceUtils.getResultCode(aAction.childAction.outputs
                    .get(0));
            if (resultCode == 0) {

                // The local role becomes "manager" right after each server success, so the local
                // state tracks the server user by user.
                TeamMemberDbHelper.updateMemberStatusByUserId("manager", teamId, targetUserId);
            } else {
                // Stops at the first failure. Users processed before it stay promoted, both on the
                // server and locally, so the change is flagged.
                TeamDb.addChange(TeamDb.DB_MEMBER_CHANGE);
                aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
                return;
            }
        }
        TeamDb.addChange(TeamDb.DB_MEMBER_CHANGE);
        aAction.finished();
    }

    /**
     * Unlike addAdmin, this handles a single user. On success it sets the local role back to
     * "member".
     */
    public void delAdmin(TNAction aAction) {
        long teamId = Long.valueOf(aAction.inputs.get(0).toString());
        long targetUserId = Long.valueOf(aAction.inputs.get(1).toString());
        JSONObject params = TeamJsonUtils.makeJSON("teamId", teamId, "targetUserId",
                targetUserId);
        aAction.runChildAction(TeamActionType.OpenUrl, "POST", "delAdmin", params);
        int resultCode = TeamHttpServiceUtils.getResultCode(aAction.childAction.outputs.get(0));
        if (resultCode == 0) {
            TeamMemberDbHelper.updateMemberStatusByUserId("member", teamId, targetUserId);
            TeamDb.addChange(TeamDb.DB_MEMBER_CHANGE);
            aAction.finished();
        } else {
            aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
        }
    }

    public void uploadLogo(TNAction aAction) {
        // The input order here is path first and then teamId, the reverse of the other handlers.
        String tmpPath = (String) aAction.inputs.get(0);
        long teamId = (Long) aAction.inputs.get(1);
        JSONObject params = TeamJsonUtils.makeJSON("teamId", teamId, "filePath",
                tmpPath);
        // Uses the "UPLOAD" method with the file path in the params.
        aAction.runChildAction(TeamActionType.OpenUrl, "UPLOAD", "uploadLogo", params);
        JSONObject outputs = (JSONObject) aAction.childAction.outputs.get(0);
        int resultCode = Integer.valueOf(TeamJsonUtils.getFromJSON(outputs, "resultCode")
                .toString());
        if (resultCode == 0) {
            String logoUrl = TeamJsonUtils.getFromJSON(outputs, "logoUrl").toString();
            // The server has already accepted the logo, so local failures are printed and the
            // action still finishes. If setTeamLogo throws, the change flag and the file move are
            // both skipped.
            try {
                TeamTeamDbHelper.setTeamLogo(teamId, logoUrl);
                TeamDb.addChange(TeamDb.DB_TEAMS_CHANGE);
                // The temporary file is moved to the path derived from the returned logoUrl, so
                // the local copy sits under the new URL's path.
                TeamFileUtils.moveFile(tmpPath, TeamNoteUtils.getAvatarPath(logoUrl));
            } catch (Exception e) {
                e.printStackTrace();
            }
            aAction.finished();
        } else {
            aAction.failed(TeamHttpServiceUtils.getErrorCode(resultCode));
        }
    }
}
