/*
 * Wraps MainViewModel.addGroupAndLink as a two-argument lambda, forwarding name and item
 * unchanged.
 */
package com.sydeRo.app

import com.sydeRo.app.data.db.entities.MistakeWithTag
import com.sydeRo.app.ui.MainViewModel

fun addGroupAndLinkHandler(viewModel: MainViewModel): (String, MistakeWithTag) -> Unit {
    return { name: String, item: MistakeWithTag ->
        viewModel.addGroupAndLink(name, item)
    }
}
