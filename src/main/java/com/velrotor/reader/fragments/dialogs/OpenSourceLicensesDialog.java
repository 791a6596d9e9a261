/*
 * Builds the open source licences dialog. The raw HTML resource is read whole into a string, shown
 * in a WebView, and the WebView becomes the body of an AlertDialog with one OK button.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.webkit.WebView;

import com.velrotor.reader.R;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/** Lists the open source libraries the app is built with and their licences (raw/open_source_licenses.html). */
public class OpenSourceLicensesDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        String html;
        // try-with-resources closes the raw stream whether the read succeeds or throws.
        try (InputStream in = getResources().openRawResource(R.raw.open_source_licenses)) {
            html = IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            // If the read fails, the dialog still opens, with an empty page.
            html = "";
        }
        // The HTML goes in as a string, so no base or history URL is given.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.open_source_licenses).setView(webView)
                .setPositiveButton(R.string.ok, null).create();
    }
}
