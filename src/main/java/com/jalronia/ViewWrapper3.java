/*
 * Like the two-column wrapper but uses the app's own R.id.text1, text2 and text3 ids, each looked
 * up under base once on first request and then returned from its field.
 */
package com.jalronia;

import android.view.View;
import android.widget.TextView;

/*
 * View Wrapper for three columns of text
 */

public class ViewWrapper3 {
	TextView entry;
	TextView expanded;
	TextView count;
	View base;

	ViewWrapper3(View base) {
		this.entry = null;
		this.expanded = null;
		this.count = null;
		this.base = base;
	}

	TextView getEntry() {
		if ( entry == null ) {
			entry = (TextView) base.findViewById(R.id.text1);
		}
		return entry;
	}

	TextView getExpanded() {
		if ( expanded == null ) {
			expanded = (TextView) base.findViewById(R.id.text2);
		}
		return expanded;
	}
	
	/**
	 * The third column reads from R.id.text3 under the same base view.
	 */
	TextView getCount() {
		if ( count == null ) {
			count = (TextView) base.findViewById(R.id.text3);
		}
		return count;
	}
}
