/*
 * Server reply listing open surveys; each survey needs both an id and a title.
 */
package com.ralsalio.gamekit.entities

import kotlinx.serialization.Serializable

/** The surveys open to the signed-in player. */
@Serializable
data class SurveyList(
    val surveys: List<Survey>
) {
    @Serializable
    data class Survey(val id: String, val title: String)
}
