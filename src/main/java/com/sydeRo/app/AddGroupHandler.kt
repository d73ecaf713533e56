/*
 * Exposes MainViewModel.addGroup as a callback; desc may be null.
 */
package com.sydeRo.app

import com.sydeRo.app.ui.MainViewModel

fun addGroupHandler(viewModel: MainViewModel): (String, String?) -> Unit {
    return { name: String, desc: String? ->
        viewModel.addGroup(name, desc)
    }
}
