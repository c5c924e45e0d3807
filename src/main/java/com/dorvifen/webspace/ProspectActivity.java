/*
 * Shows locally stored prospects by name and leads to the add/edit screen and the open meetings
 * search. Prospects are read from the Prospects preferences into a list that backs
 * ProspectListAdapter. That list is reloaded at start and whenever the add/edit screen returns
 * RESULT_OK. The search button is enabled only while isOnline() reports a connection, checked on
 * every resume.
 */
package com.dorvifen.webspace;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;

public class ProspectActivity extends BWWActivity {
    /**
     * Request code that ties onActivityResult back to the add/edit screen.
     */
    private static final int ADD_EDIT_PROSPECT_ACTIVITY = 0;
	ArrayList<Prospect> prospects;
	ListView prospectList;
	ProspectListAdapter adapter;
	Button addProspectButton, openMeetingsSearchButton;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.prospect_activity);
		
		prospects = new ArrayList<Prospect>();
		
		adapter = new ProspectListAdapter(this, 0, prospects);
		prospectList = (ListView)findViewById(R.id.prospectList);
		prospectList.setAdapter(adapter);
		
		prospectList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				Intent i = new Intent(getApplicationContext(), AddEditProspectActivity.class);
				// Passing the index-based id opens an existing prospect for editing, whereas
				// addProspectClicked sends no ID.
				i.putExtra("ID", prospects.get(index).id);
				startActivityForResult(i, ADD_EDIT_PROSPECT_ACTIVITY);
			}
		});
		
		addProspectButton = (Button)findViewById(R.id.addProspectButton);
		addProspectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addProspectClicked();
			}
		});

		openMeetingsSearchButton = (Button)findViewById(R.id.openMeetingsSearchButton);
		openMeetingsSearchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openMeetingsSearchClicked();
			}
		});
		
		getProspectList();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Rechecked on each resume so connectivity changes made while this screen was hidden are
		// reflected.
		if (isOnline())
			openMeetingsSearchButton.setEnabled(true);
		else
			openMeetingsSearchButton.setEnabled(false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ADD_EDIT_PROSPECT_ACTIVITY:
			// Cancelled edits leave the list as it is.
			if (resultCode == Activity.RESULT_OK)
				getProspectList();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.prospect_menu, menu);
		return true;
	}
		
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;;

        // Menu items run the same helpers as the on-screen buttons; any other item goes to the
        // superclass.
        switch (item.getItemId()){
        case R.id.add_prospect:
        	addProspectClicked();
        	break;
        case R.id.openMeetingsSearch:
        	openMeetingsSearchClicked();
        	break;
        default:
        	result = super.onOptionsItemSelected(item);
        }

        return result;
    }
	
	/**
	 * Prospects are stored as flat keys prefixed by their index, with Count as the number of
	 * slots, and a slot without a FirstName key is skipped. With Count 3 and only 0FirstName and
	 * 2FirstName present, two prospects with ids 0 and 2 are listed.
	 */
	private void getProspectList()
	{
		prospects.clear();
		
		SharedPreferences userProspects = getSharedPreferences("Prospects", MODE_PRIVATE);
		
		int prospectCount = userProspects.getInt("Count", 0);
		
		for (int i = 0; i < prospectCount; i++)
		{
			if (userProspects.contains(i + "FirstName"))
			{
				Prospect prospect = new Prospect();
				prospect.id = i;
				prospect.firstName = userProspects.getString(i + "FirstName", "");
				prospect.lastName = userProspects.getString(i + "LastName", "");
				prospect.email = userProspects.getString(i + "Email", "");
				prospect.phone = userProspects.getString(i + "Phone", "");
				// A missing NextAction gives Date(0), the epoch.
				prospect.nextAction = new Date(userProspects.getLong(i + "NextAction", 0));
				prospect.notes = userProspects.getString(i + "Notes", "");

				prospects.add(prospect);
			}
		}
		
		adapter.notifyDataSetChanged();
	}

	private void addProspectClicked() {
		Intent i = new Intent(getApplicationContext(), AddEditProspectActivity.class);
		startActivityForResult(i, ADD_EDIT_PROSPECT_ACTIVITY);
	}
	
	private void openMeetingsSearchClicked() {
		Intent in = new Intent(getApplicationContext(), OpenMeetingsSearchActivity.class);
		startActivity(in);
	}
}
