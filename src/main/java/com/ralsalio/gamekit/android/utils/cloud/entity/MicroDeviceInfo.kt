package com.ralsalio.gamekit.android.utils.cloud.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The device the cloud client runs on, as it answers GET_MICRO_DEVICE_INFO.
 */
@Serializable
data class MicroDeviceInfo(
    @SerialName("device_id")
    val deviceId: String,
    val model: String,
    @SerialName("os_version")
    val osVersion: String
)
