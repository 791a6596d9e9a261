/*
 * Carries the weak reference that doAsync tasks and runIfAlive read.
 */
package org.norsarix

import java.lang.ref.WeakReference

class WeakHolder<T>(
        val weakRef: WeakReference<T>
) {
}
