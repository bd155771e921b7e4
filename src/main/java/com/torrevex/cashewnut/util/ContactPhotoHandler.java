/*
 * Loads contact photos from the device contacts provider and group pictures from the app's
 * profile-pics folder, crops them to a circle and either puts them into an ImageView or returns
 * them. A phone number is resolved through PhoneLookup to a contact id, whose photo stream is
 * decoded. The contact URI path, or the group image name, is the key into the application's memory
 * cache. On a cache hit the cached bitmap is used; on a miss the photo is decoded on the calling
 * thread, rounded and cached. If nothing is found, a default drawable or a name-based bitmap from
 * Utilities is shown instead.
 */
package com.torrevex.cashewnut.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.model.ContactsModel;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ContactPhotoHandler {

	/**
	 * Puts an already rounded bitmap into the cache off the UI thread, then shows it. The view
	 * reference is weak, so the task does not keep the view alive; the bitmap is held until cached.
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		WeakReference<Bitmap> bitmapReference;
		private final Bitmap pendingBitmap;

		public BitmapWorkerTask(ImageView image, Bitmap bitmap) {

			imageViewReference = new WeakReference<ImageView>(image);
			bitmapReference = new WeakReference<Bitmap>(bitmap);
			pendingBitmap = bitmap;

		}

		// Cache the bitmap in background.
		@Override
		protected Bitmap doInBackground(String... param) {
			// The cache key passed to execute: a contact URI path from getPhotoUri, or a group
			// image name from setGroupProfilePicture.
			String uri = param[0];
			Bitmap bitmap = pendingBitmap;
			CashewnutApplication.addBitmapToMemoryCacheFiles(
					String.valueOf(uri), bitmap);

			return bitmap;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);

				}
			}
		}
	}

	/**
	 * Refreshes a contact's cached photo; execute expects the cache key first and the phone number
	 * second, and does nothing when the key is null or empty.
	 */
	class LoadContactPicBitmapTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... arg) {
			String imageUri = arg[0];
			String number = arg[1];

			if (imageUri != null && !imageUri.equals("")) {
				Bitmap bitmapContactProfile = getUserImage(
						CashewnutApplication.app, number, false);

				if (bitmapContactProfile != null) {
					// The old entry is dropped first, then the fresh rounded photo is added under
					// the same key.
					CashewnutApplication.removeBitmapFromCacheFiles(imageUri);
					Bitmap bmp = new ContactPhotoHandler()
							.getRoundedShape(bitmapContactProfile);
					CashewnutApplication.addBitmapToMemoryCacheFiles(
							String.valueOf(imageUri), bmp);

				}
			}

			return null;
		}

	}

	/**
	 * Refreshes a group picture from the profile-pics folder. Listeners learn of the new bitmap
	 * through the updateGroupImage notification, since no view is passed in.
	 */
	class LoadGroupPicBitmapTask extends AsyncTask<String, Void, Void> {
		/**
		 * The folder path is read once, when the task is constructed.
		 */
		String absolutePath = Helper
				.getCashewnutFolderPath(AppConfiguration.PROFILEPICS);

		@Override
		protected Void doInBackground(String... arg) {
			String imageUri = arg[0];

			if (imageUri != null && !imageUri.equals("")) {
				File profileImage = null;
				String profilePicImageUrl = absolutePath + imageUri + ".jpg";

				profileImage = new File(profilePicImageUrl);

				if (profilePicImageUrl != null
						&& !profilePicImageUrl.equals("")
						&& profileImage.exists()) {
					Bitmap bitmap = null;
					Bitmap bitmapProfilePic = BitmapFactory
							.decodeFile(profilePicImageUrl);
					if (bitmapProfilePic != null) {
						// extractThumbnail centre-crops and scales to 100x100, so getRoundedShape
						// gets a square and yields a full circle of radius 50.
						bitmap = ThumbnailUtils.extractThumbnail(
								bitmapProfilePic, 100, 100);
					}

					if (bitmap != null) {
						CashewnutApplication
								.removeBitmapFromCacheFiles(imageUri);
						Bitmap bmp = new ContactPhotoHandler()
								.getRoundedShape(bitmap);
						CashewnutApplication.addBitmapToMemoryCacheFiles(
								String.valueOf(imageUri), bmp);
						// Posted only after the new bitmap is in the cache, so a listener that
						// reads the cache gets the new image.
						NotificationCenter.getInstance().postNotificationName(
								NotificationCenter.updateGroupImage, imageUri);
					}
				}
			}

			return null;
		}
	}

	/**
	 * Looks up the first contact matching the number and decodes its photo; cropped true returns
	 * it as decoded, false returns it rounded. Returns null on no match, no photo or any
	 * exception, which is printed; the cursor is closed in finally.
	 */
	public Bitmap getUserImage(Context context, String number, boolean cropped) {
		Cursor cur = null;
		Bitmap bitmap = null;
		try {
			Uri uri = android.net.Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI, number);
			if (uri != null) {
				cur = context.getContentResolver().query(
						uri,
						new String[] { ContactsContract.Contacts.DISPLAY_NAME,
								ContactsContract.Contacts._ID }, null, null,
						null);

				if (cur != null && cur.getCount() > 0) {
					cur.moveToFirst();

					String name = cur.getString(cur
							.getColumnIndex(ContactsContract.Contacts._ID));

					if (name != null && !(name.trim()).equals("")) {
						// A non-numeric id throws here and ends in the catch, so the method
						// returns null.
						long id = Long.parseLong(name);

						if (id != -1) {
							bitmap = getPhotoUri(context.getContentResolver(),
									id, cropped);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}

		return bitmap;

	}

	/**
	 * Opens the contact's photo stream by id; returns null when the contact has no photo.
	 */
	public Bitmap getPhotoUri(ContentResolver contentResolver, Long id,
			boolean cropped) {
		try {
			Uri uri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, id);
			InputStream input = ContactsContract.Contacts
					.openContactPhotoInputStream(contentResolver, uri);
			if (input != null) {
				Bitmap bitmap = null;
				try {
					bitmap = BitmapFactory.decodeStream(input);
					if (bitmap != null && cropped)
						return bitmap;
					else
						return getRoundedShape(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						// Closed in finally so the stream is released whether decoding succeeded
						// or threw.
						input.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}

			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return null;

	}

	/**
	 * Same lookup as getUserImage, but returns the contact content URI, e.g. path "/contacts/42"
	 * for id 42; callers use that path as the cache key.
	 */
	public Uri getImageUri(Context context, String number) {
		Cursor cur = null;
		Uri path = null;
		try {
			Uri uri = android.net.Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI, number);
			if (uri != null) {
				cur = context.getContentResolver().query(
						uri,
						new String[] { ContactsContract.Contacts.DISPLAY_NAME,
								ContactsContract.Contacts._ID }, null, null,
						null);

				if (cur != null && cur.getCount() > 0) {
					cur.moveToFirst();
					String name = cur.getString(cur
							.getColumnIndex(ContactsContract.Contacts._ID));
					if (name != null && !(name.trim()).equals("")) {
						long id = Long.parseLong(name);

						if (id != -1) {
							path = ContentUris.withAppendedId(
									ContactsContract.Contacts.CONTENT_URI, id);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}

		return path;

	}

	/**
	 * Same lookup, but results go into the view: a match is handed to getPhotoUri, and every miss
	 * clears the image so only the ic_user background shows.
	 */
	public void getUserImage(Context context, String number,
			ImageView imageView) {
		Cursor cur = null;
		try {
			Uri uri = android.net.Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI, number);
			if (uri != null) {
				cur = context.getContentResolver().query(
						uri,
						new String[] { ContactsContract.Contacts.DISPLAY_NAME,
								ContactsContract.Contacts._ID }, null, null,
						null);

				if (cur != null && cur.getCount() > 0) {
					cur.moveToFirst();
					String name = cur.getString(cur
							.getColumnIndex(ContactsContract.Contacts._ID));
					if (name != null && !(name.trim()).equals("")) {
						long id = Long.parseLong(name);

						if (id != -1) {
							getPhotoUri(context.getContentResolver(), id,
									imageView);
						} else {
							imageView.setImageBitmap(null);
							imageView.setBackgroundResource(R.drawable.ic_user);

						}
					} else {
						imageView.setImageBitmap(null);
						imageView.setBackgroundResource(R.drawable.ic_user);

					}
				} else {
					imageView.setImageBitmap(null);
					imageView.setBackgroundResource(R.drawable.ic_user);

				}
			} else {
				imageView.setImageBitmap(null);
				imageView.setBackgroundResource(R.drawable.ic_user);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}

	}

	/**
	 * Decodes and rounds the photo on the calling thread, then checks the cache under the URI
	 * path. On a miss it shows the placeholder and lets BitmapWorkerTask cache the rounded bitmap
	 * and show it afterwards.
	 */
	public void getPhotoUri(ContentResolver contentResolver, Long id,
			ImageView imageView) {
		try {

			Uri uri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, id);
			InputStream input = ContactsContract.Contacts
					.openContactPhotoInputStream(contentResolver, uri);
			if (input != null) {
				Bitmap bitmap = null;
				try {
					bitmap = BitmapFactory.decodeStream(input);
					if (bitmap != null) {
						Bitmap bmp = getRoundedShape(bitmap);

						Bitmap bitmapContactProfile = CashewnutApplication
								.getBitmapFromMemCacheFiles(uri.getPath());

						if (bitmapContactProfile == null) {
							imageView.setImageBitmap(null);
							imageView
									.setBackgroundResource(R.drawable.ic_user);
							// The view receives the bitmap only in onPostExecute, after it has
							// been cached.
							new BitmapWorkerTask(imageView, bmp)
									.execute(uri.getPath());
						} else {
							imageView.setImageBitmap(bitmapContactProfile);
							imageView
									.setBackgroundResource(R.drawable.ic_user);
						}
					} else {
						imageView.setImageBitmap(null);
						imageView.setBackgroundResource(R.drawable.ic_user);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						input.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}

			} else {
				imageView.setImageBitmap(null);
				imageView.setBackgroundResource(R.drawable.ic_user);
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Paints an anti-aliased circle centred on the bitmap with radius width/2, then draws the
	 * source with SRC_IN, so only pixels inside the circle survive. For 100x100 the circle sits at
	 * (50,50) with radius 50; for 120x80 the radius is 60, so the circle is cut flat at the top
	 * and bottom.
	 */
	public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
		int targetWidth = scaleBitmapImage.getWidth();
		int targetHeight = scaleBitmapImage.getHeight();
		Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
				Bitmap.Config.ARGB_8888);
		Canvas cs = new Canvas(targetBitmap);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, targetWidth, targetHeight);
		paint.setAntiAlias(true);
		cs.drawARGB(0, 0, 0, 0);
		cs.drawCircle(targetWidth / 2, targetHeight / 2, targetWidth / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		cs.drawBitmap(scaleBitmapImage, rect, rect, paint);
		return targetBitmap;
	}

	/**
	 * The cache key is the image name itself, while the file is read from the profile-pics folder
	 * plus name plus ".jpg".
	 */
	public void setGroupProfilePicture(String imageUri, ImageView imageView) {
		String profilePicImageUrl = Helper
				.getCashewnutFolderPath(AppConfiguration.PROFILEPICS)
				+ imageUri + ".jpg";
		// set once an image has been handed to the view; otherwise the default group icon is shown
		boolean isBitmapSet = false;
		try {

			File profileImage = new File(profilePicImageUrl);

			if (profilePicImageUrl != null && !profilePicImageUrl.equals("")
					&& profileImage.exists()) {
				Bitmap bitmap = CashewnutApplication
						.getBitmapFromMemCacheFiles(imageUri);
				if (bitmap == null) {

					Bitmap bitmapProfilePic = BitmapFactory
							.decodeFile(profilePicImageUrl);
					Bitmap bmp = null;
					if (bitmapProfilePic != null) {
						bmp = ThumbnailUtils.extractThumbnail(bitmapProfilePic,
								100, 100);
					}

					// If the file can't be decoded, bmp is null, this call throws, the catch
					// absorbs it and isBitmapSet stays false, so the default icon is loaded.
					Bitmap roundedBitmap = new ContactPhotoHandler()
							.getRoundedShape(bmp);
					imageView.setImageBitmap(roundedBitmap);
					isBitmapSet = true;
					// The rounded bitmap is already shown; the task caches it and sets it on the
					// view again when done.
					new BitmapWorkerTask(imageView, roundedBitmap)
							.execute(imageUri);

				} else {
					isBitmapSet = true;
					imageView.setImageBitmap(bitmap);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Picasso loads ic_group scaled to 70x70 whenever no picture reached the view.
		if (!isBitmapSet) {
			Picasso.with(CashewnutApplication.app)
					.load(R.drawable.ic_group).resize(70, 70)
					.into(imageView);
		}
	}

	/**
	 * Looks in the cache under the contact URI path and otherwise reads the contact photo, rounds
	 * it and caches it. A null contact leaves the view untouched.
	 */
	public void setContactProfilePicture(Context context, ContactsModel contacts,
			ImageView imageView) {
		String number = null;
		Bitmap bitmap=null;
		boolean isBitmapAvailable = false;
		try {
			if (contacts != null) {

				// A null phone throws here and is caught, so the name-based fallback below is
				// used.
				number = contacts.getPhone().trim();
				if (number != null && !number.equals("")) {

					Uri imageUri = getImageUri(context, number);
					if (imageUri!=null) {
						bitmap = CashewnutApplication
								.getBitmapFromMemCacheFiles(imageUri.getPath());
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
							isBitmapAvailable = true;
						} else {

							 bitmap = getUserImage(
									CashewnutApplication.app, number, false);
							if (bitmap != null) {

								Bitmap bmp = new ContactPhotoHandler()
										.getRoundedShape(bitmap);
								imageView.setImageBitmap(bmp);
								CashewnutApplication
										.addBitmapToMemoryCacheFiles(
												String.valueOf(imageUri
														.getPath()), bmp);

								isBitmapAvailable = true;
							}

						}

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The fallback bitmap is built from the first name, and only when a contact object exists.
		if (!isBitmapAvailable && contacts != null) {
			Bitmap defaultBitmap = Utilities.getBitmap( contacts.getFirstName());

			imageView.setImageBitmap(defaultBitmap);

		}

	}

	/**
	 * Returns the cached bitmap, or a freshly rounded 100x100 thumbnail of the file without
	 * caching it, or the decoded ic_group drawable when neither exists.
	 */
	public Bitmap getGroupProfilePicture(Context context, String imageUri,
			String name) {
		String profilePicImageUrl = Helper
				.getCashewnutFolderPath(AppConfiguration.PROFILEPICS)
				+ imageUri + ".jpg";
		Bitmap bitmap = null;
		try {

			File profileImage = new File(profilePicImageUrl);

			if (profilePicImageUrl != null && !profilePicImageUrl.equals("")
					&& profileImage.exists()) {
				 bitmap = CashewnutApplication
						.getBitmapFromMemCacheFiles(imageUri);
				if (bitmap == null) {

					Bitmap bitmapProfilePic = BitmapFactory
							.decodeFile(profilePicImageUrl);
					Bitmap bmp = null;
					if (bitmapProfilePic != null) {
						bmp = ThumbnailUtils.extractThumbnail(bitmapProfilePic,
								100, 100);
					}

					if (bmp != null) {
						Bitmap roundedBitmap = new ContactPhotoHandler()
								.getRoundedShape(bmp);
						bitmap = roundedBitmap;
					}

				}

			}

			if (bitmap == null) {
				return BitmapFactory.decodeResource(context.getResources(),
						R.drawable.ic_group);
			}

			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only after an exception, returning whatever bitmap was held, possibly null.
		return bitmap;
	}

	/**
	 * Like setContactProfilePicture but returns the bitmap. The name-based fallback also covers a
	 * null or empty number.
	 */
	public Bitmap getContactProfilePicture(Context context, String number,
			String name) {
		Bitmap bitmap=null;
		try {
			boolean isBitmapAvailable = false;

				if (number != null && !number.equals("")) {

					Uri imageUriPath = getImageUri(context, number);
					if (imageUriPath!=null) {
						bitmap = CashewnutApplication
								.getBitmapFromMemCacheFiles(imageUriPath.getPath());
						if (bitmap != null) {
							isBitmapAvailable = true;

						} else {

							 bitmap = getUserImage(
									CashewnutApplication.app, number, false);
							if (bitmap != null) {

								Bitmap bmp = new ContactPhotoHandler()
										.getRoundedShape(bitmap);
								bitmap = bmp;

								CashewnutApplication
										.addBitmapToMemoryCacheFiles(
												String.valueOf(imageUriPath
														.getPath()), bmp);

								isBitmapAvailable = true;
							}

						}

					}
				}

			if (!isBitmapAvailable) {
				 bitmap = Utilities.getBitmap(name);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;

	}

	/**
	 * Only refreshes the cache in the background; the result reaches views through the
	 * updateGroupImage notification.
	 */
	public void setGroupProfilePicture(String imageUri) {
		new LoadGroupPicBitmapTask().execute(imageUri);
	}
}
