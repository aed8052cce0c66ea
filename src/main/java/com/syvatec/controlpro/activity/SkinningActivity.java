/*
 * Lets the user choose the app background skin, either the built-in blue image or a photo from the
 * camera or gallery, and applies it to the hosting Main screen. A chosen photo is downsampled and
 * turned into a base64 JPEG string kept in color, which doubles as the skin key: the literal
 * "blue_" means the default skin, and anything else is decoded back into a bitmap. The buttons
 * drive the flow. btn1 previews the default, and btn2 opens the source picker, whose result
 * arrives in onActivityResult and is shown through updatePreviewBG. Save runs setSkin, which
 * repaints Main, refreshes the menu views and stores the string in LoadActivity.APP_COLOR and the
 * APP_COLOR preference.
 */
package com.syvatec.controlpro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.view.MenuView;
import com.syvatec.controlpro.view.MenuViewTablet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SkinningActivity extends ParentConfigActivity implements View.OnClickListener{
	
	/**
	 * Set in onAttach, which runs before onCreateView, so every later method can use it; the cast
	 * means this fragment can only be hosted by Main.
	 */
	private Main parentActivity;
	private static final String TAG = "SkinningScreen";
	Button btn1,btn2,saveBtn;
	ImageView preview;
	/**
	 * Set when the source picker opens and cleared on save; while true, viewWillAppear leaves the
	 * preview alone, so a picked but unsaved image is not replaced by the stored skin when the
	 * screen resumes after the picker.
	 */
	boolean isSelectedPhoto =false;
	RelativeLayout previewId;
	protected GestureDetector gestureScanner;
	boolean isRL;
	
	static Activity skinContext;
	
	Resources res;
	int screenWidth;
	int screenHeight;
	// "blue_" for the default skin, otherwise a base64 encoded JPEG of the custom background
	String color ="blue_";
	
	
	private View view;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * a camera shot from a gallery pick.
	 */
	private int REQUEST_CAMERA = 2;
    private int SELECT_FILE = 1;
    private String selectedImagePath;
	/**
	 * Last bitmap decoded from a photo or from the stored skin string; the camera path also
	 * compresses it to wall.jpg.
	 */
	Bitmap mBitmap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"onCreate");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.skinning, container, false);
		Log.d(TAG,"in onCreate method of SkinningScreen class.");
		cpCtx=skinContext=parentActivity;
		res=getResources();
		// Falls back to 1 when the host intent has no currentIntent extra; onResume resets it to 1
		// in any case.
		CurrentSubMenuItem = parentActivity.getIntent().getIntExtra("currentIntent", 1);
		// Starts from the skin in effect, so viewWillAppear and Save work on the current choice
		// until the user changes it.
		color=LoadActivity.APP_COLOR;
		initializeViews();
		setListeners();
		return view;
	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		CurrentSubMenuItem=1;
		// Returning from the camera or gallery delivers onActivityResult before this runs, so the
		// pending flag decides whether the stored skin is reapplied over the new preview.
		viewWillAppear();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		parentActivity = ((Main)activity);
	}
	
	private void initializeViews() {
		btn1 = (Button)view.findViewById(R.id.btn1);
		btn2 = (Button)view.findViewById(R.id.btn2);
		saveBtn=(Button)view.findViewById(R.id.saveId);
		preview = (ImageView)view.findViewById(R.id.prev_bg);
		previewId = (RelativeLayout)view.findViewById(R.id.previewId);
	}
	private void setListeners() {
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
	}
	
	private void showImagePickerDailog(){
		final Dialog dialog = new Dialog(parentActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.skin_pick_dialog);
        dialog.setCancelable(false);
              
       RelativeLayout popup = (RelativeLayout)dialog.findViewById(R.id.popupId);
        
        Button photoBtn = (Button) dialog.findViewById(R.id.photo);
        Button libraryBtn = (Button) dialog.findViewById(R.id.library);
        Button cancelbtn = (Button) dialog.findViewById(R.id.cancel);
        
        if(LoadActivity.APP_COLOR.equalsIgnoreCase("blue_"))
			popup.setBackgroundResource(res.getIdentifier("blue_install_popups_bg", "drawable", parentActivity.getPackageName()));
        else
        	popup.setBackgroundResource(res.getIdentifier("black_install_popups_bg", "drawable", parentActivity.getPackageName()));
		
		photoBtn.setBackgroundResource(res.getIdentifier("blue_normal_btn", "drawable", parentActivity.getPackageName()));
		libraryBtn.setBackgroundResource(res.getIdentifier("blue_normal_btn", "drawable", parentActivity.getPackageName()));
		cancelbtn.setBackgroundResource(res.getIdentifier("blue_normal_btn", "drawable", parentActivity.getPackageName()));
        
        photoBtn.setText("Take Photo");
        libraryBtn.setText("Choose from Library");
        cancelbtn.setText("Cancel");
 
        photoBtn.setOnClickListener(new View.OnClickListener() {
 
        	@Override
        	public void onClick(View v) {
			v.setBackgroundResource(res.getIdentifier("blue_hover_btn", "drawable", parentActivity.getPackageName()));
        		PackageManager pm = parentActivity.getPackageManager();
    			boolean frontCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    			boolean rearCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    			if(frontCam || rearCam){
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
					startActivityForResult(intent, REQUEST_CAMERA);
				}
				
    			dialog.dismiss();
            }
        });
        libraryBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
				v.setBackgroundResource(res.getIdentifier("blue_hover_btn", "drawable", parentActivity.getPackageName()));
				Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent,"Select Picture"), SELECT_FILE);				
                dialog.dismiss();
            }
        });
        cancelbtn.setOnClickListener(new View.OnClickListener() {
 
        	@Override
        	public void onClick(View v) {
				v.setBackgroundResource(res.getIdentifier("blue_hover_btn", "drawable", parentActivity.getPackageName()));
                dialog.dismiss();
            }
        });
        
        dialog.show();
	}
	
	/**
	 * The handler compares the clicked label text, so the strings in items and in the if chain
	 * must stay identical; both picks come back through onActivityResult with their request code.
	 */
	private void selectImage() {
		isSelectedPhoto =true;
		final CharSequence[] items = { "Take Photo", "Choose from Library","Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity,AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle("Add Photo!");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals("Take Photo")) {
					try{
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera app writes its output to temp.jpg in the external storage
						// root, where onActivityResult looks for it; if no app can take the
						// intent, the catch shows an error dialog instead.
						intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
						startActivityForResult(intent, REQUEST_CAMERA);
					}catch(Exception e){
						e.printStackTrace();
						showCustomDialog(1,true,"Sorry..! Not supporting in this device");
					}
				} else if (items[item].equals("Choose from Library")) {
					Intent intent = new Intent();
		            intent.setType("image/*");
		            intent.setAction(Intent.ACTION_GET_CONTENT);
		            startActivityForResult(Intent.createChooser(intent,"Select Picture"), SELECT_FILE);
				} else if (items[item].equals("Cancel")) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick changes nothing, and isSelectedPhoto stays true until Save.
		if(resultCode == Activity.RESULT_OK){
			if (requestCode == REQUEST_CAMERA){
                // Scans the storage root for temp.jpg; if it is absent, f stays the directory,
                // decodeFile returns null and encoding throws, which lands in the outer catch and
                // shows the load error.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                for (File temp : f.listFiles()) {
                           if (temp.getName().equals("temp.jpg")) {
                                  f = temp;
                                  break;
                           }
                           
                    }
                try{
                      		
                             BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
                             btmapOptions.inPurgeable=true;
                             // A sample size of 4 keeps every fourth pixel in each direction, so a
                             // 4000x3000 photo becomes a 1000x750 bitmap, one sixteenth of the
                             // memory, before it is base64 encoded.
                             btmapOptions.inSampleSize = 4; 
                             mBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),btmapOptions);
                                                       
                             String wallPaper = encodeTobase64(mBitmap);
                             color = wallPaper;
                            
                             // Unlike the gallery path, a camera shot is written to the APP_COLOR
                             // preference at once, before Save is pressed; LoadActivity.APP_COLOR
                             // itself is only updated by setSkin.
                             LoadActivity.prefs.edit().putString("APP_COLOR", color).commit();
                             
                             updatePreviewBG(mBitmap);

                             
                                   // The ControlPro/ControlProWall folder is not created here; if
                                   // it is missing, opening wall.jpg throws FileNotFoundException,
                                   // which is only logged, and the skin already set is kept.
                                   String path = Environment.getExternalStorageDirectory()+ File.separator + "ControlPro" + File.separator + "ControlProWall";
                                  
                                   // The temp capture can go because its pixels are already held
                                   // in mBitmap.
                                   f.delete();
                                   OutputStream fOut = null;
                                   File file = new File(path,"wall.jpg");
                                   try {
                                         fOut = new FileOutputStream(file);
                                         // Saved at quality 85, lower than the 100 used for the
                                         // base64 string.
                                         mBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                                         fOut.flush();
                                         fOut.close();
                                   } catch (FileNotFoundException e) {
                                          e.printStackTrace();
                                   } catch (IOException e) {
                                          e.printStackTrace();
                                   }catch (Exception e) {
                                         e.printStackTrace();
                                  }
                             
                             
                }catch (Exception e) {
                	e.printStackTrace();
                	showCustomDialog(1,true,"Sorry..! Could not load this image");
                }
          }
		  else if (requestCode == SELECT_FILE) {
				try {
					// A Uri whose provider has no file path column makes getPath throw, which
					// shows the load error; otherwise the file is decoded with the same quarter
					// sampling as the camera path.
					Uri selectedImageUri = data.getData();
					selectedImagePath = getPath(selectedImageUri);
					Log.d(TAG,"Image Path : "+selectedImagePath);
					BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
					btmapOptions.inPurgeable=true;
					btmapOptions.inSampleSize = 4; 
					mBitmap = BitmapFactory.decodeFile(selectedImagePath, btmapOptions);
					String wallPaper = encodeTobase64(mBitmap);
					color = wallPaper;
					// The gallery pick only updates color and the preview; it reaches LoadActivity
					// and the preferences when Save runs setSkin.
					updatePreviewBG(mBitmap);
				} catch (Exception e) {
					e.printStackTrace();
					showCustomDialog(1,true,"Sorry..! Could not load this image");
				}
		  }
		}
		
	}
	 /**
	  * Queries the content provider for the DATA column, which holds a file system path, and
	  * returns its value from the first row.
	  */
	 public String getPath(Uri uri) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = parentActivity.managedQuery(uri, projection, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
	 
	 /**
	  * Compresses to JPEG at quality 100 and base64 encodes the bytes with the DEFAULT flag;
	  * decodeBase64 passes flag 0, which is the same DEFAULT, so the two round-trip.
	  */
	 public static String encodeTobase64(Bitmap image) throws OutOfMemoryError 
	 {
		 Log.d("Size of Image : ",Long.toString(image.getByteCount())); 
		  ByteArrayOutputStream baos = new ByteArrayOutputStream();
		  image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		  byte[] b = baos.toByteArray();
		  String imageEncoded = Base64.encodeToString(b,Base64.DEFAULT);
		  return imageEncoded;
	 }
	 
	 /**
	  * BitmapFactory returns null rather than throwing when the decoded bytes are not a readable
	  * image.
	  */
	 public static Bitmap decodeBase64(String input) throws OutOfMemoryError 
	 {
		 byte[] decodedByte = Base64.decode(input, 0);
		 return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	 }
	
	/**
	 * Reapplies the saved skin to Main when no photo pick is pending: the default loads the
	 * blue_app_bg drawable, while a custom skin decodes LoadActivity.APP_COLOR and shows it both
	 * in the preview and behind Main.
	 */
	public void viewWillAppear() {
		if(!isSelectedPhoto){
		if(LoadActivity.isTablet){
			if(color.equalsIgnoreCase("blue_")){
				Bitmap bitm = BitmapFactory.decodeResource(parentActivity.getResources(),R.drawable.blue_tablet_preview_img);
				Bitmap bitm2 = BitmapFactory.decodeResource(parentActivity.getResources(),R.drawable.blue_app_bg);
				parentActivity.updateBG(bitm2);
			}
			else{
				mBitmap = decodeBase64(LoadActivity.APP_COLOR);
				updatePreviewBG(mBitmap);
				parentActivity.updateBG(mBitmap);
			}
		}
		else{
			if(color.equalsIgnoreCase("blue_")){
			Bitmap bitm = BitmapFactory.decodeResource(parentActivity.getResources(),R.drawable.bue_preview_img);
			Bitmap bitm2 = BitmapFactory.decodeResource(parentActivity.getResources(),R.drawable.blue_app_bg);
			parentActivity.updateBG(bitm2);
			}
			else{
				mBitmap = decodeBase64(LoadActivity.APP_COLOR);
				updatePreviewBG(mBitmap);
				parentActivity.updateBG(mBitmap);
			}			
		}
		
		}
		if(LoadActivity.isTablet)
			{
		}
	}
	/**
	 * Clears the pending flag, repaints Main through applySkin, then publishes color to
	 * LoadActivity.APP_COLOR and the APP_COLOR preference so the choice persists.
	 */
	public void setSkin() {
		isSelectedPhoto=false;
		applySkin();
		LoadActivity.APP_COLOR=color;
		
		if(color.equalsIgnoreCase("blue_"))
		{
			LoadActivity.prefs.edit().putString("APP_COLOR", LoadActivity.APP_COLOR).commit();
		}
		else{
			LoadActivity.prefs.edit().putString("APP_COLOR", color).commit();
		}
	}
	/**
	 * The menu refresh runnables are posted to a Handler on the calling thread, so they run after
	 * this click handler returns and the new background is already set; tablets refresh the tablet
	 * menu and Main's top bar, phones only the phone menu.
	 */
	private void applySkin() {
		if(color.equalsIgnoreCase("blue_")){
			Bitmap bitm = BitmapFactory.decodeResource(parentActivity.getResources(),R.drawable.blue_app_bg);
			parentActivity.updateBG(bitm);
		}
		else{
			 mBitmap = decodeBase64(color);
			parentActivity.updateBG(mBitmap);
		}
		Handler update = new Handler();
		if(LoadActivity.isTablet)
		{
			update.post(MenuViewTablet.updateTabletUI);
			update.post(Main.updateTopbar);
		}
		else
			update.post(MenuView.updatePhoneUI);
		
	}

	/**
	 * Shows the device-specific default preview image on a white background without touching Main
	 * or the stored skin.
	 */
	private void previewSkin() {
		if(LoadActivity.isTablet){
			if(color.equalsIgnoreCase("blue_")){
				Bitmap bitm = BitmapFactory.decodeResource(parentActivity.getResources(),R.drawable.blue_tablet_preview_img);
				preview.setImageBitmap(bitm);
				previewId.setBackgroundColor(Color.WHITE);
			}
			else{
				Bitmap bitm = decodeBase64(LoadActivity.APP_COLOR);
				updatePreviewBG(bitm);
			}
		}
		else{
			if(color.equalsIgnoreCase("blue_")){
				Bitmap bitm = BitmapFactory.decodeResource(parentActivity.getResources(),R.drawable.bue_preview_img);
				preview.setImageBitmap(bitm);
				previewId.setBackgroundColor(Color.WHITE);
			}
			else{
				Bitmap bitm = decodeBase64(LoadActivity.APP_COLOR);
				updatePreviewBG(bitm);
			}
		}
	}
	
	/**
	 * View.setBackground exists only from API 16, so older systems use setBackgroundDrawable; the
	 * int SDK level compared with 16.0 gives the same split as comparing with 16.
	 */
	@SuppressLint("NewApi")
	public void updatePreviewBG(Bitmap bgBit){
		int OS_Version = Build.VERSION.SDK_INT;
		Drawable drawable = new BitmapDrawable(getResources(), bgBit);
		if(OS_Version<16.0){
			previewId.setBackgroundDrawable(drawable);
		}
		
		else{
			previewId.setBackground(drawable);
		}
	}
	@Override
	public void onClick(View v) {
		// btn1 selects and previews the default skin without saving, btn2 starts a custom photo
		// pick, and saveId applies and stores whatever color now holds.
		switch(v.getId()){
		case R.id.btn1:
			Log.d(TAG,"Default blue background button pressed");	
			color ="blue_";
			previewSkin();
			break;
		case R.id.btn2:
			Log.d(TAG,"Custom background button pressed");	
			selectImage();
			break;
		case R.id.saveId:
			Log.d(TAG,"save Button pressed : setSkin()");
			setSkin();
			break;
		}
		
	}

	/**
	 * The config hooks required by ParentConfigActivity have no work on this screen.
	 */
	@Override
	public void parseConfig() {}

	@Override
	public void isCPConnected() {}

	@Override
	public void open() {}

	@Override
	public void save() {}

	@Override
	public void load() {}

	@Override
	public void print() {}
	
	/**
	 * Builds a modal alert with the given title; isSingleBtn shows only OK on a one-button
	 * background, otherwise YES and NO. Only id 1 wires the buttons, each of which just dismisses,
	 * and shows the dialog; any other id builds it without showing it.
	 */
	private void showCustomDialog(int id, boolean isSingleBtn,String titleTxt){
		final Dialog dialog = new Dialog(parentActivity);
		// A colour value of 0 is fully transparent, so only the layout's own popup background
		// shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	    dialog.setContentView(R.layout.alert_dialog);
	    dialog.setCancelable(false);
	    RelativeLayout popup = (RelativeLayout)dialog.findViewById(R.id.popupId);
	    TextView title = (TextView)dialog.findViewById(R.id.titlelId);
	    title.setText(titleTxt);
	    Button yesBtn = (Button) dialog.findViewById(R.id.yesBtn);
	    Button noBtn = (Button) dialog.findViewById(R.id.noBtn);
	    Button okBtn = (Button) dialog.findViewById(R.id.okBtn);
	    
	    yesBtn.setText("YES");
	    noBtn.setText("NO");
	    okBtn.setText("OK");
	    
	    if(isSingleBtn){
	    	okBtn.setVisibility(View.VISIBLE);
	    	yesBtn.setVisibility(View.GONE);
	    	noBtn.setVisibility(View.GONE);
	    	popup.setBackgroundResource(R.drawable.blue_popups_bg_1);
	    }
	    else
	    	popup.setBackgroundResource(R.drawable.blue_popups_bg_2);
	    
	    switch(id){
	    case 1:
	    	okBtn.setOnClickListener(new View.OnClickListener() {	 
	    		@Override
	    		public void onClick(View v) {
	    			dialog.dismiss();
	    		}
	    	});
	    	yesBtn.setOnClickListener(new View.OnClickListener() {	 
	    		@Override
	    		public void onClick(View v) {
	    			dialog.dismiss();
	    		}
	    	});
	    	noBtn.setOnClickListener(new View.OnClickListener() { 
	    		@Override
	    		public void onClick(View v) {
	    			dialog.dismiss();
	    		}
	    	});
	    	dialog.show();
	    	break;
	    }
	}

}
