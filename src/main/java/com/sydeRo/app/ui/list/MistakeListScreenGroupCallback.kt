/*
 * Private no-op callback that takes a group and mistakes, ignoring both.
 */
package com.sydeRo.app.ui.list

import com.sydeRo.app.data.db.entities.MistakeGroup
import com.sydeRo.app.data.db.entities.MistakeWithTag

private val MistakeListScreenGroupCallback: (MistakeGroup, List<MistakeWithTag>) -> Unit =
    { _, _ -> }
