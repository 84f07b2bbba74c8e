package com.ralsalio.gamekit.payment.exceptions

/** The player cancelled the operation. */
class OperationCancelReason(msg: String? = null) : Throwable(msg)
