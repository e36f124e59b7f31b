/*
 * Describes one team news event and turns its event string into a category and a display message.
 * getType groups events into note, task, team or manager, and getEventMsg picks a localized string
 * resource, filling in target, userName or a task status text from extra2 where the event needs
 * one.
 */
package com.zalravia.Team.Data;

import android.content.Context;

import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.R;

import java.util.Vector;

public class TeamTeamNews {
    public long teamNewsId;
    public long teamId;
    public long userId;
    public String userName;
    public String event;
    public String target;
    public long noteId;
    public long replyId;
    public String status;
    
    public long time;
    public Vector<TeamTeamNews> pastNews;
    
    public String extra1;
    public String extra2;
    
    /**
     * An unknown event returns the event string itself as its type; event must be non-null because
     * equals is called on it.
     */
    public String getType(){
        String type;
        if( event.equals("createNote") || event.equals("updateNote") 
                || event.equals("reply") || event.equals("deleteNote") ){
            type = "note";
        }else if( event.equals("createTask") || event.equals("updateTask")
                || event.equals("replyTask") || event.equals("deleteTask")
                || event.equals("updateTaskStatus") || event.equals("updateTaskMemberStatus") ){
            type = "task";
        }else if( event.equals("createTeam") ){
            type = "team";
        }else if( event.equals("invite") || event.equals("join") || event.equals("refuse") || event.equals("remove") ){
            type = "manager";
        }else{
            type = event;
        }
        return type;
    }
    
    /**
     * An unmatched event falls back to event plus target, so event "foo" with target "bar" gives
     * "foobar", and a null target appends "null".
     */
    public String getEventMsg( Context context ){
        String msg;
        if(      event.equals("createTeam") )
            msg = context.getString(R.string.eventmsg_CreateTeam);
        else if( event.equals("invite") ){
            // Among the team events only invite and remove pass format arguments: invite passes
            // target, and remove passes target and then userName.
            msg = context.getString(R.string.eventmsg_Invite, target );
        }else if( event.equals("join") ){
            msg = context.getString(R.string.eventmsg_Join );
        }else if( event.equals("refuse") ){
            msg = context.getString(R.string.eventmsg_Refuse );
        }else if( event.equals("remove") ){
            msg = context.getString(R.string.eventmsg_Remove, target, userName );

        }else if( event.equals("createNote") )
            msg = context.getString(R.string.eventmsg_CreateNote);
        else if( event.equals("updateNote") ){
            // status must be non-null here; "draft" picks the draft message and any other value
            // picks the normal one.
            if( status.equals("draft") )
                msg = context.getString(R.string.eventmsg_UpdateNote_Draft);
            
            else	// normal
                msg = context.getString(R.string.eventmsg_UpdateNote);
        }else if( event.equals("reply") ){
            msg = context.getString(R.string.eventmsg_Reply );
        }else if( event.equals("deleteNote") ){
            msg = context.getString(R.string.eventmsg_DeleteNote );

        }else if( event.equals("createTask") ){
            msg = context.getString(R.string.eventmsg_CreateTask );
        }else if( event.equals("updateTask") ){
            // As with updateNote, "draft" selects the draft message and status must be non-null.
            if( status.equals("draft") )
                msg = context.getString(R.string.eventmsg_UpdateTask_draft );
            
            else	// normal
                msg = context.getString(R.string.eventmsg_UpdateTask );
        }else if( event.equals("replyTask") ){
            msg = context.getString(R.string.eventmsg_ReplyTask );
        }else if( event.equals("deleteTask") ){
            msg = context.getString(R.string.eventmsg_DeleteTask );
        }else if( event.equals("updateTaskStatus") ){
            // extra2 goes through getTaskStatusText, and the resulting text fills the format
            // argument.
            msg = context.getString(R.string.eventmsg_UpdateTaskStatus, TeamUiUtils.getTaskStatusText(context, extra2));
        }else if( event.equals("updateTaskMemberStatus") ){
            msg = context.getString(R.string.eventmsg_UpdateTaskMemberStatus, TeamUiUtils.getTaskStatusText(context, extra2));
        }else
            msg = event + target;
        
        return msg;
    }
}
