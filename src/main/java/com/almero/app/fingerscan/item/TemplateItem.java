/*
 * A plain record of an app type, a finger index and an optional component name; the two-argument
 * constructor leaves componentName null.
 */
package com.almero.app.fingerscan.item;

public class TemplateItem {
	
	public int appType;
	public int fingerIndex;
	public String componentName;
	
	public TemplateItem(int appType, int fingerIndex) {
		this(appType, fingerIndex, null);
	}
	
	public TemplateItem(int appType, int fingerIndex, String componentName) {
		this.appType = appType;
		this.fingerIndex = fingerIndex;
		this.componentName = componentName;
	}
}
