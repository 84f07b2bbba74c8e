package com.ralsalio.gamekit.utils

/** Tells which optional modules of the SDK the game was built with. */
interface PlugInterface {
    /** Whether the rewarded-ad module (support.AdmobUtil) is present. */
    fun isAdmobAvailable(): Boolean

    /** Whether the cloud game's store module (support.CloudGoogleBilling) is present. */
    fun isCloudBillingAvailable(): Boolean
}
