/*
 * Holds a Facebook login's user id, name and token for kotlinx.serialization.
 */
package com.ralsalio.gamekit.android.utils.cloud.entity

import kotlinx.serialization.Serializable

@Serializable
data class FacebookLoginResult(
    val id: String,
    val name: String,
    val token: String
)
