/*
 * Pairs a list of mistakes with a Long sort key.
 */
package com.sydeRo.app.ui.list

import com.sydeRo.app.data.db.entities.MistakeWithTag

data class ViewerBlock(
    val sortKey: Long,
    val items: List<MistakeWithTag>,
)
