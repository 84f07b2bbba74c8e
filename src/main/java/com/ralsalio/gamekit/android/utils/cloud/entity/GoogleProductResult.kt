/*
 * Decodes a payload whose products array holds GoogleProduct entries.
 */
package com.ralsalio.gamekit.android.utils.cloud.entity

import kotlinx.serialization.Serializable

@Serializable
data class GoogleProductResult(
    val products: List<GoogleProduct>
)
