/*
 * Runnable that calls G() on the a field of its id, then passes the stored fx and fu, in that
 * order, to that object's a method.
 */
package com.google.android.gms.c;

final class ig implements Runnable {
    private id c;
    
    private fx a;
    
    private fu b;

    ig(id service, fx property, fu event) {
        this.c = service;
        this.a = property;
        this.b = event;
    }

    @Override
    public final void run() {
        this.c.a.G();
        this.c.a.a(this.a, this.b);
    }
}
