/*
 * Chooses which ValidationProvider checks a user's credentials. A class name in the validate_class
 * resource takes priority and must load. Otherwise it tries the SPID wrapper and then the Infosoft
 * wrapper by reflection, each only when the debug preferences allow that provider. If neither is
 * used, it falls back to StandardValidationProvider. A new provider object is built on every call.
 */
package com.velrotor.reader.activityhelper;

import android.content.res.Resources;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.DebugPrefsUtilKt;
import com.velrotor.reader.utilities.L;

public class ValidateFactory {

    private static final String logTag = ValidateFactory.class.getSimpleName();

    /**
     * Returns appropriate validation provider.
     * @return ValidationProvider
     */
    public static ValidationProvider createProvider() {

        final Resources res = Application.getAppResources();
        ValidationProvider provider = null;

        // Validation provider is externally defined in the form of a class with the no-argument constructor method that
        // returns an object that implements ValidationProvider interface as defined in com.velrotor.reader.activityhelper.ValidationProvider.
        String validationClass = res.getString(R.string.validate_class);
        // Any non-empty name is used as is. A failure to load, cast or construct that class is
        // rethrown as a RuntimeException naming the class, with no fallback to the other
        // providers.
        if (validationClass.length() > 0) {
            try {
                provider = (ValidationProvider) Class.forName(validationClass).newInstance();
            }catch (Exception e){
                throw new RuntimeException("Custom validation provider could not be instantiated: " + validationClass);
            }
        } else {
            // A wrapper that is not on the classpath, or fails to construct or cast, is only
            // logged at debug level, and control moves on to the next option.
            if (DebugPrefsUtilKt.isAuthProviderAllowed("SPID")) {
                try {
                    provider = (ValidationProvider) Class.forName("com.velrotor.reader.spid.ValidateWrapper").newInstance();
                    return provider;
                } catch (Exception e) {
                    L.debug(logTag, "No SPiD validation wrapper available");
                }
            }

            if (DebugPrefsUtilKt.isAuthProviderAllowed("INFOSOFT")) {
                try {
                    provider = (ValidationProvider) Class.forName("com.velrotor.reader.infosoft.ValidateWrapper").newInstance();
                    return provider;
                } catch (Exception e) {
                    L.debug(logTag, "No Infosoft validation wrapper available");
                }
            }

            provider = new StandardValidationProvider();
        }

        return provider;
    }
}
