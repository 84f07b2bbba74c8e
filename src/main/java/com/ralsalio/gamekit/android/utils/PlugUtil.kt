/*
 * Detects optional modules by whether their classes can be loaded by name.
 */
package com.ralsalio.gamekit.android.utils

import com.ralsalio.gamekit.utils.PlugInterface

class PlugUtil : PlugInterface {
    override fun isAdmobAvailable() = isPresent("com.ralsalio.gamekit.support.AdmobUtil")

    override fun isCloudBillingAvailable() = isPresent("com.ralsalio.gamekit.support.CloudGoogleBilling")

    /**
     * Any throw from Class.forName counts as absent.
     */
    private fun isPresent(className: String) = runCatching { Class.forName(className) }.isSuccess
}
