/*
 * Shows a list of radio names, each in a freshly inflated radio_list_item row. The text for each
 * row comes from radiosList rather than from the items held by ArrayAdapter. The row count still
 * comes from ArrayAdapter's own items, so radiosList must have at least that many entries, or get
 * throws for the missing positions.
 */
package com.syvatec.controlpro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syvatec.controlpro.R;

import java.util.ArrayList;
import java.util.List;

public class RadioListAdapter extends ArrayAdapter {

	public RadioListAdapter(Context context, int resource,
			int textViewResourceId, List objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public RadioListAdapter(Context context, int resource,
			int textViewResourceId, Object[] objects) {
		super(context, resource, textViewResourceId, objects);
	

	}

	public RadioListAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public RadioListAdapter(Context context, int resource, List objects) {
		super(context, resource, objects);
	}

	public RadioListAdapter(Context context, int resource, Object[] objects) {
		super(context, resource, objects);
		
	}

	public RadioListAdapter(Context context, int resource) {
		super(context, resource);
	}

	/**
	 * Kept apart from ArrayAdapter's items and replaced as a whole by the setter, with no
	 * notifyDataSetChanged call.
	 */
	List<String> radiosList = new ArrayList<String>();


	public List<String> getRadiosList() {
		return radiosList;
	}

	public void setRadiosList(List<String> radiosList) {
		this.radiosList = radiosList;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new view is inflated on every call; convertView is never reused.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.radio_list_item, parent, false);
	
		TextView radioName = (TextView) view.findViewById(R.id.radioName);
		radioName.setText(getRadiosList().get(position));
		return view;
	}
}
