/*
 * Exposes one shared scrap file, .temp.jpg in the app's external cache directory, through a
 * content URI, so another app can be handed SCRAP_CONTENT_URI and write into it via openFile. Only
 * the scrapSpace path is matched, and query, insert, update and delete do no work. Once the file
 * has been filled, renameScrapFile moves it to a per-item name that still contains .temp, which
 * isTempFile later recognises. Every caller shares the one scrap path, so it holds only one
 * pending capture at a time.
 */
package com.torrevex.cashewnut.attachments;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class TempFileProvider extends ContentProvider {

	/**
	 * Authority and path must match the ones registered with sURLMatcher below, or openFile
	 * returns null for this URI.
	 */
	public static final Uri SCRAP_CONTENT_URI = Uri.parse("content://"
                + "com.concentriclivers.mms.com.android.mms.TempFileProvider"
                + "/scrapSpace");

	private static String TAG="TempFileProvider";
    private static final int MMS_SCRAP_SPACE = 1;

    /**
     * Maps incoming URIs to MMS_SCRAP_SPACE; any other URI yields NO_MATCH.
     */
    private static final UriMatcher sURLMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        sURLMatcher.addURI(
                "com.concentriclivers.mms.com.android.mms.TempFileProvider",
                "scrapSpace",
                MMS_SCRAP_SPACE);
    }

	@Override
    public int delete(Uri url, String where, String[] whereArgs) {
    	return 0;
    }

    @Override
    public String getType(Uri url) {
        // A wildcard MIME type, since the scrap file's content is never inspected.
        return "*/*";
    }

    @Override
    public Uri insert(Uri url, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
    	return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        int match = sURLMatcher.match(uri);
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.d(TAG, "openFile: uri=" + uri + ", mode=" + mode);
        }
        // Only the scrap-space URI opens a file; any other URI, including one with an extra path
        // segment, gets null.
        switch (match) {
        case MMS_SCRAP_SPACE:
            return getTempStoreFd();
        default:
            return null;
        }
    }

    /**
     * Opens the scrap file read-write, creating the file and its parent directories when absent;
     * returns null if the directory cannot be made or opening throws.
     */
    private ParcelFileDescriptor getTempStoreFd() {
        ParcelFileDescriptor pFd = null;
        File file;
        Context context=getContext();
        String fileName;

        fileName = getScrapPath(context);


        try {
            file = new File(fileName);

            // The cache directory may not exist yet, and opening a file under a missing directory
            // fails.
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                if (!parentFile.mkdirs()) {
                    Log.e(TAG, "[TempFileProvider] tempStoreFd: " + parentFile.getPath()
                            + "does not exist!");
                    return null;
                }
            }
            // Read-write so the app receiving the URI can write into the file; MODE_CREATE makes
            // the file on first use.
            pFd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_CREATE);
        } catch (Exception e) {
            Log.e(TAG, "getTempStoreFd: error creating pfd for " + fileName, e);
        }
        return pFd;
    }

    /**
     * Builds a path inside the external cache directory; for example, ".temp5.mp4" gives
     * <cacheDir>/.temp5.mp4.
     */
    public static String getScrapPath(Context context, String scrapFileName) {
        return context.getExternalCacheDir().getAbsolutePath() + "/" + scrapFileName;
    }

    public static String getScrapPath(Context context) {
        return TempFileProvider.getScrapPath(context, ".temp.jpg");
    }

    /**
     * The ".temp" string in the scrap path should not be changed
     * otherwise anything using this should change too.
     *
     * Renames the scrap file and returns the Uri of the renamed file,
     * or null if renaming failed.
     */
    public static Uri renameScrapFile(String fileExtension, String Id, Context context) {
        String scrapSpacePath = getScrapPath(context);
        if (Id == null) {
            Id = "";
        }

        // With fileExtension ".jpg" and Id "42" the target is <cacheDir>/.temp42.jpg; a null Id
        // leaves just .temp plus the extension.
        File dest = new File(getScrapPath(context, ".temp" + Id + fileExtension));
        File src = new File(scrapSpacePath);
        // Removes any earlier file with the target name before moving the scrap file there; if the
        // rename fails, null is returned and the scrap file stays where it was.
        dest.delete();
        if (!src.renameTo(dest)) {
            return null;
        }
        return Uri.fromFile(dest);
    }

    /**
     * Look at filename and tell if it contains the scrap extension ".temp"
     */
    public static boolean isTempFile(String path) {
        // A plain substring match anywhere in the path, which depends on the .temp prefix that
        // renameScrapFile keeps.
        return path.contains(".temp");
    }

	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri url, ContentValues values, String where,
			String[] whereArgs) {
		return 0;
	}

}
