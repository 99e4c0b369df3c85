/*
 * Drives XrayConnectionAttempts with a connect step that records each transport mode tried and
 * throws for the modes marked as failing, to check the auto fallback and its memory of the mode
 * that last worked.
 */
package com.teldarel.app.vpn

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class XrayConnectionAttemptsTest {
    @Test
    fun autoFallsBackAndRemembersTheModeThatConnected() = runBlocking {
        val attempts = XrayConnectionAttempts()
        val tried = mutableListOf<String>()
        suspend fun connect(mode: String, failing: Set<String>) = runCatching {
            tried.clear()
            attempts.connect(mode) { tried += it; if (it in failing) throw IllegalStateException("$it down") }
        }.exceptionOrNull()

        // Auto tries main first and falls back to backup, and the call as a whole succeeds.
        assertEquals(null, connect("auto", setOf("main")))
        assertEquals(listOf("main", "backup"), tried)
        // Because backup worked last, auto now starts with it.
        connect("auto", emptySet())
        assertEquals(listOf("backup"), tried)

        assertEquals("main down", connect("main", setOf("main"))?.message)
        assertEquals(listOf("main"), tried)
        // When every mode fails, the error of the last one tried is thrown.
        assertEquals("main down", connect("auto", setOf("main", "backup"))?.message)
        assertEquals(listOf("backup", "main"), tried)

        // An unknown mode is refused before any attempt is made.
        val unknown = connect("fast", emptySet())
        assertEquals(IllegalArgumentException::class.java, unknown?.javaClass)
        assertEquals("Unknown Xray transport mode", unknown?.message)
        assertEquals(emptyList<String>(), tried)
    }
}
