/*
 * Has no screen of its own: it copies the intent's EXTRA_TEXT to the clipboard with the app name
 * as the clip label, shows a short toast and finishes.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.velrotor.reader.R;

/**
 * The share chooser's "copy to clipboard" target: puts the shared text on the clipboard.
 */
public class ShareToClipboardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), getIntent().getStringExtra(android.content.Intent.EXTRA_TEXT)));
        Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
        // Finishing inside onCreate closes the activity before anything is shown, so the user
        // stays on the screen that shared.
        finish();
    }
}
