/*
 * Builds and drives a slide-out side menu: four header buttons each select a submenu, whose items
 * fill a list, and a drag gesture slides the whole panel on and off the screen. Construction
 * inflates the layout, builds the four submenus into the static _submenus list and binds the
 * buttons; then showDefaultBtns shows whichever submenu LoadActivity.selectedBtn names. The
 * selected index is shared through that static field, through the button ids and through the list
 * view's id, which are all set to the submenu index so the click handlers can read it back. Item
 * clicks read device state from Main.mService when the accessory is connected, pass a new fragment
 * to MainActivity.changeFragment and slide the menu away. setActivity must be called before any
 * item click, because navigation and dialogs both use MainActivity.
 */
package com.syvatec.controlpro.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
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

public class MenuView extends RelativeLayout implements Animation.AnimationListener{
	
	/**
	 * List in the layout that shows the items of the current submenu; showDefaultBtns overwrites
	 * its id with the submenu index each time it runs.
	 */
	private ListView _menu_list = null;
	/**
	 * Header buttons indexed 0 to 3 in the same order as _submenus; showDefaultBtns reads them by
	 * fixed index, so the list must hold all four.
	 */
	private ArrayList <Button>_menu_buttons = null;
	/**
	 * Set only through setActivity; item navigation and showCustomDialog both dereference it.
	 */
	private Main MainActivity;
	private Context menuViewCtx;
	private TextView cfgTxt;
	private TextView fmTxt;
	private TextView helpTxt;
	private TextView optTxt;
	private String TAG = "MenuView";
	static final int REQUEST_CODE_PICK_DIR = 1;
	static final int REQUEST_CODE_PICK_FILE = 2;
	/**
	 * Static and replaced on each buildMenu call, so it holds the submenus of the most recently
	 * built MenuView.
	 */
	static public ArrayList<SubMenu> _submenus = null;
	/**
	 * Also static: each initMenu overwrites it with a Runnable that redraws that instance, so the
	 * newest MenuView wins. Because it touches views, it must run on the UI thread.
	 */
	public static Runnable updatePhoneUI;
	public static Runnable menuItemsRunnable;
	LinearLayout _back_bg;
	Resources res;
	
	View mymenu;
	//Header button images;
	String cfgbuttImg = "blue_config_icon";
	/**
	 * Drawable names resolved at runtime with getIdentifier; a name with no matching drawable
	 * resolves to 0, and setBackgroundResource(0) clears the background.
	 */
	String fnbuttImg = "blue_firmware_icon";
	String helpbuttImg = "blue_tech_icon";
	String optbuttImg = "blue_options_icon";
	
	/**
	 * Variants used for the button of the selected submenu.
	 */
	String cfgbuttImg_hover = "blue_config_icon_hover";
	String fnbuttImg_hover = "blue_firmware_icon_hover";
	String helpbuttImg_hover = "blue_tech_icon_hover";
	String optbuttImg_hover = "blue_options_icon_hover";
	
	//disable images
	String disable_tech_icon = "disable_tech_icon";
	/**
	 * showDefaultBtns puts these on the Help and Firmware buttons when it disables them. It does
	 * this after the highlight step, so they replace a hover image too.
	 */
	String disable_firmware_icon = "blue_firmware_icon_grey";
	
	
	/**
	 * Touch coordinates from ACTION_DOWN, relative to this view; only dx feeds the drag math.
	 */
	int dx,dy; 
	/**
	 * Direction of the most recent ACTION_MOVE. ACTION_UP uses it to pick the open or closed end
	 * of the slide, so a tap with no move reuses the previous direction.
	 */
	boolean isL2R;
	int screenWidth, screenHeight;
	
	public MenuView(Context context, AttributeSet as) {
		super(context, as);
		this.menuViewCtx = context;
		mymenu = this;
		initMenu(context);
	}
	
	public MenuView(Context ctx) {
		super(ctx);
		this.menuViewCtx = ctx;
		mymenu = this;
		initMenu(ctx);
	}
	
