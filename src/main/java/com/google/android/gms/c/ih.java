/*
 * Runnable that calls G() on the a field of its id, then passes the stored fx to that object's b
 * method.
 */
package com.google.android.gms.c;

final class ih implements Runnable {
    private id b;
    
    private fx a;

    ih(id service, fx property) {
        this.b = service;
        this.a = property;
    }

    @Override
    public final void run() {
        this.b.a.G();
        this.b.a.b(this.a);
    }
}
