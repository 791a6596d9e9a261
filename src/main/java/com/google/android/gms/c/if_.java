/*
 * Runnable that calls G() on the a field of its id, then passes the stored fx and fu, in that
 * order, to that object's b method.
 */
package com.google.android.gms.c;

final class if_ implements Runnable {
    private id c;
    
    private fx a;
    
    private fu b;

    if_(id service, fx property, fu event) {
        this.c = service;
        this.a = property;
        this.b = event;
    }

    @Override
    public final void run() {
        this.c.a.G();
        this.c.a.b(this.a, this.b);
    }
}
