package com.ralsalio.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * A signed-in player.
 *
 * @property id The player's id at the SDK's server.
 * @property platform The platform the player signed in with, such as "guest" or "google".
 * @property sessionToken The session the server gave this sign-in.
 */
@Serializable
data class Player(
    val id: String,
    val platform: String,
    val sessionToken: String
)
