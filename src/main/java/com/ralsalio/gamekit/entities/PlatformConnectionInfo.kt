package com.ralsalio.gamekit.entities

import kotlinx.serialization.Serializable

/** A platform account connected to the player. */
@Serializable
data class PlatformConnectionInfo(
    val platform: RevealedPlatform,
    val accountId: String
)
