/*
 * Base class built around one non-null hy, kept in the protected field p, that gives subclasses
 * short accessors for hy's parts. Each getter from e() to w() forwards to a single hy method and
 * returns its result unchanged. a() and b() are static calls that ignore p, while c() and d() act
 * on the object that t() also returns.
 */
package com.google.android.gms.c;

import android.content.Context;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.b_2;

class iv {
    protected final hy p;
    
    iv(hy appComponent) {
        // Rejecting null here means every accessor can dereference p without a check, since p is
        // final and is set only in this constructor.
        Preconditions.checkNotNull(appComponent);
        this.p = appComponent;
    }
    
    /**
     * Static call on hy itself, not on the instance held in p.
     */
    public void a() {
        hy.D();
    }
    
    /**
     * Static call on fz, unrelated to p; w() separately returns an fz instance taken from p.d().
     */
    public void b() {
        fz.X();
    }
    
    /**
     * Both c() and d() go through p.h(), the same object t() returns, and call its c and d methods
     * respectively.
     */
    public void c() {
        this.p.h().c();
    }
    
    public void d() {
        this.p.h().d();
    }
    
    /**
     * Accessor letters do not match hy method letters (e() uses p.A(), w() uses p.d()), so check
     * this mapping before renaming either side.
     */
    public fp e() {
        return this.p.A();
    }
    
    public fw f() {
        return this.p.z();
    }
    
    public iy g() {
        return this.p.l();
    }
    
    public gt h() {
        return this.p.y();
    }
    
    public gg i() {
        return this.p.x();
    }
    
    public jq j() {
        return this.p.w();
    }
    
    public jm k() {
        return this.p.v();
    }
    
    public b_2 l() {
        return this.p.u();
    }
    
    public Context m() {
        return this.p.t();
    }
    
    public gu n() {
        return this.p.r();
    }
    
    public ga o() {
        return this.p.q();
    }
    
    public gw p() {
        return this.p.p();
    }
    
    public ky q() {
        return this.p.o();
    }
    
    public hs r() {
        return this.p.j();
    }
    
    public kn s() {
        return this.p.i();
    }
    
    public ht t() {
        return this.p.h();
    }
    
    public gy u() {
        return this.p.f();
    }
    
    public hj v() {
        return this.p.e();
    }
    
    public fz w() {
        return this.p.d();
    }
}