	/**
	 * Casts to Main, so passing any other Activity throws ClassCastException.
	 */
	public void setActivity(Activity act)
	{
		this.MainActivity = (Main) act;
	}
	
	/**
	 * Inflates menu_layout into this view with attachToRoot true, so the findViewById calls below
	 * search the inflated children. The text views and res must be set before buildMenu, which
	 * uses them.
	 */
	public void initMenu(Context ctx) {
		//Inflate Menu Layout
		LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (li != null) {
			li.inflate(R.layout.menu_layout, this, true);
		}
		
		_menu_list = (ListView)findViewById(R.id.listView1);
		_back_bg = (LinearLayout)findViewById(R.id.bgImgId);
		
		res = getResources();
		 cfgTxt = (TextView) mymenu.findViewById(R.id.cfgName);
		 fmTxt = (TextView) mymenu.findViewById(R.id.fmName);
		 helpTxt = (TextView) mymenu.findViewById(R.id.TechName);
		 optTxt =(TextView) mymenu.findViewById(R.id.optName);
		
		// Gives other classes a way to redraw this menu through the static field.
		updatePhoneUI = new Runnable() {
			public void run() {
				showDefaultBtns();
			}
		};
		// The drag handler is attached to the whole panel, not to the list.
		mymenu.setOnTouchListener(menuTouch);
		buildMenu();
	}

	/**
	 * Fills _submenus first because the loop count comes from its size; each case binds one header
	 * button, and only indices 0 to 3 have one.
	 */
	private void buildMenu() {
		
		_submenus = new ArrayList<SubMenu>();
		setupSubMenu();
		
		int count = _submenus.size();
		_menu_buttons = new ArrayList<Button>(count);
		for (int i=0; i<count; i++) {
			//find submenu button setup
			switch(i){
			 // Each button is looked up by its layout id and then given the index i as its id, so
			 // the click listener can use getId as a submenu index; after setId the layout id no
			 // longer finds it.
			 case 0: Button cfgbutt = (Button)findViewById(R.id.cfgBtn);
			 				cfgbutt.setBackgroundResource(res.getIdentifier(cfgbuttImg,"drawable", menuViewCtx.getPackageName()));
			 				cfgbutt.setId(i);
			 				cfgbutt.setOnClickListener(click);
			 				_menu_buttons.add(cfgbutt);
			 	break;
			
			 case 1:
				 	Button fnbutt = (Button)findViewById(R.id.fmBtn);
				 	fnbutt.setBackgroundResource(res.getIdentifier(fnbuttImg,"drawable", menuViewCtx.getPackageName()));
				 	fnbutt.setId(i); fnbutt.setOnClickListener(click);
				 	_menu_buttons.add(fnbutt);
	 				break;
	 				
			 case 2:
				 	Button helpbutt = (Button)findViewById(R.id.TechBtn);
				 	helpbutt.setBackgroundResource(res.getIdentifier(helpbuttImg,"drawable", menuViewCtx.getPackageName()));
				 	helpbutt.setId(i);
				 	helpbutt.setOnClickListener(click);
				 	_menu_buttons.add(helpbutt);
					break;
					
			 case 3:
				 	Button optbutt = (Button)findViewById(R.id.optBtn);
				 	optbutt.setBackgroundResource(res.getIdentifier(optbuttImg,"drawable", menuViewCtx.getPackageName()));
				 	optbutt.setId(i);
				 	optbutt.setOnClickListener(click);
				 	_menu_buttons.add(optbutt);
					break;
			 }
		}
		// Shows the initially selected submenu.
		showDefaultBtns();
	}

