/*
 * Runnable that calls G() on the a field of its id, then passes the stored gm and fu, in that
 * order, to that object's a method.
 */
package com.google.android.gms.c;

final class in implements Runnable {
    private id c;
    
    private gm a;
    
    private fu b;

    in(id service, gm property, fu event) {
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
