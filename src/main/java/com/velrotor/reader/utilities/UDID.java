package com.velrotor.reader.utilities;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * A device id for the server's UDID token: derived from the Android id where there is one, else
 * random. URLHelper stores it once generated.
 */
public final class UDID {
    private UDID() {
    }

    public static String generate(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The same Android id always gives the same version-3 UUID; the random one differs on
        // every call.
        return androidId != null && androidId.length() > 0
                ? UUID.nameUUIDFromBytes(androidId.getBytes()).toString()
                : UUID.randomUUID().toString();
    }
}
