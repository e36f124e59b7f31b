package com.zalravia.Team.Data;

import com.zalravia.Team.General.Log;
import com.zalravia.Team.Utils.TeamJsonUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A note or a task, chosen by type. Attachments are kept inline in content as tn-media elements
 * and mirrored into atts.
 */
public class TeamNote implements Serializable {
	private static final String TAG = "TeamNote";
	private static final long serialVersionUID = 1L;

	public long noteId;
	public long teamId;
	public long userId;
	public String userName;
	public String title;
	public String summary;
	public String content;
	public int size;
	public int totalSize;
	public long replyId;
	public String type; // note, task
	public String status;
	public long createTime;
	public long updateTime;
	public long version;
	public int replyCount;
	public TeamUser lastEditor;
	public Vector<TeamUser> ats;
	public Vector<TeamAttachment> atts;
	public Vector<TeamNote> replys;
	
	public String myStatus;
	public long taskExpires;
	public long taskRemind;
	public String taskStatus;
	public Vector<TeamTaskMember> taskMembers;

	/**
	 * noteId 0 marks a note that is not yet saved. ats and taskMembers stay null here.
	 */
	public static TeamNote newNote(long teamId) {
		TeamNote newNote = new TeamNote();
		newNote.noteId = 0;
		newNote.teamId = teamId;
		newNote.title = "";
		newNote.content =  "";
		newNote.replyId = 0;
		newNote.atts = new Vector<TeamAttachment>();
		newNote.replys = new Vector<TeamNote>();
		newNote.type = "note";
		
		return newNote;
	}
	
	public static TeamNote newTask(long teamId){
		TeamNote newTask = newNote(teamId);
		newTask.type = "task";
		newTask.taskMembers = new Vector<TeamTaskMember>();
		// Times are in seconds: due 24 hours from now, with the reminder one hour earlier. For
		// example, now 1000 gives expires 87400 and remind 83800.
		newTask.taskExpires = System.currentTimeMillis()/1000 + 24*3600;
		newTask.taskRemind = newTask.taskExpires - 3600;
		
		return newTask;
	}

	/**
	 * Replies start with an empty ats list so @ users can be added straight away.
	 */
	public static TeamNote newReplyNote(long teamId, long replyId) {
		TeamNote newNote = newNote(teamId);
		newNote.replyId = replyId;
		newNote.ats = new Vector<TeamUser>();
		return newNote;
	}
	
	public static TeamNote newReplyTask(long teamId, long replyId) {
		TeamNote newNote = newTask(teamId); 
		newNote.replyId = replyId;
		newNote.ats = new Vector<TeamUser>();
		return newNote;
	}
	
	/**
	 * cancel the identity of this note,
	 * then the note can be treated as a new note.
	 * */
	public void resetToNewNote(){
		// teamId, content, atts and type are kept. The copy prefix is added only for "note" or
		// "task"; other types keep the title unchanged.
		noteId = 0;
		userId = 0;
		userName = null;
		summary = null;
		size = 0;
		totalSize = 0;
		replyId = 0;
		replyCount = 0;
		lastEditor = null;
		if(type.equals("note")){
			title = "复制文档:"+title;
		}else if(type.equals("task")){
			title = "复制任务:"+title;
		}
	}
	
	/**
	 * Empty strings still count as complete; only null fails.
	 */
	public boolean isComplete() {
		return title != null && content != null;
	}
	
	/**
	 * atts must be non-null. An empty list counts as downloaded, and a null path means no local
	 * file was found.
	 */
	public boolean isAttDownloaded(){
		for(TeamAttachment att: atts){			
			if(att.path==null)
				return false;
		}
		return true;
	}
	
	/**
	 * taskMembers must be non-null. Returns null when the user is not assigned.
	 */
	public TeamTaskMember getTaskMember(long userId){
		TeamTaskMember tm = null;
		for(Iterator<TeamTaskMember> i=taskMembers.iterator();i.hasNext();){
			tm = i.next();
			if(tm.userId==userId){
				return tm;
			}
		}
		
		return null;
	}
	
	/**
	 * decode content to edittable text
	 * and remove line breaks
	 * and convert "<p>"&"</p>"&"<br />" to "\n" 
	 * and convert special char  to text
	 * */
	public void decodeContent(){
		// The order matters. Raw line breaks are dropped first so that only markup produces "\n".
		// Empty paragraphs are decoded before "<p>" is stripped, and a final "</p>" is cut so it
		// adds no trailing newline. For example, "<p>a</p><p>b</p>" becomes "a\nb".
		content = content.replace("\r\n", "");
		content = content.replace("\n", "");
		content = content.replace("<p>&nbsp;</p>", "\n");	//decode empty paragraph
		content = content.replace("<p>", ""); 
		content = content.replace("<br />", "\n");
		int strIndex = content.lastIndexOf("</p>");
		if(strIndex>=0 && strIndex==content.length()-4){
			content = content.substring(0, content.length()-4);
		}
		content = content.replace("</p>", "\n");
		content = TeamNoteUtils.decodeHtml(content);
	}
	
