/*
 * Saves a full VpnPreferences value and expects load to return an equal one, then checks that
 * saving BYPASS routing with no packages given is refused with an IllegalArgumentException that
 * carries the user-facing message.
 */
package com.teldarel.app.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VpnPreferencesStoreTest {
    private val store = VpnPreferencesStore(ApplicationProvider.getApplicationContext())

    @Test
    fun savedPreferencesLoadBackAndAnEmptySelectionIsRefused() {
        val saved = VpnPreferences(killSwitch = false, transportMode = "backup", appRoutingMode = AppRoutingMode.ONLY, appPackages = setOf("org.example.browser"))
        store.save(saved)
        assertEquals(saved, store.load())

        val refusal = assertThrows(IllegalArgumentException::class.java) {
            store.save(VpnPreferences(appRoutingMode = AppRoutingMode.BYPASS))
        }
        assertEquals("Выберите хотя бы одно приложение", refusal.message)
        // Loading again after the refusal shows that the failed save left the earlier value in
        // place.
        assertEquals(saved, store.load())
    }
}
