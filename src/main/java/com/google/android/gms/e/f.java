package com.google.android.gms.e;

/**
 * Runnable that notifies the owner's listener if it's still holding a listener instance.
 */
final class f implements Runnable {

    private e b;
    private b_2 a;

    /**
     * @param owner parent listener.
     * @param task task reporting its completion.
     */
    f(e owner, b_2 task){
        this.b = owner;
        this.a = task;
    }

    @Override
    public final void run() {
        // Holding the owner's lock during the call means the listener cannot be cleared partway
        // through a notification.
        synchronized (this.b.b) {
            if (this.b.c != null)
                this.b.c.a(a);
        }
    }
}
