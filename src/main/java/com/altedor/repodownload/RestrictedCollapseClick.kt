/*
 * On click, replaces the expanded restricted view with a collapsed layout and marks the activity
 * collapsed. The collapsed layout's expand button clears that flag and asks the activity to
 * rebuild the restricted view.
 */
package com.altedor.repodownload

import android.view.View
import android.view.ViewGroup
import com.altedor.repodownload.UrlWebViewActivity2.RestrictedView

internal class RestrictedCollapseClick(private val viewToRemove: ViewGroup, private val restrictedView: RestrictedView): View.OnClickListener {
    override fun onClick(v: View?) {
        val activity = restrictedView.activity
        // Set before the try block, so the flag stays true even if the swap fails, since any error
        // is swallowed.
        activity.isRestricedCollapsed = true
        try{
            activity.container.removeView(viewToRemove)
            // Inflated with attachToRoot false and added explicitly, and kept on restrictedView so
            // it can be looked up below.
            restrictedView.view = activity.layoutInflater.inflate(R.layout.youtube_restricted_container_collapsed, activity.container, false) as ViewGroup
            activity.container.addView(restrictedView.view)

            val collapsed = restrictedView.view!!
            collapsed.findViewById<View>(R.id.expand).setOnClickListener {
                activity.isRestricedCollapsed = false
                activity.updateRestricatedView()
            }

        }catch (t: Throwable){
        }
    }
}
