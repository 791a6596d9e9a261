package com.velrotor.reader.ui.fragment;

/** Implemented by the activity hosting a sign-in fragment. */
public interface OnSignedInListener {
    void onSignedIn(boolean signedIn);

    /** The credentials stored before the sign-in that is being saved. */
    void onUserCredentials(String email, String password);
}
