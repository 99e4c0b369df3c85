package com.teldarel.app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.teldarel.app.data.CryptoInvoice
import com.teldarel.app.data.CryptoPaymentOptions
import com.teldarel.app.ui.theme.LmaoOrange
import com.teldarel.app.ui.theme.Muted
import com.teldarel.app.ui.theme.SurfaceDark
import com.teldarel.app.ui.theme.SurfaceRaised
import com.teldarel.app.ui.theme.White

/**
 * Premium for crypto: product, network and token choice, then the invoice with its wallet link and
 * the transaction check. A new invoice replaces the shown one.
 */
@Composable
fun PremiumDialog(
    options: CryptoPaymentOptions?,
    invoice: CryptoInvoice?,
    loading: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onCreateInvoice: (network: String, token: String, productId: String) -> Unit,
    onConfirm: (CryptoInvoice, String) -> Unit,
    onError: (String) -> Unit,
) {
    var productId by rememberSaveable { mutableStateOf<String?>(null) }
    var networkId by rememberSaveable { mutableStateOf<String?>(null) }
    var tokenId by rememberSaveable { mutableStateOf<String?>(null) }
    var hash by rememberSaveable { mutableStateOf("") }
    val context = LocalContext.current
    val buttonModifier = Modifier.fillMaxWidth().padding(top = 12.dp)
    // Until the user picks, the first product, available network and token are chosen.
    val product = options?.products?.let { list -> list.find { it.id == productId } ?: list.firstOrNull() }
    val networks = options?.networks.orEmpty().filter { it.available }
    val network = networks.find { it.id == networkId } ?: networks.firstOrNull()
    val token = network?.tokens?.let { list -> list.find { it.id == tokenId } ?: list.firstOrNull() }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("ЗАКРЫТЬ") } },
        title = {
            Column {
                Text("PREMIUM", color = LmaoOrange, fontSize = 11.sp, fontWeight = FontWeight.Black)
                Text("Оплата криптовалютой", fontSize = 22.sp, fontWeight = FontWeight.Black)
            }
        },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                options?.products?.forEach {
                    Choice(
                        it.name,
                        "${it.priceUsd} USD · ${it.priceRub} ₽" + if (it.savingsPercent > 0) " · −${it.savingsPercent}%" else "",
                        it.id == product?.id,
                    ) { productId = it.id }
                }
                if (networks.isNotEmpty()) SectionLabel("СЕТЬ")
                networks.forEach { Choice(it.name, null, it.id == network?.id) { networkId = it.id } }
                if (network != null) {
                    SectionLabel("ТОКЕН")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        network.tokens.forEach { Choice(it.symbol, null, it.id == token?.id, Modifier.weight(1f)) { tokenId = it.id } }
                    }
                }
                AccountButton("СОЗДАТЬ СЧЁТ", !loading && product != null && token != null, buttonModifier) {
                    onCreateInvoice(network!!.id, token!!.id, product!!.id)
                }
                if (invoice != null) {
                    InvoiceCard(invoice)
                    AccountButton("ОТКРЫТЬ КОШЕЛЁК", true, buttonModifier) {
                        try {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(invoice.walletUri)))
                        } catch (_: ActivityNotFoundException) {
                            onError("Не найден кошелёк для этой ссылки — переведите сумму на адрес вручную")
                        }
                    }
                    OutlinedTextField(
                        hash,
                        { hash = it.trim() },
                        Modifier.fillMaxWidth().padding(top = 10.dp),
                        label = { Text("Hash транзакции") },
                        singleLine = true,
                    )
                    AccountButton("ПРОВЕРИТЬ ОПЛАТУ", !loading && hash.isNotEmpty(), buttonModifier) { onConfirm(invoice, hash) }
                }
                if (loading) Text("Загрузка…", Modifier.padding(top = 10.dp), color = Muted, fontSize = 12.sp)
                errorMessage?.let { Text(it, Modifier.padding(top = 10.dp), color = LmaoOrange, fontSize = 12.sp) }
            }
        },
        shape = RoundedCornerShape(28.dp),
        containerColor = SurfaceDark,
        titleContentColor = White,
        textContentColor = White,
    )
}

@Composable
private fun InvoiceCard(invoice: CryptoInvoice) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 14.dp)
            .border(1.dp, LmaoOrange.copy(alpha = 0.5f), RoundedCornerShape(18.dp))
            .background(LmaoOrange.copy(alpha = 0.08f), RoundedCornerShape(18.dp))
            .padding(14.dp),
    ) {
        Text("Счёт ${invoice.invoiceId}", color = Muted, fontSize = 10.sp)
        Text("${invoice.amount} ${invoice.tokenSymbol}", color = LmaoOrange, fontSize = 24.sp, fontWeight = FontWeight.Black)
        Text("Сеть ${invoice.networkName} · ${invoice.productName}", fontSize = 13.sp)
        Text("Адрес получателя", Modifier.padding(top = 8.dp), color = Muted, fontSize = 11.sp)
        Text(invoice.recipientAddress, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text("Действует до ${invoice.expiresAt.replace("T", " ").take(16)} UTC", Modifier.padding(top = 8.dp), color = Muted, fontSize = 11.sp)
    }
}

@Composable
private fun Choice(text: String, detail: String?, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .border(1.dp, if (selected) LmaoOrange else Color.Transparent, RoundedCornerShape(14.dp))
            .background(SurfaceRaised, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 10.dp),
    ) {
        Text(text, Modifier.weight(1f), fontWeight = FontWeight.Bold)
        detail?.let { Text(it, color = if (selected) LmaoOrange else Muted, fontSize = 12.sp) }
    }
}
