/*
 * On click, removes the view held in one reference from the container held in the other; both are
 * read at click time, so later reassignments apply.
 */
package com.altedor.repodownload

import android.view.View
import android.view.ViewGroup
import kotlin.jvm.internal.Ref

internal class PromptRemoveClick(private val container: Ref.ObjectRef<View?>, private val view: Ref.ObjectRef<View?>): View.OnClickListener {
    /**
     * The container reference must hold a ViewGroup when clicked, or the cast throws.
     */
    override fun onClick(v: View?) {
        (container.element as ViewGroup).removeView(view.element)
    }
}
