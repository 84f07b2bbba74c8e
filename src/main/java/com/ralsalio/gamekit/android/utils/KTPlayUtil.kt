/*
 * Empty implementation of KTPlayInterface, which declares no members.
 */
package com.ralsalio.gamekit.android.utils

import com.ralsalio.gamekit.utils.KTPlayInterface

class KTPlayUtil : KTPlayInterface
