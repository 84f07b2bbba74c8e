/*
 * Kinds of agreement page; each type string names the page to open.
 */
package com.ralsalio.gamekit.entities

/** The agreements the SDK can show; [type] names the page. */
enum class AgreementType(val type: String) {
    TERMS("terms"),
    PRIVACY("privacy")
}
