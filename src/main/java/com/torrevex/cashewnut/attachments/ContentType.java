/*
 * Works out an attachment's MIME type from the extension of a file name, and sorts MIME types into
 * image, video and audio kinds. A fixed table, filled once in the static block, is tried first,
 * then the platform's MimeTypeMap, and a generic binary type is the fallback. The kind checks look
 * only at the type's prefix, but the supported-video check needs an exact match in a short list.
 */
package com.torrevex.cashewnut.attachments;

import android.webkit.MimeTypeMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types of attachments: from a file name by its extension, and their kind.
 */
public class ContentType {
	private static final String UNKNOWN = "application/octet-stream";
	private static final Map<String, String> TYPES = new HashMap<String, String>();
	private static final List<String> SUPPORTED_VIDEO = Arrays.asList("video/mp4", "video/3gpp", "video/webm", "video/x-matroska");

	static {
		String[] pairs = { "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
				"bmp", "image/bmp", "webp", "image/webp", "mp4", "video/mp4", "3gp", "video/3gpp", "webm", "video/webm",
				"mkv", "video/x-matroska", "avi", "video/x-msvideo", "mov", "video/quicktime", "mp3", "audio/mpeg",
				"m4a", "audio/mp4", "aac", "audio/aac", "amr", "audio/amr", "wav", "audio/x-wav", "ogg", "audio/ogg",
				"pdf", "application/pdf", "txt", "text/plain", "doc", "application/msword",
				"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
				"xls", "application/vnd.ms-excel", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				"ppt", "application/vnd.ms-powerpoint", "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
				"zip", "application/zip" };
		// The array holds extension and type alternately, so it steps by two and must keep an even
		// length.
		for (int i = 0; i < pairs.length; i += 2) {
			TYPES.put(pairs[i], pairs[i + 1]);
		}
	}

	/** The MIME type for a file name or path, from its extension. */
	public static String getContentType(String fileName) {
		// A name with no dot has no extension to look up.
		if (fileName == null || fileName.lastIndexOf('.') < 0) {
			return UNKNOWN;
		}
		// Takes the text after the last dot, lower-cased, so "Clip.MP4" gives "mp4" and
		// "archive.tar.gz" gives "gz"; a trailing dot gives an empty extension, which the table
		// lacks.
		String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		String type = TYPES.get(extension);
		if (type == null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		// Anything neither the table nor MimeTypeMap knows becomes the generic binary type, so
		// callers never get null.
		return type != null ? type : UNKNOWN;
	}

	public static boolean isImageType(String contentType) {
		return contentType != null && contentType.toLowerCase(Locale.US).startsWith("image/");
	}

	public static boolean isVideoType(String contentType) {
		return contentType != null && contentType.toLowerCase(Locale.US).startsWith("video/");
	}

	public static boolean isAudioType(String contentType) {
		return contentType != null && contentType.toLowerCase(Locale.US).startsWith("audio/");
	}

	/** Video the platform player can show. */
	public static boolean isSupportedVideoType(String contentType) {
		// This is an exact match, unlike isVideoType, so "video/x-msvideo", which getContentType
		// gives for .avi, is a video type but not a supported one.
		return contentType != null && SUPPORTED_VIDEO.contains(contentType.toLowerCase(Locale.US));
	}
}
