/*
 * Runnable that calls G() on the a field of its id, then passes the stored kv and fu, in that
 * order, to that object's b method.
 */
package com.google.android.gms.c;

final class iq implements Runnable {
    private id c;
    
    private kv a;
    
    private fu b;

    iq(id service, kv config, fu event) {
        this.c = service;
        this.a = config;
        this.b = event;
    }

    @Override
    public final void run() {
        this.c.a.G();
        this.c.a.b(this.a, this.b);
    }
}
