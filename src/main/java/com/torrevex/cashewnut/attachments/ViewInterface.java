/*
 * Contract for an attachment view that can be reset, measured and shown or hidden.
 */
package com.torrevex.cashewnut.attachments;

public interface ViewInterface {

	void reset();

	int getHeight();

	int getWidth();

	void setVisibility(boolean stringContains);
}
