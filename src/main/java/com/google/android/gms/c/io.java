/*
 * Runnable that calls G() on the a field of its id, then passes the stored gm and string, in that
 * order, to that object's a method.
 */
package com.google.android.gms.c;

final class io implements Runnable {
    private id c;
    
    private gm a;
    
    private String b;

    io(id service, gm property, String name) {
        this.c = service;
        this.a = property;
        this.b = name;
    }

    @Override
    public final void run() {
        this.c.a.G();
        this.c.a.a(this.a, this.b);
    }
}
