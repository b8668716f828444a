/*
 * Holds a list row's view and finds its name, info and icon children by id only on first request,
 * caching each in its field so later calls skip the lookup.
 */
package com.jalronia;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/*
 * View Wrapper for icon.  Use ALONG with ViewWrapper for 'text' and 'text2'
 */

public class ViewIconWrapper {
	TextView entry;
	TextView expanded;
	ImageView image;
	View base;
	
	/**
	 * Fields start null; base must be a non-null row view before any getter runs.
	 */
	ViewIconWrapper(View base) {
		this.entry = null;
		this.expanded = null;
		this.image = null;
		this.base = base;
	}
	
	TextView getEntry() {
		if ( entry == null ) {
			entry = (TextView) base.findViewById(R.id.appname);
		}
		return entry;
	}
	
	TextView getExpanded() {
		if ( expanded == null ) {
			expanded = (TextView) base.findViewById(R.id.appinfo);
		}
		return expanded;
	}
	
	ImageView getImage() {
		if ( image == null ) {
			image = (ImageView) base.findViewById(R.id.appicon);
		}
		return image;
	}
}
