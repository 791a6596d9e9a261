/*
 * Robolectric tests of sign-in, user validation and purchase registration against a local content
 * server. Before each test the server starts and useConfig writes the server's config JSON, with
 * one setting added, into internal storage and reloads AppConfig; after each test the server stops
 * and test purchases are reset. Tests either drive LoginBuyActivity through signIn, or call
 * ValidateUser and ProductHandler directly through validate and register, which block until the
 * callback fills an AtomicReference. Two tests point the validation URL at a local port, one
 * listening without answering and one closed, to check the no-request and I/O-error paths.
 */
package com.velrotor.reader.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.activityhelper.ValidationResponse;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.purchase.ProductHandler;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.AppConfig;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.storage.InternalStorage;
import com.velrotor.stubserver.ContentServer;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Sign-in, access validation and purchase restore against the content-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Email of the account the server accepts with the password used below.
     */
    private static final String ADA = "ada@velrotor.example";
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start(new File("stubs/server/data"));
        // Every test starts with the store key setting present in the config.
        useConfig("base64_encoded_public_key", "store-key");
    }

    @After
    public void stopServer() {
        server.stop();
        // Called with no purchases, so one test's store purchase does not carry into the next.
        OpenIabHelper.setTestPurchases();
    }

    /** The stand-in's config with its URLs, plus one setting. */
    private void useConfig(String name, String value) throws Exception {
        // The server's own config supplies its URLs; only the named entry under "settings" is
        // added or replaced.
        JSONObject config = new JSONObject(server.configJson());
        config.getJSONObject("settings").put(name, value);
        FileUtils.writeStringToFile(new InternalStorage().getFile(Application.getAppContext().getString(R.string.app_config_file)),
                config.toString(), "UTF-8");
        // AppConfig reads the file again only here, so the new setting takes effect only after
        // this call.
        AppConfig.reload();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 passes of idling the main looper then sleeping 10 ms, about 4 seconds, before
        // the final assertion.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Fills both fields and taps sign in, returning at once; callers wait for the outcome
     * themselves.
     */
    private static LoginBuyActivity signIn(Intent intent, String user, String password) {
        LoginBuyActivity activity = Robolectric.buildActivity(LoginBuyActivity.class, intent).setup().get();
        ((TextView) activity.findViewById(R.id.login_username)).setText(user);
        ((TextView) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        return activity;
    }

    private static Intent intent() {
        return new Intent(Application.getAppContext(), LoginBuyActivity.class);
    }

    /**
     * Null while no alert dialog has been shown; otherwise only the most recent dialog's message
     * is read.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static ValidationResponse validate(String email, String password, String subscription) throws InterruptedException {
        final AtomicReference<ValidationResponse> result = new AtomicReference<>();
        // Runs on the thread pool executor so the request leaves the main thread, while waitFor
        // keeps idling the main looper so a callback posted there can deliver the result.
        new ValidateUser(email, password, subscription, "", result::set).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> result.get() != null);
        return result.get();
    }

    private static Boolean register(String customer, int catalog) throws InterruptedException {
        final AtomicReference<Boolean> registered = new AtomicReference<>();
        // Same blocking pattern as validate: the callback's Boolean ends the wait, and false and
        // true both count as an answer.
        new ProductHandler().register(customer, catalog, registered::set);
        waitFor(() -> registered.get() != null);
        return registered.get();
    }

    @Test
    public void knownUserSignsInIsRememberedAndTheRssCardExtrasGoBack() throws Exception {
        Activity activity = signIn(intent().putExtra("extra_rss_guid", "g7").putExtra("extra_rss_list", new ArrayList<String>()), ADA, "harbour7");
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("g7", shadowOf(activity).getResultIntent().getStringExtra("extra_rss_guid"));
        assertTrue(shadowOf(activity).getResultIntent().hasExtra("extra_rss_list"));
        assertTrue(User.isLoggedIn());
        assertEquals(ADA, User.getEmail());
        assertEquals("harbour7", User.getPassword());
        assertEquals("u1001", User.getUserId());
        assertEquals("Ada Reader", User.getName());
    }

    @Test
    public void signInForAnIssueIsAuthenticatedAndTheArchiveSearchExtrasGoBack() throws Exception {
        Provisional issue = Provisional.fetchItem("velrotordaily", 1001);
        Activity activity = signIn(intent().putExtra("catalog_id_key", issue).putExtra("refid", "a1")
                .putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 2), ADA, "harbour7");
        waitFor(activity::isFinishing);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1001, ((Provisional) result.getSerializableExtra("catalog_id_key")).getCatalog());
        assertEquals("a1", result.getStringExtra("refid"));
        assertEquals(2, result.getIntExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 1));
        assertEquals(ADA, User.getEmail());
    }

    @Test
    public void wrongPasswordShowsTheServersRefusal() throws Exception {
        Activity activity = signIn(intent(), ADA, "harbour8");
        waitFor(() -> dialogMessage() != null);

        assertEquals("The login details are not correct.", dialogMessage());
        assertFalse(activity.isFinishing());
        assertFalse(User.isLoggedIn());
        assertEquals("", User.getEmail());
    }

    @Test
    public void emptyPasswordIsRefusedOnTheFormBeforeAnyRequest() throws Exception {
        // Port 0 gets a free port; the socket listens but nothing accepts until the check below,
        // and try-with-resources closes it.
        try (ServerSocket validation = new ServerSocket(0)) {
            useConfig("url_validate_user", "http://127.0.0.1:" + validation.getLocalPort()
                    + "/validate?email={EMAIL}&password={PASSWORD}&subscription={SUBSCRIPTION}&voucher={VOUCHER}{EXTRAS}");
            // A password of spaces counts as empty and is refused on the form.
            Activity activity = signIn(intent(), ADA, "   ");
            ShadowLooper.idleMainLooper();

            TextView password = (TextView) activity.findViewById(R.id.login_password);
            assertEquals(Application.getAppResources().getString(R.string.login_password_empty), String.valueOf(password.getError()));
            // accept waits 300 ms; a timeout proves no connection reached the validation URL.
            validation.setSoTimeout(300);
            try {
                validation.accept();
                fail("a validation request was made");
            } catch (SocketTimeoutException expected) {
                // no request
            }
            assertNull(dialogMessage());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void validateUserGrantsOrRefusesAsTheServerSays() throws Exception {
        ValidationResponse granted = validate(ADA, "harbour7", "");
        assertTrue(granted.isValid());
        assertEquals("u1001", User.getUserId());
        assertTrue(validate("", "", "SUB-1003").isValid());

        ValidationResponse refused = validate(ADA, "nope", "");
        assertFalse(refused.isValid());
        assertEquals(ValidationResponse.ValidationStatus.NONE, refused.getStatus());
        assertEquals("The login details are not correct.", refused.getMessage());
        // A refusal clears the stored user id to empty.
        assertEquals("", User.getUserId());

        // The socket is opened and closed only to learn a port nothing listens on, so a request
        // there fails with an I/O error.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        useConfig("url_validate_user", "http://127.0.0.1:" + closedPort + "/validate?email={EMAIL}&password={PASSWORD}&subscription={SUBSCRIPTION}&voucher={VOUCHER}{EXTRAS}");
        ValidationResponse unreachable = validate(ADA, "harbour7", "");
        assertFalse(unreachable.isValid());
        assertEquals(ValidationResponse.ValidationStatus.IO_ERROR, unreachable.getStatus());
    }

    @Test
    public void purchaseRestoreFindsNoPurchaseAndAuthenticationStaysRefused() throws Exception {
        assertFalse(register("velrotordaily", 1001));

        // Cleo's account lacks the issue: the failed authentication tries a purchase restore, then reports.
        Provisional issue = Provisional.fetchItem("velrotordaily", 1001);
        Activity activity = signIn(intent().putExtra("catalog_id_key", issue), "cleo@velrotor.example", "canal9");
        waitFor(() -> dialogMessage() != null);

        assertEquals("Your account does not include this issue.", dialogMessage());
        assertFalse(activity.isFinishing());
        assertFalse(User.isLoggedIn());
    }

    @Test
    public void aStorePurchaseIsRegisteredWithTheOrderServer() throws Exception {
        User.setUserId("u1003");
        // One subscription purchase whose developer payload names the same customer and catalog as
        // the register call below, which must then succeed.
        OpenIabHelper.setTestPurchases(new Purchase("subs", "{\"orderId\":\"GPA.1\",\"productId\":\"velrotordaily_monthly\","
                + "\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"velrotordaily/1001\"}"));
        assertTrue(register("velrotordaily", 1001));
    }
}
