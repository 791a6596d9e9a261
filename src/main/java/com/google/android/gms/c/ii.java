/*
 * Runnable that calls G() on the a field of its id, then passes the stored fx to that object's a
 * method.
 */
package com.google.android.gms.c;

final class ii implements Runnable {
    private id b;
    
    private fx a;

    ii(id service, fx property) {
        this.b = service;
        this.a = property;
    }

    @Override
    public final void run() {
        this.b.a.G();
        this.b.a.a(this.a);
    }
}
