package com.ralsalio.gamekit.payment.exceptions

/** The server could not verify the store's purchase. */
class VerifyOrderFailReason(msg: String? = null) : Throwable(msg)
