/*
 * Clears the search by setting the keyword empty; call it from a coroutine.
 */
package com.sydeRo.app

import com.sydeRo.app.ui.MainViewModel

suspend fun clearSearchKeyword(viewModel: MainViewModel) {
    viewModel.setSearchKeyword("")
}
