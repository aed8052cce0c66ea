/*
 * Shows a browsable list of readable folders and .cp5 files, starting at LoadActivity.CONFIG_PATH,
 * and turns a picked file into stored preferences before opening the text mapping screen. Folder
 * taps and the up button change the shared path, refill fileList in place through loadFileList,
 * and notify the adapter. File taps go to loadConfig, which checks the file's length and leading
 * bytes, writes the vehicle byte, radio byte and remap table into LoadActivity.prefs, and clears
 * the stored year, make and model. The remaining ParentConfigActivity overrides do nothing here.
 */
package com.syvatec.controlpro.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syvatec.controlpro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Load a saved .cp5 configuration and open it in the mapping screen */
public class LoadConfigActivity extends ParentConfigActivity {

	private static final String TAG = "LoadConfigActivity";
	private String filterFileExtension = ".cp5";
	private ListView configList;
	private Button upBtn;
	private ArrayAdapter<String> adapter;
	/**
	 * True when the list holds only the placeholder row, so a tap on that row is ignored instead
	 * of being treated as a file name.
	 */
	private boolean directoryShownIsEmpty = false;
	private File path;
	/**
	 * Shared with the adapter and refilled in place by loadFileList.
	 */
	private List<String> fileList = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.load_config, container, false);
		configList = (ListView) view.findViewById(R.id.configList);
		upBtn = (Button) view.findViewById(R.id.upDirectoryButton);

		path = new File(LoadActivity.CONFIG_PATH);
		// The list is filled before the adapter is built, so the first draw already shows the
		// config folder.
		loadFileList();
		adapter = new ArrayAdapter<String>(parentActivity, android.R.layout.select_dialog_item, android.R.id.text1, fileList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Each row is inflated fresh, with convertView ignored, and shows only the name in
				// black.
				convertView = inflater.inflate(R.layout.fm_config_item, null);
				TextView text = (TextView) convertView.findViewById(R.id.text);
				text.setText(fileList.get(position));
				text.setTextColor(Color.BLACK);
				return convertView;
			}
		};
		configList.setAdapter(adapter);

		upBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (path.getParentFile() != null) {
					path = path.getParentFile();
					loadFileList();
					adapter.notifyDataSetChanged();
				}
			}
		});

		configList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// The placeholder text is not a real entry, so opening it is skipped.
				if (directoryShownIsEmpty) {
					return;
				}
				File sel = new File(path, fileList.get(position));
				if (sel.isDirectory()) {
					path = sel;
					loadFileList();
					adapter.notifyDataSetChanged();
				} else {
					loadConfig(sel);
				}
			}
		});
		return view;
	}

	private void loadFileList() {
		fileList.clear();
		// Keeps readable subfolders and readable files whose name ends in .cp5. The match is
		// case-sensitive, so a file ending in .CP5 is hidden. If path cannot be listed, list
		// returns null and the screen shows the empty placeholder.
		String[] fList = path.list(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				File sel = new File(dir, filename);
				return sel.canRead() && (sel.isDirectory() || filename.endsWith(filterFileExtension));
			}
		});
		if (fList != null) {
			fileList.addAll(Arrays.asList(fList));
			// The case-insensitive sort mixes folders and files by name alone.
			Collections.sort(fileList, String.CASE_INSENSITIVE_ORDER);
		}
		directoryShownIsEmpty = fileList.isEmpty();
		if (directoryShownIsEmpty) {
			fileList.add("Directory is empty");
		}
	}

	/** A .cp5 file is 0x3c 0xe9, vehicle config, radio config and the 32-byte remap table */
	private void loadConfig(File file) {
		// Two leading check bytes, two setting bytes and 32 remap bytes make 36. Bytes past the
		// 36th are never read.
		byte[] config = new byte[36];
		int read = 0;
		try {
			FileInputStream in = new FileInputStream(file);
			read = in.read(config);
			in.close();
		} catch (IOException e) {
			// If opening or reading fails, read stays 0, and the check below rejects the file.
			Log.e(TAG, "Failed to read " + file, e);
		}
		// A short read or wrong leading bytes shows an error dialog and returns with the
		// preferences untouched.
		if (read < config.length || config[0] != (byte) 0x3c || config[1] != (byte) 0xe9) {
			new AlertDialog.Builder(parentActivity).setTitle(R.string.app_name)
					.setMessage("This is not a valid ControlPro configuration file.")
					.setPositiveButton(R.string.ok, null).show();
			return;
		}
		// Java bytes are signed, so & 0xff maps them to 0..255. For example, byte 0xc8 is stored
		// as "200" rather than "-56".
		LoadActivity.prefs.edit().putString("carDipSet", Integer.toString(config[2] & 0xff)).commit();
		LoadActivity.prefs.edit().putString("radioDipSet", Integer.toString(config[3] & 0xff)).commit();
		// Bytes 4 to 35 are stored as Arrays.toString text, such as "[1, 2, -3, ...]". Unlike the
		// two settings above, these keep their signed values.
		LoadActivity.prefs.edit().putString("remaping", Arrays.toString(Arrays.copyOfRange(config, 4, 36))).commit();
		// Year, make and model are stored as null, which drops any earlier values alongside the
		// newly loaded bytes.
		LoadActivity.prefs.edit().putString("YEAR", null).commit();
		LoadActivity.prefs.edit().putString("MAKE", null).commit();
		LoadActivity.prefs.edit().putString("MODEL", null).commit();
		// The screen changes only after every commit call above has returned.
		parentActivity.changeFragment(new TextMappingActivity());
	}

	@Override public void parseConfig() {}
	@Override public void isCPConnected() {}
	@Override public void open() {}
	@Override public void save() {}
	@Override public void load() {}
	@Override public void print() {}
}
