/*
 * Fixed release name and numeric code of the SDK itself.
 */
package com.ralsalio.gamekit.entities

/** The SDK's own release. */
object SdkReleaseInfo {
    const val versionName = "1.0.0"
    const val versionCode = 100
}
