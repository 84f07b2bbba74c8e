/*
 * Names each request that can be made of the cloud client. MessageManager.send puts actionName
 * into the message and matches replies on it, so each name must stay identical to what the client
 * expects.
 */
package com.ralsalio.gamekit.android.utils.cloud.message

/**
 * The actions the cloud client answers; [actionName] is sent in SendMessage and echoed in the reply.
 */
enum class MessageAction(val actionName: String) {
    GET_MICRO_DEVICE_INFO("get_micro_device_info"),
    GOOGLE_PAY_GET_PRODUCTS_INFO("google_pay_get_products_info"),
    GOOGLE_PAY("google_pay"),
    GOOGLE_PAY_CONSUME("google_pay_consume"),
    GOOGLE_PAY_ACKNOWLEDGE("google_pay_acknowledge"),
    GOOGLE_PAY_FINISH("google_pay_finish"),
    GOOGLE_LOGIN("google_login"),
    FACEBOOK_LOGIN("facebook_login"),
    FACEBOOK_SHARE("facebook_share"),
    SHOW_GOOGLE_PLAY_APP_DETAIL("show_google_play_app_detail"),
    SHOW_GOOGLE_PLAY_APP_REVIEW("show_google_play_app_review")
}
