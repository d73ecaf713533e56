/*
 * Private no-op callback that accepts a tagged-mistake list and ignores it.
 */
package com.sydeRo.app.ui.list

import com.sydeRo.app.data.db.entities.MistakeWithTag

private val MistakeListScreenListCallback: (List<MistakeWithTag>) -> Unit =
    { }
