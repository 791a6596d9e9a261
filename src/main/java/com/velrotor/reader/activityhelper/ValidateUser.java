/*
 * Runs credential validation off the main thread and hands the result to a listener on the main
 * thread. doInBackground delegates to validate, which first clears the user's validated flag. When
 * the use_validate_user flag is off, validate returns an access-granted response at once.
 * Otherwise it URI-encodes the four credentials and passes them to the provider chosen by
 * ValidateFactory. onPostExecute then forwards the response through deliverResult.
 */
package com.velrotor.reader.activityhelper;

import android.net.Uri;
import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;

public class ValidateUser extends AsyncTask<Void, Void, ValidationResponse> {

    private static final String logTag = ValidateUser.class.getSimpleName();
    private final String email;
    private final String password;
    private final String subscription;
    private final String voucher;
    private final ValidateUserResponse responseListener;

    public interface ValidateUserResponse {
        void onValidationResult(ValidationResponse response);
    }

    public ValidateUser(final String email,
    		            final String password,
                        final String subscription,
                        final String voucher,
                        final ValidateUserResponse responseListener) {
        this.email = email;
        this.password = password;
        this.subscription = subscription;
        this.voucher = voucher;
        this.responseListener = responseListener;
    }

    protected ValidationResponse validate(Void... nothing) {

        // Cleared before any check, so the flag is false from here on; nothing in this class sets
        // it back to true.
        User.setValidated(false);

        // If validation is not used or disabled, then just return an access granted response
        if (!Application.getAppResources().getBoolean(R.bool.use_validate_user)) {
            return new ValidationResponse(true, "", "", ValidationResponse.ValidationStatus.NONE);
        }

        // Encode the parameters used for posting to the url
        final String encodedEmail = Uri.encode(this.email);
        // Each value is percent-encoded before the provider sees it, so providers receive
        // already-encoded strings. StandardValidationProvider puts them straight into its URL
        // template. Extras are always passed as an empty string.
        final String encodedPassword = Uri.encode(this.password);
        final String encodedSubscription = Uri.encode(this.subscription);
        final String encodedVoucher = Uri.encode(this.voucher);

        // Start the validation for the specified provider
        final ValidationProvider provider = ValidateFactory.createProvider();

        // Validate the user
        final ValidationResponse response = provider.validate(encodedEmail, encodedPassword, encodedSubscription, encodedVoucher, "");
        L.debug(logTag, "Validation response: " + response);
        return response;
    }

    protected void deliverResult(ValidationResponse response) {
    	// Nothing is delivered when the background step returned null or when no listener was
    	// given.
    	if (response == null || responseListener == null) {
    		return;
    	}
        responseListener.onValidationResult(response);
    }

    @Override
    protected ValidationResponse doInBackground(Void... nothing) {
        return validate(nothing);
    }

    @Override
    protected void onPostExecute(final ValidationResponse response) {
        deliverResult(response);
    }
}
