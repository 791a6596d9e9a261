/*
 * Forwards each instance-ID token refresh to CloudMessagingUtilities after the base class handles
 * it.
 */
package com.velrotor.reader.receivers;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        CloudMessagingUtilities.handleTokenRefresh();
    }
}
