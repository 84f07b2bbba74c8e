/*
 * Holds one shared Json configuration, so every encode and decode in the SDK behaves alike.
 */
package com.ralsalio.gamekit.entities

import kotlinx.serialization.json.Json

/**
 * The SDK's one Json instance. Unknown keys are ignored, so newer server or client replies still
 * decode.
 */
object JSON {
    val stableJSON = Json { ignoreUnknownKeys = true }
}
