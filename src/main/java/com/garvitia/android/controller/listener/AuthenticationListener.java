/*
 * Receives a login's result code and the account, which may be null.
 */
package com.garvitia.android.controller.listener;

import com.garvitia.android.model.Account;

public interface AuthenticationListener {
	void onAuthenticated(int aErrorCode, Account aAccount);
}