	/**
	 * Precondition: LoadActivity.selectedBtn is 0 to 3, since _submenus.get(s) below throws
	 * IndexOutOfBoundsException otherwise. Each branch gives the selected button its hover image
	 * and light-blue label and resets the other three to normal images and white labels. For
	 * example, s = 1 highlights Firmware and resets Configure, Help and Options.
	 */
	public void showDefaultBtns(){
		int s= LoadActivity.selectedBtn;
		if(s == 0){
			Button	btn = _menu_buttons.get(s);
			btn.setBackgroundResource(res.getIdentifier(cfgbuttImg_hover,"drawable",menuViewCtx.getPackageName()));
			_menu_buttons.get(2).setBackgroundResource(res.getIdentifier(helpbuttImg,"drawable", menuViewCtx.getPackageName()));
			_menu_buttons.get(1).setBackgroundResource(res.getIdentifier(fnbuttImg,"drawable", menuViewCtx.getPackageName()));
			_menu_buttons.get(3).setBackgroundResource(res.getIdentifier(optbuttImg,"drawable", menuViewCtx.getPackageName()));
		
			cfgTxt.setTextColor(res.getColor(R.color.litblue));
			fmTxt.setTextColor(res.getColor(R.color.white));
			helpTxt.setTextColor(res.getColor(R.color.white));
			optTxt.setTextColor(res.getColor(R.color.white));
			
		}else if( s==1){
			 Button btn = _menu_buttons.get(s);
				btn.setBackgroundResource(res.getIdentifier(fnbuttImg_hover,"drawable",menuViewCtx.getPackageName()));
				_menu_buttons.get(2).setBackgroundResource(res.getIdentifier(helpbuttImg,"drawable", menuViewCtx.getPackageName()));
				_menu_buttons.get(0).setBackgroundResource(res.getIdentifier(cfgbuttImg,"drawable", menuViewCtx.getPackageName()));
				_menu_buttons.get(3).setBackgroundResource(res.getIdentifier(optbuttImg, "drawable", menuViewCtx.getPackageName()));
				fmTxt.setTextColor(res.getColor(R.color.litblue));
				cfgTxt.setTextColor(res.getColor(R.color.white));
				helpTxt.setTextColor(res.getColor(R.color.white));
				optTxt.setTextColor(res.getColor(R.color.white));
				
		}else if (s ==2) {
				Button btn = _menu_buttons.get(s);
				btn.setBackgroundResource(res.getIdentifier(helpbuttImg_hover,"drawable",menuViewCtx.getPackageName()));
				_menu_buttons.get(1).setBackgroundResource(res.getIdentifier(fnbuttImg,"drawable", menuViewCtx.getPackageName()));
				_menu_buttons.get(0).setBackgroundResource(res.getIdentifier(cfgbuttImg,"drawable", menuViewCtx.getPackageName()));
				_menu_buttons.get(3).setBackgroundResource(res.getIdentifier(optbuttImg, "drawable", menuViewCtx.getPackageName()));
				helpTxt.setTextColor(res.getColor(R.color.litblue));
				fmTxt.setTextColor(res.getColor(R.color.white));
				cfgTxt.setTextColor(res.getColor(R.color.white));
				optTxt.setTextColor(res.getColor(R.color.white));
				
		}else if ( s ==3) {
			Button btn = _menu_buttons.get(s);
			btn.setBackgroundResource(res.getIdentifier(optbuttImg_hover,"drawable",menuViewCtx.getPackageName()));
			_menu_buttons.get(2).setBackgroundResource(res.getIdentifier(helpbuttImg,"drawable", menuViewCtx.getPackageName()));
			_menu_buttons.get(1).setBackgroundResource(res.getIdentifier(fnbuttImg,"drawable", menuViewCtx.getPackageName()));
			_menu_buttons.get(0).setBackgroundResource(res.getIdentifier(cfgbuttImg,"drawable", menuViewCtx.getPackageName()));
			optTxt.setTextColor(res.getColor(R.color.litblue));
			fmTxt.setTextColor(res.getColor(R.color.white));
			helpTxt.setTextColor(res.getColor(R.color.white));
			cfgTxt.setTextColor(res.getColor(R.color.white));
				
		}
		
		//Add sub menu items
			ArrayList<SubMenuItem> list = _submenus.get(s).getMenuItems();
			// A new adapter is built from the selected submenu's items on every call. The list id
			// is set to s so that onItemClick can read which submenu the clicked position belongs
			// to.
			MenuAdapter madapter = new MenuAdapter(menuViewCtx,list, res);
			madapter.notifyDataSetChanged();
			_menu_list.setAdapter(madapter);
			_menu_list.setId(s);
			_menu_list.setOnItemClickListener(itemClick);
			Log.d("MENU", "Size of array is" +list.size()+"");
		
		
		// Runs after the highlight step so the offline state overrides it: Help (index 2) gets the
		// grey icon and label and is disabled even when selected. When online only the enabled
		// flag is set, and the image from the step above stays.
		if(LoadActivity.isOnline()) {
			Button btn = _menu_buttons.get(2);
			btn.setEnabled(true);
			
		}else{
			Button btn = _menu_buttons.get(2);
			btn.setEnabled(false);
			helpTxt.setTextColor(res.getColor(R.color.grey));
			btn.setBackgroundResource(res.getIdentifier(disable_tech_icon,"drawable",menuViewCtx.getPackageName()));
		}
		// Same pattern for Firmware (index 1), keyed on the accessory connection flag.
		if(UsbConnectionService.accessoryConnected){
			Button btn = _menu_buttons.get(1);
			btn.setEnabled(true);
			
		}else {
			Button btn = _menu_buttons.get(1);
			btn.setEnabled(false);
			fmTxt.setTextColor(res.getColor(R.color.grey));
			btn.setBackgroundResource(res.getIdentifier(disable_firmware_icon,"drawable",menuViewCtx.getPackageName()));
		}
		
		// Refreshes the USB state through Main only once Main.usbBtn exists.
		if(Main.usbBtn != null){
			Main.updateUsbState(UsbConnectionService.accessoryConnected);
		}
		
	}
	
