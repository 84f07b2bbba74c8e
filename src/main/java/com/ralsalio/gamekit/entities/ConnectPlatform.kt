/*
 * Account platforms a player can link, each with a lowercase identifier string.
 */
package com.ralsalio.gamekit.entities

/** Platforms a player's account can be connected to. */
enum class ConnectPlatform(val platform: String) {
    GOOGLE("google"),
    FACEBOOK("facebook"),
    VK("vk")
}
