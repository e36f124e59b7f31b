/*
 * Pairs a group title with a Vector of TeamPreferenceChild rows.
 */
package com.zalravia.Team.Data;

import java.util.Vector;

public class TeamPreferenceGroup {
    public String title;
    public Vector<TeamPreferenceChild> childs;
}
