/*
 * Tries Xray transport modes until the supplied attempt succeeds, and remembers the winning mode
 * so a later auto request tries it first. Cancellation is rethrown at once. Any other exception
 * moves on to the next candidate, and the last failure is rethrown if every candidate fails.
 */
package com.teldarel.app.vpn

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class XrayConnectionAttempts {
    private var lastSuccessfulMode: String? = null

    suspend fun connect(requestedMode: String, attempt: suspend (String) -> Unit) {
        require(requestedMode in setOf("auto", "main", "backup")) { "Unknown Xray transport mode" }
        val candidates = if (requestedMode == "auto") {
            if (lastSuccessfulMode == "backup") listOf("backup", "main") else listOf("main", "backup")
        } else {
            listOf(requestedMode)
        }
        var failure: Exception? = null
        for (mode in candidates) {
            currentCoroutineContext().ensureActive()
            try {
                attempt(mode)
                // Checking again means an attempt that returns after cancellation is not recorded
                // as the successful mode.
                currentCoroutineContext().ensureActive()
                lastSuccessfulMode = mode
                return
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                failure = error
            }
        }
        throw failure ?: IllegalStateException("Xray failed to start")
    }
}
