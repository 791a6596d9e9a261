/*
 * Runnable that calls G() on the a field of its id, then passes the stored kv and fu, in that
 * order, to that object's a method.
 */
package com.google.android.gms.c;

final class ir implements Runnable {
    private id c;
    
    private kv a;
    
    private fu b;

    ir(id service, kv config, fu event) {
        this.c = service;
        this.a = config;
        this.b = event;
    }

    @Override
    public final void run() {
        this.c.a.G();
        this.c.a.a(this.a, this.b);
    }
}
