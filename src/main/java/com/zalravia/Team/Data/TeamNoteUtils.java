package com.zalravia.Team.Data;

import com.zalravia.Team.General.Log;
import com.zalravia.Team.Utils.TeamFileUtils;
import com.zalravia.Team.Utils.TeamUtils;

import java.io.File;

public class TeamNoteUtils {
    private static final String TAG = "TeamNoteUtils";
    
    public static String getAttPath(long tid, String filename, String attName){
        return getAttPath( tid, filename, attName, true );
    }

    /**
     * Builds <parent>/<tid>/file/<filename><suffix>. With checkFreeSpace it returns null unless
     * availableSpace exceeds 100*1024*1024 (104,857,600). Without it the path is always built.
     */
    public static String getAttPath(long tid, String filename, String attName, boolean checkFreeSpace){
        String path = null;
        if( checkFreeSpace ){		// 检查剩余空间
            if( TeamFileUtils.availableSpace("sdcard") > 100*1024*1024 ){   // 剩余空间大于100M才行
                path = TeamFileUtils.getTeamFileParentPath() + tid +"/file/"+filename+TeamFileUtils.getAttSuffix(attName);
            }
        }else{	// 找本地已经存在的文件
            path = TeamFileUtils.getTeamFileParentPath() + tid +"/file/"+filename+TeamFileUtils.getAttSuffix(attName);
        }
        Log.d(TAG, "getAttPath="+path);
        return path;
    }

    public static String getAvatarPath( String avatarUrl ){
        return TeamFileUtils.getTeamFileParentPath() + "user/" +getFileName(avatarUrl);
    }
    
    /**
     * The slash is kept: "a/b.png" gives "/b.png". A string with no "/" is returned whole, and
     * null input throws.
     */
    public static String getFileName(String s){
        int li = s.lastIndexOf("/");
        if( li >= 0 ){
            return s.substring(li);
        }else{
            return s;
        }
    }
    
    // 获取本地已经存在的att
    public static String getLocalExistAttPath(long tid, String filename, String attName){
        // Skips the space check, so an existing file is still found when storage is nearly full.
        String path = getAttPath(tid, filename, attName, false);
        File fp = new File(path);
        if( !fp.exists() )
            path = null;

        return path;
    }
    
    /**
     * With checkFreeSpace it returns null unless availableSpace exceeds 2*1024*1024 (2,097,152), so
     * every caller must handle null. Without it the path is always built.
     */
    public static String getNotePath(long tid, long nid, boolean checkFreeSpace){
        String path = null;
        if( !checkFreeSpace || TeamFileUtils.availableSpace("sdcard") > 2*1024*1024 ){		// 剩余空间大于2M才行
            path = TeamFileUtils.getTeamFileParentPath() + tid + "/note/" + nid + ".tn";
        }
        Log.d(TAG, "getNotePath="+path);
        return path;
    }
    
    public static String getTmpPath( String name ){
        return TeamFileUtils.getTeamFileParentPath() + "tmp/" +name;
    }
 
    public static void deleteNoteContentFile( long nid, long tid ){
        // Deleting needs no free space, so the space check is skipped.
        String path = getNotePath(tid, nid, false);
        if( path != null ){
            File fp = new File(path);
            if( fp.exists() )
                fp.delete();
        }
    }
    
    /**
     * Returns the written path, or null when space is short or the write throws.
     */
    public static String saveNoteContentToFile( long nid, long tid, String content ){
        String path = getNotePath(tid, nid, true);
        Log.d(TAG, "saveNoteContentToFile:" +path +"\n" +content);
        if( path != null ){
            try {
                TeamFileUtils.writeTextToFile(path, content, false );
            } catch (Exception e) {
                e.printStackTrace();
                path = null;
            }
        }
        return path;
    }
    
    public static String readNoteFileToString( long nid, long tid ){
        // Reading needs no free space, so the space check is skipped. Any exception from the
        // read leaves content null.
        String path = getNotePath(tid, nid, false);
        String content = null;
        try {
            content = TeamFileUtils.readTextFile(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "readNoteFileToString:"+path +"\n" +content);
        return content;
    }
 
    /**
     * "&amp;" is decoded after the other entities, so "&amp;lt;" becomes "&lt;", not "<".
     */
    public static String decodeHtml(String s){
        String ss = s;
        ss = ss.replaceAll("&lt;", "<");
        ss = ss.replaceAll("&gt;", ">");
        ss = ss.replaceAll("&quot;", "\"");
        ss = ss.replaceAll("&apos;", "'");
        ss = ss.replaceAll("&nbsp;", " ");
        ss = ss.replaceAll("&amp;", "&");
        return ss;
    }
    
    public static String encodeHtml(String s){
        String ss = s;
        // "&" must be escaped first; done later, it would re-escape the "&" of every entity
        // already inserted.
        ss = ss.replace("&", "&amp;");
        ss = ss.replace("<", "&lt;");
        ss = ss.replace(">", "&gt;");
        ss = ss.replace(" ", "&nbsp;");
        ss = ss.replace("'", "&apos;");
        ss = ss.replace("\"", "&quot;");
        return ss;
    }
    
    /**
     * Precondition: each "<tn-media" has a "</tn-media>" after it.
     */
    public static boolean isRichText(String s){
        String tag = "<tn-media";
        int attsStart;
        String ss = s;
        attsStart = ss.indexOf(tag);
        // strip every <tn-media ...>...</tn-media> block, keeping the first position for the check below
        int restStart = attsStart;
        while( restStart>=0 ){
            int attEnd = ss.indexOf("</tn-media>", restStart);
            String att = ss.substring(restStart, attEnd+"</tn-media>".length());
            // replace removes every identical copy of the block in one pass.
            ss = ss.replace(att, "");
            restStart = ss.indexOf(tag);
        }

        boolean result;
        Log.d(TAG, "attsStart="+attsStart +" content lenght="+ss.length());
        // attsStart indexes the original text, and text before it survives stripping. Equality
        // means the first block and everything after it were media: "abc<tn-media>x</tn-media>"
        // gives 3 == 3, so it is not rich here.
        if( attsStart >= 0 && attsStart != ss.length() )
            result = true;
        else{
            ss = ss.replace("\r\n", "");
            ss = ss.replace("\n", "");
            ss = ss.replace("<p>&nbsp;</p>", "\n");
            ss = ss.replace("<p>", "");
            int ssLastPEnd = ss.lastIndexOf("</p>");
            // Only a trailing "</p>" (4 chars) is dropped, so the last paragraph adds no newline.
            if( ssLastPEnd >= 0 && ssLastPEnd==ss.length()-4 )
                ss = ss.substring(0, ss.length()-4);
            ss = ss.replace("</p>", "\n");
            // Decoding runs before the regex, so escaped text like "&lt;b&gt;" counts as a tag.
            ss = decodeHtml(ss);

            // True when a "<...>" remains whose "<" does not start <br />, <p>, </p>, <div> or
            // </div>.
            result = TeamUtils.checkRegex("[\\s\\S]*(?!<br />)(?!<p>)(?!</p>)(?!<div>)(?!</div>)(<.*>)[\\s\\S]*", ss);
        }
        return result;
    }
}
