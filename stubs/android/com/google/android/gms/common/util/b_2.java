// Stand-in for a gms common.util type (shortened name, not identifiable from callers): return type of the measurement accessor iv.l().
package com.google.android.gms.common.util;

public interface b_2 {
}
