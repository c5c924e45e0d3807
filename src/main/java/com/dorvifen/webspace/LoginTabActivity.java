/*
 * Hosts three tabs with the ids login, why and help, each backed by its own activity, and restyles
 * the tab titles with a color state list. A change listener records the selected tab as 0, 1 or 2,
 * and hides the shared watermark view on the login tab while showing it on the other two.
 */
package com.dorvifen.webspace;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

public class LoginTabActivity extends TabActivity
{
	/**
	 * Written only by the tab-change listener; 0, 1 and 2 correspond to login, why and help.
	 */
	int selectedTab;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_tab_activity);

        final TabHost tabHost = getTabHost();
        tabHost.setOnTabChangedListener(new OnTabChangeListener()
        {
			public void onTabChanged(String tabId)
			{
		            // The ids compared here must match the tags passed to newTabSpec below; any
		            // other id leaves the state unchanged.
		            if (tabId.equals("login"))
		            {
		               LoginTabActivity.this.selectedTab = 0;

		               LoginTabActivity.this.findViewById(R.id.watermark).setVisibility(View.GONE);
		            }
		            else if (tabId.equals("why"))
		            {
		               LoginTabActivity.this.selectedTab = 1;

		               LoginTabActivity.this.findViewById(R.id.watermark).setVisibility(View.VISIBLE);
		            }
		            else if (tabId.equals("help"))
		            {
		               LoginTabActivity.this.selectedTab =  2;

		               LoginTabActivity.this.findViewById(R.id.watermark).setVisibility(View.VISIBLE);
		            }
			}
        });

         Intent intent = new Intent().setClass(this, LoginActivity.class);
         // Each TabSpec launches its activity as the tab content, paired with a selector drawable
         // for the icon.
         TabSpec tabSpec = tabHost.newTabSpec("login").setIndicator("Login", getResources().getDrawable(R.drawable.selector_login_tab)).setContent(intent);
         tabHost.addTab(tabSpec);

         intent = new Intent().setClass(this, WhyActivity.class);
         tabSpec = tabHost.newTabSpec("why").setIndicator("BWW Video", getResources().getDrawable(R.drawable.selector_why_tab)).setContent(intent);
         tabHost.addTab(tabSpec);

         intent = new Intent().setClass(this, HelpActivity.class);
         tabSpec = tabHost.newTabSpec("help").setIndicator("Help", getResources().getDrawable(R.drawable.selector_help_tab)).setContent(intent);
         tabHost.addTab(tabSpec);

        // Recolors each indicator's title, relying on the default indicator layout containing
        // android.R.id.title.
        for (int i=0;i<tabHost.getTabWidget().getChildCount();i++)
        {
        	TextView tv = (TextView)tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
        	tv.setTextColor(this.getResources().getColorStateList(R.color.tab_text));
        }
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
