/*
 * Lets the user browse storage for a .CP5update file, then prepares and flashes a device update
 * made of up to three .pufx images that sit in the same folder. Browsing keeps the current
 * directory in path and its components in pathDirsList, and refreshes fileList and its adapter on
 * each move. Choosing a file reads it as a serialized HashMap, then resolves the bootloader
 * updater, bootloader and firmware images beside it, copying bundled defaults from assets for the
 * first two. It also sums the image sizes and sets Counter to how many images were found. open(),
 * run through loadRunnable, loads the image chosen by Counter, erases the chip and starts an
 * AsyncTask that sends the image line by line; each successful flash lowers Counter, so the next
 * open() takes the next image.
 */
package com.syvatec.controlpro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvatec.controlpro.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadFirmwareActivity extends ControlProActivity {
	 private static final String DEFAULT_BOOTLOADER_FILE = "FS_Bootloader_V6.pufx";
	 private static final String DEFAULT_BOOTLOADER_UPDATER_FILE = "FS_Bootloader_Updater_V11.pufx";

	private static final String TAG = LoadFirmwareActivity.class.getSimpleName();
	/**
	 * Gates showToast: while false, messages go only to the log, and the RUN success and failure
	 * status codes are not published at all.
	 */
	private static boolean loadDubug = false;
	/**
	 * Only plain files ending with this suffix are listed; directories are listed regardless of
	 * it.
	 */
	private String filterFileExtension = ".CP5update";
	private ListView firmwareList;
	private Button upBtn;
	private View view;
	private ArrayAdapter<Item> adapter;	
	private boolean showHiddenFilesAndDirs = false;
	/**
	 * True while fileList holds only the "Directory is empty" placeholder, so a click on that row
	 * is ignored instead of being treated as a chosen file.
	 */
	private boolean directoryShownIsEmpty = false;
	private String startDir;
	/**
	 * Current directory of the browser; pathDirsList must stay in step with its components so that
	 * the up button cuts off the right suffix.
	 */
	private File path = null;
	private String chosenFile;

	/**
	 * Components of path from splitting on "/"; an absolute path yields a leading empty string,
	 * e.g. "/sdcard/fw" gives ["", "sdcard", "fw"].
	 */
	ArrayList<String> pathDirsList = new ArrayList<String>();
	private List<Item> fileList = new ArrayList<Item>();
	/**
	 * Static and set in onAttach; used as the Context for the adapter, toasts and dialogs.
	 */
	static Activity parentActivity;	

	private ProgressDialog firmwareProgressDialog;

	/**
	 * Set once YES in the confirmation dialog has sent jumpToBootLoader through a bound service.
	 */
	static boolean isJump2BootPressed = false;
	String firmwarepath;
	int noOfFiles;
	Resources res;
	/**
	 * Fixed names looked up in the folder of the chosen update file; the first two fall back to
	 * bundled defaults when absent.
	 */
	static String bootloaderUpdtrFile="Bootloader_Uploader.pufx";
	static String bootloaderFile="Bootloader.pufx";
	static String firmwareFile="Firmware.pufx";

	private String BOOTLOADER_UPDATER_PATH;
	private String BOOTLOADER_PATH;
	private String FIRMWARE_PATH;

	/**
	 * Number of images still to flash: set by reloadPufxFilePaths, read by open() to pick 3
	 * updater, 2 bootloader or 1 firmware, and lowered by closeProgressAlert after each successful
	 * flash.
	 */
	int Counter=0;

	/**
	 * Static so that it can be run without a reference to this fragment; each call to
	 * performUpdate replaces it.
	 */
	static Runnable loadRunnable;

	/**
	 * Whole contents of the image being flashed, filled by open() and read by getNextLine and the
	 * flashing task.
	 */
	byte[] bytefile;	
	
	/* user feed back for firmware load*/
	private  Dialog progressDialog ;
	ProgressBar progressBar;
	TextView textview,loadingable;	
	long totalBytesWritten;
	/**
	 * Sum of the three image lengths; it becomes the progress dialog maximum, so progress is
	 * counted in bytes across all images.
	 */
	long totalSizeOfUpdate;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "in onCreate method of LoadFirmwareActivity class.");
		view = inflater.inflate(R.layout.loadfm, container, false);
		res=getResources();

		CurrentSubMenuItem = parentActivity.getIntent().getIntExtra("currentIntent", 1);
		Counter = 0;
		// Views must exist before initializeUpdate wires the up button and the list;
		// parentActivity is already set because onAttach runs before onCreateView.
		initializeViews();
		setListeners();
		initializeUpdate();
		return view;
	}

	@Override
	public synchronized void onResume() {

		super.onResume();

		CurrentSubMenuItem = 1;	
		Log.d(TAG, "Resumed");

	}
	private void initializeUpdate() {	

		// Prefers the folder recorded by an earlier download; when that preference is missing or
		// its path does not exist, the default firmware folder is used.
		String donwloadedPath=LoadActivity.prefs.getString("APP_FW_DOWNLOADED", "null");
		File dir=new File(donwloadedPath);
		if(dir.exists()){
			startDir=donwloadedPath;
		}
		else{
			startDir=LoadActivity.FM_PATH;
		}
		
		// Each step needs the one before: path is set before it is split, fileList is filled
		// before the adapter wraps it, and the adapter is built before the list view uses it.
		setInitialDirectory();
		parseDirectoryPath();
		loadFileList();
		createFileListAdapter();
		initializeButtons();
		initializeFileListView();
		updateCurrentDirectoryTextView();

		performUpdate();

	} 

	private void performUpdate() {

		// Only builds the runnable; nothing is read or flashed until loadRunnable is run.
		loadRunnable = new Runnable() {			
			public void run() {

				open();

			}
		};
	}

	private void resetUpdate() {
		Counter=0;		
		if (Main.mBound) {
			Main.mService.eraseChip();
		}
	}
	

	private void initializeViews(){

		firmwareList = (ListView) view.findViewById(R.id.fmList);
		upBtn =(Button) view.findViewById(R.id.upDirectoryButton);
		setupFirmwareProgressDialog();
	}
	
	private void setupFirmwareProgressDialog() {
		firmwareProgressDialog = new ProgressDialog(getActivity());

		firmwareProgressDialog.setTitle("Loading Firmware");
		firmwareProgressDialog.setMessage("Please Wait...");
		firmwareProgressDialog.setIndeterminate(false);
		firmwareProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		firmwareProgressDialog.setCancelable(false);
		firmwareProgressDialog.setMax(100);
	}
	
	private void setListeners(){

	}
	private void setInitialDirectory(){

		// Falls back to external storage, then to the filesystem root, when startDir is empty or
		// not a directory.
		if (startDir != null && startDir.length() > 0) {
			File tempFile = new File(startDir);

			if (tempFile.isDirectory()) {
				path = tempFile;
			}
		}

		if (path == null) {
			if (Environment.getExternalStorageDirectory().isDirectory()
					&& Environment.getExternalStorageDirectory().canRead()) {						
				path = Environment.getExternalStorageDirectory();
			} else {
				path = new File("/");
			}
		}

	}
	private void parseDirectoryPath(){

		pathDirsList.clear();
		String[] parts;
		// split drops trailing empty strings, so "/" alone gives an empty list, which disables the
		// up button.
		parts = path.getAbsolutePath().split("/");

		for(int i=0; i<parts.length; i++) {
			pathDirsList.add(parts[i]);
		}

	}

	private void createFileListAdapter(){

		// getView inflates a fresh fm_config_item row on every call rather than reusing
		// convertView, and shows only the item's name, in black.
		adapter =  new ArrayAdapter<Item>(parentActivity, android.R.layout.select_dialog_item, android.R.id.text1, fileList) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				LayoutInflater inflater=(LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (inflater != null) {
					convertView = inflater.inflate(R.layout.fm_config_item, null);
				}

				TextView text = (TextView) convertView.findViewById(R.id.text);	

				text.setText(fileList.get(position).toString());
				text.setTextColor(Color.BLACK);

				return convertView;
			}

		};
	}

	private void initializeButtons(){

		upBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The list is reloaded only after path has moved up; then the adapter and the up
				// button are refreshed to match.
				loadDirectoryUp();
				loadFileList();					

				adapter.notifyDataSetChanged();
				updateCurrentDirectoryTextView();	

			}
		});
	}
	/**
	 * Example: with path "/sdcard/fw" and last component "fw", path becomes "/sdcard/", which File
	 * stores without the trailing slash.
	 */
	private void loadDirectoryUp() {

		// present directory removed from list
		String s = pathDirsList.remove(pathDirsList.size() - 1);

		// path modified to exclude present directory
		path = new File(path.toString().substring(0,
				path.toString().lastIndexOf(s)));
		fileList.clear();
	}
	private void loadFileList() {	
		try {
			// Creates the directory when it is missing, so a fresh default folder is listed as
			// empty instead of failing the canRead check below.
			path.mkdirs();
		}
		catch (SecurityException e) {
			Log.e(TAG, "unable to write on the sd card ");
		}

		fileList.clear();		
		if (path.exists() && path.canRead()) {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					boolean showReadableFile = showHiddenFilesAndDirs || sel.canRead();	
					// The ternary applies the suffix test only to plain files; directories need
					// only be readable, or pass outright when hidden files are shown.
					return sel.isFile() && filterFileExtension != null
							? showReadableFile && sel.getName().endsWith(filterFileExtension)
									: showReadableFile;
				}
			};

			String[] fList = path.list(filter);	
			directoryShownIsEmpty = false;
			for (int i = 0; i < fList.length; i++) {	

				File sel = new File(path, fList[i]);
				Log.d(TAG, "File:" + fList[i] + " readable:" + Boolean.valueOf(sel.canRead()).toString());
				// Directories get a light folder icon when unreadable; plain files keep the file
				// icon.
				int drawableID = R.drawable.file_icon;							
				boolean canRead = sel.canRead();

				if (sel.isDirectory()) {
					if(canRead) {
						drawableID = R.drawable.folder_icon;
					} else {
						drawableID = R.drawable.folder_icon_light;
					}
				}

				fileList.add(i, new Item(fList[i], drawableID, canRead));
			} 
			// An empty listing gets a placeholder row with icon -1 and sets directoryShownIsEmpty;
			// real entries are sorted by name, ignoring case.
			if (fileList.size() == 0) {
				directoryShownIsEmpty = true;
				fileList.add(0, new Item("Directory is empty", -1, true));
			}
			else {
				Collections.sort(fileList, new ItemFileNameComparator());
			}

		} else {
			// fileList stays cleared here, so no rows are shown and directoryShownIsEmpty keeps
			// its last value.
			Log.e(TAG, "path does not exist or cannot be read");
		}
	}

	private void initializeFileListView(){	
		LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
		lParam.setMargins(15, 5, 15,5);

		firmwareList.setAdapter(adapter);	 
		firmwareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> l, View v, int position, long id) {

				// position indexes fileList directly; the adapter wraps the same list, so both see
				// the same order.
				chosenFile = fileList.get(position).file;
				File sel = new File(path + "/" + chosenFile);		

				Log.d(TAG, "Clicked:" + chosenFile);
				if (sel.isDirectory()) {
					if(sel.canRead()) {						
						//Adds chosen directory to list
						pathDirsList.add(chosenFile);
						// The name was added to pathDirsList before path changes, keeping the two
						// in step for loadDirectoryUp.
						path = new File(sel + "");						
						Log.d(TAG, "Just reloading the list");
						loadFileList();						
						adapter.notifyDataSetChanged();						
						updateCurrentDirectoryTextView();
						Log.d(TAG, path.getAbsolutePath());

					}
					else {
						showToast("Path does not exist or cannot be read");													
					}
				}
				else {
					Log.d(TAG, "item clicked");
					// Ignores the placeholder entry shown for an empty directory
					if (!directoryShownIsEmpty) {
						Log.d(TAG, "File selected:" + chosenFile);
						// The full path of the chosen update file starts the preparation of its
						// images.
						returnFileFinishActivity(sel.getAbsolutePath());
					} 
				} 
			}
		});

	} 
	/**
	 * firmwarepath is what reloadPufxFilePaths reads to find the folder holding the images.
	 */
	private void returnFileFinishActivity(String filePath) {
		firmwarepath=filePath;		
		reloadPufxFilePaths();		
	}	

	/**
	 * path must end with a separator because it is joined directly to fileName;
	 * reloadPufxFilePaths passes the parent folder plus "/". The asset is copied in 1024-byte
	 * chunks, and both streams are closed even when reading fails.
	 */
	public  void copyFileToInternalStorage(String path,String fileName) throws IOException {

		Log.d(TAG, "Copying: "+fileName+ " To: "+path);
		OutputStream myOutput = new FileOutputStream(path +fileName);
		byte[] buffer = new byte[1024];
		int length;
		InputStream myInput = null;
		try {
			myInput = getActivity().getAssets().open(fileName);

			while ((length = myInput.read(buffer))>0){
				myOutput.write(buffer, 0, length);
			}      
			myOutput.flush();
		} finally {
			if (myInput != null)
				myInput.close();
			myOutput.close();
		}
	}	
	@SuppressWarnings("unchecked")
	private void reloadPufxFilePaths() {
		Map<String,String> hashMap = new HashMap<String,String>();

		File updateFile=new File(firmwarepath);
		String firmwareDirectory=updateFile.getParent()+"/";
		// Counter and totalSizeOfUpdate restart at zero for each chosen file and grow once per
		// image located.
		Counter = 0;
		totalSizeOfUpdate = 0;
		try {
			FileInputStream fileIn = new FileInputStream(updateFile);
			try {
				// the update file is the download's map of file names to paths: no other class is read
				ObjectInputStream in = new ObjectInputStream(fileIn) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!desc.getName().equals(HashMap.class.getName()))
							throw new InvalidClassException(desc.getName(), "not an update file");
						return super.resolveClass(desc);
					}
				};
				// A file that is not a serialized HashMap throws here, so the image lookup below
				// is skipped and Counter stays 0.
				hashMap = (Map<String, String>)in.readObject();
				in.close();
			} finally {
				fileIn.close();
			}

			String pufxfilePath= firmwareDirectory+bootloaderUpdtrFile;
			Log.d(TAG, "bootloaderUpdateFile => "+bootloaderUpdtrFile );
			File pufxfile=new File(pufxfilePath);

			// The updater always counts: when absent, the bundled default is first copied into
			// this folder, and a failed copy throws to the IOException handler, which resets
			// Counter.
			if(pufxfile.exists()){
				BOOTLOADER_UPDATER_PATH=pufxfile.getAbsolutePath();
				Counter++;
			}else{
				// COPY DEFAULT UPDATER
				Log.d(TAG, "Using Default Bootloader Updater");
				copyFileToInternalStorage(firmwareDirectory, DEFAULT_BOOTLOADER_UPDATER_FILE);
				BOOTLOADER_UPDATER_PATH=firmwareDirectory+DEFAULT_BOOTLOADER_UPDATER_FILE;
				pufxfile=new File(BOOTLOADER_UPDATER_PATH);
				Counter++;
			}

			Log.d(TAG, "Path => "+BOOTLOADER_UPDATER_PATH );
			Log.d(TAG, "Fize => "+pufxfile.length() );
			totalSizeOfUpdate+=pufxfile.length();

			pufxfilePath= firmwareDirectory+bootloaderFile;
			File pufxfile1=new File(pufxfilePath);

			if(pufxfile1.exists()){
				BOOTLOADER_PATH=pufxfile1.getAbsolutePath();
				Counter++;
			}else{
				// COPY DEFAULT BOOTLOADER
				Log.d(TAG, "Using Default Bootloader");
				copyFileToInternalStorage(firmwareDirectory, DEFAULT_BOOTLOADER_FILE);
				BOOTLOADER_PATH=firmwareDirectory+DEFAULT_BOOTLOADER_FILE;
				pufxfile1=new File(BOOTLOADER_PATH);
				Counter++;
			}

			Log.d(TAG, "Path => "+BOOTLOADER_PATH );
			Log.d(TAG, "Fize => "+pufxfile1.length() );
			totalSizeOfUpdate+=pufxfile1.length();

			pufxfilePath= firmwareDirectory+firmwareFile;
			File pufxfile2=new File(pufxfilePath);

			// The firmware image has no default, so without it Counter stops at 2.
			if(pufxfile2.exists()){
				FIRMWARE_PATH=pufxfile2.getAbsolutePath();
				Counter++;
			}

			Log.d(TAG, "Path => "+FIRMWARE_PATH );
			Log.d(TAG, "Fize => "+pufxfile2.length() );
			totalSizeOfUpdate+=pufxfile2.length();

			Log.d(TAG, "Total Size of Update => "+totalSizeOfUpdate);			
			// Cast to int for the dialog; e.g. images of 4 000, 16 000 and 120 000 bytes give a
			// maximum of 140 000.
			firmwareProgressDialog.setMax((int)totalSizeOfUpdate);

		} catch(StreamCorruptedException e){
			e.printStackTrace();
		}
		catch(FileNotFoundException f){
			f.printStackTrace();
			Counter = 0;
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
			Counter = 0;
		}

		noOfFiles=Counter;	
		// Counter can only be 0, 2 or 3 here, so the YES/NO question is asked only when all three
		// images were found.
		if (Counter == 0 || Counter == 2) {
			showCustomDialog(1, true,"There are no suitable firmware files avilable in the selected folder");
		}
		else {
			showCustomDialog(1,false,"Do you want update ControlPro with selected firmware ?");		
			
		}
	}
		
	private void showToast(String message){
		if(loadDubug)
			Toast.makeText(parentActivity, message, Toast.LENGTH_LONG).show();

		Log.d(TAG, message);
	}



	private void updateCurrentDirectoryTextView() {

		int i = 0;		
		while(i < pathDirsList.size()) {
			pathDirsList.get(i);
			i++;
		}


		// The up button is enabled only while pathDirsList still has a component to remove.
		if(pathDirsList.size() == 0) {			
			upBtn.setEnabled(false);
			upBtn.setTextColor(Color.GRAY);
		}			
		else{	
			upBtn.setEnabled(true);
			upBtn.setTextColor(Color.WHITE);	
		}		
	}


	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		// The cast requires the host activity to be Main; any other host throws ClassCastException
		// here.
		parentActivity = (Main) activity;
	}

	public void queryDatabase() {

	}

	@Override
	public void isCPConnected() {

	}

	/**
	 * Reads the image chosen by Counter into bytefile, erases the chip through the bound service,
	 * and only then starts flashing; for a Counter outside 1 to 3 no file is chosen and nothing
	 * happens.
	 */
	@Override
	public void open() {

		File file=null;
		try {			
			if (Counter == 3) {
				file=new File(BOOTLOADER_UPDATER_PATH);
			}
			else if (Counter == 2) {
				file=new File(BOOTLOADER_PATH);
			}
			else if (Counter == 1) {
				file=new File(FIRMWARE_PATH);
			}

			if (Counter != 0 && file!= null) {
				// The whole image is held in memory, with its length cast to int for the array
				// size.
				int size = (int) file.length();
				bytefile = new byte[size];
				showToast("file :"+file.getName()+" SIZE :"+bytefile.length);		
				BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
				try {
					buf.read(bytefile, 0, bytefile.length);
				} finally {
					buf.close();
				}

				// Flashing starts only when the service is bound and eraseChip returns true;
				// otherwise the reason goes through showToast.
				if (Main.mBound) {									
					if (Main.mService.eraseChip()) {
						load();									
					}
					else {
						showToast(" Failed to erase chip");
					}					
				}
				else
					showToast("bind fails");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			showToast("File not found");
		} catch (IOException e) {
			e.printStackTrace();
		}


	}

	@Override
	public void save() {

	}

	@Override
	public void load() {

		// Runs on the thread that called open(): the dialog is shown and that thread pauses for
		// 500 ms, after which the flashing task runs in the background.
		firmwareProgressDialog.show(); 
		SystemClock.sleep(500);
		new ShowCustomProgressBarAsyncTask ().execute();

	}

	private int getInstallationProgress(){
		// Percentage of all update bytes written, e.g. 35 000 of 140 000 gives 25.
		int progress=(int)(totalBytesWritten *100.0f/totalSizeOfUpdate);

		Log.d(TAG, "Progress =>"+progress);

		return progress;
	}	

	/**
	 * Runs on the UI thread after each successful flash: one image fewer remains, and the progress
	 * dialog closes once none does.
	 */
	private void closeProgressAlert(){
		Counter--;
		if(Counter < 1){
			if(Counter==0)
				Counter=0;
			firmwareProgressDialog.dismiss();
		}
	}


	@Override
	public void print() {

	}	

	// Returns the index just past the next " !" line delimiter, or -1 when none is left
	private int getNextLine(int start){


		// Example: for the bytes "ab !cd !", a start of 0 returns 4 and a start of 4 returns 8;
		// starting just past a delimiter cannot match it again.
		boolean lineFound = false;

		int index = start;
		while(!lineFound) {
			if(index >= bytefile.length) {

				index = -1;
				break;
			}

			if(index > 1 && bytefile[index - 1] == 32 && bytefile[index] == 33)
				lineFound = true;

			index++;
		}

		return index;		

	}

	/**
	 * Sends bytefile to the bound service one delimited line at a time and reports each step
	 * through publishProgress as bytes done, total bytes and a status code, which onProgressUpdate
	 * turns into a message.
	 */
	public class ShowCustomProgressBarAsyncTask extends AsyncTask<Void, Integer, Void> {			

		int startOfLine, endOfLine, bytesToSend;
		/**
		 * Last outcome, shown by onPostExecute: 1 when no delimiter is left, 2 for an empty line,
		 * the flashChip result plus 5 after each line, and 0 when every byte was sent.
		 */
		int error=-1;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {


			startOfLine = 0;
			endOfLine = 0;
			bytesToSend = bytefile.length;

			while(bytesToSend > 0) {

				endOfLine = getNextLine(startOfLine);
				// Bytes after the last delimiter, or a file with no delimiter at all, end flashing
				// with status 3.
				if(endOfLine < 0) {				

					Log.v(TAG, "End of line -1");
					publishProgress((bytefile.length - bytesToSend), bytefile.length,3);
					error=1;
					break;
				}

				if(startOfLine >= endOfLine) {

					Log.v(TAG, "Start of line(" + startOfLine + ") >= end of line(" + endOfLine + ")");					
					publishProgress((bytefile.length - bytesToSend), bytefile.length,3);
					error=2;
					break;
				}

				int bytesInLine = endOfLine - startOfLine;
				// The shared dialog counts bytes across all images, so it advances by the line
				// length before the line is sent.
				firmwareProgressDialog.incrementProgressBy(bytesInLine);
				if (Main.mBound) {

					// flashChip takes the whole buffer plus an offset and a length; a result of 0
					// becomes status 5, and any other value ends the loop. Losing the binding also
					// ends it with bytes left, which is reported as status 3 below.
					int result = Main.mService.flashChip(bytefile, startOfLine, bytesInLine);
					publishProgress(
							(bytefile.length-bytesToSend),
							bytefile.length,
							result+5
							);
					error=result+5;
					if(result != 0) {					
						break;					
					}
				}
				else
					break;

				// Example: a 1 000-byte image whose first line is 40 bytes leaves 960 to send, and
				// the next line is read from offset 40.
				bytesToSend -= bytesInLine;
				startOfLine = endOfLine;
				int myProgress= (bytefile.length - bytesToSend);

				publishProgress(myProgress, bytefile.length,0);

			}	


			// Status 1 is published before runApp, so closeProgressAlert lowers Counter even when
			// running the app fails; error becomes 0 whatever runApp returns.
			if(bytesToSend == 0) {

				publishProgress((bytefile.length-bytesToSend), bytefile.length,1);

				if (Main.mBound) {

					if(Main.mService.runApp()) {	
						if(loadDubug)
						publishProgress((bytefile.length-bytesToSend), bytefile.length, 2);
					}
					else {
						if(loadDubug)
						publishProgress((bytefile.length-bytesToSend), bytefile.length,4);
						Log.v(TAG, "Run failed. Bytes remaining:" + bytesToSend);
					}
				}
				error=0;
			}
			else {				
				publishProgress((bytefile.length-bytesToSend), bytefile.length,3);
			}
			Log.d(TAG,"Bytes remaining:" + bytesToSend);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showToast("ERROR "+error);

		}
		@Override
		protected void onProgressUpdate(Integer... values) {

			// Status 0 is a plain progress step and shows nothing; 5 to 11 are flashChip results 0
			// to 6 shifted by 5.
			if(values[2]!=0){
				if(values[2]==1){
					closeProgressAlert();
					showToast("FLASH : Success");
				}
				else if(values[2]==2){
					showToast("RUN : Success");
				}
				else if(values[2]==3){
					showToast("Flashing Failed! "+values[0]+"/"+values[1]);
				}
				else if(values[2]==4){
					showToast("Flash Success But Run Failed!");
				} 
				else if(values[2]==5){
					showToast("Flash Result: Success");
				}
				else if(values[2]==6){
					showToast("Flash Result: Error - No Error ");
				}
				else if(values[2]==7){
					showToast("Flash Result: Error - Bad line delemeter ");
				}
				else if(values[2]==8){
					showToast("Flash Result: Error - Bad line length");
				}
				else if(values[2]==9){
					showToast("Flash Result: Error - Bad Checksum");
				}
				else if(values[2]==10){
					showToast("Flash Result: Error - Unknown Line Error");
				}
				else if(values[2]==11){
					showToast("Flash Result: Error - SendReceive() == false");
				}
			}

		}
	}

	private class ItemFileNameComparator implements Comparator<Item> {
		public int compare(Item lhs, Item rhs) {
			// Lowercases both names so that sorting ignores case.
			return lhs.file.toLowerCase().compareTo(rhs.file.toLowerCase());
		}
	}


	/**
	 * One row of the browser: the entry name, which toString returns for display, and the icon id
	 * chosen in loadFileList.
	 */
	private class Item {
		public String file;
		public int icon;
		public boolean canRead;

		public Item(String file, Integer icon, boolean canRead) {
			this.file = file;
			this.icon = icon;

		}

		public String toString() {
			return file;
		}
	}
	
	/**
	 * Builds a notice or a question: isSingleBtn shows only OK, otherwise YES and NO are used;
	 * only id 1 wires the buttons and shows the dialog.
	 */
	@SuppressWarnings("deprecation")
	private void showCustomDialog(int id,boolean isSingleBtn,String titleTxt){

		final Dialog dialog = new Dialog(parentActivity);


		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.setContentView(R.layout.alert_dialog);
		dialog.setCancelable(false);



		RelativeLayout popup=(RelativeLayout)dialog.findViewById(R.id.popupId);
		TextView title = (TextView)dialog.findViewById(R.id.titlelId);
		title.setText(titleTxt);
		Button yesBtn = (Button) dialog.findViewById(R.id.yesBtn);
		Button noBtn = (Button)dialog.findViewById(R.id.noBtn);
		Button okBtn = (Button)dialog.findViewById(R.id.okBtn);

		yesBtn.setText("YES");
		noBtn.setText("NO");
		okBtn.setText("OK");

		if(isSingleBtn){
			okBtn.setVisibility(View.VISIBLE);
			yesBtn.setVisibility(View.GONE);
			noBtn.setVisibility(View.GONE);
			popup.setBackgroundResource(R.drawable.blue_popups_bg_1);
		}else{
			popup.setBackgroundResource(R.drawable.blue_popups_bg_2);
		}
		switch (id) {
		case 1:
			okBtn.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {													
					dialog.dismiss();
				}
			});
			yesBtn.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {					
					dialog.dismiss();	
					
					// YES asks the bound service to enter the bootloader and records that in
					// isJump2BootPressed; without a binding, only a message is produced.
					if (Main.mBound) {			
						Main.mService.jumpToBootLoader();		
						isJump2BootPressed=true;						
					}
					else
						showToast("bind fails");					
				} 
			}); 
			noBtn.setOnClickListener(new OnClickListener() {								
				public void onClick(View v) {
					dialog.dismiss();

				}
			});
			dialog.show();
			break;


		default:
			break;
		}
	}	

	/**
	 * Builds and shows a custom progress dialog and keeps its bar and two text views in fields;
	 * its background drawable is looked up by name at runtime.
	 */
	@SuppressWarnings("deprecation")
	private void showProgressDialog(){
		progressDialog	= new Dialog(parentActivity);


		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		progressDialog.setContentView(R.layout.fm_progress_dialog);
		progressDialog.setCancelable(false);



		RelativeLayout popup=(RelativeLayout)progressDialog.findViewById(R.id.popupId);
		progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar1);
		textview= (TextView)progressDialog.findViewById(R.id.status);
		loadingable= (TextView)progressDialog.findViewById(R.id.title);
		popup.setBackgroundResource(res.getIdentifier("blue_popups_bg","drawable", parentActivity.getPackageName()));

		progressDialog.show();
	}

}
