/*
 * Identifies one token choice by its id and symbol.
 */
package com.teldarel.app.data

data class CryptoTokenOption(
    val id: String,
    val symbol: String,
)