	/**
	 * encode text to html
	 * and convert "\n" and "<br>" to paragraphs
	 * */
	public void encodeContent(boolean isRich){
		// Escaping runs before wrapping so the inserted tags are not escaped. For example,
		// "a\n\nb" becomes "<p>a</p><p></p><p>b</p>", and the middle paragraph then becomes
		// "<p>&nbsp;</p>".
		if(!isRich)
			content = TeamNoteUtils.encodeHtml(content);
		content = String.format("<p>%s</p>", content);
		content = content.replace("\n", "</p><p>");
		content = content.replace("<br>", "</p><p>");
		content = content.replace("<br />", "</p><p>");

		// 7 is the length of "<p></p>". Only a trailing empty paragraph is dropped, so text ending
		// in "\n" adds no blank line.
		int strIndex = content.lastIndexOf("<p></p>");
		if(strIndex>=0 && strIndex==content.length()-7){
			content = content.substring(0, content.length()-7);
		}
		content = content.replace("<p></p>", "<p>&nbsp;</p>");	//encode empty paragraph

	}
	
	/**
	 * decode content to atts and content that has no atts string	
	 * */
	public void decodeAtt(boolean isEdit) {
		// Each tn-media element adds an entry to atts or replaces the one with the same attId, so
		// repeated calls do not duplicate entries. With isEdit the markup is removed from content.
		// An element whose value fails to parse is skipped and its markup kept.
		if(atts == null){
			atts = new Vector<TeamAttachment>();
		}

		if(content==null)
			return;
		
		String attStrPrefix = "<tn-media";
		String attsStrSuffix = "</tn-media>";
		
		int start = 0;
		int attStrStart = content.indexOf(attStrPrefix, start); 
		while (attStrStart >= 0) {
			int attStrEnd = content.indexOf(attsStrSuffix, attStrStart);
			
			// get a attachment string
			String attStr = content.substring(attStrStart, attStrEnd+11);
			Log.d(TAG, "string: " + attStr);
			// get att value in string
			String attValue = attStr.substring(attStr.indexOf("{"), attStr.lastIndexOf("}")+1);

			//convert attValue to json object
			JSONObject attJson = null;
			try {
				attJson = new JSONObject(attValue);
			} catch (JSONException e) {
				e.printStackTrace();
				attStrStart = content.indexOf(attStrPrefix, attStrStart + 5);
				continue;
			}
			
			//convert json object to TeamAttachment
			TeamAttachment att = new TeamAttachment();
			// get id
			att.attId = Long.valueOf(TeamJsonUtils.getFromJSON(attJson, "tn-id").toString());
			// get sign
			att.sign = TeamJsonUtils.getFromJSON(attJson, "tn-sign").toString();
			// get size
			att.size = Long.valueOf(TeamJsonUtils.getFromJSON(attJson, "tn-size").toString());
			// get md5
			att.md5 = TeamJsonUtils.getFromJSON(attJson, "tn-md5").toString();
			// get name
			att.name = TeamJsonUtils.getFromJSON(attJson, "tn-name").toString();
			//noteId
			att.noteId = noteId;
			
			//search the os if att exist
			att.path = TeamNoteUtils.getLocalExistAttPath(teamId, att.md5, att.name);
			att.type = TeamAttUtils.getAttType(att.name);
			att.uploadFlag = 1;
			//delete the att has been existed
			for(int i=atts.size()-1;i>=0;i--){
				if(atts.get(i).attId==att.attId){
					atts.remove(i);
				}
			}
			atts.add(att);
			//remove the att string from content
			if(isEdit){
				// After a removal the search restarts from index 0, because later offsets have
				// shifted.
				content = content.substring(0, attStrStart) + content.substring(attStrEnd+11);
				//refresh the attStrStart after delete attStr from content
				attStrStart = content.indexOf(attStrPrefix);
			}else {
				// Stepping past the match start keeps the same element from being found again.
				start = attStrStart + 5;
				attStrStart = content.indexOf(attStrPrefix, start);
			}
		}
	}
	
