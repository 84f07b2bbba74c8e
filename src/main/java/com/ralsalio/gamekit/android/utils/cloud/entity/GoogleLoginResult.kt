/*
 * Carries a Google login's id, email and ID token; the token is read from and written to the
 * serialized key id_token.
 */
package com.ralsalio.gamekit.android.utils.cloud.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GoogleLoginResult(
    val id: String,
    val email: String,
    @SerialName("id_token")
    val idToken: String
)
