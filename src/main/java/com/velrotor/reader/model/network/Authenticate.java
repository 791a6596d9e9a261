/*
 * Logs a user in to a customer catalog by URL-encoding the credential fields and handing them to
 * the provider chosen by AuthenticationFactory, which returns an AuthenticateResponse. A failed
 * login also clears any stored current user. The saved-credential method reads each field from
 * private shared preferences. The reauthenticate and catalog entry points only delegate down to
 * it.
 */
package com.velrotor.reader.model.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.utilities.User;

import java.io.IOException;

public final class Authenticate {

    private static final String logTag = Authenticate.class.getSimpleName();

    private Authenticate() {
        // No instances
    }

    public static AuthenticateResponse authenticate(String customer, int catalog, String email, String password, String subscriptionNumber, String voucher, String alternativeInput) throws IOException {
        // Encoding happens before the provider sees the values, so providers receive
        // percent-encoded strings; for example "a b" arrives as "a%20b".
        email = Uri.encode(email);
        password = Uri.encode(password);
        subscriptionNumber = Uri.encode(subscriptionNumber);
        voucher = Uri.encode(voucher);
        AuthenticateResponse authenticateResponse = AuthenticationFactory.createProvider().login(customer, catalog, email, password, subscriptionNumber, voucher, alternativeInput);
        // A null response is handled the same as an unsuccessful one.
        if (authenticateResponse == null || !authenticateResponse.isSuccessful()) {
            // If there's an existing user we have to remove the data on failure
            if (User.getCurrentUser().length() > 0) {
                // The user is only reset when a non-empty current user is recorded.
                User.setCurrentUser(null);
            }
        }

        return authenticateResponse;
    }

    public static AuthenticateResponse authenticateWithSavedCredentials(String customer, int catalog) throws IOException {
        // Any missing preference key becomes an empty string, so the login attempt still runs with
        // blank fields.
        SharedPreferences userPrefs = Application.getAppContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        return authenticate(
                customer,
                catalog,
                userPrefs.getString("user_email", ""),
                userPrefs.getString("user_password", ""),
                userPrefs.getString("user_subscription_number", ""),
                userPrefs.getString("user_voucher", ""),
                userPrefs.getString("user_alternative_input", ""));
    }

    public static AuthenticateResponse reauthenticate(String customer, int catalog) throws IOException {
        return authenticateWithSavedCredentials(customer, catalog);
    }

    public static AuthenticateResponse authenticateCatalog(AbstractCatalogData catalog) throws IOException {
        return reauthenticate(catalog.getCustomer(), catalog.getCatalog());
    }

}