	/**
	 * The insertion order fixes each submenu's index: 0 Configure, 1 Firmware, 2 Help, 3 Options.
	 * That index must match the button cases in buildMenu, the branches in showDefaultBtns and the
	 * cases in onItemClick. fillSubMenuItems takes a one-based number, so index = m - 1.
	 */
	private void setupSubMenu() {
		SubMenu sub1 = new SubMenu("Configure");
		fillSubMenuItems(sub1,1);
		_submenus.add(sub1);
		
		SubMenu sub2 = new SubMenu("Firmware");
		fillSubMenuItems(sub2,2);
		_submenus.add(sub2);
		
		SubMenu sub3 = new SubMenu("Help");
		fillSubMenuItems(sub3,3);
		_submenus.add(sub3);
		
		SubMenu sub4 = new SubMenu("Options");
		fillSubMenuItems(sub4,4);
		_submenus.add(sub4);
		
	}
	
	/**
	 * The order of items in each list is the position onItemClick receives; for example, Configure
	 * position 1 is the manual mode entry. Any m other than 1 to 4 leaves sm without items.
	 */
	private void fillSubMenuItems(SubMenu sm,int m) {
		
		switch(m){
			case 1:	ArrayList<SubMenuItem> ConfigureList = new ArrayList<SubMenuItem>();
					SubMenuItem ConfigureItem = new SubMenuItem(res.getString(R.string.crnewcfg),"com.syvatec.controlpro.CreateConfigActivity");
					ConfigureList.add(ConfigureItem);
					SubMenuItem ConfigureItem1 = new SubMenuItem(res.getString(R.string.manualmode),"com.syvatec.controlpro.ManualModeFragment");
					ConfigureList.add(ConfigureItem1);
					SubMenuItem ConfigureItem2 = new SubMenuItem(res.getString(R.string.loadcnfig),"com.syvatec.controlpro.LoadConfigActivity");
					ConfigureList.add(ConfigureItem2);
					
					sm.setMenuItems(ConfigureList);
					break;
					
			case 2: ArrayList<SubMenuItem> FirmwareList = new ArrayList<SubMenuItem>();
					SubMenuItem FirmwareItem = new SubMenuItem(res.getString(R.string.donwload),"com.syvatec.controlpro.DownloadActivity");
					FirmwareList.add(FirmwareItem);
					SubMenuItem FirmwareItem1 = new SubMenuItem(res.getString(R.string.loadfirmware),"com.syvatec.controlpro.LoadFirmwareActivity");
					FirmwareList.add(FirmwareItem1);
					sm.setMenuItems(FirmwareList);
					break;
					
			// All three Help items carry the same class-name string; onItemClick tells them apart
			// only by position and by the link argument it passes.
			case 3: ArrayList<SubMenuItem> HelpList = new ArrayList<SubMenuItem>();
					SubMenuItem HelpItem = new SubMenuItem(res.getString(R.string.submitticket),"com.syvatec.controlpro.TechToolActivity");
					HelpList.add(HelpItem);
					SubMenuItem HelpItem1 = new SubMenuItem(res.getString(R.string.pvideos),"com.syvatec.controlpro.TechToolActivity");
					HelpList.add(HelpItem1);
					SubMenuItem HelpItem2 = new SubMenuItem(res.getString(R.string.pumanuals),"com.syvatec.controlpro.TechToolActivity");
					HelpList.add(HelpItem2);
					sm.setMenuItems(HelpList);
					break;
					
			case 4: ArrayList<SubMenuItem> OptionsList = new ArrayList<SubMenuItem>();
					SubMenuItem OptionsItem = new SubMenuItem(res.getString(R.string.about),"com.syvatec.controlpro.AboutActivity");
					OptionsList.add(OptionsItem);
					sm.setMenuItems(OptionsList);
					break;
			}
	}
		
	
	//On Cfg, FirmWare, Help & Options Button Click 
	final View.OnClickListener click  = new View.OnClickListener() {
		// buildMenu set each button's id to its index, so this stores 0 to 3 as the selection and
		// redraws the menu.
		public void onClick(View v) {
			LoadActivity.selectedBtn = v.getId();
			showDefaultBtns();

		}
	};
	
