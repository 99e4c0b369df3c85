/*
 * Parses and filters the announcement feed shown to users, and picks localized text for display.
 * parseClientNews validates every entry, even ones it then drops, so one bad entry rejects the
 * whole feed with IllegalArgumentException or a JSON or date parse exception. Titles and bodies go
 * through parseClientNewsLocalized. The result is ordered newest first, and ClientNews.title and
 * ClientNews.body return the text in the requested language, falling back to en.
 */
package com.teldarel.app.data

import java.time.Instant
import org.json.JSONObject

data class ClientNews(
    val id: String,
    val kind: String,
    val publishedAt: String,
    val title: Map<String, String>,
    val body: Map<String, String>,
) {
    /**
     * A missing or blank translation falls back to en; for tr with only en present, the en text is
     * returned.
     */
    fun title(language: String): String = title[language].orEmpty().ifBlank { title["en"].orEmpty() }
    fun body(language: String): String = body[language].orEmpty().ifBlank { body["en"].orEmpty() }
}

fun parseClientNews(payload: String, platform: String = "android", now: Instant = Instant.now()): List<ClientNews> {
    // Caps apply before any entry is read: 128,000 payload characters and 40 announcements.
    if (payload.length > 128_000) throw IllegalArgumentException("invalid_client_news")
    val root = JSONObject(payload)
    if (root.optInt("schemaVersion") != 1) throw IllegalArgumentException("invalid_client_news")
    val list = root.getJSONArray("announcements")
    if (list.length() > 40) throw IllegalArgumentException("invalid_client_news")
    val ids = mutableSetOf<String>()
    return (0 until list.length())
        .mapNotNull { index ->
            val item = list.getJSONObject(index)
            val id = item.getString("id")
            // An id must be 1–80 letters, digits, dots, underscores or hyphens, must not start
            // with update-, and must be unique. A repeated id fails because ids.add returns false.
            if (!id.matches(Regex("[a-zA-Z0-9._-]{1,80}")) || id.startsWith("update-") || !ids.add(id)) {
                throw IllegalArgumentException("invalid_client_news_id")
            }
            // Instant.parse throws on a malformed date, which rejects the whole feed.
            val published = Instant.parse(item.getString("publishedAt"))
            val kind = item.getString("kind")
            if (kind !in listOf("change", "important")) throw IllegalArgumentException("invalid_client_news_item")
            val targets = item.getJSONArray("platforms").let { array -> (0 until array.length()).map(array::getString) }
            // An empty platform list or any platform other than windows or android is invalid.
            if (targets.isEmpty() || !targets.all { it == "windows" || it == "android" }) {
                throw IllegalArgumentException("invalid_client_news_item")
            }
            // Every entry is validated, but only those for this platform that are already published are kept.
            ClientNews(
                id = id,
                kind = kind,
                publishedAt = published.toString(),
                title = parseClientNewsLocalized(item.getJSONObject("title"), 160),
                body = parseClientNewsLocalized(item.getJSONObject("body"), 4_000),
            ).takeIf { platform in targets && !published.isAfter(now) }
        }
        .sortedByDescending { Instant.parse(it.publishedAt) }
}

/**
 * en must be a non-blank string. Only ru, en and tr are kept, and only when they hold strings;
 * other keys are ignored.
 */
private fun parseClientNewsLocalized(value: JSONObject, limit: Int): Map<String, String> {
    if (value.opt("en") !is String || value.getString("en").isBlank()) throw IllegalArgumentException("invalid_client_news_text")
    return listOf("ru", "en", "tr").mapNotNull { language ->
        if (value.opt(language) !is String) null else value.getString(language).also {
            // The length limit is checked before trimming, so surrounding whitespace counts
            // against it. For example, {"en": " Hi ", "de": "x"} yields {en=Hi}.
            if (it.length > limit) throw IllegalArgumentException("invalid_client_news_text")
        }.trim().let { language to it }
    }.toMap()
}
