/*
 * Describes one preference row; the constructor copies its five arguments into the public fields
 * unchanged, including the TNAction.TNRunner reference.
 */
package com.zalravia.Team.Data;

import com.zalravia.Team.Action.TNAction;

public class TeamPreferenceChild {
    public int id;
    public String title;
    public String content;
    public boolean showArrow;
    public TNAction.TNRunner runner;
    
    public TeamPreferenceChild( int id, String title, String content, boolean showArrow, TNAction.TNRunner runner ){
        this.id = id;
        this.title = title;
        this.content = content;
        this.showArrow = showArrow;
        this.runner = runner;
    }
}
