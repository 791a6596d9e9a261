/*
 * Declares what an authentication backend must provide: logging in with credentials, logging out,
 * and fragments for the login and account screens.
 */
package com.velrotor.reader.model.network;

import android.app.Fragment;

import com.velrotor.reader.model.content.parsers.AuthenticateResponse;

import java.io.IOException;

public interface AuthenticationProvider {
    boolean logout();
    Fragment getLoginFragment();
    Fragment getAccountFragment();
    /**
     * I/O failures reach the caller as IOException instead of a response.
     */
    AuthenticateResponse login(String customer, int catalog, String email, String password, String subscriptionNumber, String voucher, String alternativeInput) throws IOException;
}
