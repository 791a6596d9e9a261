/*
 * Closes a Closeable while swallowing IOException and RuntimeException, so cleanup in a finally
 * block cannot replace an earlier exception.
 */
package com.velrotor.reader.utilities.image;

import java.io.Closeable;
import java.io.IOException;

public final class Utils {
    private Utils() {
    }

    /** Closes without throwing; null is ignored. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }
}