	/**
	 * delete all the att string from the content
	 * */
	public void deleteAttStr(){
		String attStrPrefix = "<tn-media";
		String attsStrSuffix = "</tn-media>";
		int	attStrStart = content.indexOf(attStrPrefix, 0); 
		while (attStrStart >= 0) {
			//get att string end
			int attStrEnd = content.indexOf(attsStrSuffix, attStrStart);
			//delete it from content
			content = content.substring(0, attStrStart) + content.substring(attStrEnd+11);
			//refresh attStrStart
			attStrStart = content.indexOf(attStrPrefix); 
		}	
	}
	
	/**
	 * set Att to a att string, 
	 * and put it in the note's content
	 * then delete the old one
	 * */
	public void setAttData(TeamAttachment att){
		//decode att string in content
		if(content==null)
			return;
		
		// Replaces only the first element whose tn-id equals att.attId, then returns. Entities are
		// decoded before parsing here, and an element that fails to parse is skipped.
		int start = 0;
		String attStrPrefix = "<tn-media";
		String attsStrSuffix = "</tn-media>";
		int attStrStart = content.indexOf(attStrPrefix, start); 
		while (attStrStart >= 0) {
			int attStrEnd = content.indexOf(attsStrSuffix, attStrStart);
			
			// get a attachment string
			String attStr = content.substring(attStrStart, attStrEnd+11);
			
			// get att value in string
			String attValue = attStr.substring(attStr.indexOf("{"), attStr.lastIndexOf("}")+1);
			//decode html symbols
			attValue = TeamNoteUtils.decodeHtml(attValue);
			//convert attValue to json object
			JSONObject attJson = TeamJsonUtils.stringToJsonObject(attValue);
			
			if(attJson!=null){
				long attIdOfTnMedia = Long.valueOf(TeamJsonUtils.getFromJSON(attJson, "tn-id").toString());
				if(attIdOfTnMedia==att.attId){
					content = content.replace(attStr, attToTnMedia(att));
					return;
				}
			}
			start = attStrStart + 5;
			attStrStart = content.indexOf(attStrPrefix, start);
		}
		Log.e(TAG, "not find att:"+att.attId);
	}
	
	/**
	 * encode atts and put them to content
	 * */
	public void encodeAtt(){
		//encode atts to string and put in the content
		for(TeamAttachment att: atts){
			// Appends to the end of content. Strip the existing elements first with deleteAttStr
			// or decodeAtt(true), or they remain next to the new ones.
			content += attToTnMedia(att);
		}		
	}

	private String attToTnMedia(TeamAttachment att){
		// tn-size is written as a number and the other values as strings. This is the form that
		// decodeAtt and setAttData parse back.
		String attStr = "<tn-media tn-value='{\"tn-id\": \"%d\", \"tn-sign\": \"%s\", \"tn-size\": %d, \"tn-md5\": \"%s\", \"tn-name\": \"%s\"}' ></tn-media>";
		return String.format(attStr, att.attId, att.sign, att.size, att.md5, att.name);
	}
	
	public TeamAttachment getAtt (long attId, boolean needCheckReplys){
		
		// The note's own atts are searched first; replies are checked only when needCheckReplys is
		// set. atts must be non-null.
		for(Iterator<TeamAttachment> i=atts.iterator();i.hasNext();)
		{
			TeamAttachment att = i.next();
			if(att.attId == attId)
			{
				return att;
			}
		}
		
		if(needCheckReplys && replys!=null){
			for(Iterator<TeamNote> i1=replys.iterator();i1.hasNext();){
				TeamNote reply = i1.next();
				if(reply.atts!=null){
					for(Iterator<TeamAttachment> i2=reply.atts.iterator();i2.hasNext();)
					{
						TeamAttachment replyAtt = i2.next();
						if(attId == replyAtt.attId)
						{
							return replyAtt;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Each id is followed by ";". For example, ids 5 and 9 give "5;9;". A null list gives "".
	 */
	public String formatTaskMembersToString() {
		String membersStr="";
		if(taskMembers==null){
			return membersStr;
		}
		for (TeamTaskMember m : taskMembers) {
			membersStr+=m.userId+";";
		}
		return membersStr;
	}
	
	public String formatAtsToIds(){
		String atsStr="";
		if(ats==null){
			return atsStr;
		}
		Iterator<TeamUser> i = ats.iterator();
		TeamUser u = null;
		while(i.hasNext()){
			u = i.next();
			atsStr+=u.userId+";";
		}
		return atsStr;
	}
	
	public String formatAtsToMsg(){
		String atsStr="";
		if(ats==null){
			return atsStr;
		}
		Iterator<TeamUser> i = ats.iterator();
		TeamUser u = null;
		while(i.hasNext()){
				u = i.next();
				atsStr+="@"+u.realName+" ";
		}
		return atsStr;
	}
}
