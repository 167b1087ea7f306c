/*
 * Selects the scale animation run by Animate's AnimateType constructor.
 */
package com.altedor.kt.tools

enum class AnimateType {
    scaleOut,
    scaleIn
}
