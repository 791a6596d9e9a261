/*
 * Runnable that calls G() on the a field of its id, then passes the stored fu to that object's b
 * method.
 */
package com.google.android.gms.c;

final class it implements Runnable {
    private id b;
    
    private fu a;

    it(id service, fu event) {
        this.b = service;
        this.a = event;
    }

    @Override
    public final void run() {
        this.b.a.G();
        this.b.a.b(this.a);
    }
}
