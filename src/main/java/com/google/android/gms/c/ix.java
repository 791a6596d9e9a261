package com.google.android.gms.c;

import android.content.Context;
import com.google.android.gms.common.internal.af;

public final class ix {
    final Context a;
    
    public ix(Context context) {
        af.a(context);
        // Keeps the application context, so the Context that was passed in is not retained.
        context = context.getApplicationContext();
        af.a(context);
        this.a = context;
    }
}
