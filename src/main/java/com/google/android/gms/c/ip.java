/*
 * Callable typed to byte arrays that calls G() on the a field of its id, then returns whatever
 * that object's b method gives for the stored gm and string.
 */
package com.google.android.gms.c;

import java.util.concurrent.Callable;

final class ip implements Callable<byte[]> {
    private id c;
    
    private gm a;
    
    private String b;

    ip(id service, gm property, String name) {
        this.c = service;
        this.a = property;
        this.b = name;
    }

    @Override
    public final byte[] call() {
        this.c.a.G();
        return this.c.a.b(this.a, this.b);
    }
}
