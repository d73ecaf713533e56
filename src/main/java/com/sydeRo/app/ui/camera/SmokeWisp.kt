/*
 * Holds seven immutable float values in a data class visible only within this file.
 */
package com.sydeRo.app.ui.camera

private data class SmokeWisp(
    val xBias: Float,
    val amplitude: Float,
    val frequency: Float,
    val phase: Float,
    val speed: Float,
    val size: Float,
    val startDelay: Float
)
