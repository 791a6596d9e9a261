package com.velrotor.reader.activityhelper;

import android.content.res.Resources;
import android.text.TextUtils;

import okhttp3.Response;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.strings.Replace;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.MissingFormatArgumentException;

import org.json.JSONException;
import org.json.JSONObject;

public class StandardValidationProvider implements ValidationProvider {

    /**
     * The tag is taken from ValidateUser, so log lines from this class appear under that name.
     */
    private static final String logTag = ValidateUser.class.getSimpleName();

    /**
     * Validates the user against the url_validate_user endpoint.
     */
    @Override
    public ValidationResponse validate(String email, String password, String subscription, String voucher, String extras) {
        // Kept outside the try so the finally block can close it whether or not parsing succeeds.
        Response response = null;

        boolean accessGranted = false;
        String reason = null;
        StringBuilder message = new StringBuilder();
        final Resources res = Application.getAppResources();
        // Stays NONE on success; each catch replaces it with the matching error status.
        ValidationResponse.ValidationStatus validationStatus = ValidationResponse.ValidationStatus.NONE;

        try {
            // Format the extras
            extras = buildExtras(extras);

            // The template's EMAIL, PASSWORD, SUBSCRIPTION, VOUCHER and EXTRAS placeholders are
            // filled with the values as given, so callers must encode them first.
            String url = URLHelper.applyReplacements(Replace.from(res.getString(R.string.url_validate_user)))
                    .put("EMAIL", email)
                    .put("PASSWORD", password)
                    .put("SUBSCRIPTION", subscription)
                    .put("VOUCHER", voucher)
                    .put("EXTRAS", extras)
                    .format()
                    .toString();

            // The password is stripped before logging so it never reaches the debug log.
            L.debug(logTag, "Validate with url: " + URLHelper.stripPassword(url));
            response = URLHelper.fetch(url, false);
            JSONObject user_response = new JSONObject(response.body().string());

            // access_granted is required: if it is absent, getBoolean throws and the JSON_ERROR
            // branch runs.
            accessGranted = user_response.getBoolean("access_granted");
            // reason and message are optional and come back null when absent.
            reason = getJsonString(user_response, "reason");
            String messageFromServer = getJsonString(user_response, "message");
            if (messageFromServer != null) {
                message.append(messageFromServer);
            }
            // User data and id are only written after a parsed response; on any exception they
            // keep their earlier values.
            User.setUserData(user_response.optJSONObject("user_data"));
            User.setUserId(user_response.optString("user_id", ""));

        } catch (UnknownHostException e) {
            L.error(logTag, e.getMessage(), e);
            message.append(res.getString(R.string.network_error));
            validationStatus = ValidationResponse.ValidationStatus.NETWORK_ERROR;
        } catch (IllegalArgumentException e) {
            L.error(logTag, e.getMessage(), e);
            message.append(res.getString(R.string.network_error));
            validationStatus = ValidationResponse.ValidationStatus.NETWORK_ERROR;
        } catch (IOException e) {
            L.error(logTag, e.getMessage(), e);
            message.append(res.getString(R.string.error_logging_in));
            validationStatus = ValidationResponse.ValidationStatus.IO_ERROR;
        } catch (JSONException e) {
            L.error(logTag, e.getMessage(), e);
            message.append(res.getString(R.string.error_parsing_xml_data));
            validationStatus = ValidationResponse.ValidationStatus.JSON_ERROR;
        } finally {
            Utils.closeQuietly(response);
        }

        // On failure accessGranted stays false and the message holds the localized error text.
        return new ValidationResponse(accessGranted, message.toString(), reason, validationStatus);
    }

    /**
     * Convenience method for grabbing an optional String value from JSON
     *
     * @param jsonObject Response parsed as json
     * @param identifier Identifier for the value we want to grab
     * @return The string value from JSON formatted response. Null if identifier does not exist.
     */
    private String getJsonString(JSONObject jsonObject, String identifier) {
        // Try to grab and return message from JSON
        try {
            return jsonObject.getString(identifier);
        } catch (JSONException e) {
            // A missing key is logged only at debug level, because optional fields are expected to
            // be absent.
            L.debug(logTag, Application.getAppResources().getString(R.string.log_debug_invalid_json_identifier, identifier));
            // It is ok if it does not exist.
        }

        return null;
    }

    /**
     * Formats the extras with the url_validate_extra template. Returns an empty string if extras is null
     * or the template is missing a format argument.
     */
    protected String buildExtras(String extras) {
        final Resources res = Application.getAppResources();

        try {
            final String publication_extras = res.getString(R.string.url_validate_extra);
            // With extras present but an empty template, extras are passed through unformatted.
            if (extras != null) {
                if (!TextUtils.isEmpty(publication_extras)) {
                    extras = String.format(publication_extras, extras);
                }
            } else {
                extras = "";
            }
        } catch (MissingFormatArgumentException e) {
            // No extras are appended when the template does not fit.
            L.error(logTag, "Missing format exception: " + e.getMessage());
            extras = "";
        }

        return extras;
    }

}
