/*
 * Picks the authentication provider on each call and creates a new instance of it through
 * reflection. A class named in the auth_classes string resource takes priority. Otherwise the SPID
 * wrapper and then the Infosoft wrapper are tried, each only when debug preferences allow it and
 * the class loads. StandardAuthenticationProvider is the fallback.
 */
package com.velrotor.reader.model.network;

import android.content.res.Resources;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.DebugPrefsUtilKt;
import com.velrotor.reader.utilities.L;

public class AuthenticationFactory {

    private static final String logTag = AuthenticationFactory.class.getSimpleName();

    public static AuthenticationProvider createProvider() {
        Resources resources = Application.getAppResources();
        String classes = resources.getString(R.string.auth_classes);
        // An empty resource string means no custom provider is configured.
        if (classes.length() > 0) {
            AuthenticationProvider authenticationProvider = null;
            try {
                authenticationProvider = (AuthenticationProvider) Class.forName(classes).newInstance();
            } catch (Exception e) {
                // A configured custom class that cannot be created is fatal. Optional wrappers
                // that fail are only logged and skipped.
                throw new RuntimeException("Custom authentication provider could not be instantiated: " + classes);
            }
            return authenticationProvider;
        }

        // SPID is checked before Infosoft, so SPID wins when both are allowed and present.
        if (DebugPrefsUtilKt.isAuthProviderAllowed("SPID")) {
            try {
                return (AuthenticationProvider) Class.forName("com.velrotor.reader.spid.AuthenticateWrapper").newInstance();
            } catch (Exception e) {
                L.info(logTag, "No SPiD authentication wrapper available");
            }
        }

        if (DebugPrefsUtilKt.isAuthProviderAllowed("INFOSOFT")) {
            try {
                return (AuthenticationProvider) Class.forName("com.velrotor.reader.infosoft.AuthenticateWrapper").newInstance();
            } catch (Exception e) {
                L.info(logTag, "No Infosoft authentication wrapper available");
            }
        }

        // This is reached when no custom class is set and neither wrapper could be loaded.
        return new StandardAuthenticationProvider();
    }

    public static boolean isSpidAvailable() {
        if (DebugPrefsUtilKt.isAuthProviderAllowed("SPID")) {
            try {
                // Availability is tested by actually instantiating the wrapper. The result is true
                // only when SPID is allowed and the class can be created.
                AuthenticationProvider authenticationProvider = (AuthenticationProvider) Class.forName("com.velrotor.reader.spid.AuthenticateWrapper").newInstance();
                return authenticationProvider != null;
            } catch (Exception e) {
                L.info(logTag, "No SPiD authentication wrapper available");
            }
        }
        return false;
    }

}
