package com.zalravia.Team.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.zalravia.Team.ActivityUtils.TeamUiUtils;
import com.zalravia.Team.R;
import com.zalravia.Team.Utils.TeamFileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * Lets the user browse the device's storage and pick a file for an attachment. A folder opens on
 * a tap, ".." goes up to its parent, and a file is handed back to the caller as the String extra
 * "SelectedFile" (its absolute path) with RESULT_OK. Back and the up button cancel.
 */
public class TeamFileExplorAct extends TeamActBase implements AdapterView.OnItemClickListener {
	private File mRoot;
	private Vector<File> mFiles = new Vector<File>();
	private TextView mPathView;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_fileexplor);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.tool_file);

		if (!TeamFileUtils.hasExternalStorage()) {
			TeamUiUtils.showToast(this, R.string.alert_NoSDCard);
			finish();
			return;
		}
		mPathView = (TextView) findViewById(R.id.fileexplor_path);
		mListView = (ListView) findViewById(R.id.fileexplor_list);
		mListView.setOnItemClickListener(this);
		mRoot = Environment.getExternalStorageDirectory();
		showDir(mRoot);
	}

	/** Folders first, then files, each by name; below the root the parent comes first as "..". */
	private void showDir(File dir) {
		mFiles.clear();
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory())
						return a.isDirectory() ? -1 : 1;
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			mFiles.addAll(Arrays.asList(files));
		}
		Vector<String> names = new Vector<String>();
		for (File f : mFiles)
			names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
		if (!dir.equals(mRoot)) {
			mFiles.add(0, dir.getParentFile());
			names.add(0, "..");
		}
		mPathView.setText(dir.getAbsolutePath());
		mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File f = mFiles.get(position);
		if (f.isDirectory()) {
			showDir(f);
		} else {
			Intent intent = new Intent();
			intent.putExtra("SelectedFile", f.getAbsolutePath());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
		return true;
	}
}
