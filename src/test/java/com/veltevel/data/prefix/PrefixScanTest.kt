/*
 * Follows prefix rules from start to end: rules are parsed from server JSON, saved and reloaded
 * through PrefixRulesStore, and then used by PrefixParser to route scanned codes. A second test
 * has PrefixTableMatcher find a stored table from its QR URL, its id or its name.
 */
package com.veltevel.data.prefix

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.veltevel.data.prefs.PrefixRulesStore
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TableSyncSinceStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.repositories.TableServiceRepository
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefixScanTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun syncedRulesSurviveTheCacheAndRouteScans() {
        // The rule type may come under "lookup_type" or "type", and in either case. The last two
        // entries are expected to be dropped.
        val fromServer = listOf(
            JSONObject().put("prefix", "M").put("lookup_type", "member"),
            JSONObject().put("prefix", "MT").put("type", "TABLE"),
            JSONObject().put("prefix", "X").put("lookup_type", "gift_card"),
            JSONObject().put("prefix", " ").put("lookup_type", "member"),
        ).mapNotNull { PrefixRule.fromJson(it) }
        // Saving and loading through separate store instances checks the full round trip.
        PrefixRulesStore(app).save(fromServer)
        val rules = PrefixRulesStore(app).load()
        // Unknown lookup types and blank prefixes are not kept.
        assertEquals(listOf("M", "MT"), rules.map { it.prefix })

        // Prefixes match regardless of case, and trailing CR and LF are stripped, so "m12345\r\n"
        // yields the value "12345".
        val member = PrefixParser.parse("m12345\r\n", rules)
        assertTrue(member.matched)
        assertEquals(PrefixLookupType.MEMBER, member.rule?.lookupType)
        assertEquals("12345", member.value)
        // The longer prefix wins over the member prefix it starts with.
        val table = PrefixParser.parse("MT7", rules)
        assertEquals(PrefixLookupType.TABLE, table.rule?.lookupType)
        assertEquals("7", table.value)

        // When no prefix matches, spaces and tabs are trimmed, and both raw and value hold the
        // trimmed text.
        val plain = PrefixParser.parse("  998877\t", rules)
        assertFalse(plain.matched)
        assertEquals("998877", plain.raw)
        assertEquals("998877", plain.value)
    }

    @Test
    fun tableQrCodesFindTheirOpenTable() {
        // The base URL is set first because getTableQrUrl builds the table URL on it.
        SyncTokenStore(app).baseUrl = "http://127.0.0.1:18080/api/functions/syncApi"
        val repo = TableServiceRepository(app, SyncTokenStore(app), TillIdStore(app), TableSyncSinceStore(app))
        val tables = listOf(
            TableServiceRepository.StoredSaleItem("ss-1", "Table 1", 10.0),
            TableServiceRepository.StoredSaleItem("ss-2", "Terrace", 0.0),
        )
        // A trailing newline does not stop the URL from matching. The two lines below match an id
        // and a name regardless of case.
        assertEquals("ss-2", PrefixTableMatcher.match(tables, repo.getTableQrUrl("ss-2") + "\n")?.ssuuid)
        assertEquals("ss-1", PrefixTableMatcher.match(tables, "SS-1")?.ssuuid)
        assertEquals("ss-2", PrefixTableMatcher.match(tables, "terrace")?.ssuuid)
        // A URL whose id is in neither stored table gives null.
        assertNull(PrefixTableMatcher.match(tables, "http://127.0.0.1:18080/table/ss-9"))
    }
}
