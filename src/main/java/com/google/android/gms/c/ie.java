/*
 * Runnable that, when run, calls G() on the a field of its id, then passes the stored fu to that
 * object's a method.
 */
package com.google.android.gms.c;

final class ie implements Runnable {
    private id b;
    
    private fu a;

    ie(id service, fu event) {
        this.b = service;
        this.a = event;
    }

    @Override
    public final void run() {
        this.b.a.G();
        this.b.a.a(this.a);
    }
}
