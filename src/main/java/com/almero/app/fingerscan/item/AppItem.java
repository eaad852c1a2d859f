/*
 * A plain holder for an app's icon, title and component name; both constructors leave
 * componentName null.
 */
package com.almero.app.fingerscan.item;

import android.graphics.drawable.Drawable;

public class AppItem {
	
	public Drawable icon;
	public String title;
	public String componentName;
	
	public AppItem() {
		this(null, null);
	}

	public AppItem(Drawable icon, String title) {
		this.icon = icon;
		this.title = title;
	}
}
