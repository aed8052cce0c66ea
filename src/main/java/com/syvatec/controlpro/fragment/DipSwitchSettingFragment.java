/*
 * Shows the saved car and radio dip switch positions as up or down button images. onCreateView
 * reads both strings from LoadActivity.prefs, binds the twelve switch buttons and paints them. The
 * reads and the binding must come before updateDips, which needs both. Back opens
 * RadioDipSwitchFragment and next opens WiringDiagramFragment, both through
 * parentActivity.changeFragment.
 */
package com.syvatec.controlpro.fragment;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.activity.LoadActivity;
import com.syvatec.controlpro.activity.Main;
import com.syvatec.controlpro.activity.ParentConfigActivity;
import com.syvatec.controlpro.util.ApplicationPreferences;

public class DipSwitchSettingFragment extends ParentConfigActivity {

	private static final String TAG = DipSwitchSettingFragment.class
			.getSimpleName();
	ApplicationPreferences preferences;
	Button backBtn, nextbtn;
	Button carDipBtn1, carDipBtn2, carDipBtn3, carDipBtn4, carDipBtn5,
			carDipBtn6, carDipBtn7, carDipBtn8;
	Button radioDipBtn1, radioDipBtn2, radioDipBtn3, radioDipBtn4;
	String dipStringCar, dipStringRadio;
	Button ShareBtn;
	/**
	 * Drawable names are resolved at run time through getIdentifier with Main.PACKAGE_NAME.
	 */
	public static final String DIP_BUTTON_UP = "dip_button_up";
	public static final String DIP_BUTTON_DOWN = "dip_button_down";
	@Override
	public void parseConfig() {

	}

	@Override
	public void isCPConnected() {

	}

	@Override
	public void open() {

	}

	@Override
	public void save() {

	}

	@Override
	public void load() {

	}

	@Override
	public void print() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		preferences = new ApplicationPreferences(getActivity()
				.getApplicationContext());
		View view = inflater.inflate(R.layout.fragment_dip_switch_setting,
				container, false);
		backBtn = (Button) view.findViewById(R.id.backBtn);
		nextbtn = (Button) view.findViewById(R.id.nextbtn);
	
		setupBackBtn();
		setupNextBtn();
		// Must run before updateDips, which reads both strings.
		loadDipValues();
		initializeDipViews(view);
		updateDips();
		return view;

	}

	
	private void setupNextBtn() {
		nextbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				loadWiringDiagram();
			}
		});
		
	}

	private void loadWiringDiagram() {
		Fragment fragment = new WiringDiagramFragment();
		parentActivity.changeFragment(fragment);
	}

	private void setupBackBtn() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				loadRadioList();
			}
		});
		
	}
	private void loadRadioList() {
		Fragment fragment = new RadioDipSwitchFragment();
		parentActivity.changeFragment(fragment);
	}

	private void loadDipValues() {
		// Either value is null when its key is missing, and updateDips then leaves that row at its
		// layout default.
		dipStringCar = LoadActivity.prefs.getString("carDipString", null);
		dipStringRadio = LoadActivity.prefs.getString("radioDipString", null);
	
	}

	private void initializeDipViews(View view) {
		carDipBtn1 = (Button) view.findViewById(R.id.cardip1);
		carDipBtn2 = (Button) view.findViewById(R.id.cardip2);
		carDipBtn3 = (Button) view.findViewById(R.id.cardip3);
		carDipBtn4 = (Button) view.findViewById(R.id.cardip4);
		carDipBtn5 = (Button) view.findViewById(R.id.cardip5);
		carDipBtn6 = (Button) view.findViewById(R.id.cardip6);
		carDipBtn7 = (Button) view.findViewById(R.id.cardip7);
		carDipBtn8 = (Button) view.findViewById(R.id.cardip8);
		radioDipBtn1 = (Button) view.findViewById(R.id.radiodip1);
		radioDipBtn2 = (Button) view.findViewById(R.id.radiodip2);
		radioDipBtn3 = (Button) view.findViewById(R.id.radiodip3);
		radioDipBtn4 = (Button) view.findViewById(R.id.radiodip4);
	}

	private void updateDips() {
		Resources res = getResources();

		// The string needs at least eight characters, read right to left. For "00000001", i = 0
		// reads charAt(7), which is '1', so switch 1 is drawn down and switches 2 to 8 up.
		if (dipStringCar != null) {
			// car dips: the last character drives switch 1
			Button[] carDips = { carDipBtn1, carDipBtn2, carDipBtn3, carDipBtn4, carDipBtn5, carDipBtn6, carDipBtn7, carDipBtn8 };
			for (int i = 0; i < carDips.length; i++)
				carDips[i].setBackgroundResource(res.getIdentifier(dipStringCar.charAt(7 - i) == '1'
						? DIP_BUTTON_DOWN : DIP_BUTTON_UP, "drawable", Main.PACKAGE_NAME));
		}

		// The same reversed order over four characters: for "1000", only charAt(0) is '1', so
		// switch 4 is down and switches 1 to 3 are up.
		if ((dipStringRadio != null)) {
			// radio dips
			if (dipStringRadio.charAt(3) == '1')
				radioDipBtn1.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_DOWN, "drawable", Main.PACKAGE_NAME));
			else
				radioDipBtn1.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_UP, "drawable", Main.PACKAGE_NAME));

			if (dipStringRadio.charAt(2) == '1')
				radioDipBtn2.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_DOWN, "drawable", Main.PACKAGE_NAME));
			else
				radioDipBtn2.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_UP, "drawable", Main.PACKAGE_NAME));

			if (dipStringRadio.charAt(1) == '1')
				radioDipBtn3.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_DOWN, "drawable", Main.PACKAGE_NAME));
			else
				radioDipBtn3.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_UP, "drawable", Main.PACKAGE_NAME));

			if (dipStringRadio.charAt(0) == '1')
				radioDipBtn4.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_DOWN, "drawable", Main.PACKAGE_NAME));
			else
				radioDipBtn4.setBackgroundResource(res.getIdentifier(
						DIP_BUTTON_UP, "drawable", Main.PACKAGE_NAME));

		}

	}

	
}
