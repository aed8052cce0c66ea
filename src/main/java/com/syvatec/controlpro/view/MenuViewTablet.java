/*
 * Shows the tablet main menu: four top-level buttons, each tied to a submenu whose items fill one
 * ListView, plus the actions those items start. The selected button index lives in the static
 * LoadActivity.selectedBtn. The button click and item click listeners both write it and then call
 * showDefaultBtns, which repaints the buttons, rebuilds the list adapter, disables buttons from
 * the live and USB flags, and refreshes the vehicle config bytes from Main.mService. Item clicks
 * read the device's dip and UMS bytes and then either hand a new fragment to Main.changeFragment
 * or show a one-button dialog. onAttach must run before onCreateView, because building the menu
 * uses parentActivity.
 */
package com.syvatec.controlpro.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.activity.AboutActivity;
import com.syvatec.controlpro.activity.CreateConfigActivity;
import com.syvatec.controlpro.activity.DownloadActivity;
import com.syvatec.controlpro.activity.LearningRadioActivity;
import com.syvatec.controlpro.activity.LoadActivity;
import com.syvatec.controlpro.activity.LoadConfigActivity;
import com.syvatec.controlpro.activity.LoadFirmwareActivity;
import com.syvatec.controlpro.activity.Main;
import com.syvatec.controlpro.activity.TechToolActivity;
import com.syvatec.controlpro.activity.TextMappingActivity;
import com.syvatec.controlpro.adapter.MenuAdapter;
import com.syvatec.controlpro.fragment.DeviceSelectionFragment;
import com.syvatec.controlpro.fragment.ManualModeFragment;
import com.syvatec.controlpro.menu.SubMenu;
import com.syvatec.controlpro.menu.SubMenuItem;
import com.syvatec.controlpro.service.UsbConnectionService;

import java.util.ArrayList;

/***********************************
 * CLASS FOR MAIN MENU FOR TABLET
 * 
 * 
 ************************************/
public class MenuViewTablet extends Fragment {
	private ListView _menu_list = null;
	/**
	 * Static list of the four submenus, rebuilt on every buildMenu; its index matches the button
	 * index held in LoadActivity.selectedBtn.
	 */
	public static ArrayList<SubMenu> _submenus = null;
	/**
	 * Each list position equals the id given to its button in buildMenu; showDefaultBtns reads
	 * fixed positions 0 to 3, so the list must hold four buttons.
	 */
	private ArrayList<Button> _menu_buttons = null;
	private String TAG = "MenuView";

	/**
	 * Drawable names looked up at runtime with getIdentifier; these are the unselected images for
	 * buttons 0 to 3.
	 */
	String cfgbuttImg = "blue_config_icon";
	String fnbuttImg = "blue_firmware_icon";
	String helpbuttImg = "blue_tech_icon";
	String optbuttImg = "blue_options_icon";

	/**
	 * Images for whichever button is currently selected.
	 */
	String cfgbuttImg_hover = "blue_config_icon_hover";
	String fnbuttImg_hover = "blue_firmware_icon_hover";
	String helpbuttImg_hover = "blue_tech_icon_hover";
	String optbuttImg_hover = "blue_options_icon_hover";

	/**
	 * Images used when the help button (index 2) or the firmware button (index 1) is disabled.
	 */
	String disable_tech_icon = "disable_tech_icon";
	String disable_firmware_icon = "blue_firmware_icon_grey";

	/**
	 * Static hook that repaints the menu through showDefaultBtns; each onCreateView replaces it
	 * with one bound to the newest fragment instance.
	 */
	public static Runnable updateTabletUI;

	/** Tablet lAyout Main class */
	private Main parentActivity;
	Resources res;
	private TextView cfgTxt;
	private TextView fmTxt;
	private TextView helpTxt;
	private TextView optTxt;

	LinearLayout _back_bg;         
	boolean isL2R;
	/** Activity request code to send */
	static final int REQUEST_CODE_PICK_DIR = 1;
	static final int REQUEST_CODE_PICK_FILE = 2;

	View mymenu;
	int screenWidth;
	int screenHeight;
	int dx,dy;
	float animateTo;
	LinearLayout back_bg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The inflater is passed false because the fragment returns the view and the framework
		// attaches it.
		mymenu = inflater.inflate(R.layout.menu_layout, container, false);

