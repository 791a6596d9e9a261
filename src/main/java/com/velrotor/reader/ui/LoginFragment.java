/*
 * Runs the sign-in screen: it prefills the username and password fields from the stored User,
 * checks that a password was typed, then hands the trimmed credentials to an AuthenticateUser task
 * when a Provisional came with the launching intent or saved state, or to a ValidateUser task
 * otherwise. Both tasks run on the AsyncTask thread pool and call back into onAuthenticated or
 * onValidated. On success, those callbacks save the credentials, may start a cloud bookmark sync
 * and tell the host through OnSignedInListener; on failure, they reveal a reset-password button
 * and show an error dialog. The host must be a LoginBuyActivity that implements
 * OnSignedInListener, and onCreate must run before onCreateView, because it loads the resources
 * and extras that view setup reads. Email suggestions come from device accounts, and a credential
 * hint picker returns its choice through onActivityResult.
 */
package com.velrotor.reader.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Response;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.AuthenticateUser;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.activityhelper.ValidationResponse;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.network.AuthenticationFactory;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.ui.fragment.OnSignedInListener;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.BookmarkUtility;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.image.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Listens both for clicks on the sign-in button and for editor actions on the password field, so
 * both routes show progress and then call attemptLogin.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    private static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Set in onAttach from the host activity. The success paths pass credentials to it and let it
     * finish sign-in; when it is null they only hide the progress indicator.
     */
    protected OnSignedInListener signedInListener;

    protected AutoCompleteTextView usernameField;
    protected EditText passwordField;

    protected Button signInButton;
    protected Button signUpButton;

    /**
     * Read in onCreate under "catalog_id_key". When present, attemptLogin authenticates against
     * its customer and catalog instead of plain validation, and onCreateView may show the login
     * error on both fields.
     */
    protected Provisional provisional;

    /**
     * Defaults to an empty string, in which case onCreateView falls back to the generic
     * error_logging_in text.
     */
    protected String loginError;
    protected Resources resources;

    /**
     * Created on the main thread at the end of onCreateView, so the background fetch in
     * resetPassword can post its Toast back to the UI thread; resetPassword therefore depends on
     * the view having been created.
     */
    protected Handler handler;
    /**
     * Written in onSaveInstanceState and read back in onCreate, so a button that
     * showResetPasswordButton once revealed is shown again by onStart after recreation.
     */
    protected boolean didShowResetPassword = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        usernameField = (AutoCompleteTextView) view.findViewById(R.id.login_username);
        usernameField.addTextChangedListener(createTextWatcher());

        // The same flag is checked again when the username field gains focus, so turning it off
        // disables both the suggestions and the hint picker.
        if(resources.getBoolean(R.bool.loginbuy_username_email_auto_complete)) {
            populateAccountSuggestions();
            setupEmailHint(savedInstanceState);
        }

        passwordField = (EditText) view.findViewById(R.id.login_password);
        passwordField.setOnEditorActionListener(this);
        passwordField.addTextChangedListener(createTextWatcher());

        String signUpUrl = resources.getString(R.string.loginbuy_sign_up_url);
        signUpButton = (Button) view.findViewById(R.id.loginbuy_sign_up_button);
        // An empty configured sign-up URL hides the button, so openSignUp is only reachable when
        // there is a URL to open.
        signUpButton.setVisibility(signUpUrl.length() > 0 ? View.VISIBLE : View.GONE);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignUp();
            }
        });

        signInButton = (Button) view.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);

        String username = User.getEmail();
        String password = User.getPassword();

        // A null or empty stored value leaves the field as inflated.
        if (username != null && username.length() > 0) {
            usernameField.setText(username);
        }
        if (password != null && password.length() > 0) {
            passwordField.setText(password);
        }

        // Errors are shown only when a Provisional was supplied, some stored email or password
        // exists, and the user is not validated. The text is the passed-in login error, or the
        // generic message when that error is empty.
        if (provisional != null && (User.getEmail().length() > 0 || User.getPassword().length() > 0) && !User.isValidated()) {
            String errorText;
            if (!TextUtils.isEmpty(loginError)) {
                errorText = loginError;
            }
            else {
                errorText = resources.getString(R.string.error_logging_in);
            }
            usernameField.setError(errorText);
            passwordField.setError(errorText);
        }

        handler = new Handler();

        return view;
    }

    /**
     * The picker opens only when the field gains focus, nobody is logged in, isSpidAvailable is
     * false, the flag is still on, the trimmed username is empty and the fragment was not
     * recreated. Because savedInstanceState is captured here, a restored fragment never opens it,
     * even on later focus changes.
     */
    protected void setupEmailHint(final Bundle savedInstanceState){
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus ||
                        User.isLoggedIn() ||
                        AuthenticationFactory.isSpidAvailable() ||
                        !resources.getBoolean(R.bool.loginbuy_username_email_auto_complete) ||
                        usernameField.getText().toString().trim().length() != 0 ||
                        savedInstanceState != null) {
                    return;
                }
                requestCredentialHint();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = Application.getAppResources();
        // Each value is resolved from both the launching intent and the saved state; only
        // did_show_reset_password is written back by onSaveInstanceState here.
        provisional = (Provisional) ActivityUtility.getSerializableExtra(getActivity().getIntent(), savedInstanceState, "catalog_id_key");
        didShowResetPassword = ActivityUtility.getBooleanExtra(getActivity().getIntent(), savedInstanceState, "did_show_reset_password", false);
        loginError = ActivityUtility.getString(getActivity().getIntent(), savedInstanceState, "error_login_key", "");
    }

    @Override
    public void onStart() {
        super.onStart();

        // The button is shown if an earlier failure revealed it or if configuration forces it
        // always on. It still appears only when a reset URL is configured and the activity layout
        // has the button.
        if (didShowResetPassword || Application.getAppResources().getBoolean(R.bool.forgotten_password_always_show_button)) {
            showResetPasswordButton();
        }
    }

    /**
     * One watcher is attached to each field, and each clears the errors on both fields after any
     * edit, because the failure paths mark both fields with the same text.
     */
    protected TextWatcher createTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                usernameField.setError(null);
                passwordField.setError(null);
            }
        };
    }

    /**
     * Progress is owned by the host LoginBuyActivity; a detached fragment does nothing, so
     * callbacks that arrive after detach do not crash here.
     */
    public void setProgressVisible(boolean b) {
        LoginBuyActivity activity = (LoginBuyActivity) getActivity();
        if (activity != null) {
            activity.setProgressVisible(b);
        }
    }

    /**
     * Without GET_ACCOUNTS no adapter is set and the field offers no suggestions. Otherwise only
     * account names that match the email pattern are kept, and the HashSet drops duplicates. For
     * example, two accounts named with the same address produce a single suggestion, in the set's
     * order rather than the account manager's.
     */
    protected void populateAccountSuggestions() {
        // If we don't have the permission GET_ACCOUNTS
        if (ContextCompat.checkSelfPermission(Application.getAppContext(), android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Set<String> accountNames = new HashSet<>();
        AccountManager accountManager = AccountManager.get(getActivity());
        Account[] accountArray = accountManager.getAccounts();

        for (Account account : accountArray) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                accountNames.add(account.name);
            }
        }

        ArrayList<String> accountList = new ArrayList<>(accountNames);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                accountList
        );

        usernameField.setAdapter(adapter);
    }

    /**
     * Only the password is checked for emptiness, after trimming. A password of three spaces trims
     * to an empty string, so the field shows login_password_empty, takes focus, and the progress
     * that the caller turned on is hidden again.
     */
    protected void attemptLogin() {

        passwordField.setError(null);

        final String username = usernameField.getText().toString().trim();
        final String password = passwordField.getText().toString().trim();

        if (!isPresent(password)) {
            passwordField.setError(Application.getAppResources().getString(R.string.login_password_empty));
            passwordField.requestFocus();
            setProgressVisible(false);
            return;
        }

        // The keyboard is hidden before the network task starts, so it does not cover the progress
        // or result UI.
        hideKeyboard();

        // The provisional field chooses the server call, and both branches end in a callback that
        // hides progress or hands off to the listener.
        if (provisional != null) {
            authenticateUser(provisional, username, password);
        } else {
            validateUser(username, password);
        }
    }

    protected boolean isPresent(String str) {
        return !(str == null || str.length() == 0);
    }

    /**
     * Returns what User.saveCredentials reports. On failure, a dialog is shown only if the
     * fragment is still attached, and false is returned, so the callers hide progress instead of
     * signalling sign-in.
     */
    protected boolean saveUserData(final String username, final String password) {
        if (!User.saveCredentials(username, password)) {
            Activity alertActivity = getActivity();

            if (alertActivity != null) {
                new AlertDialog.Builder(alertActivity)
                        .setTitle(R.string.error)
                        .setMessage(R.string.error_saving_user_data)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }

            return false;
        } else {
            return true;
        }
    }

    protected void authenticateUser(Provisional provisional, final String username, final String password) {
        // Subscription and voucher come from the stored User at call time. The final username and
        // password are captured so the callback saves exactly what was submitted.
        new AuthenticateUser(provisional.getCustomer(), provisional.getCatalog(), username, password, User.getSubscription(), User.getVoucher(), new AuthenticateUser.AuthenticateUserResponse() {
            @Override
            public void onAuthenticated(AuthenticateResponse response) {
                LoginFragment.this.onAuthenticated(response, username, password);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void onAuthenticated(AuthenticateResponse response, String username, String password) {
        // A response that arrives after detach is dropped entirely, without tracking, saving or UI
        // changes.
        if (getActivity() == null) {
            return;
        }
        // A null response counts as failure, the same as a response that carries an error.
        boolean success = response != null && response.getError() == null;
        TrackingUtilities.getInstance().trackLogin(
                provisional,
                AbstractTracker.LoginMethod.Subscription,
                success
        );

        String errorMessage = null;
        // The server message is used only for a failure that has a non-empty message; every other
        // case gets the generic text, which matters only in the failure branch.
        if (!success && response != null && response.getMessage() != null && response.getMessage().length() > 0) {
            errorMessage = response.getMessage();
        }
        else {
            errorMessage = resources.getString(R.string.error_logging_in);
        }

        if (success) {
            // The listener receives the previously stored email and password, because saveUserData
            // for the new credentials runs afterwards.
            if ((User.getEmail().length() > 0 || User.getPassword().length() > 0) && signedInListener != null) {
                signedInListener.onUserCredentials(User.getEmail(), User.getPassword());
            }

            boolean ok = saveUserData(username, password);
            // Bookmark sync is prepared and started whenever the flag is on, even if saving the
            // credentials failed.
            if (resources.getBoolean(R.bool.use_cloud_bookmarks)) {
                BookmarkUtility.prepareCloudSync();
                BookmarkUtility.syncBookmarks(null);
            }

            // With a listener, progress stays visible and onSignedIn(true) takes over; without
            // one, or after a failed save, progress is hidden here.
            if (ok) {
                if (signedInListener != null) {
                    signedInListener.onSignedIn(true);
                } else {
                    setProgressVisible(false);
                }
            } else {
                setProgressVisible(false);
            }
        } else {
            showResetPasswordButton();
            setProgressVisible(false);
            showErrorDialog(errorMessage);
        }
    }

    protected void hideKeyboard() {
        Activity a = getActivity();
        if (a != null) {
            InputMethodManager keyboard = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The sign-in button's window token is used, so this needs the view to exist.
            keyboard.hideSoftInputFromWindow(signInButton.getWindowToken(), 0);
        }
    }

    protected void showKeyboard(View v) {
        Activity a = getActivity();
        if (a != null) {
            // The view takes focus first, because the input method opens only for a focused view.
            v.requestFocus();
            InputMethodManager keyboard = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(v, 0);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host is taken from getActivity rather than from the context argument, and a host
        // that does not implement OnSignedInListener fails at attach with a descriptive
        // ClassCastException.
        final Activity activity = getActivity();
        try {
            signedInListener = (OnSignedInListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSignedInListener");
        }
    }

    // onAttach for compability with older android versions
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Same cast and failure as the Context overload, so either attach path leaves
            // signedInListener set.
            signedInListener = (OnSignedInListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSignedInListener");
        }
    }

    protected void validateUser(final String username, final String password) {
        // Mirrors authenticateUser but needs no Provisional; the captured credentials are
        // forwarded to onValidated.
        new ValidateUser(username, password, User.getSubscription(), User.getVoucher(), new ValidateUser.ValidateUserResponse() {
            @Override
            public void onValidationResult(ValidationResponse response) {
                onValidated(response, username, password);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Unlike onAuthenticated, a detached fragment only skips the reset password button, and
     * response must not be null.
     */
    protected void onValidated(final ValidationResponse response, final String username, final String password) {
        // The response is dereferenced here, so a null result would fail before any UI work.
        TrackingUtilities.getInstance().trackLogin(
                provisional,
                AbstractTracker.LoginMethod.Subscription,
                response.isValid()
        );

        if (response.isValid()) {
            // As in onAuthenticated, the listener receives the credentials stored before this
            // save.
            if ((User.getEmail().length() > 0 || User.getPassword().length() > 0) && signedInListener != null) {
                signedInListener.onUserCredentials(User.getEmail(), User.getPassword());
            }

            boolean ok = saveUserData(username, password);
            if (resources.getBoolean(R.bool.use_cloud_bookmarks)) {
                BookmarkUtility.prepareCloudSync();
                BookmarkUtility.syncBookmarks(null);
            }

            // Same hand-off rule as in onAuthenticated: a listener keeps progress up, otherwise it
            // is hidden.
            if (ok) {
                if (signedInListener != null) {
                    signedInListener.onSignedIn(true);
                } else {
                    setProgressVisible(false);
                }
            } else {
                setProgressVisible(false);
            }

            // In this branch success repeats isValid(), so a toast is always considered. The
            // configured login_successfull text is shown briefly if it is non-empty; otherwise the
            // server message is shown for longer, if it is non-empty.
            boolean success = response.isValid();
            StringBuilder errorMsg = new StringBuilder(response.getMessage());
            String validateSuccessfullMessage = resources.getString(R.string.login_successfull);

            if(success){
                if(validateSuccessfullMessage.length() > 0){
                    Toast.makeText(Application.getAppContext(), validateSuccessfullMessage, Toast.LENGTH_SHORT).show();
                }else{
                    if(errorMsg.length() > 0){
                        Toast.makeText(Application.getAppContext(), errorMsg.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else {
            // Only the reset button needs the attachment check, because setProgressVisible ignores
            // a detached fragment and showErrorDialog falls back to a Toast.
            if (getActivity() != null) {
                showResetPasswordButton();
            }
            setProgressVisible(false);
            showErrorDialog(response.getMessage());
        }
    }

    protected void showResetPasswordButton() {
        // The button is looked up in the activity's layout, not in this fragment's view, and the
        // flag is set only when it is actually found and shown.
        String forgotPasswordLoginUrl = resources.getString(R.string.forgotten_password_login_url);
        if (!TextUtils.isEmpty(forgotPasswordLoginUrl)) {
            View resetPasswordButton = getActivity().findViewById(R.id.reset_password_button);
            if (resetPasswordButton != null) {
                didShowResetPassword = true;
                resetPasswordButton.setVisibility(View.VISIBLE);
                resetPasswordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetPassword();
                    }
                });
            }
        }
    }

    protected void openSignUp() {
        String signUpUrl = resources.getString(R.string.loginbuy_sign_up_url);
        // The flag chooses between an in-app WebActivity titled sign_up and handing the URL to an
        // external app.
        boolean loginBuyOpenNewActivity = resources.getBoolean(R.bool.loginbuy_sign_up_should_open_webview);
        if(loginBuyOpenNewActivity) {
            WebActivity.startWebActivity(getActivity(), signUpUrl, null, resources.getString(R.string.sign_up), true, true);
        } else {
            WebActivity.openExternal(getActivity(), signUpUrl);
        }
    }

    protected void resetPassword() {
        // The URL is built from the untrimmed field text, unlike attemptLogin, which trims.
        String user = usernameField.getText().toString();
        final String url = StringHelper.buildForgottenPasswordUrl(user);

        // When only emails are allowed, an invalid entry produces a Toast and nothing is opened or
        // fetched.
        if(resources.getBoolean(R.bool.reset_password_only_allow_email) && !StringHelper.isValidEmail(user)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Application.getAppContext(), R.string.invalid_email, Toast.LENGTH_LONG).show();
                }
            });
        } else if (resources.getBoolean(R.bool.forgotten_password_should_open_webview)) {
            WebActivity.startWebActivity(getActivity(), url, null, resources.getString(R.string.forgotten_password), true, true);
        } else {
            // The fetch runs on a new thread to keep network I/O off the main thread. The response
            // body becomes the Toast text through the handler, failures are only logged, and the
            // response is closed in finally on every path.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Response response = null;
                    try {
                        response = URLHelper.fetch(url);
                        final String message = response.body().string();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Application.getAppContext(), message, Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {
                        L.error(TAG, e.getMessage(), e);
                    } finally {
                        Utils.closeQuietly(response);
                    }
                }
            }).start();
        }
    }


    protected void showErrorDialog(String errorMsg) {
        Activity activity = getActivity();
        if (activity != null) {
            // A null or empty message, or exactly "No access!", is replaced by the generic
            // error_logging_in text.
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.error)
                    .setMessage(errorMsg == null || errorMsg.length() <= 0 || "No access!".equals(errorMsg) ? Application.getAppResources().getString(R.string.error_logging_in) : errorMsg)
                    .setPositiveButton(R.string.ok, null)
                    .create();

            // Dismissing the dialog returns focus to the password field, so the user can retype at
            // once.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    passwordField.requestFocus();
                }
            });

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // While the dialog shows, focus moves to its OK button so keyboard input does
                    // not go to the password field.
                    passwordField.clearFocus();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
                }
            });

            dialog.show();
        }
        else {
            // When detached, the specific message is dropped and only the generic error is shown
            // as a Toast.
            Toast.makeText(Application.getAppContext(), R.string.error_logging_in, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only this flag is saved, and the other extras are re-read from the intent in onCreate.
        outState.putBoolean("did_show_reset_password", didShowResetPassword);
    }

    @Override
    public void onClick(View v) {
        // The sign-up button has its own listener, so only the sign-in button reaches this branch.
        if (v.getId() == R.id.sign_in_button) {
            setProgressVisible(true);
            attemptLogin();
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (textView == passwordField) {
            switch (actionId) {
                // KEYCODE_UNKNOWN has the value 0, the same as the action id sent for a plain
                // Enter key, so Enter and the Done action both submit.
                case KeyEvent.KEYCODE_UNKNOWN:
                case EditorInfo.IME_ACTION_DONE:
                    setProgressVisible(true);
                    attemptLogin();
                    return true;
            }
        }
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisibleToUser) {
            // This hint can arrive before onCreateView has created the fields, so they are
            // null-checked before the errors are cleared.
            if(usernameField != null && passwordField != null){
                usernameField.setError(null);
                passwordField.setError(null);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // This code matches the request code passed to startIntentSenderForResult in
            // requestCredentialHint. Progress shown when the picker opened is hidden for both
            // outcomes.
            case 9003:
                setProgressVisible(false);
                if (resultCode == Activity.RESULT_OK) {
                    // Credential Picker dialog returned a Credential object.
                    Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                    // The credential id, an email address because the request asked for email
                    // identifiers, fills the username field, and stale errors are cleared.
                    final String email = credential.getId();
                    usernameField.setError(null);
                    passwordField.setError(null);
                    usernameField.setText(email);
                    // Posting delays showing the keyboard until after the current UI update, so
                    // focus moves to the password field after the text is set.
                    passwordField.post(new Runnable() {
                        @Override
                        public void run() {
                            showKeyboard(passwordField);
                        }
                    });
                } else {
                    // Credential Picker dialog was closed without choosing a credential.
                    usernameField.post(new Runnable() {
                        // After a cancel, focus and the keyboard return to the username field for
                        // manual entry.
                        @Override
                        public void run() {
                            showKeyboard(usernameField);
                        }
                    });
                }
                break;
        }
    }

    private void requestCredentialHint() {
        // Needs the host's GoogleApiClient, so nothing happens when the fragment is detached.
        LoginBuyActivity activity = (LoginBuyActivity) getActivity();
        if (activity != null) {
            setProgressVisible(true);

            CredentialPickerConfig config = new CredentialPickerConfig.Builder()
                    .setShowCancelButton(true)
                    .build();

            // The hint asks for email identifiers from a single account type and offers a cancel
            // button, and the result returns to onActivityResult.
            HintRequest hintRequest = new HintRequest.Builder()
                    .setHintPickerConfig(config)
                    .setEmailAddressIdentifierSupported(true)
                    .setAccountTypes(new String[]{"https://accounts.google.com"})
                    .build();

            PendingIntent mCredentialIntent = Auth.CredentialsApi
                    .getHintPickerIntent(
                            activity.getGoogleApiClient(),
                            hintRequest);
            try {
                // A SendIntentException is only logged.
                activity.startIntentSenderForResult(mCredentialIntent.getIntentSender(), 9003, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                L.error(TAG, "Could not start hint picker Intent", e);
            }
        }
    }
}
