// Stand-in for the YouTube Android Player API internals (not served): unchecked wrapper of a RemoteException.
package com.google.android.youtube.player.a;

import android.os.RemoteException;

public final class r extends RuntimeException {
    public r(RemoteException cause) {
        super(cause);
    }
}
