/*
 * Navigation options that pop the back stack through the camera destination, leaving no camera
 * entry behind.
 */
package com.sydeRo.app

import androidx.navigation.NavOptionsBuilder

internal object GalleryNavOptions : (NavOptionsBuilder) -> kotlin.Unit {
    override fun invoke(builder: androidx.navigation.NavOptionsBuilder) {
        // Inclusive also removes the camera entry itself, so Back cannot return there.
        builder.popUpTo("camera", { inclusive = true })
    }

}
