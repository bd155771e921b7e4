package com.torrevex.cashewnut.util;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.model.ContactsModel;

import java.io.File;

public class Utilities {
	private static final String TAG = "Utilities ";

	/** Lets the media scanner add the file to the gallery. */
	public static void addMediaToGallery(String path) {
		MediaScannerConnection.scanFile(CashewnutApplication.context, new String[] { path }, null, null);
	}

	public static Bitmap convertToBitmap(Drawable drawable, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/** The file a camera picture for this account or group is written to; null without a folder. */
	public static File generateProfilePicturePath(String id) {
		File folder = new File(Helper.getCashewnutFolderPath(AppConfiguration.PROFILEPICS));
		return folder.isDirectory() ? new File(folder, id + ".jpg") : null;
	}

	/** Free space where the app keeps its files, in MB. */
	public static long getAvailableSpaceInMB() {
		return new File(Helper.getCashewnutFolderPath("")).getUsableSpace() / (1024 * 1024);
	}

	/** Gives a contact without a picture a letter picture made from its cashew id. */
	public static void getBimapAvathar(ContactsModel contact) {
		contact.setContactPicture(getBitmap(contact.getCashewnutId()));
	}

	/** A round picture with the first letter of the name on the colour of that letter. */
	public static Bitmap getBitmap(String name) {
		String letter = (name == null || name.trim().equals("")) ? "" : name.trim().substring(0, 1).toUpperCase();
		TextDrawable drawable = TextDrawable.builder().buildRound(letter, ColorGenerator.MATERIAL.getColor(letter));
		return convertToBitmap(drawable, 100, 100);
	}

	/** The file path behind a file or content Uri; null when it has none. */
	public static String getPath(Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = CashewnutApplication.context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/** The bitmap turned upright for its EXIF orientation. */
	public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
		Matrix matrix = new Matrix();
		switch (orientation) {
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			matrix.setScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.setRotate(180);
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			matrix.setRotate(180);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			matrix.setRotate(90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.setRotate(90);
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			matrix.setRotate(-90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.setRotate(-90);
			break;
		default:
			return bitmap;
		}
		if (bitmap == null) {
			return null;
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
