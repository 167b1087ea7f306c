/*
 * Builds a toggle switch that inflates a layout into the container, slides its inner button with
 * an Animate.TransX and swaps the widget's background between two drawables. The animation's
 * state(), read after each start(), serves as the switch's on/off state. Clicks on either the
 * widget or the button go through toggleState, which calls the stored callback.
 */
package com.altedor.kt.tools

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.altedor.repodownload.R

class SwitchButton(val inflater: LayoutInflater, container: ViewGroup, initialState:Boolean = false, onChange:(Boolean, SwitchButton)->Unit) {

    private val widget: View
    private val button: View
    private val animation: Animate.TransX
    private var mOnChange:(Boolean, SwitchButton)->Unit = onChange

    init {
        widget = inflater.inflate(R.layout.switch_widget,container,false)
        button = widget.findViewById(R.id.button)
        animation = Animate(button,150,false, Tools.dpToPx(15).toFloat(),true).to()
        container.addView(widget)
        setOnChangeState(onChange)

        // Runs once to move the button to the on position, and no callback fires during setup.
        if(initialState) animation.start()

        changeBack(initialState)
    }

    private fun changeBack(state: Boolean){
        if (state) {
            widget.setBackground(ContextCompat.getDrawable(inflater.context, R.drawable.circle_border_background2))
        } else {
            widget.setBackground(ContextCompat.getDrawable(inflater.context, R.drawable.circle_border_background4))
        }
    }

    fun setOnChangeState(onChange: (Boolean, SwitchButton)->Unit){
        mOnChange = onChange
        widget.setOnClickListener {
            toggleState()
        }

        button.setOnClickListener {
            toggleState()
        }
    }

    fun toggleState() {
        animation.start()
        changeBack(animation.state())
        mOnChange.invoke(animation.state(),this)
    }

    fun toggleState(state: Boolean) {
        // Acts only when the state differs, so repeated calls don't fire the callback again.
        if(state != animation.state()) {
            animation.start()
            changeBack(state)
            mOnChange.invoke(state,this)
        }
    }

    /**
     * Moves the button and fires the callback but leaves the background as it is.
     */
    fun toggleStateWithoutAction(state: Boolean){
        if(state != animation.state()) {
            animation.start()
            mOnChange.invoke(state,this)
        }
    }

}
