/*
 * Checks a remote JSON manifest for a newer Android build, downloads the APK through the system
 * DownloadManager and hands it to the package installer. checkForAndroidUpdate fetches the
 * manifest and passes it to parseAndroidUpdateManifest, which returns an AppUpdate only when the
 * offered build is newer and every field passes validation. downloadAndOpenAndroidUpdate takes
 * that AppUpdate and waits for the download to finish. It checks the file's size and SHA-256
 * against the manifest, then uses verifyAndroidUpdatePackage to compare package name, version code
 * and signers with the installed app before starting the installer.
 */
package com.teldarel.app.data

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

/**
 * Holds the validated manifest values. The downloaded file must match sha256, which is lowercase
 * hex, and size, which is an exact byte count.
 */
data class AppUpdate(
    val version: String,
    val versionCode: Int,
    val downloadUrl: String,
    val sha256: String,
    val size: Long,
    val notes: String,
)

private const val UPDATE_MANIFEST_URL = "https://updates.example/client-updates.json"
private const val MAX_UPDATE_BYTES = 500_000_000L

/**
 * Returns null when the build is not meant for this install, and throws from require or JSONObject
 * when the manifest is malformed or a required key is missing or mistyped.
 */
fun parseAndroidUpdateManifest(
    payload: String,
    currentVersionCode: Int,
    language: String,
    applicationId: String = "com.teldarel.app",
    supportedAbis: List<String> = listOf("arm64-v8a"),
): AppUpdate? {
    val manifest = JSONObject(payload)
    require(manifest.optInt("schemaVersion") == 1) { "invalid_update_manifest" }
    val android = manifest.getJSONObject("android")
    // A manifest without applicationId is treated as carrying the default id. It then matches only
    // when the caller passes that same default.
    if (android.optString("applicationId", "com.teldarel.app") != applicationId ||
        "arm64-v8a" !in supportedAbis
    ) {
        return null
    }
    val versionCode = android.getInt("versionCode")
    // Equal codes also return null: with 42 installed and 42 offered, there is no update.
    if (versionCode <= currentVersionCode) return null
    val url = URL(android.getString("downloadUrl"))
    // Only plain HTTPS APK links under /downloads/ on the update host are accepted.
    require(
        url.protocol == "https" &&
            url.host == "updates.example" &&
            url.port == -1 &&
            url.userInfo == null &&
            url.path.startsWith("/downloads/") &&
            url.path.endsWith(".apk"),
    ) { "invalid_update_url" }
    val version = android.getString("version")
    // The version must be three dot-separated numbers of 1–4, 1–2 and 1–2 digits, so 1.12.3 passes
    // and 1.123.0 fails.
    require(version.matches(Regex("""[0-9]{1,4}\.[0-9]{1,2}\.[0-9]{1,2}"""))) {
        "invalid_update_version"
    }
    // The hash is lowercased before the check, so uppercase hex in the manifest is accepted and
    // compares equal to the lowercase digest built after download.
    val sha256 = android.getString("sha256").lowercase()
    require(sha256.matches(Regex("""[a-f0-9]{64}"""))) { "invalid_update_hash" }
    val size = android.getLong("size")
    // Zero, negative or sizes above 500,000,000 bytes are rejected.
    require(size in 1..MAX_UPDATE_BYTES) { "invalid_update_size" }
    val notesObject = android.optJSONObject("notes")
    // Notes fall back from the requested language to en, then to ru, and are empty when the notes
    // object is absent. For example, tr with only en text yields the en text.
    val notes = notesObject?.optString(language).orEmpty().ifBlank {
        notesObject?.optString("en").orEmpty().ifBlank { notesObject?.optString("ru").orEmpty() }
    }
    return AppUpdate(
        version = version,
        versionCode = versionCode,
        downloadUrl = android.getString("downloadUrl"),
        sha256 = sha256,
        size = size,
        notes = notes,
    )
}

suspend fun checkForAndroidUpdate(
    currentVersionCode: Int,
    language: String,
    applicationId: String,
): AppUpdate? = withContext(Dispatchers.IO) {
    // The timestamp query parameter, together with useCaches off and no-cache, makes each check
    // fetch a fresh manifest.
    val connection = (
        URL(
            "$UPDATE_MANIFEST_URL?platform=android&current=$currentVersionCode&t=${System.currentTimeMillis()}",
        ).openConnection() as HttpURLConnection
        ).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            useCaches = false
            // Redirects are not followed, so a 3xx reply fails the status check below instead of
            // reading another location.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
        }
    try {
        if (connection.responseCode !in 200..299) {
            throw IllegalStateException("update_manifest_http_${connection.responseCode}")
        }
        val payload = connection.inputStream.bufferedReader().use { it.readText() }
        // The payload is rejected only after it has been read; anything over 128,000 characters
        // never reaches the parser.
        require(payload.length <= 128_000) { "invalid_update_manifest" }
        parseAndroidUpdateManifest(
            payload,
            currentVersionCode,
            language,
            applicationId,
            Build.SUPPORTED_ABIS.toList(),
        )
    } finally {
        // The connection is closed in every case, including HTTP errors and parse failures.
        connection.disconnect()
    }
}

