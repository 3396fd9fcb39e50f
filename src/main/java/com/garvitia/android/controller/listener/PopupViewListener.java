/*
 * Single no-argument callback that a popup runs when it closes.
 */
package com.garvitia.android.controller.listener;

public interface PopupViewListener {
	void onCallback();
}
