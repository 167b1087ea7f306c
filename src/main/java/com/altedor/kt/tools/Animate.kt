/*
 * Runs one view animation, chosen by constructor: a scale change by AnimateType or a horizontal
 * move through TransX. Each constructor stores the work in the animation lambda and runs it at
 * once unless startAnimation is false, in which case start() runs it later.
 */
package com.altedor.kt.tools

import android.view.View

class Animate(private val view: View,
              private val time: Long = 200L,
              private var startAnimation: Boolean = true) {
    private var animation: () -> Unit = { }
    /**
     * Holds the TransX from the translation constructor; the AnimateType constructor leaves it a
     * bare Any.
     */
    private var obj: Any = Any()

    constructor(type: AnimateType,
                view: View,
                time: Long = 200L,
                startAnimation: Boolean = true): this(view, time, startAnimation) {
        // The lambda reads the property that start() sets, so a deferred animation can be started.
        animation = {
            if (this.startAnimation) {
                when (type) {
                    AnimateType.scaleOut -> ScaleOut()
                    AnimateType.scaleIn -> ScaleIn()
                }
            } else throw IllegalStateException()
        }
        if (startAnimation) animation.invoke()
    }

        constructor(view: View,
                    time: Long = 200L,
        startAnimation: Boolean = true,
        translationX: Float = 0F,
        reflect: Boolean = false): this(view, time, startAnimation) {
        val x = TransX(translationX, reflect)
        obj = x
        animation = { x.animate() }
        if (startAnimation) animation.invoke()
    }

    fun start() = apply {
        startAnimation = true
        animation.invoke()
    }

    /**
     * Snaps the view to scale 0, then animates both axes back to 1 over time ms; ScaleIn runs the
     * reverse.
     */
    private inner class ScaleOut {
        init {
            view.scaleX = 0F
            view.scaleY = 0F

            view.animate().apply {
                scaleY(1F)
                scaleX(1F)
                duration = time
                start()
            }
        }
    }

    private inner class ScaleIn {
        init {
            view.scaleX = 1F
            view.scaleY = 1F

            view.animate().apply {
                scaleY(0F)
                scaleX(0F)
                duration = time
                start()
            }
        }
    }

    inner class TransX(val x: Float, val reflect: Boolean) {
        private var state = true

        /**
         * With x = 50 and reflect, successive calls move the view to 50, -50, 50; state() is true
         * right after a move to +x.
         */
        fun state() = !state

        fun animate() {
            view.animate().apply {
                // When reflecting, the direction alternates on every call
                translationX(if (reflect) {
                    if (state) {
                        state = false
                        x
                    } else {
                        state = true
                        x * -1
                    }
                } else x)
                duration = time
                start()
            }
        }

        /**
         * Restarts through the outer start(), which reruns this TransX, and returns the same
         * TransX held in obj.
         */
        fun start() = this@Animate.start().to<TransX>()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> to(): T = obj as T
}
