/*
 * Renders each prospect as one row showing its first and last name, reusing the recycled row when
 * the ListView provides one.
 */
package com.dorvifen.webspace;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ProspectListAdapter extends ArrayAdapter<Prospect> {
	Activity activity;
	ArrayList<Prospect> prospects;
	
	public ProspectListAdapter(Context context, int textViewResourceId, ArrayList<Prospect> objects) {
		super(context, textViewResourceId, objects);
		// The context must be an Activity, since its layout inflater builds new rows; any other
		// Context fails this cast.
		activity = (Activity)context;
		prospects = objects;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View row;
		
		if (view != null)
			row = view;
		else
			row = activity.getLayoutInflater().inflate(R.layout.prospect_cell, null);
		
		TextView prospectName = (TextView)row.findViewById(R.id.prospectName);
		// Ann and Lee give "Ann Lee"; a null name prints as the text null.
		prospectName.setText(prospects.get(position).firstName + " " + prospects.get(position).lastName);
		
		return row;
	}
}
