/*
 * Checks parseClientNews and ClientNewsStore. The parser keeps the items for one platform, android
 * unless another is given, that are published no later than now. It sorts them newest first, trims
 * titles and bodies and falls back to English; one invalid item makes it throw for the whole feed.
 * The store loads the feed saved under "feed" in the client_news_v1 preferences and falls back to
 * the bundled feed when that is missing or unreadable. It also keeps a growing set of read ids.
 */
package com.teldarel.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientNewsTest {
    /**
     * now is fixed, so the item one second after it is still unpublished.
     */
    private val now = Instant.parse("2026-03-01T00:00:00Z")

    private fun item(
        id: String, publishedAt: String = "2026-01-01T00:00:00Z", platforms: List<String> = listOf("android"),
        kind: String = "change", title: JSONObject = JSONObject().put("en", "T"), body: JSONObject = JSONObject().put("en", "B"),
    ) = JSONObject().put("id", id).put("kind", kind).put("publishedAt", publishedAt)
        .put("platforms", JSONArray(platforms)).put("title", title).put("body", body)

    private fun feed(vararg items: JSONObject) =
        JSONObject().put("schemaVersion", 1).put("announcements", JSONArray(items.toList())).toString()

    @Test
    fun feedKeepsPublishedEntriesForThePlatformNewestFirstWithEnglishFallback() {
        val payload = feed(
            item("old", title = JSONObject().put("en", "Old").put("ru", " Старое "), body = JSONObject().put("en", "Body").put("ru", "  ")),
            item("both", "2026-02-01T00:00:00Z", listOf("windows", "android"), kind = "important"),
            item("later", "2026-02-01T00:00:00.500Z"),
            item("windows", "2026-01-15T00:00:00Z", listOf("windows")),
            item("future", "2026-03-01T00:00:01Z"),
        )
        // later leads both by half a second; windows and future are dropped.
        assertEquals(listOf("later", "both", "old"), parseClientNews(payload, now = now).map { it.id })
        assertEquals(listOf("both", "windows"), parseClientNews(payload, "windows", now).map { it.id })

        val old = parseClientNews(payload, now = now).last()
        // The Russian title is trimmed; the Russian body is blank, so English is used, as it is
        // for "tr", which has no text at all.
        assertEquals("Старое", old.title("ru"))
        assertEquals("Old", old.title("tr"))
        assertEquals("Body", old.body("ru"))
    }

    @Test
    fun anyMalformedEntryRefusesTheWholeFeed() {
        // Refused in turn: an id with a space, the id update-0.5.0 on a windows-only item, a
        // repeated id, an unknown kind, an unknown platform and a title without English.
        val refusals = listOf(
            feed(item("bad id")) to "invalid_client_news_id",
            feed(item("update-0.5.0", platforms = listOf("windows"))) to "invalid_client_news_id",
            feed(item("a"), item("a")) to "invalid_client_news_id",
            feed(item("a", kind = "news")) to "invalid_client_news_item",
            feed(item("a", platforms = listOf("android", "ios"))) to "invalid_client_news_item",
            feed(item("a", title = JSONObject().put("ru", "Только ru"))) to "invalid_client_news_text",
        )
        for ((payload, message) in refusals) {
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { parseClientNews(payload, now = now) }.message)
        }
    }

    @Test
    fun storeFallsBackToBundledFeedAndAccumulatesReadIds() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val preferences = context.getSharedPreferences("client_news_v1", Context.MODE_PRIVATE)
        val store = ClientNewsStore(context)
        val bundled = listOf("android-0.4.12", "welcome-2026")
        assertEquals(bundled, store.load().map { it.id })

        preferences.edit().putString("feed", feed(item("stored"))).commit()
        assertEquals(listOf("stored"), store.load().map { it.id })
        // A truncated stored feed does not make load throw; the bundled feed comes back instead.
        preferences.edit().putString("feed", "{\"schemaVersion\":1,").commit()
        assertEquals(bundled, store.load().map { it.id })

        store.markRead(listOf("a"))
        // markRead returns the whole set so far, and a new store instance reads the same set back
        // from preferences.
        assertEquals(setOf("a", "b"), store.markRead(listOf("b")))
        assertEquals(setOf("a", "b"), ClientNewsStore(context).readIds())
    }
}
