package com.ralsalio.gamekit.android.utils.consent

/**
 * The consent the game collected, given to initialize.
 *
 * @property isUnderAgeOfConsent When true, ads are requested without personalisation.
 */
class ConsentConfig(val isUnderAgeOfConsent: Boolean = false)
