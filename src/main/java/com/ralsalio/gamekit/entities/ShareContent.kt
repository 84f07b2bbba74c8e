package com.ralsalio.gamekit.entities

/** Something to share on [platform]: a text, a link and an image (a URL or a file path). */
data class ShareContent(
    val platform: SocialPlatform,
    val text: String? = null,
    val link: String? = null,
    val image: String? = null
)
