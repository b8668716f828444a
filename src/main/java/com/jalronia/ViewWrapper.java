/*
 * Caches a row's stock android.R.id.text1 and text2 views, finding each under base on the first
 * getter call and reusing it afterwards.
 */
package com.jalronia;

import android.view.View;
import android.widget.TextView;

/*
 * View Wrapper for two columns of text
 */

public class ViewWrapper {
	TextView entry;
	TextView expanded;
	View base;
	
	ViewWrapper(View base) {
		this.entry = null;
		this.expanded = null;
		this.base = base;
	}
	
	TextView getEntry() {
		if ( entry == null ) {
			entry = (TextView) base.findViewById(android.R.id.text1);
		}
		return entry;
	}
	
	TextView getExpanded() {
		if ( expanded == null ) {
			expanded = (TextView) base.findViewById(android.R.id.text2);
		}
		return expanded;
	}
}
