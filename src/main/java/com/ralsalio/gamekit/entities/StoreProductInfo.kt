package com.ralsalio.gamekit.entities

/** A product as the store shows it: its price is the store's formatted price. */
data class StoreProductInfo(
    val productId: String,
    val price: String,
    val title: String
)
