/*
 * Languages for the SDK's own texts. lang is the locale code that LanguageUtil applies, and an
 * unknown code such as "de" falls back to EN.
 */
package com.ralsalio.gamekit.globals

/**
 * The languages the SDK's own texts exist in, with their locale codes.
 */
enum class Language(val lang: String) {
    EN("en"),
    RU("ru");

    companion object {
        /** The language of a locale code such as "ru"; English for a code the SDK does not know. */
        fun getEnumByValue(value: String): Language = entries.find { it.lang == value } ?: EN
    }
}
