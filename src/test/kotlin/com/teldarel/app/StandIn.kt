package com.teldarel.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The test-only calls of the control API stand-in (stubs/server), which the app never makes.
 */
object StandIn {
    const val ADMIN_EMAIL = "support@lmao.example"
    const val ADMIN_PASSWORD = "support-pass"

    /**
     * Throws IllegalStateException for any non-2xx status. A body, when given, is sent as JSON
     * text, and the reply must be a JSON object.
     */
    private fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val connection = URL("${BuildConfig.CONTROL_API_BASE_URL}$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Checked before reading, since inputStream throws for error statuses and the message
        // would lose the path.
        check(connection.responseCode in 200..299) { "stand-in $path: ${connection.responseCode}" }
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    }

    /** What Google's reward callback would do: two hours of VPN for the session. */
    fun grantRewardedAd(sessionId: String) {
        call("POST", "/stand-in/rewarded-grants", JSONObject().put("sessionId", sessionId))
    }

    fun markInvoicePaid(invoiceId: String, transactionHash: String) {
        call("POST", "/stand-in/invoices/$invoiceId/paid", JSONObject().put("transactionHash", transactionHash))
    }

    /**
     * The public key that transport policies are verified with, as passed to
     * TransportPolicyVerifier.verify.
     */
    fun transportPolicyKey(): String = call("GET", "/stand-in/transport-policy-key").getString("publicKey")
}
