/*
 * Builds a slide-in side panel from the side_view layout, fills it with the app's download size
 * and count, and adds it to the given container. The panel animates to translationX 0 over 150 ms
 * when it is created. Tapping the root view, or the about entry, slides the panel left and then
 * removes the inflated view from the container once the animation ends.
 */
package com.altedor.repodownload

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.altedor.kt.tools.DialogHelper3
import com.altedor.kt.tools.Tools
import com.altedor.tools.BytesTools

class SideMenu (val app: Main, val container: ViewGroup){

    private val view: View = app.layoutInflater.inflate(R.layout.side_view, container, false)
    private val sideView: ViewGroup = view.findViewById(R.id.side_view)


    init {
        // Labels and the about handler are set before the view is attached, so the panel never
        // shows unfilled text.
        SideViewActions()
        container.addView(view)
        with(sideView.animate()) {
            duration = 150
            translationX(0f)
            start()
        }
        view.setOnClickListener { hide() }
    }

    fun hide() {
        with(sideView.animate()){
            duration = 150
            // Moves the panel left by the pixel value Tools.dpToPx gives for 300, which takes it
            // out of view.
            translationX((-1 * Tools.dpToPx(300)).toFloat())
            setListener(OnHideAnimatorListener(view, container))
            start()
        }
    }

    private inner class SideViewActions {
        init {
            sideView.findViewById<TextView>(R.id.size).text = BytesTools.format(app.downloadsSize)
            sideView.findViewById<TextView>(R.id.downloads).text = app.downloadsCount.toString()
            sideView.findViewById<View>(R.id.about).setOnClickListener {
                hide()
                DialogHelper3(app, R.layout.about_dialog2, { view, dialog ->
                    view.findViewById<TextView>(R.id.app_name).let { it.text = "${it.text} ${Tools.appVersion(app).toLowerCase()}" }
                    view.findViewById<View>(R.id.ok).setOnClickListener { dialog.dismiss() }
                }).show()
            }
        }
    }


    inner class OnHideAnimatorListener(val view: View, val container: ViewGroup) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            super.onAnimationEnd(animation)
            // Detaching only after the slide ends keeps the exit animation visible.
            container.removeView(view)
        }
    }
}
