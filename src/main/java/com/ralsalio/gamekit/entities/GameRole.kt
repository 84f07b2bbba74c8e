/*
 * Role record the game reports. All eight fields are required, so JSON missing any of them fails
 * to decode. ServerType serializes by its constant name, NORMAL or TEST.
 */
package com.ralsalio.gamekit.entities

import kotlinx.serialization.Serializable

/** The player's role in the game, as the game reports it with setGameRole. */
@Serializable
data class GameRole(
    val roleID: String,
    val roleName: String,
    val serverID: String,
    val serverName: String,
    val serverType: ServerType,
    val level: Int,
    val vipLevel: Int,
    val coins: Int
) {
    @Serializable
    enum class ServerType {
        NORMAL,
        TEST
    }
}
