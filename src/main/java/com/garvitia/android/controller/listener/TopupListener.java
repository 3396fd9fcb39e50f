/*
 * Receives a topup's portal status code and the order, which may be null.
 */
package com.garvitia.android.controller.listener;

import com.garvitia.android.model.Payment;

public interface TopupListener {
	void onTopupComplete(int aErrorCode, Payment aPayment);
}
