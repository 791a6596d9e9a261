/*
 * Holds the application context of the Context it is given, failing a precondition check if either
 * the given context or its application context is null.
 */
package com.google.android.gms.c;

import android.content.Context;
import com.google.android.gms.common.internal.Preconditions;

public final class ix {
    final Context a;
    
    public ix(Context context) {
        Preconditions.checkNotNull(context);
        context = context.getApplicationContext();
        Preconditions.checkNotNull(context);
        this.a = context;
    }
}