	//On SubMenu List item click
	final AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		
		// The list view's id (set to s in showDefaultBtns) gives the clicked submenu, and position
		// gives the item; both are stored in MenuAdapter statics before any branch runs. A branch
		// either passes a new fragment to MainActivity.changeFragment and slides the menu off with
		// swipeToLeft, or shows a one-button dialog when the accessory is needed but absent.
		// Afterwards the selection is reset to the clicked submenu and the menu is redrawn.
		@Override
		public void onItemClick(AdapterView<?> arg0, View container, int position, long id) {
			
			Log.d(TAG, "On itemClick PARENT: "+arg0.getId()+" POSITION:"+position+" VIEW_ID:"+container.getId()+" ID"+id);
			// Both stay -1 unless the accessory is connected, Main.mService is set and it returns
			// a non-null array, so -1 means no reading.
			int dipSWc = -1;
			int umsflag = -1;
			MenuAdapter.menuBtnClick = arg0.getId();
			MenuAdapter.subMenuItemClick = position;
			if(UsbConnectionService.accessoryConnected && Main.mService != null) {
				MenuAdapter.car_Dip = Main.mService.getDipSwitchSettings();
	
				// Masking keeps the low 8 bits, so a first element of -1 becomes 255 and readings
				// are compared in the range 0 to 255.
				if(MenuAdapter.car_Dip != null) dipSWc = MenuAdapter.car_Dip[0] & 0xff;
				MenuAdapter.car_UMS = Main.mService.UMS_GET_VEHICLE_CONFIG();
				
				if(MenuAdapter.car_UMS != null){
					umsflag = MenuAdapter.car_UMS[0] & 0xff;
				}
			}
			
			Bundle bundle = new Bundle();
			int clickedId = arg0.getId();
			switch(clickedId){
			
			case 0: switch(position){
						case 0:
								if(UsbConnectionService.accessoryConnected) {
									// Only a reading of exactly 255 opens CreateConfigActivity;
									// any other value, including -1 from a missing reading, shows
									// the dialog.
									if(dipSWc == 255) {
										Fragment newFragment = new CreateConfigActivity();
										MainActivity.changeFragment(newFragment);
										LoadActivity.prefs.edit().putString("BACK", null).commit();
										swipeToLeft(container);
									}else {
										showCustomDialog(1, true,"Please set all vehicle dip switches are down on ControlPro to access this feature");
									}
								}else {
									// Without the accessory this item goes to device selection
									// instead of a dialog, and it also hides the menu tab.
									Fragment newFragment = new DeviceSelectionFragment();
									MainActivity.changeFragment(newFragment);
									MainActivity.hideMenuTab();
									// Clears all prefs before writing BACK; in the reverse order
									// the clear would wipe the BACK entry too.
									LoadActivity.prefs.edit().clear().commit();
									LoadActivity.prefs.edit().putString("BACK", null).commit();
									swipeToLeft(container);
								}
								
								break;
								
						case 1:
								Fragment newFragment1 = new ManualModeFragment();
								MainActivity.changeFragment(newFragment1);
								swipeToLeft(container);
								break;
								
						case 2:	if(UsbConnectionService.accessoryConnected) {
									// Any reading other than 0 passes, including -1 when connected
									// but mService was null. A reading of 0 does nothing and shows
									// no dialog.
									if(dipSWc != 0 ) {
										Fragment newFragment2 = new LoadConfigActivity();
										MainActivity.changeFragment(newFragment2);
										LoadActivity.prefs.edit().putString("BACK", null).commit();
										swipeToLeft(container);
										}
								}else {
									showCustomDialog(1, true, "Please connect with ControlPro.");
								}
								
								break;
								
						case 3:if(UsbConnectionService.accessoryConnected) {
									// With a 255 reading, the UMS flag must also differ from 255;
									// with any other non-zero reading, the flag is not checked.
									if(dipSWc == 255) {
										if(umsflag != 255) {
											Fragment newFragment3 = new TextMappingActivity();
											MainActivity.changeFragment(newFragment3);
											LoadActivity.prefs.edit().putString("BACK", null).commit();
											swipeToLeft(container);
										}
									}else if(dipSWc != 0) {
										Fragment newFragment3 = new TextMappingActivity();
										MainActivity.changeFragment(newFragment3);
										LoadActivity.prefs.edit().putString("BACK", null).commit();
										swipeToLeft(container);
									}
								}else {
									showCustomDialog(1, true, "Please connect with ControlPro.");
								}
								
								break;
									
						case 4:	if(UsbConnectionService.accessoryConnected) {
									// The reverse of the other items: only a reading of exactly 0
									// opens this fragment.
									if(dipSWc == 0) {
										Fragment newlearningRemotefragment = new LearningRadioActivity();
										MainActivity.changeFragment(newlearningRemotefragment);
										swipeToLeft(container);
									}
								}else {
									showCustomDialog(1, true, "Please connect with ControlPro.");
								}
								
								break;
							}
							break;
							
			case 1:
					switch(position){
					case 0:	
							// Both Firmware items need only the connection flag; the dip reading
							// is not checked.
							if(UsbConnectionService.accessoryConnected) {
								Fragment newFragment = new DownloadActivity();
								MainActivity.changeFragment(newFragment);
								swipeToLeft(container);
							}else {
								showCustomDialog(1, true, "Please connect with ControlPro.");
							}
							break;
							
					case 1:	if(UsbConnectionService.accessoryConnected) {
								Fragment newFragment1 = new LoadFirmwareActivity();
								MainActivity.changeFragment(newFragment1);
								swipeToLeft(container);
							}else {
								showCustomDialog(1, true, "Please connect with ControlPro.");
							}
							break;
					}
					break;
			
			case 2: switch(position){
					case 0:
							// One fresh bundle per click; each Help item sets a different link
							// value plus its position on a new TechToolActivity.
							bundle.putString("link", "support");
							bundle.putInt("currentIntent", position);
							Fragment newFragment = new TechToolActivity();
							newFragment.setArguments(bundle);
							MainActivity.changeFragment(newFragment);
							swipeToLeft(container);
							break;
							
					case 1:
							bundle.putString("link", "videos");
							bundle.putInt("currentIntent", position);
							Fragment newFragment1 = new TechToolActivity();
							newFragment1.setArguments(bundle);
							MainActivity.changeFragment(newFragment1);
							swipeToLeft(container);
							break;
					case 2:
							bundle.putString("link", "techdocs");
							bundle.putInt("currentIntent", position);
							Fragment newFragment2 = new TechToolActivity();
							newFragment2.setArguments(bundle);
							MainActivity.changeFragment(newFragment2);
							swipeToLeft(container);
							break;
					}
					break;
			
			case 3:switch(position){
					case 0:
							Fragment newFragment = new AboutActivity();
							MainActivity.changeFragment(newFragment);
							swipeToLeft(container);
							break;
					}
					break;
			}
				// Runs for every click, including those that showed a dialog or did nothing, so
				// the list is rebuilt each time.
				LoadActivity.selectedBtn = arg0.getId();
				showDefaultBtns();
		}
	};
	
	
	 
	/**
	 * Drags the panel by changing its layout margins during ACTION_MOVE. On ACTION_UP it animates
	 * the panel fully open (x 0) or fully closed (x -LoadActivity.screenWidth), depending on the
	 * last move direction.
	 */
	final  OnTouchListener menuTouch = new OnTouchListener() {

	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	        	
	        	// The screen location is only logged.
	        	int[] location = new int[2];
	        	v.getLocationOnScreen(location);
	        	int x = location[0];
	        	int y = location[1];
	
	        	if (event.getAction() == MotionEvent.ACTION_UP) {
	        		Log.e(TAG,"ACTION_UP");
	        		Log.e(TAG,"Location On screen "+x+":"+y);
	        		
	        		if(isL2R) {
	        			Log.d(TAG, "Hold Remaining Swipe from Left to Right"+v.getX());
	        			
	        			// Animating the x property moves the panel on top of any margin change
	        			// from the drag; menuTab's selected state tracks whether the menu ends up
	        			// open.
	        			ObjectAnimator mover = ObjectAnimator.ofFloat(mymenu, "x", new float[] { mymenu.getX(), 0 });
			    		mover.setDuration(600);
			    		mover.start();
			    		Main.menuTab.setSelected(true);
	        			
	        		}else{
	        			Log.d(TAG, "Hold Remaining Swipe from right to Left"+v.getX());
	        			ObjectAnimator mover = ObjectAnimator.ofFloat(mymenu, "x", new float[] { mymenu.getX(), -LoadActivity.screenWidth });
			    		mover.setDuration(600);
			    		mover.start();
			    		Main.menuTab.setSelected(false);
	        		}
	           } else if (event.getAction() == MotionEvent.ACTION_CANCEL){
	                Log.v(TAG,"ACTION_CANCEL");
	                
	           }else if (event.getAction() == MotionEvent.ACTION_DOWN){
	        	    
	        	    // Only the down X is used as the drag origin; each move compares against it.
	        	    dx = 0;
	        	    dy = 0;
	        	    
	        	    dx = (int)event.getX();
	        	    dy = (int)event.getY();
	        	    Log.v(TAG,"ACTION_DOWN X : " + dx + "Y :"+dy);
	           }
	           else if (event.getAction() == MotionEvent.ACTION_MOVE){
	              // event.getX is relative to this view, so x1 - dx is how far the finger has
	              // moved since ACTION_DOWN, measured within the view.
	              final int x1 = (int) event.getX();
	              int count = event.getPointerCount();

	              // Multi-touch moves are not consumed and change nothing.
	              if (count != 1){
	            	  return false;
	              }
	              //dx - motion down X coordinate
	              //x1 - Motion Move X coordinate
	              
	              if( dx < x1 ){
	            	  Log.v(TAG, "lEFT 2 RIGHT  X :"+v.getX());
	            	  isL2R = true;
	            	  
	            	  
	            	  // Moving right shifts the panel only while it is more than a quarter screen
	            	  // past the left edge. Example: screenWidth 800 gives a limit of -200, so at
	            	  // x -600 the panel follows the finger, and at x -100 it stays put until
	            	  // release.
	            	  if(v.getId() == R.id.menu && v.getX() < -LoadActivity.screenWidth/4){
	            		  RelativeLayout.LayoutParams params = 
	            				  (RelativeLayout.LayoutParams) mymenu.getLayoutParams();
	            				  // Shifting the left and right margins by the same delta moves
	            				  // the panel without resizing it; for example, dx 100 and x1 140
	            				  // add 40 to leftMargin and subtract 40 from rightMargin.
	            				  int left =params.leftMargin + ( x1 - dx);
	            				  int right =params.rightMargin - ( x1 - dx);
	            				  
	            	                params.leftMargin = left;
	            	                params.rightMargin = right;
	            	                
	            	                mymenu.setLayoutParams(params);
	            	                
	            	        }
	              }else{
	            	  	Log.v(TAG, "RIGHT 2 LEFT ; X: "+v.getX());
	            	  	isL2R = false;
	            	    RelativeLayout.LayoutParams params = 
	                (RelativeLayout.LayoutParams) mymenu.getLayoutParams();
	                 // Moving left, or not at all, applies the same margin shift, but only while x
	                 // + screenWidth is above 8. With width 800, x must be above -792, so the
	                 // panel stops just before leaving the screen.
	                 int left =params.leftMargin + ( x1 - dx);
	                 int right =params.rightMargin - ( x1 - dx);
	                 if((v.getX()+LoadActivity.screenWidth) > 8){
		                 	params.leftMargin = left;
		                 	params.rightMargin = right;
	                	 	mymenu.setLayoutParams(params);
	                 	}
	                }
	           }

	        // Returning true consumes the gesture, so its later events keep arriving here; only
	        // the multi-pointer move returns false.
	        return true;
	    }

	};
	
	
	/**
	 * Same close animation as a right-to-left release, run after each navigation, and it also
	 * marks the menu tab as not selected.
	 */
	private void swipeToLeft(View v) {
		Log.d(TAG, "swipe menu to LEFT");
		ObjectAnimator mover = ObjectAnimator.ofFloat(mymenu, "x", new float[] { mymenu.getX(),  -LoadActivity.screenWidth});
		mover.setDuration(600);
		mover.start();
		Main.menuTab.setSelected(false);
	}

	/**
	 * Builds a non-cancelable dialog on MainActivity with the message as its title. With b true
	 * only the OK button shows, on the first background; with b false the yes and no buttons keep
	 * their layout visibility, on the second background. Listeners are set and the dialog is shown
	 * only for id2 1, which every caller here passes; each button just dismisses it.
	 */
	private void showCustomDialog(int id2, boolean b, String string) {
		final Dialog dialog = new Dialog(MainActivity);
		// The window background is transparent, so only the popup layout's own background drawable
		// shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_dialog);
		// Not cancelable, so the back key and outside touches leave it open and only a button
		// closes it.
		dialog.setCancelable(false);
		RelativeLayout popup = (RelativeLayout) dialog.findViewById(R.id.popupId);
		TextView title = (TextView)dialog.findViewById(R.id.titlelId);
		title.setText(string);
		Button yesBtn = (Button) dialog.findViewById(R.id.yesBtn);
		Button noBtn = (Button) dialog.findViewById(R.id.noBtn);
		Button okBtn =(Button) dialog.findViewById(R.id.okBtn);
		yesBtn.setText("YES");
		noBtn.setText("NO");
		okBtn.setText("OK");
		if(b){
			okBtn.setVisibility(View.VISIBLE);
			yesBtn.setVisibility(View.GONE);
			noBtn.setVisibility(View.GONE);
			popup.setBackgroundResource(R.drawable.blue_popups_bg_1);
		}else{
			popup.setBackgroundResource(R.drawable.blue_popups_bg_2);
		}
		
		switch(id2){
		case 1: okBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		yesBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		noBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
			break;
		}

	}

	/**
	 * The AnimationListener callbacks only log.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		Log.v(TAG, "onAnimationEnd");
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		Log.v(TAG, "onAnimationRepeat");
	}

	@Override
	public void onAnimationStart(Animation animation) {
		Log.v(TAG, "onAnimationStart");
	}
}
