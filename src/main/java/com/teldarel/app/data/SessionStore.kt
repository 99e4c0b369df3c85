package com.teldarel.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Keeps this installation's id and its anonymous session between launches.
 */
class SessionStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("lmao_session", Context.MODE_PRIVATE)

    /**
     * Made once on first use and kept, so the control API sees one installation.
     */
    val installationId: String
        get() = preferences.getString("installationId", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("installationId", it).apply() }

    val sessionId: String? get() = preferences.getString("sessionId", null)

    val accessToken: String? get() = preferences.getString("accessToken", null)

    fun save(session: AnonymousSession) {
        preferences.edit()
            .putString("sessionId", session.sessionId)
            .putString("accessToken", session.accessToken)
            .apply()
    }
}
