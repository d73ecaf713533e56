/*
 * Private no-op callback taking tagged mistakes plus a Long, ignoring both.
 */
package com.sydeRo.app.ui.list

import com.sydeRo.app.data.db.entities.MistakeWithTag

private val MistakeListScreenLongListCallback: (List<MistakeWithTag>, Long) -> Unit =
    { _, _ -> }
