/*
 * Callback through which a host forwards back-button presses to a fragment.
 */
package com.torrevex.cashewnut.fragments;

public interface OnBackPressedListener {
    void doBack();
}
