/*
 * One library image: its file path, a selected flag that starts false, and an ImageView that a
 * caller can attach with setCheckImg.
 */
package com.selrilio.util;

import android.widget.ImageView;

/**
 * One image of the device's library.
 */
public class ImageItem {
	private String thumbnailPath;
	private String imagePath;
	private boolean selected = false;
	/**
	 * A view reference, so an item that is kept holds that view too.
	 */
	private ImageView checkImg;

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public ImageView getCheckImg() {
		return checkImg;
	}

	public void setCheckImg(ImageView checkImg) {
		this.checkImg = checkImg;
	}
}
