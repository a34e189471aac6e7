/*
 * Test on one view, writable as a lambda.
 */
package views

import android.view.View

fun interface ViewMatcher {
    fun matches(view: View): Boolean
}
