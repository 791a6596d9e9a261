// Stand-in for a measurement-service type (gms internals, not served) that the first-commit com/google/android/gms/c/* files call: the app component they run on.
package com.google.android.gms.c;

import android.content.Context;
import com.google.android.gms.common.util.b_2;

interface hy {
    static void D() {
    }

    void G();

    void F();

    void a(iw component);

    void a(fu event);

    void b(fu event);

    void a(fx property);

    void b(fx property);

    void a(fx property, fu event);

    void b(fx property, fu event);

    void a(gm property, fu event);

    void a(gm property, String name);

    byte[] b(gm property, String name);

    void a(kv config, fu event);

    void b(kv config, fu event);

    fz d();

    hj e();

    gy f();

    ht h();

    kn i();

    hs j();

    iy l();

    ky o();

    gw p();

    ga q();

    gu r();

    Context t();

    b_2 u();

    jm v();

    jq w();

    gg x();

    gt y();

    fw z();

    fp A();
}
