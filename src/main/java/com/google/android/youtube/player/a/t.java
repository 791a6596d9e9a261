/*
 * Adapts the YouTubePlayer interface onto the object held in b by forwarding each call, mostly one
 * to one, with arguments and return values passed through unchanged. Every RemoteException from a
 * forwarded call is passed to a new r and thrown. No method here declares throws, so r has to be
 * unchecked, and callers never see checked remote errors. Only b(boolean), and the a() that calls
 * it, also touch the connection client in a, and there the order of the three calls matters.
 */
package com.google.android.youtube.player.a;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;

public final class t implements com.google.android.youtube.player.YouTubePlayer {
    /**
     * Used only by b(boolean), which passes it the flag and then calls d(); every other method
     * forwards to b alone.
     */
    private d_2 a;
    private f b;

    /**
     * Each argument goes through b_2.a together with a message naming it, and what that call
     * returns is what gets stored.
     */
    public t(d_2 connectionClient, f embeddedPlayer) {
        this.a = com.google.android.youtube.player.a.b_2.a(connectionClient, "connectionClient cannot be null");
        this.b = com.google.android.youtube.player.a.b_2.a(embeddedPlayer, "embeddedPlayer cannot be null");
    }

    /**
     * Same as b(true): the flag reaches both the player and the connection client before d() runs.
     */
    @Override
    public final void a() {
        b(true);
    }

    @Override
    public final void a(int value) {
        try {
            this.b.c(value);
            return;
        } catch (RemoteException e) {
            throw new r(e);
        }
    }

    public final void a(Configuration configuration) {
        try {
            this.b.a(configuration);
            return;
        } catch (RemoteException e) {
            throw new r(e);
        }
    }

    @Override
    public final void setOnFullscreenListener(final com.google.android.youtube.player.YouTubePlayer.a_2 listener) {
        try {
            // The callback is wrapped in a g.a_2 whose a(boolean) forwards the flag to
            // onFullscreen. A null listener is not checked here and would only fail when the
            // callback fires.
            this.b.a(new g.a_2() {
                @Override
                public final void a(boolean flag) {
                    listener.onFullscreen(flag);
                }
            });
            return;
        } catch (RemoteException e) {
            throw new r(e);
        }
    }

    @Override
    public final void a(String text, int value) {
        try {
            this.b.b(text, value);
            return;
        } catch (RemoteException e) {
            throw new r(e);
        }
    }

    @Override
    public final void a(boolean flag) {
        try {
            this.b.b(flag);
            return;
        } catch (RemoteException e) {
            throw new r(e);
        }
    }

    public final boolean a(int keyCode, KeyEvent event) {
        try {
            boolean result = this.b.a(keyCode, event);
            return result;
        } catch (RemoteException e) {
            throw new r(e);
        }
    }

    public final boolean a(Bundle bundle) {
        try {
            boolean result = this.b.a(bundle);
            return result;
        } catch (RemoteException e) {
            throw new r(e);
        }
    }

    /**
     * Order matters: the player gets the flag first, then the connection client. If the player
     * call throws, the client call is skipped. If either throws, d() on the client never runs,
     * because the wrapping exception leaves the method before it.
     */
    public final void b(boolean flag) {
        try {
            this.b.a(flag);
            this.a.a(flag);
        } catch (RemoteException e) {
            throw new r(e);
        }
        this.a.d();
    }

    @Override
    public final boolean b() {
        try {
            boolean result = this.b.c();
            return result;
        } catch (RemoteException e) {
            throw new r(e);
        }
    }

    public final boolean b(int keyCode, KeyEvent event) {
        try {
            boolean result = this.b.b(keyCode, event);
            return result;
        } catch (RemoteException e) {
            throw new r(e);
        }
    }

    @Override
    public final int c() {
        try {
            int i = this.b.h();
            return i;
        } catch (RemoteException e) {
            throw new r(e);
        }
    }

    public final void c(boolean flag) {
        try {
            this.b.e(flag);
            return;
        } catch (RemoteException e) {
            throw new r(e);
        }
    }

    /**
     * The value from s() is unwrapped by w.a and cast to View, so a non-View result fails with
     * ClassCastException rather than r.
     */
    public final View d() {
        try {
            View view = (View) w.a(this.b.s());
            return view;
        } catch (RemoteException e) {
            throw new r(e);
        }
    }

    public final void e() {
        try {
            this.b.m();
            return;
        } catch (RemoteException e) {
            throw new r(e);
        }
    }

    public final void f() {
        try {
            this.b.n();
            return;
        } catch (RemoteException e) {
            throw new r(e);
        }
    }

    public final void g() {
        try {
            this.b.o();
            return;
        } catch (RemoteException e) {
            throw new r(e);
        }
    }

    public final void h() {
        try {
            this.b.p();
            return;
        } catch (RemoteException e) {
            throw new r(e);
        }
    }

    public final void i() {
        try {
            this.b.q();
            return;
        } catch (RemoteException e) {
            throw new r(e);
        }
    }

    public final void j() {
        try {
            this.b.l();
            return;
        } catch (RemoteException e) {
            throw new r(e);
        }
    }

    public final Bundle k() {
        try {
            Bundle bundle = this.b.r();
            return bundle;
        } catch (RemoteException e) {
            throw new r(e);
        }
    }
}
