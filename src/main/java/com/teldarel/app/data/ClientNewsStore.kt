/*
 * Serves a news feed from private preferences, falling back to a bundled asset, tracks read item
 * ids, and downloads a newer feed. refresh stores a payload only after it parses, which load then
 * returns.
 */
package com.teldarel.app.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClientNewsStore(context: Context) {
    private val preferences = context.getSharedPreferences("client_news_v1", Context.MODE_PRIVATE)
    /**
     * Read once at construction; also the fallback when the stored feed fails to parse.
     */
    private val fallback = context.assets.open("client-news.json").bufferedReader().use { it.readText() }

    fun load(): List<ClientNews> = runCatching {
        parseClientNews(preferences.getString("feed", fallback) ?: fallback)
    }.getOrElse { parseClientNews(fallback) }

    fun readIds(): Set<String> = preferences.getStringSet("read", emptySet()).orEmpty().toSet()

    fun markRead(ids: Collection<String>): Set<String> {
        // Caps the set at 500: 498 stored plus 5 new distinct ids drops 3 from the front.
        val next = (readIds() + ids).toList().takeLast(500).toSet()
        preferences.edit().putStringSet("read", next).apply()
        return next
    }

    suspend fun refresh(): List<ClientNews> = withContext(Dispatchers.IO) {
        val connection = (URL(
            "https://updates.example/client-updates.json?news=android&t=${System.currentTimeMillis()}",
        ).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            useCaches = false
            // A redirect is not followed, so it fails the status check below.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalArgumentException("client_news_http_error")
            val payload = connection.inputStream.bufferedReader().use { reader ->
                val output = StringBuilder()
                val buffer = CharArray(4_096)
                while (true) {
                    val read = reader.read(buffer)
                    if (read == -1) break
                    // 126,000 chars plus a full 4,096 read makes 130,096 and aborts.
                    if (output.length + read > 128_000) throw IllegalArgumentException("invalid_client_news")
                    output.append(buffer, 0, read)
                }
                output.toString()
            }
            parseClientNews(payload).also { preferences.edit().putString("feed", payload).apply() }
        } finally {
            // Runs on success and on every thrown error.
            connection.disconnect()
        }
    }
}
