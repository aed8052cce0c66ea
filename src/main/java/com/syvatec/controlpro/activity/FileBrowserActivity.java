/*
 * Lets the user walk the folder tree, starting at external storage, and returns the absolute path
 * of the folder being shown when the select button is pressed. Every move goes through
 * showDirectory: the first call in onCreate, a tap on a listed folder, and the up button.
 * showDirectory updates the shared path field and refills dirList in place. The adapter is bound
 * to that same list object, so refilling it and calling notifyDataSetChanged is what redraws the
 * screen.
 */
package com.syvatec.controlpro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syvatec.controlpro.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Directory picker: returns the chosen folder in "ua.com.vassiliev.androidfilebrowser.directoryPathRet" */
public class FileBrowserActivity extends Activity {

	/**
	 * Directory currently shown. Both buttons and list taps read it, and showDirectory sets it at
	 * the end of onCreate before any of them can fire.
	 */
	private File path;
	/**
	 * Backing list shared with the adapter. It is cleared and refilled, never replaced, so the
	 * adapter keeps seeing the current contents.
	 */
	private List<String> dirList = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private TextView currentDirectory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_browser);
		currentDirectory = (TextView) findViewById(R.id.currentDirectoryTextView);
		ListView listView = (ListView) findViewById(R.id.fileListView);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, dirList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// The list holds bare folder names, so each is resolved against the current path.
				showDirectory(new File(path, dirList.get(position)));
			}
		});
		((Button) findViewById(R.id.upDirectoryButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// At the filesystem root getParentFile returns null, and the button then does
				// nothing.
				if (path.getParentFile() != null) {
					showDirectory(path.getParentFile());
				}
			}
		});
		((Button) findViewById(R.id.selectCurrentDirectoryButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The result is the folder being shown, not a tapped row.
				setResult(RESULT_OK, new Intent().putExtra("ua.com.vassiliev.androidfilebrowser.directoryPathRet", path.getAbsolutePath()));
				finish();
			}
		});
		showDirectory(Environment.getExternalStorageDirectory());
	}

	private void showDirectory(File dir) {
		path = dir;
		dirList.clear();
		// Only readable subfolders are kept, and files are hidden. listFiles returns null if dir
		// cannot be listed; path has still moved there, and the list stays empty.
		File[] dirs = dir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory() && f.canRead();
			}
		});
		if (dirs != null) {
			for (File f : dirs) {
				dirList.add(f.getName());
			}
			// Natural String order, so names starting with uppercase letters sort before lowercase
			// ones.
			Collections.sort(dirList);
		}
		currentDirectory.setText(path.getAbsolutePath());
		adapter.notifyDataSetChanged();
	}
}
