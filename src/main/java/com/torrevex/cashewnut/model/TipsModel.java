/*
 * Holds one tip for display: a title, a description and an Android Drawable icon, each null until
 * its setter runs.
 */
package com.torrevex.cashewnut.model;

import android.graphics.drawable.Drawable;

public class TipsModel {
	private String title;
	private String description;
	private Drawable icon;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Drawable getIcon() {
		return icon;
	}
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
}
