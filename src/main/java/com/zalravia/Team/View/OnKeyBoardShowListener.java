/*
 * Callback interface with one method that receives a boolean show flag.
 */
package com.zalravia.Team.View;

public interface OnKeyBoardShowListener {
		public void onKeyBoardShow(boolean show);
}