suspend fun downloadAndOpenAndroidUpdate(context: Context, update: AppUpdate) {
    // Fails before anything is enqueued when the app may not request package installs.
    require(context.packageManager.canRequestPackageInstalls()) {
        "update_install_permission_required"
    }
    val apkFile = withContext(Dispatchers.IO) {
        // Any earlier file at this path is deleted first, so the size and hash checks cannot read
        // a stale copy.
        File(
            requireNotNull(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)),
            "LMAO-VPN-Android-${update.version}.apk",
        ).also(File::delete)
    }
    val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val request = DownloadManager.Request(Uri.parse(update.downloadUrl))
        .setTitle("LMAO VPN ${update.version}")
        .setDescription("Загрузка обновления")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(true)
        .setDestinationInExternalFilesDir(
            context,
            Environment.DIRECTORY_DOWNLOADS,
            apkFile.name,
        )
    val downloadId = downloadManager.enqueue(request)
    try {
        // The download is polled every 500 ms for at most 15 minutes (900,000 ms). Pending,
        // running and paused states keep the loop going.
        withTimeout(15 * 60_000L) {
            withContext(Dispatchers.IO) {
                while (true) {
                    val completed = downloadManager.query(
                        DownloadManager.Query().setFilterById(downloadId),
                    ).use { cursor ->
                        check(cursor.moveToFirst()) { "update_download_missing" }
                        when (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                            DownloadManager.STATUS_SUCCESSFUL -> true
                            DownloadManager.STATUS_FAILED -> error("update_download_failed")
                            else -> false
                        }
                    }
                    if (completed) break
                    delay(500)
                }
            }
        }
        withContext(Dispatchers.IO) {
            // The size is checked before hashing so a truncated or oversized file fails fast.
            require(apkFile.length() == update.size) { "update_size_mismatch" }
            val digest = MessageDigest.getInstance("SHA-256")
            apkFile.inputStream().buffered().use { input ->
                val buffer = ByteArray(8_192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each byte is masked to 0–255 and written as two lowercase hex digits, matching the
            // lowercased manifest hash.
            val actualHash = digest.digest().joinToString("") { byte ->
                "%02x".format(byte.toInt() and 0xff)
            }
            require(actualHash == update.sha256) { "update_hash_mismatch" }
            verifyAndroidUpdatePackage(context, apkFile, update.versionCode)
        }
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile,
        )
        // NEW_TASK allows starting from a non-activity context, and the read grant lets the
        // installer open the content URI.
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION,
                ),
        )
    } catch (error: Exception) {
        // Any failure after enqueueing, including a hash or signature mismatch, removes the
        // download entry and its file.
        downloadManager.remove(downloadId)
        // A timeout becomes an IOException so callers see an ordinary failure rather than a
        // coroutine cancellation.
        if (error is TimeoutCancellationException) {
            throw IOException("update_download_timeout", error)
        }
        throw error
    }
}

/**
 * Rejects an APK that cannot be parsed, belongs to another package, has a different version code
 * than the manifest, or is signed differently from the installed app.
 */
private fun verifyAndroidUpdatePackage(context: Context, apk: File, expectedVersionCode: Int) {
    val packageManager = context.packageManager
    @Suppress("DEPRECATION")
    val downloaded = packageManager.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES)
        ?: error("invalid_update_apk")
    @Suppress("DEPRECATION")
    val installed = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
    @Suppress("DEPRECATION")
    val versionMatches = downloaded.versionCode == expectedVersionCode
    require(downloaded.packageName == context.packageName && versionMatches) {
        "invalid_update_package"
    }
    @Suppress("DEPRECATION")
    val installedSigners = installed.signatures?.toSet().orEmpty()
    @Suppress("DEPRECATION")
    val downloadedSigners = downloaded.signatures?.toSet()
    // The signer sets must be equal and non-empty. A null signer list on the downloaded APK never
    // equals the installed set.
    require(installedSigners.isNotEmpty() && installedSigners == downloadedSigners) {
        "update_signature_mismatch"
    }
}
