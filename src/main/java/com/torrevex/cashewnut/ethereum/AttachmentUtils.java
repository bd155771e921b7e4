/*
 * Stores each notary document's attachment as a file named after the document's filename. The file
 * goes either in a folder on external storage or in a temp folder under the app's files directory,
 * and the code also builds bitmap thumbnails for image and video attachments. Every read, write
 * and delete goes through resolveFile, which refuses names that land outside the chosen folder.
 * Thumbnails live in one static LruCache keyed by filename, so each is built once per process
 * until evicted.
 */
package com.torrevex.cashewnut.ethereum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.LruCache;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.attachments.ContentType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers for notary attachments stored under the external storage root (temp copies in
 * the app's files folder), plus a process-wide thumbnail cache keyed by file name.
 */
public class AttachmentUtils {
    /**
     * Chosen once when the class loads, an int from 0 to 9999, so it can differ between app runs;
     * result handling must compare against this field, not a literal.
     */
    public static final int REQUEST_CODE_MEDIA = (int) (Math.random() * 10000);
    private static final String CASHEW_FOLDER = "cashew";
    private static final String ENCRYPTED_FOLDER = "encrypted";
    private static final String TEMP_FOLDER = "temp";
    private static LruCache<String, Bitmap> thumbnailLruCache;

    static {
        // The cache budget is an eighth of the heap limit, in kilobytes: a 256 MB limit gives
        // 262144 KB and a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        thumbnailLruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes each bitmap in kilobytes, the same unit as the budget, so adding past the
                // budget evicts the least recently used thumbnails.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * True only when the encrypted-folder file has at least one byte; a missing file has length 0
     * and a rejected name gives an empty array, so both read as not saved.
     */
    public static boolean attachmentIsSaved(NotaryDocument notaryDocument) {
        byte[] arr = AttachmentUtils.readByteArrayFromFile(AttachmentUtils.getEncryptedFolder(), notaryDocument);
        return (arr.length > 0);
    }

    public static File saveTempAttachment(NotaryDocument notaryDocument, byte[] bytes) {
        return writeByteArrayToFile(getTempFolder(), notaryDocument, bytes);
    }

    public static byte[] getTempAttachment(NotaryDocument notaryDocument) {
        return readByteArrayFromFile(getTempFolder(), notaryDocument);
    }

    public static boolean deleteTempFile(NotaryDocument notaryDocument) {
        File file = resolveFile(getTempFolder(), notaryDocument);
        return file != null && file.delete();
    }

    public static byte[] readByteArrayFromFile(File folder, NotaryDocument notaryDocument) {
        File file = resolveFile(folder, notaryDocument);
        if (file == null) {
            return new byte[0];
        }
        // The buffer is sized from File.length(), which is 0 for a missing file; errors are
        // printed, not thrown, and the buffer is returned as filled, all zeros if the file could
        // not be opened.
        byte[] byteArray = new byte[(int) file.length()];

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.read(byteArray);

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException ioExp) {
            ioExp.printStackTrace();

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return byteArray;
    }

    /**
     * Creates or overwrites the file with these bytes and returns it; returns null when
     * resolveFile rejects the name or the write fails, and the stream is closed on every path.
     */
    public static File writeByteArrayToFile(File folder, NotaryDocument notaryDocument, byte[] byteArray) {
        File file = resolveFile(folder, notaryDocument);
        if (file == null) {
            return null;
        }

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            fos.write(byteArray);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;

        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public static File getCashewFolder() {
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + CASHEW_FOLDER + File.separator);
        folder.mkdirs();

        return folder;
    }

    public static File getEncryptedFolder() {
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + CASHEW_FOLDER + File.separator + ENCRYPTED_FOLDER + File.separator);
        folder.mkdirs();

        return folder;
    }

    public static File getTempFolder() {
        // Temp copies are plain (decrypted), so they stay in the app's own files folder.
        File folder = new File(CashewnutApplication.context.getFilesDir() + File.separator + CASHEW_FOLDER + File.separator + TEMP_FOLDER + File.separator);
        folder.mkdirs();

        return folder;
    }

    /**
     * Cache lookup only: returns null for documents that are not image or video, and for media
     * whose thumbnail the two-argument overload never built or that was evicted.
     */
    public static Bitmap getThumbnail(NotaryDocument notaryDocument) {

        if (!isViewableMedia(notaryDocument)) {
            return null;
        }

        String filename = getFileName(notaryDocument);
        Bitmap bitmap = thumbnailLruCache.get(filename);
        return bitmap;
    }

    public static Bitmap getThumbnail(NotaryDocument notaryDocument, byte[] attachment) {
        // Return early if this notary document does not belong to a supported media type
        // (e.g image or video)
        if (!isViewableMedia(notaryDocument)) {
            return null;
        }

        String filename = getFileName(notaryDocument);
        Bitmap bitmap = thumbnailLruCache.get(filename);
        if (bitmap != null) {
            return bitmap;
        }

        // Written for every media type, but only the video branch reads it, because
        // createVideoThumbnail takes a path rather than bytes.
        File tempFile = saveTempAttachment(notaryDocument, attachment);
        String type = ContentType.getContentType(filename);

        if (ContentType.isImageType(type)) {
            bitmap = BitmapFactory.decodeByteArray(attachment, 0, attachment.length);
        } else if (ContentType.isVideoType(type) && tempFile != null) {
            bitmap = ThumbnailUtils.createVideoThumbnail(tempFile.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
        }
        // A failed decode leaves bitmap null and nothing is cached, so the next call tries again.
        if (bitmap != null) {
            thumbnailLruCache.put(filename, bitmap);
        }
        // The temp copy is removed on every path past this point, including a failed decode.
        deleteTempFile(notaryDocument);
        return bitmap;
    }

    private static String getFileName(NotaryDocument notaryDocument) {
        return notaryDocument.getFilename();
    }

    /**
     * Returns folder/filename only if its canonical path still starts with the folder's canonical
     * path plus a separator; a name such as "../other" resolves outside and yields null, as does
     * an IOException while resolving.
     */
    private static File resolveFile(File folder, NotaryDocument notaryDocument) {
        File file = new File(folder, getFileName(notaryDocument));
        try {
            // The trailing separator keeps a sibling such as "temp2" next to "temp" from passing
            // the prefix test.
            String base = folder.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(base)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void clearTempFolder() {
        File folder = AttachmentUtils.getTempFolder();
        // Deletes only plain files directly inside the temp folder; subfolders are left in place.
        for (File file : folder.listFiles()) {
            if (!file.isDirectory()) {
                file.delete();
            }
        }
    }

    public static void playAttachment(Context context, NotaryDocument notaryDocument) {
        // Reads the existing temp copy and writes the same bytes back to obtain its File; a
        // document with no temp copy produces an empty file.
        File tempFile = saveTempAttachment(notaryDocument, getTempAttachment(notaryDocument));
        // The authority, package name plus ".provider", must match the FileProvider declared for
        // the app or getUriForFile throws.
        Uri fileUri = FileProvider.getUriForFile(
                context,
                context.getApplicationContext().getPackageName() + ".provider",
                tempFile);
        Intent playMediaIntent = new Intent(Intent.ACTION_VIEW, fileUri);
        playMediaIntent.setDataAndType(fileUri, ContentType.getContentType(getFileName(notaryDocument)));
        playMediaIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Only an Activity can start for a result; with any other Context the intent is built and
        // dropped.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(playMediaIntent, REQUEST_CODE_MEDIA);
        }
    }

    /**
     * Video counts as both playable and viewable, audio only as playable, images only as viewable.
     */
    public static boolean isPlayableMedia(NotaryDocument notaryDocument) {
        return ContentType.isVideoType(ContentType.getContentType(getFileName(notaryDocument)))
                || ContentType.isAudioType(ContentType.getContentType(getFileName(notaryDocument)));
    }

    public static boolean isViewableMedia(NotaryDocument notaryDocument) {
        return ContentType.isVideoType(ContentType.getContentType(getFileName(notaryDocument)))
                || ContentType.isImageType(ContentType.getContentType(getFileName(notaryDocument)));
    }

    /**
     * Multiplies by screen density, e.g. 16 dp at density 2.0 gives 32 px; pxToDp divides by the
     * same factor.
     */
    public static float dpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float pxToDp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }


}
