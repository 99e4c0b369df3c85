package com.teldarel.app.ui

import com.teldarel.app.data.Entitlement

/**
 * One status line for the plan; dates are shown as "yyyy-MM-dd HH:mm UTC", cut from the ISO text
 * as confirmCryptoPayment does.
 */
fun entitlementStatus(entitlement: Entitlement): String = when {
    entitlement.lifetimePremium -> "Premium навсегда"
    !entitlement.vpnAccessActive -> "${entitlement.planName} · VPN недоступен"
    entitlement.premiumUntil != null -> "Premium до ${entitlement.premiumUntil.replace("T", " ").take(16)} UTC"
    entitlement.vpnAccessUntil != null -> "VPN доступен до ${entitlement.vpnAccessUntil.replace("T", " ").take(16)} UTC"
    else -> "VPN доступен"
}
