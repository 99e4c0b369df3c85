/*
 * Checks parseAndroidUpdateManifest, which returns an AppUpdate only for a manifest that names
 * this application id, carries a higher version code and offers a download the device's ABIs can
 * run; otherwise it returns null. A field that breaks a rule throws IllegalArgumentException, and
 * its message names the rule. manifest() builds a valid schema-1 manifest in which any field can
 * be overridden.
 */
package com.teldarel.app.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val url = "https://updates.example/downloads/app-0.5.0.apk"

    private fun manifest(
        schema: Int = 1, id: String = "com.teldarel.app", code: Int = 121, downloadUrl: String = url,
        version: String = "0.5.0", sha: String = "AB".repeat(32), size: Long = 500_000_000L,
        notes: JSONObject? = JSONObject().put("en", "Fixes").put("ru", "Исправления"),
    ) = JSONObject().put("schemaVersion", schema).put(
        "android",
        JSONObject().put("applicationId", id).put("versionCode", code).put("downloadUrl", downloadUrl)
            .put("version", version).put("sha256", sha).put("size", size).putOpt("notes", notes),
    ).toString()

    @Test
    fun newerManifestGivesUpdateWithLocalisedNotesOtherwiseNull() {
        // The uppercase hash comes back lowercase, and "ru" picks the Russian notes.
        assertEquals(
            AppUpdate("0.5.0", 121, url, "ab".repeat(32), 500_000_000L, "Исправления"),
            parseAndroidUpdateManifest(manifest(), 120, "ru"),
        )
        assertEquals("Fixes", parseAndroidUpdateManifest(manifest(), 120, "tr")?.notes)
        // If neither the requested language nor English is present, the only language given is
        // used; with no notes at all the result is empty.
        assertEquals("Только ru", parseAndroidUpdateManifest(manifest(notes = JSONObject().put("ru", "Только ru")), 120, "tr")?.notes)
        assertEquals("", parseAndroidUpdateManifest(manifest(notes = null), 120, "en")?.notes)

        // Equal version codes give null, so only a strictly higher code counts as an update.
        assertNull(parseAndroidUpdateManifest(manifest(code = 120), 120, "en"))
        assertNull(parseAndroidUpdateManifest(manifest(id = "org.other.app"), 120, "en"))
        assertNull(parseAndroidUpdateManifest(manifest(), 120, "en", supportedAbis = listOf("x86_64", "armeabi-v7a")))
    }

    @Test
    fun malformedManifestsAreRefused() {
        // Size 500_000_001 is refused while the default 500_000_000 passes; the URLs show that the
        // download must use https on updates.example's default port, with no user info, under
        // /downloads/ and ending in .apk.
        val refusals = listOf(
            manifest(schema = 2) to "invalid_update_manifest",
            manifest(version = "12345.0.0") to "invalid_update_version",
            manifest(sha = "zz".repeat(32)) to "invalid_update_hash",
            manifest(size = 500_000_001L) to "invalid_update_size",
        ) + listOf(
            "http://updates.example/downloads/a.apk", "https://mirror.example/downloads/a.apk",
            "https://updates.example:8443/downloads/a.apk", "https://user:pw@updates.example/downloads/a.apk",
            "https://updates.example/files/a.apk", "https://updates.example/downloads/a.zip",
        ).map { manifest(downloadUrl = it) to "invalid_update_url" }
        for ((payload, message) in refusals) {
            assertEquals(payload, message, assertThrows(IllegalArgumentException::class.java) { parseAndroidUpdateManifest(payload, 120, "en") }.message)
        }
    }
}
