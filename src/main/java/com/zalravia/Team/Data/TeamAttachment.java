package com.zalravia.Team.Data;

import com.zalravia.Team.Utils.TeamFileUtils;

import java.io.File;
import java.io.Serializable;

public class TeamAttachment implements Serializable{
    private static final long serialVersionUID = 1L;
    
    public long attId;
    public long noteId;
    public String name;
    public String thumbnail;
    public long size;
    public int type;
    
    public String path;
    public String md5;
    public String sign;
    public int uploadFlag;

    public TeamAttachment() {
    }

    /**
     * Builds an attachment from a local file path. attId is the current time in milliseconds, so
     * two attachments made in the same millisecond get the same id. md5 is left empty.
     */
    public static TeamAttachment newAtt(String attPath){
        TeamAttachment att = new TeamAttachment();
        File f = new File(attPath);
        
        att.attId = System.currentTimeMillis();
        att.name = f.getName();
        att.size = f.length();
        att.path = attPath;
        att.uploadFlag = 0;
        att.type = TeamAttUtils.getAttType(att.name);
        // Large images are compressed (or copied) into a temporary file
        if (att.type>10000 && att.type<20000 && f.length() > 300*1024){
            // The suffix keeps the dot, e.g. "a.jpg" gives ".jpg". The name must contain a dot,
            // otherwise lastIndexOf returns -1 and substring throws.
            String suffix =  att.name.substring(att.name.lastIndexOf("."), att.name.length());
            
            att.path = TeamNoteUtils.getTmpPath(att.attId+ suffix);
            boolean ok = TeamAttUtils.compressionPicture(f, att.path);
            // If compression fails, the original is copied so that path still points to a file.
            // size then stays at the original length. If the copy fails too, path goes back to the
            // original file.
            if (!ok) {
                try {
                    TeamFileUtils.copyFile(f.getPath(), att.path);
                } catch (Exception e) {
                    e.printStackTrace();
                    att.path = attPath;
                }
                att.size = (int)f.length();
            } else {
                File compressed = new File(att.path);
                att.size = (int)compressed.length();
            }
        }
        att.md5 = "";
        return att;
    }
    
}
