// Stand-in for Firebase Instance ID (firebase-iid, not served): no push service is reached, so there is no token
// unless a test hands one out with setToken, as the push service does before it calls onTokenRefresh().
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static volatile String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    public static void setToken(String newToken) {
        token = newToken;
    }
}
