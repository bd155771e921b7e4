package com.torrevex.cashewnut.database;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.TorrevexLog;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Message bodies, one file "<localHeaderId>.txt" per header, kept as given (the encoded
 * ciphertext). The folder is internal storage once bodyPartsStoreInternal is set, else the
 * app's "body" folder.
 */
public class BodyStore {
	private static final String TAG = "BodyStore ";

	public void saveBody(int localHeaderId, String body) throws IOException {
		try {
			FileUtils.writeStringToFile(getBodyFile(localHeaderId), body, "UTF-8");
		} catch (IOException e) {
			TorrevexLog.i(TAG + e.getMessage());
			throw e;
		}
	}

	/**
	 * Null when no body is stored for the header.
	 */
	public String getBody(int localHeaderId) {
		File file = getBodyFile(localHeaderId);
		try {
			if (file.exists()) {
				return FileUtils.readFileToString(file, "UTF-8");
			}
		} catch (IOException e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return null;
	}

	public void deleteBody(int localHeaderId) {
		getBodyFile(localHeaderId).delete();
	}

	private File getBodyFile(int localHeaderId) {
		File folder = CashewnutApplication.isBodyPartsStoreInternal()
				? new File(CashewnutApplication.app.getFilesDir(), "body")
				: new File(Helper.getCashewnutFolderPath("body"));
		folder.mkdirs();
		return new File(folder, localHeaderId + ".txt");
	}
}
