/*
 * Lets the user search team notes and tasks over the network from a search box placed in the
 * action bar. onCreate registers respondNetSearch as the responder for NetSearch actions and wires
 * the search button, then init sets up the result list and an autocomplete fed by the words saved
 * in TeamSettings. Both the button and a picked suggestion lead to search, which saves the word,
 * refreshes the suggestions, shows a progress dialog and starts the async action. respondNetSearch
 * hides the dialog and either fills the list or shows an empty-result panel, and tapping a result
 * opens the note or task viewer by its id.
 */
package com.zalravia.Team.Activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.Action.TNAction;
import com.zalravia.Team.Action.TeamActionType;
import com.zalravia.Team.ActivityUtils.TeamHandleError;
import com.zalravia.Team.ActivityUtils.TeamKeyBoardManager;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.Adapter.TeamSearchNotesAdapter;
import com.zalravia.Team.Data.TeamCache;
import com.zalravia.Team.Data.TeamNote;
import com.zalravia.Team.General.TeamSettings;
import com.zalravia.Team.R;

import java.util.Vector;

public class TeamSearchAct extends TeamActBase implements View.OnClickListener, AdapterView.OnItemClickListener{
	private TeamSearchNotesAdapter mAdapter;
	private AutoCompleteTextView mSearchView;
	private String[] searchWords = null;
	private ArrayAdapter<String> mWordsAdapter = null;
	private ListView mListView;
	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to every view created afterwards.
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.team_search);
        
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
		// Inflated against a throwaway LinearLayout with attachToRoot false, so the root's layout
		// params are resolved without adding it to a parent; the action bar then takes it as its
		// custom view.
		View searchView = LayoutInflater.from(this).inflate(R.layout.search_view, new LinearLayout(this), false);
        getSupportActionBar().setCustomView(searchView);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setTitle(R.string.actionbar_title_search);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The responder method is given by name as a string, so respondNetSearch must keep that
		// exact name.
		TNAction.regResponder(TeamActionType.NetSearch, this, "respondNetSearch");

		mSearchView = (AutoCompleteTextView)searchView.findViewById(R.id.teamsearch_input);
		searchView.findViewById(R.id.teamsearch_searchbtn).setOnClickListener(this);
		
		// init uses mSearchView, so it must run after the search view is found above.
		init();
	}

	private void init(){
		// The dialog is built once and reused: search shows it, respondNetSearch hides it and
		// onDestroy dismisses it.
		mProgress = TeamUiUtils.progressDialog(this, R.string.search_in);

		mListView = (ListView)findViewById(R.id.search_listview);
		mListView.setOnItemClickListener(this);
		
		mAdapter = new TeamSearchNotesAdapter(this);
		mListView.setAdapter(mAdapter);
		
		searchWords = TeamSettings.getInstance().getSearchWords();
		mWordsAdapter = new ArrayAdapter<String>(this, R.layout.searchautocomplete_textview_item, searchWords);
		mSearchView.setAdapter(mWordsAdapter);
		// The keyboard opens on the search box after a 300 ms delay.
		TeamKeyBoardManager.delayShowKeyBoard(this,mSearchView,300);

		// Suggestions share onItemClick with the result list; the handler tells them apart by the
		// item's type.
		mSearchView.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so no dialog window outlives the activity.
		mProgress.dismiss();
		super.onDestroy();
	}

	@Override
	protected void configView() {
		// Only the cache is refreshed; the result list changes only through search responses.
		TeamCache.update(this);
		
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rst = true;
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		default:
			rst = super.onOptionsItemSelected(item);
		}
		return rst;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 按下Item，或Item的选择View跳转到查看Note
		Object obj = parent.getItemAtPosition(position);
		// Result rows give a TeamNote and opens a viewer; a suggestion gives its String word,
		// which runs a search at once.
		if (obj instanceof TeamNote){
			TeamNote note = (TeamNote)obj;
			Bundle bundle = new Bundle();
			// The row id from the adapter is passed as noteId; a note whose type is neither "note"
			// nor "task" opens nothing.
			bundle.putLong("noteId", id);
			if(note.type.equals("note")){
				runActivity("TeamNoteViewAct", bundle);
			}else if(note.type.equals("task")){
				runActivity("TeamTaskViewAct", bundle);
			}
		} else if (obj instanceof String){
			search((String) obj);
		}
		
	}

	private void search(String word){
		Log.d(TAG, "search:" + word);
		
		// An empty word, such as blank input trimmed to "", shows no dialog, saves nothing and
		// sends no request.
		if(word.length() == 0){
			return;
		}
		
		mSearchView.clearFocus();
		TeamKeyBoardManager.hideKeyboard(this, mSearchView);	
		mProgress.show();
		
		//保存搜索词
		TeamSettings.getInstance().addWord(word);
		// A new adapter is built because the old one wraps the previous array from getSearchWords,
		// which lacks the word just saved.
		searchWords = TeamSettings.getInstance().getSearchWords();
		mWordsAdapter = new ArrayAdapter<String>(this, R.layout.searchautocomplete_textview_item, searchWords);
		mSearchView.setAdapter(mWordsAdapter);
		
		// Runs for the current team with 0 and 100 as the last two arguments; the reply arrives in
		// respondNetSearch.
		TNAction.runActionAsync(TeamActionType.NetSearch, mCurrentTeamId, word, 0, 100);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.teamsearch_searchbtn:
			// Trimmed, so input of only spaces becomes "" and search returns early.
			search(mSearchView.getText().toString().trim());
			break;
		default:
			break;
		}
	}
	
	public void respondNetSearch(TNAction aAction){
		// Hidden rather than dismissed, so the same dialog can be shown by the next search.
		mProgress.hide();
		
		// When handleError reports an error it returns true and the list keeps its previous
		// contents.
		if (TeamHandleError.handleError(aAction, this)){
		}else{
			// The first output is cast unchecked to a Vector of notes.
			Vector<TeamNote> notes = (Vector<TeamNote>) aAction.outputs.get(0);
			mAdapter.update(notes);
			mAdapter.notifyDataSetChanged();
			// No results hides the list and fills the info panel with the empty icon and texts;
			// any result shows the list and hides the panel.
			if(notes.size() == 0){
				mListView.setVisibility(View.GONE);
				findViewById(R.id.searchinfo_layout).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.searchinfo_icon)).setImageResource(R.drawable.search_empty_icon);
				((TextView)findViewById(R.id.searchinfo_title)).setText(R.string.searchviewinfo_empty_title);
				((TextView)findViewById(R.id.searchinfo_msg)).setText(R.string.searchviewinfo_empty_msg);
			}else{
				mListView.setVisibility(View.VISIBLE);
				findViewById(R.id.searchinfo_layout).setVisibility(View.GONE);
			}
		}
	}
}
