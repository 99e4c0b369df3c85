package com.teldarel.app.data

/**
 * Fixed crypto payment options for preview; every network is marked unavailable.
 */
object PreviewCryptoPaymentCatalog {
    /**
     * Token ids repeat across networks, so a token is identified by network id plus token id; on
     * arbitrum the usdt id shows as USDT0. Yearly lists 20 percent savings: twelve monthly 250 RUB
     * is 3000, and 2400 is 20 percent less.
     */
    val options = CryptoPaymentOptions(
        priceUsd = "3",
        premiumDays = 30,
        products = listOf(
            PremiumProductOption("monthly", "1 месяц", "3", 250, 30, false, 0),
            PremiumProductOption("yearly", "1 год", "29", 2400, 365, false, 20),
            PremiumProductOption("lifetime", "Навсегда", "54", 4490, null, true, 0),
        ),
        networks = listOf(
            CryptoNetworkOption(
                id = "ethereum",
                name = "Ethereum",
                kind = "evm",
                available = false,
                tokens = listOf(
                    CryptoTokenOption("usdc", "USDC"),
                    CryptoTokenOption("usdt", "USDT"),
                ),
            ),
            CryptoNetworkOption(
                id = "arbitrum",
                name = "Arbitrum One",
                kind = "evm",
                available = false,
                tokens = listOf(
                    CryptoTokenOption("usdc", "USDC"),
                    CryptoTokenOption("usdt", "USDT0"),
                ),
            ),
            CryptoNetworkOption(
                id = "solana",
                name = "Solana",
                kind = "solana",
                available = false,
                tokens = listOf(
                    CryptoTokenOption("usdc", "USDC"),
                    CryptoTokenOption("usdt", "USDT"),
                ),
            ),
            CryptoNetworkOption(
                id = "ton",
                name = "TON",
                kind = "ton",
                available = false,
                tokens = listOf(
                    CryptoTokenOption("usdt", "USDT"),
                ),
            ),
        ),
    )
}
