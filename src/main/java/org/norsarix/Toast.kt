/*
 * Extension on Context that shows the message as a short toast.
 */
package org.norsarix

import android.content.Context
import android.widget.Toast

fun Context.showToast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
