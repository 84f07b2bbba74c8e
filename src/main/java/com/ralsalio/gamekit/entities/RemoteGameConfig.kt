package com.ralsalio.gamekit.entities

import kotlinx.serialization.Serializable

/** The game's settings at the server, fetched at init. */
@Serializable
data class RemoteGameConfig(
    val isSurveyAllowed: Boolean? = null
)
