/*
 * Holds one ad banner's fields and its loaded image, and can pass between components as a
 * Parcelable. writeToParcel writes the eleven fields in a fixed order, and the private Parcel
 * constructor, reached through CREATOR, reads them back in that same order. Most fields have only
 * setters; filename, fileUrl, bitmap and storeLink can also be read back.
 */
package com.dalvoza.mq.ad.bean;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One banner of the ad list, with its image.
 */
public class Item implements Parcelable {
	private String gid;
	private String filename;
	private String fileUrl;
	private Bitmap bitmap;
	private String language;
	private String storeType;
	private String storeLink;
	private String message;
	private String regDate;
	private String startDate;
	private String endDate;

	public Item() {
	}

	/**
	 * Reads must follow writeToParcel's order exactly, because a Parcel carries no field names.
	 * Swapping two string reads would silently put one value into another field, and a misplaced
	 * bitmap read would shift every read after it.
	 */
	private Item(Parcel in) {
		gid = in.readString();
		filename = in.readString();
		fileUrl = in.readString();
		// The image is nested as a Parcelable and read with Bitmap's class loader so the Parcel
		// can rebuild it. A bitmap written as null reads back as null.
		bitmap = in.readParcelable(Bitmap.class.getClassLoader());
		language = in.readString();
		storeType = in.readString();
		storeLink = in.readString();
		message = in.readString();
		regDate = in.readString();
		startDate = in.readString();
		endDate = in.readString();
	}

	public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
		public Item createFromParcel(Parcel in) {
			return new Item(in);
		}

		public Item[] newArray(int size) {
			return new Item[size];
		}
	};

	/**
	 * Returns 0, so no special contents such as file descriptors are declared.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(gid);
		out.writeString(filename);
		out.writeString(fileUrl);
		out.writeParcelable(bitmap, flags);
		out.writeString(language);
		out.writeString(storeType);
		out.writeString(storeLink);
		out.writeString(message);
		out.writeString(regDate);
		out.writeString(startDate);
		out.writeString(endDate);
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}

	public String getStoreLink() {
		return storeLink;
	}

	public void setStoreLink(String storeLink) {
		this.storeLink = storeLink;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
}
