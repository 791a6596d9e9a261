/*
 * Implements AuthenticationProvider by sending the credentials in a GET request built from the
 * url_authenticate template and wrapping the response body in an AuthenticateResponse. It also
 * supplies the login and account fragments and performs logout, clearing the stored token only
 * after User.logout succeeds.
 */
package com.velrotor.reader.model.network;

import android.app.Fragment;
import android.text.TextUtils;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.ui.BuyFragment;
import com.velrotor.reader.ui.LoginFragment;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpFactory;
import com.velrotor.reader.utilities.strings.Replace;

import java.io.IOException;

public class StandardAuthenticationProvider implements AuthenticationProvider {

	private static final String TAG = Authenticate.class.getSimpleName();

	@Override
	public AuthenticateResponse login(String customer, int catalog, String email, String password, String subscriptionId, String voucher, String extraParmeters) throws IOException {
		String extras = buildExtras(extraParmeters);

		final String url = URLHelper.applyReplacements(Replace.from(Application.getAppResources().getString(R.string.url_authenticate)))
				.put("CUSTOMER", customer)
				.put("CATALOG", catalog)
				.put("EMAIL", email)
				.put("PASSWORD", password)
				.put("SUBSCRIPTION", subscriptionId)
				.put("VOUCHER", voucher)
				.put("EXTRAS", extras)
				.format()
				.toString();

		// The URL is logged through URLHelper.stripPassword, because the raw URL contains the
		// password.
		L.debug(TAG, "Auth with url: " + URLHelper.stripPassword(url));

		Request request = new Request.Builder()
				.cacheControl(new CacheControl.Builder().noCache().build())
				.url(url)
				.build();

		String result = null;
		Response response = null;
		OkHttpClient client = OkHttpFactory.INSTANCE.getClient();

		try {
			response = client.newCall(request).execute();
			// A non-success status becomes an IOException. Every IOException is logged and
			// rethrown so the caller sees the failure. The response is closed in finally, after
			// its body has been read.
			if (!response.isSuccessful())
				throw new IOException("Unexpected code " + response);
			result = response.body().string();
			return new AuthenticateResponse(result);
		} catch (IOException e) {
			L.error(TAG, e.getMessage(), e);
			throw e;

		} finally {
			Utils.closeQuietly(response);
		}
	}

	@Override
	public Fragment getLoginFragment() {
		return new LoginFragment();
	}

	@Override
	public Fragment getAccountFragment() {
		return new BuyFragment();
	}

	@Override
	public boolean logout() {

		boolean logout = User.logout();
		// Trackers are flushed and the session-closed event is recorded only when User.logout
		// reports success; otherwise the token is left as it was.
		if (logout) {
			TrackingUtilities.getInstance().flushTrackers();
			TrackingUtilities.getInstance().trackSessionClosed();
			User.setToken("");
		}
		return logout;
	}

	/**
	 * Joins the url_authenticate_extra resource with the caller's parameters, giving each
	 * non-empty part a leading '&' if it lacks one. For example, "a=1" and "b=2" give "&a=1&b=2",
	 * and "&a=1" with null gives "&a=1". Two empty parts give an empty string.
	 */
	protected String buildExtras(String keymaster) {
		// Extra request parameters
		String staticExtras = Application.getAppResources().getString(R.string.url_authenticate_extra);

		StringBuilder extrasBuilder = new StringBuilder();
		if (!TextUtils.isEmpty(staticExtras)) {
			if (!staticExtras.startsWith("&")) {
				extrasBuilder.append("&");
			}
			extrasBuilder.append(staticExtras);
		}
		if (!TextUtils.isEmpty(keymaster)) {
			if (!keymaster.startsWith("&")) {
				extrasBuilder.append("&");
			}
			extrasBuilder.append(keymaster);
		}
		return extrasBuilder.toString();
	}
}
