package com.ralsalio.gamekit.payment.exceptions

/** The operation failed for a reason the SDK does not tell apart. */
class UnknownReason(msg: String? = null) : Throwable(msg)
