package com.velrotor.reader.providers;

/**
 * The ad provider SDK integrations are optional parts of a build: a provider is integrated when its
 * class loads.
 */
public class AdProviderFactory {

    /**
     * A ClassNotFoundException means the Cxense integration is not part of this build.
     */
    public static Class<?> loadCxenseProviderClass() throws ClassNotFoundException {
        return Class.forName("com.velrotor.reader.providers.CxenseAdProvider");
    }

    /**
     * A ClassNotFoundException means the Adtech integration is not part of this build.
     */
    public static Class<?> loadAdtechProviderClass() throws ClassNotFoundException {
        return Class.forName("com.velrotor.reader.providers.AdtechAdProvider");
    }
}
