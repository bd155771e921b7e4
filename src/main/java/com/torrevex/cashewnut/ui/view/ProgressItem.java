package com.torrevex.cashewnut.ui.view;

/**
 * One coloured span of CustomSeekBar: its share of the bar in percent and a color resource id.
 */
public class ProgressItem {
	public int color;
	public float progressItemPercentage;
}
