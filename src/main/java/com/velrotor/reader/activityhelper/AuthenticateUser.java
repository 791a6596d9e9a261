/*
 * Authenticates a user against a customer's catalog off the main thread and hands the response to
 * a callback. authenticate runs in the background and fills in a missing customer or catalog from
 * the first stored provisional entry; onPostExecute then calls deliverResponse on the UI thread.
 * If an attempt that reused the existing registration fails, ProductHandler checks whether that
 * registration is archived. If it is, one more task starts with useExisting off. That task reports
 * whatever it gets, so the chain retries at most once.
 */
package com.velrotor.reader.activityhelper;

import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.purchase.ProductHandler;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;

import java.io.IOException;
import java.util.List;

public class AuthenticateUser extends AsyncTask<Void, Void, AuthenticateResponse> {
    private static final String TAG = AuthenticateUser.class.getSimpleName();

    private String customer;
    private int catalogId;
    private final String userId;
    private final String password;
    private final String deviceId;
    private final String appId;
    /**
     * Starts true. When false, a forcenew=true parameter is sent and deliverResponse reports the
     * result without the registration check. Set it before executing, since the background thread
     * reads it.
     */
    private boolean useExisting;
    private final AuthenticateUserResponse callback;

    public AuthenticateUser(String customer, int catalogId, String userId, String password,
                            String deviceId, String appId, AuthenticateUserResponse callback) {
        L.debug(TAG,"AuthenticateUser for " + customer + "/" + catalogId);
        this.customer = customer;
        this.catalogId = catalogId;
        this.userId = userId;
        this.password = password;
        this.deviceId = deviceId;
        this.appId = appId;
        this.useExisting = true;
        this.callback = callback;
    }

    @Override
    protected AuthenticateResponse doInBackground(Void... params) {
        return authenticate(params);
    }

    @Override
    protected void onPostExecute(AuthenticateResponse response) {
        deliverResponse(response);
    }

    protected AuthenticateResponse authenticate(Void... params) {
        // Cleared first so the flag reads unauthenticated while the request is in flight and stays
        // so if it fails.
        User.setAuthenticated(false);
        try {
            // Resolved values are written back to the fields, so deliverResponse and
            // checkRegistration see them. With no provisional entries the fields stay unset and
            // the method falls through to the error response.
            if (customer == null || catalogId < 1) {
                final List<Provisional> provisionals = Provisional.fetchAll();
                if (!provisionals.isEmpty()) {
                    final Provisional provisional = provisionals.get(0);
                    customer = provisional.getCustomer();
                    catalogId = provisional.getCatalog();
                }
            }
            if (customer != null && catalogId > 0) {
                // An empty string when reusing the registration; otherwise the forcenew parameter,
                // passed to Authenticate.authenticate as its last argument.
                final String forceNew = useExisting ? "" : "&forcenew=true";
                return Authenticate.authenticate(customer, catalogId, userId, password, deviceId, appId, forceNew);
            }
        } catch (IOException e) {
            L.error(TAG,"IOException from auth: " + e.getMessage(), e);
            final String error = Application.getAppResources().getString(R.string.network_error);
            // Both text arguments carry the network-error string and the third is null, unlike the
            // empty-customer case below, which carries an explanation.
            return new AuthenticateResponse(error, error, null);
        }
        String error = Application.getAppResources().getString(R.string.error_parsing_xml_data);
        return new AuthenticateResponse(error, error, "Customer or catalog was empty");
    }

    protected void deliverResponse(AuthenticateResponse response) {
        User.setAuthenticated(response != null && response.isSuccessful());
        if (callback != null) {
            // Example: a failed response on a first attempt with customer and catalog known goes
            // to checkRegistration. The same failure from a retry task, where useExisting is
            // false, goes straight to the callback.
            if (((response != null) && response.isSuccessful()) || !useExisting) {
                L.debug(TAG,"AuthenticateUser responding "
                        + ((response != null) ? response.isSuccessful() : null));
                callback.onAuthenticated(response);
            } else if ((customer == null) || (catalogId <= 0)) {
                L.debug(TAG,"AuthenticateUser responding "
                        + ((response != null) ? response.isSuccessful() : null));
                callback.onAuthenticated(response);
            } else {
                checkRegistration(customer, catalogId, response);
            }
        }
    }

    protected void checkRegistration(final String customer, final int catalogId,
                                     final AuthenticateResponse response) {
        new ProductHandler().register(customer, catalogId, new ProductHandler.OnRegistrationFinishedListener() {
            @Override
            public void onRegistrationFinished(boolean isArchived) {
                if (isArchived) {
                    // The retry uses the current device and app ids from User rather than the ones
                    // this task was given. It runs on AsyncTask's shared thread pool instead of
                    // the serial default.
                    final AuthenticateUser newAuth = new AuthenticateUser(AuthenticateUser.this.customer,
                            AuthenticateUser.this.catalogId, userId, password, User.getDeviceId(),
                            User.getAppId(), callback);
                    newAuth.setUseExisting(false);
                    newAuth.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {

                    L.debug(TAG,"AuthenticateUser responding "
                            + ((response != null) ? response.isSuccessful() : null));
                    callback.onAuthenticated(response);

                }
            }
        });
    }

    public void setUseExisting(boolean aUseExisting) {
        useExisting = aUseExisting;
    }

    public interface AuthenticateUserResponse {
        void onAuthenticated(AuthenticateResponse response);
    }
}
