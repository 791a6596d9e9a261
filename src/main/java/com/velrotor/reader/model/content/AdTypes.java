/*
 * Lists the ad placement kinds, each paired with the string that names it, converts those strings
 * back to constants and supplies fixed defaults.
 */
package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.utilities.Screen;

public enum AdTypes {

    INTERSTITIAL("interstitial"),
    ARTICLE_SQUARE("article_square"),
    SQUARE("square"),
    STATIC("static"),

    HOME_VERTICAL("home_vertical"),
    KIOSK_SQUARE("kiosk_square"),
    HOME_SQUARE("home_square"),
    SPLASH_PHONE("splash_phone"),
    SPLASH_TABLET("splash_tablet"),
    SPLASH("splash"),
    PUBLICATIONSPLASH("publicationsplash"),
    LIVECONTENT("livecontent");

    private String value;

    AdTypes(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static AdTypes fromValue(String value) {
        // Compares value against each constant's string in a fixed order and returns the first
        // match; a null or unknown value gives null, since String.equals(null) is false.
        return INTERSTITIAL.value.equals(value) ? INTERSTITIAL :
                ARTICLE_SQUARE.value.equals(value) ? ARTICLE_SQUARE
                        : SQUARE.value.equals(value) ? SQUARE
                        : STATIC.value.equals(value) ? STATIC
                        : HOME_VERTICAL.value.equals(value) ? HOME_VERTICAL
                        : KIOSK_SQUARE.value.equals(value)? KIOSK_SQUARE
                        : SPLASH_TABLET.value.equals(value) ? SPLASH_TABLET
                        : SPLASH_PHONE.getValue().equals(value) ? SPLASH_PHONE
                        : SPLASH.value.equals(value) ? SPLASH
                        : PUBLICATIONSPLASH.value.equals(value)? PUBLICATIONSPLASH
                        : HOME_SQUARE.value.equals(value) ? HOME_SQUARE
                        : SQUARE.value.equals(value) ? SQUARE
                        : LIVECONTENT.value.equals(value)? LIVECONTENT
                        : null;
    }

    public static AdTypes defaultForContext(Context context) {
        // Ignores the context and always returns INTERSTITIAL.
        return AdTypes.INTERSTITIAL;
    }

    public static AdTypes defaultForScreen(final Context context, Screen.ScreenTypes screenType) {
        // Ignores both arguments and always returns SPLASH.
        return AdTypes.SPLASH;
    }

}
