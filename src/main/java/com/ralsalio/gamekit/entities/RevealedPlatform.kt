/*
 * Serial names are lowercase, so the server's "google" decodes to GOOGLE; an unlisted name makes
 * decoding throw.
 */
package com.ralsalio.gamekit.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Platforms the server reports a player connected to. */
@Serializable
enum class RevealedPlatform(val platform: String) {
    @SerialName("google") GOOGLE("google"),
    @SerialName("facebook") FACEBOOK("facebook"),
    @SerialName("vk") VK("vk")
}
