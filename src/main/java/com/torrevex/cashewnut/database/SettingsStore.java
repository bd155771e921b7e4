/*
 * Keeps one settings record through DBSettingsMapper: saveSettingsData inserts when
 * getMainSettingData returns no rows and updates otherwise, and getSettingsData copies the first
 * row's columns into a SettingsModel by position.
 */
package com.torrevex.cashewnut.database;

import android.database.Cursor;

import com.torrevex.cashewnut.database.mappers.DBSettingsMapper;
import com.torrevex.cashewnut.model.SettingsModel;

public class SettingsStore {
	public void saveSettingsData(SettingsModel model) {
		// Starts as insert; only a cursor with at least one row switches to update, and an
		// exception while checking leaves it as insert.
		boolean isInsert = true;
		DBSettingsMapper dbSettings = DBSettingsMapper.getInstance();
		Cursor cr = null;
		try {
			cr = dbSettings.getMainSettingData();
			if (null == cr || cr.getCount() < 1) {
				cr.close();
			} else {
				isInsert = false;
				cr.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isInsert) {
			dbSettings.insert(model);
		} else {
			dbSettings.update(model);
		}
	}

	public SettingsModel getSettingsData() {
		SettingsModel settingsModel = null;
		Cursor settingCr = null;

		try {
			settingCr = DBSettingsMapper.getInstance().getMainSettingData();

			if (null != settingCr) {
				if (settingCr.getCount() > 0) {
					settingCr.moveToFirst();
					settingsModel = new SettingsModel();

					// Columns are read by index 0 to 11 from the first row only, so the column
					// order returned by getMainSettingData must match this sequence or values land
					// in the wrong fields.
					settingsModel.setPriority(settingCr.getInt(0));
					settingsModel.setRestricted(settingCr.getInt(1));
					settingsModel.setExpiryMinuts(settingCr.getInt(2));
					settingsModel.setExpiryStatus(settingCr.getInt(3));
					settingsModel.setAcknowledge(settingCr.getInt(4));
					settingsModel.setLanguage(settingCr.getString(5));
					settingsModel.setHibernationTime(settingCr.getInt(6));
					settingsModel.setRememberStatus(settingCr.getInt(7));
					settingsModel.setPlaySound(settingCr.getInt(8));
					settingsModel.setSignature(settingCr.getString(9));
					settingsModel.setAutoResponseMessage(settingCr.getString(10));
					settingsModel.setAutoResponseStatus(settingCr.getInt(11));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while reading returns null, the same as when no row exists, so callers
			// cannot tell the two apart.
			settingsModel = null;
		}finally{
			// The cursor is closed on every path, including after an exception.
			if (null != settingCr) {
				settingCr.close();
			}
		}
		return settingsModel;
	}
}