		// Views and res must be looked up before buildMenu, which uses all of them.
		initialiseViews();		
		updateTabletUI = new Runnable() {
			@Override
			public void run() {
				showDefaultBtns();

			}
		};

		// buildMenu uses parentActivity for its package name, which onAttach sets before
		// onCreateView runs.
		buildMenu();

		return mymenu;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity is not Main.
		this.parentActivity = (Main) activity;
	}

	private void initialiseViews(){
		
		_menu_list = (ListView) mymenu.findViewById(R.id.listView1);
		_back_bg = (LinearLayout) mymenu.findViewById(R.id.bgImgId);
		back_bg = (LinearLayout) mymenu.findViewById(R.id.swipemenuId);
		// Cached Resources used for every drawable, colour and string lookup in this class.
		res = getResources();
		cfgTxt = (TextView) mymenu.findViewById(R.id.cfgName);
		fmTxt = (TextView) mymenu.findViewById(R.id.fmName);
		helpTxt = (TextView) mymenu.findViewById(R.id.TechName);
		optTxt = (TextView) mymenu.findViewById(R.id.optName);

	}
	
	/** Initializing the Menu members and views */
	public void buildMenu() {

		// building sub menu content
		_submenus = new ArrayList<SubMenu>();
		setupSubMenu();

		// setupSubMenu always adds four submenus, so length is 4 and the switch below covers
		// indices 0 to 3; any further index would get no button.
		int length = _submenus.size();
		_menu_buttons = new ArrayList<Button>(length);

		for ( int i = 0; i < length; i++ ) {

			Button butt;
			switch(i) {
			case 0:
				butt= (Button) mymenu.findViewById(R.id.cfgBtn);
				butt.setBackgroundResource( res.getIdentifier(cfgbuttImg, "drawable", parentActivity.getPackageName()));
				// The layout id is replaced by the menu index, so click reads the index straight
				// from v.getId().
				butt.setId(i);
				butt.setOnClickListener(click);
				_menu_buttons.add(butt);
				break;

			case 1:
				butt= (Button) mymenu.findViewById(R.id.fmBtn);
				butt.setBackgroundResource( res.getIdentifier(fnbuttImg, "drawable", parentActivity.getPackageName()));
				butt.setId(i);
				butt.setOnClickListener(click);
				_menu_buttons.add(butt);
				break;

			case 2:
				butt= (Button) mymenu.findViewById(R.id.TechBtn);
				butt.setBackgroundResource( res.getIdentifier(helpbuttImg, "drawable", parentActivity.getPackageName()));
				butt.setId(i);
				butt.setOnClickListener(click);
				_menu_buttons.add(butt);
				break;

			case 3:
				butt= (Button) mymenu.findViewById(R.id.optBtn);

				butt.setBackgroundResource( res.getIdentifier(optbuttImg, "drawable", parentActivity.getPackageName()));
				butt.setId(i);
				butt.setOnClickListener(click);
				_menu_buttons.add(butt);
				break;
			}
		}
		// Paints the selection held in LoadActivity.selectedBtn.
		showDefaultBtns();

	}

	final View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Stores the tapped button's index (0 to 3) as the shared selection before repainting.
			LoadActivity.selectedBtn = v.getId();

			showDefaultBtns();

		}
	};

	/**
	 * Method to handle main menu button click
	 */
	public void showDefaultBtns() {
		// Must be 0 to 3, since it indexes both _menu_buttons and _submenus.
		int selectedBtn= LoadActivity.selectedBtn;
		if(LoadActivity.isTablet){
			// Swaps the background of the swipe-menu container on tablets.
			back_bg.setBackgroundResource( res.getIdentifier("blue_tablet_transparent_bg", "drawable", parentActivity.getPackageName()));
		}
		// Each branch gives the selected button its hover image and light-blue label, and sets the
		// other three back to normal images and white labels.
		if(selectedBtn==0) {
			Button btn =  _menu_buttons.get(selectedBtn);
			btn.setBackgroundResource(res.getIdentifier(cfgbuttImg_hover, "drawable", parentActivity.getPackageName()));

			_menu_buttons.get(2).setBackgroundResource( res.getIdentifier(helpbuttImg, "drawable", parentActivity.getPackageName()));
			_menu_buttons.get(1).setBackgroundResource( res.getIdentifier(fnbuttImg, "drawable", parentActivity.getPackageName()));
			_menu_buttons.get(3).setBackgroundResource( res.getIdentifier(optbuttImg, "drawable", parentActivity.getPackageName()));

			cfgTxt.setTextColor( res.getColor(R.color.litblue));
			fmTxt.setTextColor( res.getColor(R.color.white));
			helpTxt.setTextColor(res.getColor(R.color.white));
			optTxt.setTextColor(res.getColor(R.color.white));


		} else if(selectedBtn==1){

			Button btn =  _menu_buttons.get(selectedBtn);
			btn.setBackgroundResource( res.getIdentifier(fnbuttImg_hover, "drawable", parentActivity.getPackageName()));
			_menu_buttons.get(2).setBackgroundResource( res.getIdentifier(helpbuttImg, "drawable", parentActivity.getPackageName()));
			_menu_buttons.get(0).setBackgroundResource( res.getIdentifier(cfgbuttImg, "drawable", parentActivity.getPackageName()));
			_menu_buttons.get(3).setBackgroundResource( res.getIdentifier(optbuttImg, "drawable", parentActivity.getPackageName()));					

			fmTxt.setTextColor(res.getColor(R.color.litblue));
			cfgTxt.setTextColor(res.getColor(R.color.white));
			helpTxt.setTextColor(res.getColor(R.color.white));
			optTxt.setTextColor(res.getColor(R.color.white));

		} else if(selectedBtn==2){

			Button btn =  _menu_buttons.get(selectedBtn);
			btn.setBackgroundResource( res.getIdentifier(helpbuttImg_hover, "drawable", parentActivity.getPackageName()));
			_menu_buttons.get(1).setBackgroundResource( res.getIdentifier(fnbuttImg, "drawable", parentActivity.getPackageName()));
			_menu_buttons.get(0).setBackgroundResource( res.getIdentifier(cfgbuttImg, "drawable", parentActivity.getPackageName()));
			_menu_buttons.get(3).setBackgroundResource( res.getIdentifier(optbuttImg, "drawable", parentActivity.getPackageName()));


			helpTxt.setTextColor( res.getColor(R.color.litblue));
			fmTxt.setTextColor( res.getColor(R.color.white));
			cfgTxt.setTextColor(res.getColor(R.color.white));
			optTxt.setTextColor(res.getColor(R.color.white));

		} else if(selectedBtn==3){

			Button btn =  _menu_buttons.get(selectedBtn);
			btn.setBackgroundResource( res.getIdentifier(optbuttImg_hover, "drawable", parentActivity.getPackageName()));

			_menu_buttons.get(2).setBackgroundResource( res.getIdentifier(helpbuttImg, "drawable", parentActivity.getPackageName()));
			_menu_buttons.get(1).setBackgroundResource( res.getIdentifier(fnbuttImg, "drawable", parentActivity.getPackageName()));
			_menu_buttons.get(0).setBackgroundResource( res.getIdentifier(cfgbuttImg, "drawable", parentActivity.getPackageName()));

			optTxt.setTextColor( res.getColor(R.color.litblue));
			fmTxt.setTextColor( res.getColor(R.color.white));
			helpTxt.setTextColor(res.getColor(R.color.white));
			cfgTxt.setTextColor(res.getColor(R.color.white));

		}    		

		// Items of the selected submenu; for example, index 1 gives the two Firmware entries.
		ArrayList<SubMenuItem> list =  _submenus.get(selectedBtn).getMenuItems();

		// A fresh adapter is built on each call, so the list always matches the current selection.
		final MenuAdapter madapter = new MenuAdapter(parentActivity, list, res );
		madapter.notifyDataSetChanged();
		_menu_list.setAdapter(madapter);
		// The ListView's id carries the submenu index, and itemClick reads it through l.getId() to
		// know which submenu a position belongs to.
		_menu_list.setId(selectedBtn);
		_menu_list.setOnItemClickListener(itemClick);

		Log.d("MENU","Size of array is" + list.size());
		// These overrides run after the highlight, so a disabled button shows its grey image and
		// label even while it is selected.
		if(LoadActivity.isLive){

			Button btn =  _menu_buttons.get(2);
			btn.setEnabled(true);
		} else {
			Button btn =  _menu_buttons.get(2);
			btn.setEnabled(false);
			helpTxt.setTextColor(res.getColor(R.color.grey));
			btn.setBackgroundResource( res.getIdentifier(disable_tech_icon, "drawable", parentActivity.getPackageName()));
		}

		// The firmware button stays usable only while a USB accessory is connected.
		if(UsbConnectionService.accessoryConnected){
			Button btn =  _menu_buttons.get(1);
			btn.setEnabled(true);

		} else {

			Button btn =  _menu_buttons.get(1);
			btn.setEnabled(false);
			fmTxt.setTextColor(res.getColor(R.color.grey));
			btn.setBackgroundResource( res.getIdentifier(disable_firmware_icon, "drawable", parentActivity.getPackageName()));

		}
		// updateUsbState is called only once Main.usbBtn exists.
		if(Main.usbBtn!=null){
			Main.updateUsbState(UsbConnectionService.accessoryConnected);
		}


		if(UsbConnectionService.accessoryConnected) {
			if(Main.mService ==null){
				Log.d(TAG, "mservice null");
			} else {
				// Only the first byte is kept, masked to 0 to 255; a byte of -1 becomes 255
				// (0xFF).
				MenuAdapter.car_UMS = Main.mService.UMS_GET_VEHICLE_CONFIG();
				if(MenuAdapter.car_UMS!=null)
					MenuAdapter.ums =MenuAdapter.car_UMS[0] & 0xFF ; 

			}
		}


	}

	/**
	 * Method to handle Submenu click
	 */
	final AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> l, View v, int position,
				long id) {
			Log.d(TAG, "in OnItemClickListener.");
			// Records which submenu (from the ListView id) and which row were tapped in
			// MenuAdapter's statics.
			MenuAdapter.menuBtnClick = l.getId();
			MenuAdapter.subMenuItemClick = position;
			// -1 means the value was not read (no accessory, no service or a null array); it never
			// equals 0x00 or 0xFF.
			int dip=-1;
			int ums =-1;
			if(UsbConnectionService.accessoryConnected && Main.mService !=null){
				MenuAdapter.car_Dip = Main.mService.getDipSwitchSettings();
				if(MenuAdapter.car_Dip!=null)
					dip= MenuAdapter.car_Dip[0] &0xFF;
				
				MenuAdapter.car_UMS = Main.mService.UMS_GET_VEHICLE_CONFIG();
				if(MenuAdapter.car_UMS!=null)
					ums= MenuAdapter.car_UMS[0] &0xFF;
			} 
			Fragment fr;
			Bundle bundle = new Bundle();
			switch (l.getId()) {
			// Configure submenu.
			case 0:
				switch (position) {
				case 0:
				// When connected, creating a config needs dip 0xFF and otherwise shows a dialog;
				// when not connected, a device selection screen opens instead.
				if(UsbConnectionService.accessoryConnected) {
					if(dip ==0xFF){
						fr =new CreateConfigActivity();
						parentActivity.changeFragment(fr);
						// Each navigation here clears the "BACK" preference after switching
						// fragments.
						LoadActivity.prefs.edit().putString("BACK", null).commit();
					} else {
						showCustomDialog(1, true, "Please set all vehicle dip switches are down on ControlPro to access this feature");
					}
				} else {
					fr = new DeviceSelectionFragment();
					parentActivity.changeFragment(fr);
					LoadActivity.prefs.edit().putString("BACK", null).commit();
				}
				break;
				case 1:

					fr = new ManualModeFragment();
					parentActivity.changeFragment(fr);
					LoadActivity.prefs.edit().putString("BACK", null).commit();
					break;
				case 2:	
					if(UsbConnectionService.accessoryConnected){

						// Opens the load screen for any dip except 0x00; dip 0x00 does nothing,
						// and the -1 sentinel (service missing) also passes.
						if(dip != 0x00){
							fr=new LoadConfigActivity();
							parentActivity.changeFragment(fr);
							LoadActivity.prefs.edit().putString("BACK", null).commit();
						}
					}
					else {
						showCustomDialog(1, true, "Please connect with ControlPro.");
					}

					break;
				case 3:
					if(UsbConnectionService.accessoryConnected){
						// With dip 0xFF the screen also needs ums other than 0xFF (for example ums
						// 0x12 opens it and 0xFF does not); any other dip only needs to be
						// non-zero.
						if(dip == 0xFF){
							if(ums !=0xFF) {
								fr =new TextMappingActivity();
								parentActivity.changeFragment(fr);
								LoadActivity.prefs.edit().putString("BACK", null).commit();
							}
						} else {
							if(dip !=0x00) {
								fr =new TextMappingActivity();
								parentActivity.changeFragment(fr);
								LoadActivity.prefs.edit().putString("BACK", null).commit();
							}
						}
					}
						else {
							showCustomDialog(1, true, "Please connect with ControlPro.");
						}
					
					break;
				case 4:
					if(UsbConnectionService.accessoryConnected){

						// Opens only when dip is exactly 0x00 and, unlike the other cases, leaves
						// "BACK" untouched.
						if(dip == 0x00){
							fr=new LearningRadioActivity();
							parentActivity.changeFragment(fr);
						}
					}else {
						showCustomDialog(1, true, "Please connect with ControlPro.");
					}

					break;

				default:
					break;
				}

				break;

			// Firmware submenu: both items need a connected accessory.
			case 1:
				switch (position) {
				case 0:
					if(UsbConnectionService.accessoryConnected){
						fr = new DownloadActivity ();
						parentActivity.changeFragment(fr);
					} else{
						showCustomDialog(1, true, "Please connect with ControlPro.");
					}
					break;
				case 1:
					if(UsbConnectionService.accessoryConnected){
						fr = new  LoadFirmwareActivity();
						parentActivity.changeFragment(fr);
					} else{
						showCustomDialog(1, true, "Please connect with ControlPro.");
					}
					break;
				default:
					break;
				}
				break;
			// Help submenu: all three rows open the same fragment, told apart by the "link"
			// argument and the row position passed as "currentIntent".
			case 2:
				switch (position) {
				case 0:
					bundle.putString("link","support");
					bundle.putInt("currentIntent", position);
					fr = new TechToolActivity();
					fr.setArguments(bundle);
					parentActivity.changeFragment(fr);
					break;
				case 1:
					bundle.putString("link","videos");
					bundle.putInt("currentIntent", position);
					fr = new TechToolActivity();
					fr.setArguments(bundle);
					parentActivity.changeFragment(fr);
					break;
				case 2:
					bundle.putString("link","techdocs");
					bundle.putInt("currentIntent", position);
					fr = new TechToolActivity();
					fr.setArguments(bundle);
					parentActivity.changeFragment(fr);
					break;
				default:
					break;
				}

				break;
			// Options submenu: its single row opens the about screen.
			case 3:
				switch (position) {
				case 0:

					fr = new AboutActivity();
					parentActivity.changeFragment(fr);

					break;
				default:
					break;
				}

				break;
			}

			// Restores the selection to this list's submenu and repaints, which also rebuilds the
			// adapter and re-reads the device bytes.
			LoadActivity.selectedBtn=l.getId();
			showDefaultBtns();

		}

	};


	/**
	 * Method called to initialise the Sub menu
	 */
	private void setupSubMenu() {
		// The order of adds sets each submenu's index 0 to 3, which must match the button order in
		// buildMenu.
		SubMenu sub1 = new SubMenu("Configure");
		fillSubMenuItems(sub1, 1);
		_submenus.add(sub1);

		SubMenu sub2 = new SubMenu("Firmware");
		fillSubMenuItems(sub2, 2);
		_submenus.add(sub2);

		SubMenu sub3 = new SubMenu("Help");
		fillSubMenuItems(sub3, 3);
		_submenus.add(sub3);

		SubMenu sub4 = new SubMenu("Options");
		fillSubMenuItems(sub4, 4);
		_submenus.add(sub4);

	}

	/**
	 * Method to fill the submenu items under each main button.
	 * 
	 * @param sm
	 * @param index
	 */
	private void fillSubMenuItems(SubMenu sm, int index) {
		// index starts at 1 here, one more than the matching button and submenu index.
		switch (index) {
		case 1:
			ArrayList<SubMenuItem> ConfigureList = new ArrayList<SubMenuItem>();

			// The row order set here is the position that itemClick switches on, so reordering
			// rows changes which action a row starts.
			SubMenuItem ConfigureItem = new SubMenuItem(res.getString(R.string.crnewcfg), "com.syvatec.controlpro.CreateConfigActivity");
			ConfigureList.add(ConfigureItem);
			SubMenuItem ConfigureItem1 = new SubMenuItem(res.getString(R.string.manualmode), "com.syvatec.controlpro.ManualModeFragment");
			ConfigureList.add(ConfigureItem1);
			SubMenuItem ConfigureItem2 = new SubMenuItem(res.getString(R.string.loadcnfig), "com.syvatec.controlpro.LoadConfigActivity");
			ConfigureList.add(ConfigureItem2);	

			sm.setMenuItems(ConfigureList);

			break;
		case 2:
			ArrayList<SubMenuItem> FirmwareList = new ArrayList<SubMenuItem>();

			SubMenuItem FirmwareItem = new SubMenuItem(res.getString(R.string.donwload), "com.syvatec.controlpro.DownloadActivity");
			FirmwareList.add(FirmwareItem);
			SubMenuItem FirmwareItem1 = new SubMenuItem(res.getString(R.string.loadfirmware), "com.syvatec.controlpro.LoadFirmwareActivity");
			FirmwareList.add(FirmwareItem1);
			sm.setMenuItems(FirmwareList);

			break;
		case 3:
			ArrayList<SubMenuItem> HelpList = new ArrayList<SubMenuItem>();

			SubMenuItem HelpItem = new SubMenuItem(res.getString(R.string.submitticket), "com.syvatec.controlpro.TechToolActivity");
			HelpList.add(HelpItem);
			SubMenuItem HelpItem1 = new SubMenuItem(res.getString(R.string.pvideos), "com.syvatec.controlpro.TechToolActivity");
			HelpList.add(HelpItem1);
			SubMenuItem HelpItem2 = new SubMenuItem(res.getString(R.string.pumanuals), "com.syvatec.controlpro.TechToolActivity");
			HelpList.add(HelpItem2);
			sm.setMenuItems(HelpList);

			break;
		case 4:
			ArrayList<SubMenuItem> OptionsList = new ArrayList<SubMenuItem>();

			SubMenuItem OptionsItem = new SubMenuItem(res.getString(R.string.about), "com.syvatec.controlpro.AboutActivity");
			OptionsList.add(OptionsItem);
			sm.setMenuItems(OptionsList);

			break;

		}

	}


	/**
	 * Rebuilds views and menu on the already inflated mymenu; container is not used.
	 */
	public void initMenu(ViewGroup container) {

		initialiseViews();
		buildMenu();
	}

	/**
	 * Method called to show custom dialog.
	 * @param id
	 * @param isSingleBtn
	 * @param titleTxt
	 */

	private void showCustomDialog(int id,boolean isSingleBtn,String titleTxt ){

		// Built on the host activity; it cannot be cancelled, so only a button tap closes it.
		final Dialog dialog = new Dialog(parentActivity);
		// A transparent window background lets the popup drawable set below show its own shape.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_dialog);
		dialog.setCancelable(false);

		RelativeLayout popup = (RelativeLayout)dialog.findViewById(R.id.popupId) ;
		TextView title = (TextView) dialog.findViewById(R.id.titlelId);
		title.setText(titleTxt);

		Button yesBtn =(Button) dialog.findViewById(R.id.yesBtn);
		Button noBtn =(Button) dialog.findViewById(R.id.noBtn);
		Button okBtn =(Button) dialog.findViewById(R.id.okBtn);	
		yesBtn.setText("YES");
		noBtn.setText("NO");
		okBtn.setText("OK");

		// Single-button mode hides YES and NO, leaving only OK, and uses the one-button
		// background.
		if(isSingleBtn){
			okBtn.setVisibility(View.VISIBLE);
			yesBtn.setVisibility(View.GONE);
			noBtn.setVisibility(View.GONE);
			popup.setBackgroundResource(R.drawable.blue_popups_bg_1);
		} else {
			popup.setBackgroundResource(R.drawable.blue_popups_bg_2);
		}

		// Listeners are attached and the dialog is shown only for id 1; for any other id it is
		// built but never shown.
		switch (id) {

		case 1:
			okBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Every button only dismisses the dialog; no result is returned to the caller.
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
		default:
			break;
		}

	}


}
