/*
 * Shows a help screen built from collapsible sections, where each header view is paired with a
 * content view by its position in two parallel id arrays. onCreate inflates the layout, collapses
 * every section, fills the texts from string resources, and scales the text, exit icon and title
 * from the screen size read by readDisplayMetrics before loading a banner ad. Tapping a header
 * calls showHelp, which scrolls to the top and toggles that section while collapsing the rest.
 */
package com.meldatia.app.shopcalc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ScrollView;

public class HelpActivity extends BaseAdActivity  {
 
	ScrollView helpScrollView;
	
	/**
	 * Must match headerIds in length and order, because showHelp walks both arrays with one index
	 * bounded by headerIds.length.
	 */
	int [] contentIds = new int [] { R.id.help_contents_overview ,
			R.id.help_contents_basic , R.id.help_contents_view , R.id.help_contents_row 
			, R.id.help_contents_config , R.id.help_contents_settings, R.id.help_contents_troubleshoot , R.id.help_contents_share
			, R.id.help_contents_qlist };

	int [] headerIds = new int [] { R.id.help_contents_overview_header ,
			R.id.help_contents_basic_header , R.id.help_contents_view_header
			, R.id.help_contents_row_header , R.id.help_contents_config_header
			, R.id.help_contents_settings_header, R.id.help_contents_troubleshoot_header, R.id.help_contents_share_header
			, R.id.help_contents_qlist_header };
	
	
	public void btnOnlineHelpClicked(View view)
	{
		try {
			
			// If no installed app can handle the view intent, startActivity throws, and the catch
			// shows a message instead of crashing.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.maker.example/shopcalc_v6_help.html")));
			
		} catch (Exception ex) {
			showMessage("Unable to connect to Online Help.\nPlease check if your Internet connection is active.");
		}
	}
	
	public void closeHelp(View view)
	{
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
		
		applyOrientation();
		// A null view collapses every section without scrolling, which is why this can run before
		// helpScrollView is assigned further down.
		showHelp(null);

		// The IS_HEADER_OFF preference, false by default, hides the title bar.
		if (prefs.getBoolean("IS_HEADER_OFF", false) )
			findViewById(R.id.titleBar).setVisibility(View.GONE);
		else
			findViewById(R.id.titleBar).setVisibility(View.VISIBLE);

		readDisplayMetrics();
		
		adContainer = this.findViewById(R.id.adViewContainer);

		int targetSize = screenWidth;
		// The height keeps a 672 by 468 ratio to the screen width; for example, a width of 1080
		// gives a height of 752.
		setViewSizeById(R.id.help_contents_overview , targetSize , targetSize * 468 / 672 , 0);
		
		setTextFromResource(R.id.help_contents_overview_header, R.string.help_text_overview);
		setTextFromResource(R.id.help_contents_basic, R.string.help_text_basic);
		setTextFromResource(R.id.help_contents_basic_header, R.string.help_text_basic_header);
		setTextFromResource(R.id.help_contents_row, R.string.help_text_row);
		setTextFromResource(R.id.help_contents_row_header, R.string.help_text_row_header);
		setTextFromResource(R.id.help_contents_qlist, R.string.help_text_qlist);
		setTextFromResource(R.id.help_contents_qlist_header, R.string.help_text_qlist_header);
		setTextFromResource(R.id.help_contents_config, R.string.help_text_config);
		setTextFromResource(R.id.help_contents_config_header, R.string.help_text_config_header);
		setTextFromResource(R.id.help_contents_view, R.string.help_text_view);
		setTextFromResource(R.id.help_contents_view_header, R.string.help_text_view_header);
		setTextFromResource(R.id.help_contents_share, R.string.help_text_share);
		setTextFromResource(R.id.help_contents_share_header, R.string.help_text_share_header);

		setTextFromResource(R.id.help_contents_settings, R.string.help_text_settings);
		setTextFromResource(R.id.help_contents_settings_header, R.string.help_text_settings_header);

		setTextFromResource(R.id.help_contents_config, R.string.help_text_config);
		setTextFromResource(R.id.help_contents_config_header, R.string.help_text_config_header);

		setTextFromResource(R.id.help_contents_troubleshoot, R.string.help_text_troubleshoot);
		setTextFromResource(R.id.help_contents_troubleshoot_header, R.string.help_text_troubleshoot_header);
		
		
		int sizeHelpText = 0;
		// Portrait uses a larger share of the width than landscape; for example, a portrait width
		// of 1080 gives 135, while a landscape width of 1920 gives 147.
		if (screenWidth < screenHeight)
			sizeHelpText = screenWidth / 8;
		else
			sizeHelpText = screenWidth / 13;
		
		// Passes two fifths of sizeHelpText as the last argument, which is 54 for the portrait
		// value of 135.
		applyLayoutToViews(contentIds , 0, 0, sizeHelpText * 2/5 );
		applyLayoutToViews(headerIds , 0, 0, sizeHelpText * 2/5 );
		
		if (isPortrait()) {
			int sizeH = screenHeight / 7;
			View imgHelpExit = findViewById(R.id.imgHelpExit);
			setViewSize(imgHelpExit , sizeH /3, sizeH /3);

			setViewSizeById(R.id.maintitleHelp , 0, sizeH/3, sizeH/5);
		
		} else {
			// Landscape leaves out adHeight first; for example, 720 minus 100 gives 95, so the
			// exit icon becomes 63 square and the added padding 31.
			int sizeH = (screenHeight - adHeight) *2/13 ;
			setViewSizeById(R.id.imgHelpExit , sizeH*2/3, sizeH*2/3 , 0);

			int sizeAddedPadding = sizeH * 1/3;
			setViewSizeById(R.id.maintitleHelp , 0, sizeH*2/3, sizeAddedPadding);		
		}
		
		// Three quarters of sizeHelpText, so 101 for 135, with the clock below set to one third in
		// pixels, which is 45.
		setTextSizeById(R.id.help_header, sizeHelpText * 3/4);

        MyDigitalClock clock= findViewById(R.id.digiclock);
        clock.setTextSize(TypedValue.COMPLEX_UNIT_PX,sizeHelpText/3);
	    
		helpScrollView = findViewById(R.id.scrollHelp);
		
		loadBannerAd();
		
	}
	
	
	public void showHelp(View view) {
		
		int visibilityValue;
		
		if (view != null) 
			helpScrollView.smoothScrollTo(0, 0);	
		
		// Toggle the section whose header was tapped, hide all others
		for (int index = 0 ; index < headerIds.length ; index++ ) {
			View layoutContent = findViewById(contentIds[index]);

			// Only the tapped section flips between gone and visible, so tapping an open header
			// closes it.
			if (view != null && headerIds[index] == view.getId()) {
				visibilityValue =  ( layoutContent.getVisibility() == View.GONE  ? View.VISIBLE : View.GONE);
				layoutContent.setVisibility(visibilityValue);
			} else 
				findViewById(contentIds[index]).setVisibility(View.GONE);
		}
		
		
	}

	
	
	
}
