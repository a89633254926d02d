/*
 * Checks that TillConfigStore gives back price levels and printer stations in the form they were
 * stored, and covers SyncTokenStore's rules for the base URL and the token.
 */
package com.veltevel.data.prefs

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.veltevel.data.api.TillConfigApi
import com.veltevel.data.sync.PriceLevelRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TillSettingsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun venuePriceLevelsAndPrinterStationsReadBackAsStored() {
        val store = TillConfigStore(app)
        store.venuePriceLevels = listOf(PriceLevelRef("pl-1", "Happy hour"), PriceLevelRef("pl-2", "Members"))
        assertEquals(listOf("Happy hour", "Members"), store.venuePriceLevelNames)
        // Lookup by id ignores case, so "PL-2" finds the level stored as "pl-2".
        assertEquals("Members", store.findVenuePriceLevelById("PL-2")?.name)

        store.setPrinterStations(listOf(TillConfigApi.PrinterStation("st-1", "Kitchen"), TillConfigApi.PrinterStation("st-2", "Bar")))
        // Stations read back as a map from id to name.
        assertEquals(mapOf("st-1" to "Kitchen", "st-2" to "Bar"), store.printerStationNames)
    }

    @Test
    fun syncServerIsSettableAndOnlyManagedHostsGetTheDefaultToken() {
        val tokens = SyncTokenStore(app)
        // The setter trims surrounding whitespace.
        tokens.baseUrl = "  http://127.0.0.1:18080  "
        assertEquals("http://127.0.0.1:18080", tokens.baseUrl)
        // A self-hosted server needs its own token before the till counts as configured.
        assertNull(tokens.getTokenOrDefault(tokens.baseUrl))
        assertFalse(tokens.isConfigured())
        tokens.token = "till-secret"
        assertTrue(tokens.isConfigured())
        // Once a token is set, it becomes the bearer for sync calls.
        assertEquals("till-secret", tokens.getBearerForSyncApiAndFunctions())

        // The token is cleared first, so the default token below cannot come from it.
        tokens.token = null
        // Setting this legacy address stores a different address instead. With no token set, that
        // address gets the default token.
        tokens.baseUrl = "https://legacy-sync.example"
        assertEquals("https://sync-hub.example", tokens.baseUrl)
        assertEquals(SyncTokenStore.DEFAULT_SYNC_TOKEN, tokens.getTokenOrDefault(tokens.baseUrl))
    }
}
