/*
 * Platforms ShareKit can share on; platform is the identifier passed to SocialSdk.
 */
package com.ralsalio.gamekit.entities

/**
 * Social platforms. SYSTEM is the Android share sheet: it can share, but has no friends.
 */
enum class SocialPlatform(val platform: String) {
    FACEBOOK("facebook"),
    VK("vk"),
    SYSTEM("system")
}
