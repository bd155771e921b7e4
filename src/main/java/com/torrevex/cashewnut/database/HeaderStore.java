package com.torrevex.cashewnut.database;

import com.torrevex.cashewnut.database.mappers.DBHeaderMapper;
import com.torrevex.cashewnut.model.HeaderModel;

public class HeaderStore {
	/**
	 * By local header id when isLocalId, otherwise by server message id. Null when not stored.
	 */
	public HeaderModel getHeaderById(int id, boolean isLocalId) {
		return DBHeaderMapper.getInstance().getMessageHeaderById(id, isLocalId);
	}

	public int updateHeaderById(HeaderModel headerModel, int localHeaderId) {
		return DBHeaderMapper.getInstance().update(headerModel, localHeaderId);
	}
}
