package com.ralsalio.gamekit.utils

/** Interfaces for other SDK interactions; none are offered yet. */
interface KTPlayInterface
