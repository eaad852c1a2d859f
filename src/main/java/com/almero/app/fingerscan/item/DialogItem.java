/*
 * A plain holder that pairs an icon with a title, both set at construction.
 */
package com.almero.app.fingerscan.item;

import android.graphics.drawable.Drawable;

public class DialogItem {
	public Drawable icon;
	public String title;
	
	public DialogItem (Drawable icon, String title) {
		this.icon = icon;
		this.title = title;
	}
}
