/*
 * Room query result joining a Mistake to the Tag and MistakeGroup whose id matches its tagId and
 * groupId.
 */
package com.sydeRo.app.data.db.entities

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Either relation is null when the mistake's id column is null or no row matches.
 */
data class MistakeWithTag(
    @Embedded val mistake: Mistake,
    @Relation(
        parentColumn = "tagId",
        entityColumn = "id"
    )
    val tag: Tag?,
    @Relation(
        parentColumn = "groupId",
        entityColumn = "id"
    )
    val group: MistakeGroup?
)
