/*
 * Slides a sheet of content into a host ViewGroup and slides it away again, running callbacks at
 * each end. show and showMax add a wrapper that swallows clicks, inflate a normal or max content
 * layout, let the caller fill it, attach it and animate it to translationY 0. hide and replace
 * find the wrapper by id, slide the content 1000dp down, and remove the wrapper when that
 * animation ends. isStartHide records whether a hide has begun, and onHideAction is a hook that
 * hide consumes once.
 */
package com.altedor.repodownload

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.altedor.kt.tools.Tools

class BottomSheet(val container: ViewGroup) {
    private val inflater = LayoutInflater.from(container.context)
    /**
     * Starts true, so isHiding reports true before the first show.
     */
    private var isStartHide = true

    var isWork = false
    private var onHideAction: (() -> Unit)? = null

    fun setOnHideAction(onHideAction: (() -> Unit)?) {
        this.onHideAction = onHideAction
    }

    private fun showView(onInflate: (container: ViewGroup) -> Unit) {
        synchronized(this) {
            val wrapper =
                inflater.inflate(R.layout.bottom_sheet, container, false) as ViewGroup
            // Swallow clicks so they don't reach the views underneath
            wrapper.setOnClickListener { }
            container.addView(wrapper)

            val contentView = inflater.inflate(
                R.layout.bottom_sheet_content, wrapper, false
            ) as ViewGroup
            // The content also swallows clicks, so taps inside the sheet do not reach the wrapper.
            contentView.setOnClickListener { }
            // The caller fills the content before it is attached to the wrapper and before the
            // animation starts.
            onInflate(contentView)
            wrapper.addView(contentView)

            contentView.animate().apply {
                duration = 80
                translationY(0f)
                start()
            }
        }
    }

    private fun showViewMax(onInflate: (container: ViewGroup) -> Unit) {
        synchronized(this) {
            val wrapper =
                inflater.inflate(R.layout.bottom_sheet, container, false) as ViewGroup
            // Swallow clicks so they don't reach the views underneath
            wrapper.setOnClickListener { }
            container.addView(wrapper)

            val contentView = inflater.inflate(
                R.layout.bottom_sheet_content_max, wrapper, false
            ) as ViewGroup
            contentView.setOnClickListener { }
            onInflate(contentView)
            wrapper.addView(contentView)

            contentView.animate().apply {
                duration = 80
                translationY(0f)
                start()
            }
        }
    }

    private fun removeView(onHide: () -> Unit) {
        synchronized(this) {
            // With no sheet present, onHide runs at once, so replace then just shows the new
            // content.
            if (container.findViewById<View>(R.id.bottom_sheet) != null) {
                val wrapper = container.findViewById<ViewGroup>(R.id.bottom_sheet)
                wrapper.findViewById<ViewGroup>(R.id.bottom_sheet_content).animate()
                    .apply {
                        duration = 200
                        translationY(Tools.dpToPx(1000).toFloat())
                        start()

                        // The wrapper is removed and onHide runs only when the slide-out animation
                        // ends, not when it starts.
                        setListener(AnimListner2 {
                            container.removeView(wrapper)
                            onHide()
                        })
                    }
            } else onHide()
        }
    }

    fun isHiding() = isStartHide

    /**
     * The flag flips at once, before the slide-out animation finishes. The action set with
     * setOnHideAction runs once, here; onHide runs when the sheet is gone.
     */
    fun hide(onHide: (container: ViewGroup) -> Unit) {
        isStartHide = true
        onHideAction?.invoke()
        onHideAction = null
        removeView { onHide(container) }
    }

    fun show(onshow: (container: ViewGroup) -> Unit) {
        isStartHide = false
        showView(onshow)
    }

    fun showMax(onshow: (container: ViewGroup) -> Unit) {
        isStartHide = false
        showViewMax(onshow)
    }


    /**
     * The old sheet is fully gone before the new one is shown; unlike hide, this does not run
     * onHideAction.
     */
    fun replace(onshow: (container: ViewGroup) -> Unit) {
        removeView { show(onshow) }
    }

    fun replaceMax(onshow: (container: ViewGroup) -> Unit) {
        removeView { showMax(onshow) }
    }

    /**
     * Wraps a callback so it runs only on animation end; other animator events are ignored.
     */
    inner class AnimListner2(val action: () -> Unit) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            super.onAnimationEnd(animation)
            action()
        }
    }
}
