/*
 * Checks ElinaEposClient's room verification and room charge against a SyncServerStub seeded with
 * the API credentials and two reservations: room 101 can be charged up to a 50.00 limit, and room
 * 102 cannot be charged. setUp starts a fresh server for each test, and tearDown stops it.
 */
package com.veltevel.data.api

import android.content.Context
import com.veltevel.stubs.sync.SyncServerStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Charge to room through the app's Elina client against the PMS stand-in. */
@RunWith(RobolectricTestRunner::class)
class ElinaRoomChargeTest {

    private lateinit var ctx: Context
    private lateinit var pms: SyncServerStub

    @Before
    fun setUp() {
        ctx = RuntimeEnvironment.getApplication()
        // The seed JSON holds the username and password the client must send, plus the
        // reservations that verification and charging read.
        pms = SyncServerStub(emptyList()).seed(JSONObject("""{"elina":{"username":"pos","password":"s3cret","reservations":[
            {"roomNumber":"101","reservationNumber":"RES-1","isChargeAllowed":true,"creditLimit":50.0,
             "guests":[{"firstName":"Ada","lastName":"King","title":"Ms"}]},
            {"roomNumber":"102","reservationNumber":"RES-2","isChargeAllowed":false,"creditLimit":0}]}}""")).startServer()
    }

    @After
    fun tearDown() = pms.stop()

    /**
     * The amount is in cents with quantity 1 and a 20% rate, and the tax is cents / 6, which is
     * the 20% share of a tax-inclusive price: 3000 gives 500, since 2500 × 0.2 = 500.
     */
    private fun line(cents: Int) = ElinaEposClient.TicketDetail("Dinner", cents, 1, 20.0, cents / 6)

    @Test
    fun verifyRoomThenChargeWithinCreditLimit() = runBlocking {
        // The client is built with the same credentials the server was seeded with.
        val client = ElinaEposClient(ctx, pms.baseUrl, "pos", "s3cret")
        val verified = client.verifyRoom("Room", "101")
        assertTrue(verified.success)
        val res = verified.reservations.single()
        assertEquals("RES-1", res.reservationNumber)
        assertEquals("King", res.guests.single().lastName)

        val first = client.chargeRoom(res.reservationNumber, "T-1", listOf(line(3000)), "2026-12-12")
        assertTrue(first.errorMessage, first.success)
        // 30.00 already charged: another 30.00 would pass the 50.00 limit.
        val second = client.chargeRoom(res.reservationNumber, "T-2", listOf(line(3000)), "2026-12-12")
        // The first charge of 30.00 succeeded, so the same charge again is refused.
        assertFalse(second.success)
        assertEquals("Credit limit exceeded", second.errorMessage)
    }

    @Test
    fun wrongPasswordFailsVerification() = runBlocking {
        // A wrong password fails before any guest is looked up, whichever search kind is used.
        val result = ElinaEposClient(ctx, pms.baseUrl, "pos", "wrong").verifyRoom("Name", "King")
        assertFalse(result.success)
        assertEquals("Invalid credentials", result.errorMessage)
    }
}
