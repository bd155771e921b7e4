package com.torrevex.cashewnut.util;

import android.content.Context;

import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.mappers.DBGroupsMapper;
import com.torrevex.cashewnut.model.GroupModel;

import java.io.File;

public class Helper {

	/**
	 * The folder <app files on external storage>/<FOLDER_NAME>/<subFolder>/, made when missing; the
	 * path ends with a separator.
	 */
	public static String getCashewnutFolderPath(String subFolder) {
		Context context = CashewnutApplication.context;
		File root = context.getExternalFilesDir(null);
		if (root == null) {
			root = context.getFilesDir();
		}
		return folder(new File(new File(root, AppConfiguration.FOLDER_NAME), subFolder));
	}

	/**
	 * Where decrypted attachments go: the "Media" folder, or for restricted messages a folder in the
	 * app's private cache that no other app or gallery sees.
	 */
	public static String getAttachmentDecryptFolderPath(boolean restricted) {
		if (!restricted) {
			return getCashewnutFolderPath("Media");
		}
		return folder(new File(CashewnutApplication.context.getCacheDir(), "restricted"));
	}

	private static String folder(File folder) {
		folder.mkdirs();
		return folder.getAbsolutePath() + File.separator;
	}

	/**
	 * The group stored under this server group id (or, for a number, under this local id); null when
	 * no such group is stored.
	 */
	public static GroupModel getGroupDetails(String groupId) {
		DBGroupsMapper mapper = DBGroupsMapper.getInstance();
		GroupModel group = mapper.getGroup(groupId, true);
		if (group.getGroupId() < 0 && groupId != null && groupId.matches("\\d+")) {
			group = mapper.getGroup(groupId, false);
		}
		return group.getGroupId() < 0 ? null : group;
	}

	public static String replace(String source, String find, String replacement) {
		return source == null ? null : source.replace(find, replacement);
	}
}
