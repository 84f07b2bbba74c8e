package com.ralsalio.gamekit.entities

/** A friend of the player on a social platform. */
data class Friend(
    val id: String,
    val name: String
)
