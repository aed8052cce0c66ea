/*
 * Builds each row of a submenu list: the row shows a SubMenuItem's name on a background that marks
 * the item as usable or greyed out. getView finds the submenu that belongs to the parent list's id
 * in MenuViewTablet or MenuView, then picks the enabled or disabled style. It bases this on
 * whether the USB accessory is connected and on the first byte of the dip switch settings read
 * from Main.mService. A usable row gets the hover background when its parent id equals
 * menuBtnClick and its position equals subMenuItemClick. These static fields, along with ums, are
 * shared across all instances and are not changed in this file.
 */
package com.syvatec.controlpro.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.activity.LoadActivity;
import com.syvatec.controlpro.activity.Main;
import com.syvatec.controlpro.menu.SubMenuItem;
import com.syvatec.controlpro.service.UsbConnectionService;
import com.syvatec.controlpro.view.MenuView;
import com.syvatec.controlpro.view.MenuViewTablet;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

	public Resources res;
	private Context activity;
	private ArrayList<SubMenuItem> data;
	SubMenuItem tempValues;
	int i = 0;
	/**
	 * Static, so each new adapter replaces the inflater used by every instance.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * car_Dip is overwritten with a fresh read on every getView call made while the accessory is
	 * connected.
	 */
	public static byte[] car_UMS, car_Dip;
	public static int menuBtnClick = -1;
	public static int subMenuItemClick = -1;
	/**
	 * Only the manual dip switch branch compares this with 255, where it decides whether
	 * TextMappingActivity is greyed out.
	 */
	public static int ums = -1;
	
	public MenuAdapter(Context activity, ArrayList<SubMenuItem> items, Resources resource) {
		this.activity = activity;
		data = items;
		res = resource;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// An empty list still reports one row, so getView can show a single "No Data" entry.
		if (data.size() <= 0)
			return 1;
		else
			return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the SubMenuItem.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View vi = convertView;

		// Standard holder pattern: a recycled view already carries its holder in its tag, so the
		// lookups run only when a row is first inflated.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.menulist, null);

			holder = new ViewHolder();
			holder.text = (TextView) vi.findViewById(R.id.item_txt);
			holder.image = (RelativeLayout) vi.findViewById(R.id.item_img);
			vi.setTag(holder);
		} else
			holder = (ViewHolder) vi.getTag();

			// Looked up by name as a "layout" resource and used as the normal background of usable
			// rows.
			int resID = activity
					.getResources()
					.getIdentifier("blue_list_selector", "layout",
							activity.getPackageName());

			try {
				ArrayList<SubMenuItem> items;
				// The activity names come from the submenu registered for this parent's id, not
				// from data. If that submenu is missing or shorter than position, the catch below
				// skips styling.
				if (LoadActivity.isTablet) {
					items = MenuViewTablet._submenus.get(parent.getId()).getMenuItems();
				} else {
					items = MenuView._submenus.get(parent.getId()).getMenuItems();
				}

				String activityName = items.get(position).getActivityName();
				int dip_temp = -1;
				if (UsbConnectionService.accessoryConnected) {
					car_Dip = Main.mService.getDipSwitchSettings();
					if(car_Dip != null)
						dip_temp = car_Dip[0] & 0xff;
					// When the value is 0, LoadConfig, CreateConfig and TextMapping are greyed out
					// and every other item stays usable.
					if (dip_temp == 0) {// learning dip switches
						if (!activityName
								.equalsIgnoreCase("com.syvatec.controlpro.LoadConfigActivity")
								&& !activityName
										.equalsIgnoreCase("com.syvatec.controlpro.CreateConfigActivity")  && !activityName
										.equalsIgnoreCase("com.syvatec.controlpro.TextMappingActivity") ) {

							holder.text.setTextColor(Color.WHITE);
							if (parent.getId() == menuBtnClick
									&& position == subMenuItemClick) {
								holder.image
										.setBackgroundResource(R.drawable.blue_button_bg_double_line_hover);
							} else {
								holder.image.setBackgroundResource(resID);
							}

						} else {
							holder.image
									.setBackgroundResource(res
											.getIdentifier(
													"disable_button_bg_double_line",
													"drawable",
													Main.PACKAGE_NAME));
							holder.text.setTextColor(Color.GRAY);
						}

					} else if (dip_temp == 255) {// manual dip switches

						if (activityName
								.equalsIgnoreCase("com.syvatec.controlpro.LearningRadioActivity")) {

							holder.image
									.setBackgroundResource(res
											.getIdentifier(
													"disable_button_bg_double_line",
													"drawable",
													Main.PACKAGE_NAME));
							holder.text.setTextColor(Color.GRAY);

						} else if (ums == 255 && activityName
									.equalsIgnoreCase("com.syvatec.controlpro.TextMappingActivity")) {

								holder.image
										.setBackgroundResource(res
												.getIdentifier(
														"disable_button_bg_double_line",
														"drawable",
														Main.PACKAGE_NAME));
								holder.text.setTextColor(Color.GRAY);

						} else {
							holder.text.setTextColor(Color.WHITE);
							if (parent.getId() == menuBtnClick
									&& position == subMenuItemClick) {
								holder.image
										.setBackgroundResource(R.drawable.blue_button_bg_double_line_hover);
							} else {
								holder.image.setBackgroundResource(resID);
							}
						}

					} else {
						// For any other value, including -1 when no settings were read,
						// LearningRadio and CreateConfig are greyed out.
						if (activityName
								.equalsIgnoreCase("com.syvatec.controlpro.LearningRadioActivity")
								|| activityName
										.equalsIgnoreCase("com.syvatec.controlpro.CreateConfigActivity")) {

							holder.image
									.setBackgroundResource(res
											.getIdentifier(
													"disable_button_bg_double_line",
													"drawable",
													Main.PACKAGE_NAME));
							holder.text.setTextColor(Color.GRAY);

						} else {
							holder.text.setTextColor(Color.WHITE);
							if (parent.getId() == menuBtnClick
									&& position == subMenuItemClick) {
								holder.image
										.setBackgroundResource(R.drawable.blue_button_bg_double_line_hover);
							} else {
								holder.image.setBackgroundResource(resID);
							}
						}
					}

				} else {
					// With no accessory connected, these five activities are greyed out and the
					// rest stay usable.
					if (!activityName
							.equalsIgnoreCase("com.syvatec.controlpro.LoadConfigActivity")
							&& !activityName
									.equalsIgnoreCase("com.syvatec.controlpro.LearningRadioActivity")
							&& !activityName
									.equalsIgnoreCase("com.syvatec.controlpro.TextMappingActivity")
							&& !activityName
									.equalsIgnoreCase("com.syvatec.controlpro.LoadFirmwareActivity")
							&& !activityName
									.equalsIgnoreCase("com.syvatec.controlpro.DownloadActivity")) {

						holder.text.setTextColor(Color.WHITE);
						if (parent.getId() == menuBtnClick
								&& position == subMenuItemClick) {
							holder.image
									.setBackgroundResource(R.drawable.blue_button_bg_double_line_hover);
						} else {
							holder.image.setBackgroundResource(resID);
						}

					} else {
						holder.image
								.setBackgroundResource(res
										.getIdentifier(
												"disable_button_bg_double_line",
												"drawable",
												Main.PACKAGE_NAME));
						holder.text.setTextColor(Color.GRAY);
					}
				}
			} catch (Exception e) {
				// A failure here only skips styling, so a recycled row keeps the colours it was
				// last given while its text is still set below.
				e.printStackTrace();
			}

		// Pairs with getCount's minimum of one row.
		if (data.size() <= 0) {
			holder.text.setText("No Data");
		} else {
			tempValues = null;
			tempValues = data.get(position);

			holder.text.setText(tempValues.getName());
		}
		return vi;
	}

	/**
	 * Caches the row's two child views so recycled rows skip findViewById.
	 */
	public static class ViewHolder {

		public TextView text;
		public RelativeLayout image;
	}

}
