package com.ralsalio.gamekit.payment.exceptions

/** The server could not confirm that the purchase was delivered. */
class CheckDeliveryResultFailReason(msg: String? = null) : Throwable(msg)
