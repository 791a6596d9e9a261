package com.velrotor.reader.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.network.AuthenticationFactory;
import com.velrotor.reader.ui.fragment.OnSignedInListener;
import com.velrotor.reader.utilities.User;

/**
 * Sign-in screen: hosts the authentication provider's login fragment. Started for result (9001)
 * by screens whose content needs a signed-in user; on sign-in it returns RESULT_OK with the
 * extras it was started with, so the caller can open what it was about to open.
 */
public class LoginBuyActivity extends BaseActivity implements OnSignedInListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_buy);
        setTitle(R.string.sign_in);
        // On recreation the login fragment is restored, so it is added only once.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.login_buy_container, AuthenticationFactory.createProvider().getLoginFragment())
                    .commit();
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return apiClient;
    }

    @Override
    public void onSignedIn(boolean signedIn) {
        // Progress is hidden on both outcomes. When sign-in fails the screen stays open, so the
        // user can try again.
        setProgressVisible(false);
        if (signedIn) {
            User.setLoggedIn(true);
            // The caller gets back every extra it sent, so it can continue with the content it was
            // about to open.
            setResult(RESULT_OK, new Intent().putExtras(getIntent()));
            finish();
        }
    }

    @Override
    public void onUserCredentials(String email, String password) {
        // The previously stored credentials are replaced by the fragment; nothing is kept of them.
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass handles the result first; only request 9003 is passed on to the login
        // fragment.
        super.onActivityResult(requestCode, resultCode, data);
        // The credential hint picker is started through this activity for the login fragment.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.login_buy_container);
        if (requestCode == 9003 && fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
