/*
 * Maps a reply's numeric status code to its meaning; an unlisted code gives null.
 */
package com.ralsalio.gamekit.android.utils.cloud.message

/**
 * The status code of a cloud client's reply.
 */
enum class MessageState(val code: Int) {
    SUCCESS(0),
    CANCEL(1),
    FAILED(2);

    companion object {
        fun getEnumByValue(code: Int): MessageState? = entries.find { it.code == code }
    }
}
