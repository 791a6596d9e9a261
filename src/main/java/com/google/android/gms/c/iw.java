/*
 * Adds one-time initialization to iv: the constructor hands the new object to hy's a method, R()
 * runs the subclass's x() then hy's F() before setting the flag, and Q() throws until that has
 * happened.
 */
package com.google.android.gms.c;

abstract class iw extends iv {
    private boolean a;
    
    iw(hy appComponent) {
        super(appComponent);
        // Runs during construction, before any subclass constructor body, so the object is passed
        // to hy before it is fully built.
        this.p.a(this);
    }
    
    final boolean P() {
        return this.a;
    }
    
    protected final void Q() {
        if (!this.P()) {
            throw new IllegalStateException("Not initialized");
        }
    }
    
    public final void R() {
        // A second call to R() throws, so x() and F() run at most once per successful
        // initialization.
        if (this.a) {
            throw new IllegalStateException("Can't initialize twice");
        }
        this.x();
        this.p.F();
        // The flag is set only after x() and F() both return, so if either throws the object stays
        // uninitialized and R() can be called again.
        this.a = true;
    }
    
    protected abstract void x();
}
