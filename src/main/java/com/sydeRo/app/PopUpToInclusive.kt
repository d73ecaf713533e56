/*
 * Makes popUpTo inclusive, so its target destination is popped too.
 */
package com.sydeRo.app

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = true
    }
}
