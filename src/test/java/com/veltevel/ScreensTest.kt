/*
 * Exercises the launcher, login and till screens over a local Room database. Before every test,
 * setUp seeds it with two product groups, one product with one variation and one staff user. Work
 * off the main thread is awaited by turning the main looper in short slices until a condition
 * holds or a ten-second deadline passes. Database reads from the test run on another thread while
 * the looper keeps turning. Dialog flows are followed through ShadowDialog's latest dialog after
 * each click.
 */
package com.veltevel

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.veltevel.data.api.StaffUser
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.ProductGroup
import com.veltevel.data.entities.SellingVariation
import com.veltevel.data.entities.StaffUserEntity
import com.veltevel.data.prefs.StaffSessionStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.ui.TillFunctionKey
import com.veltevel.ui.TillFunctionMapSlot
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The screens of the till's route: launcher, staff login, and the till screen's sale flow, over the
 * app's own Room catalog (no sync server: staff and products come from the local cache).
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Set in setUp before every test.
     */
    private lateinit var app: Application
    private lateinit var db: AppDatabase

    private val lager = Product(id = "p-lager", name = "Lager", productGroupId = "g-beer")
    /**
     * The pint variation costs 5.5, the figure the basket, total and change assertions rely on.
     */
    private val lagerPint = SellingVariation("v-lager", "p-lager", "Pint", 1.0, "unit", 20.0, 5.5)
    /**
     * Session user whose PIN 4321 matches the cached staff row inserted in setUp.
     */
    private val annLee = StaffUser("u-1", "Ann Lee", "ann@example.com", "staff", "venue-1", "4321")

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Stored ids make the screens act as on a configured till; venue-1 also matches the staff
        // row's venue.
        TillIdStore(app).tillId = "till-1"
        TillConfigStore(app).venueId = "venue-1"
        db = AppDatabase.getInstance(app)
        runBlocking {
            // The database outlives one test in this JVM: each test starts with no sales.
            db.transactionDao().deleteAll()
            // Beer points to Drinks through parentId, giving the catalog a two-level group tree.
            db.productGroupDao().insertAll(
                listOf(
                    ProductGroup(id = "g-drinks", name = "Drinks", sortOrder = 0),
                    ProductGroup(id = "g-beer", name = "Beer", parentId = "g-drinks", sortOrder = 0),
                ),
            )
            db.productDao().insertAll(listOf(lager))
            db.sellingVariationDao().insertAll(listOf(lagerPint))
            db.staffUserDao().insertAll(listOf(StaffUserEntity("u-1", "Ann Lee", "ann@example.com", "staff", "venue-1", "4321")))
        }
    }

    /**
     * With the default 0 it runs only tasks already due and does not move the looper clock.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Turns the main looper until [ok] holds (work on IO dispatchers finishes meanwhile). */
    private fun waitFor(what: String, ok: () -> Boolean) {
        // Ten seconds of wall-clock time polled about every 20 ms: roughly 500 checks before it
        // fails with the given description.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (ok()) return
            Thread.sleep(20)
        }
        throw AssertionError("never: $what")
    }

    private fun <T> call(block: suspend () -> T): T {
        // Blocking the test thread in runBlocking would also stop the main looper. Running the
        // block on a pool thread lets this loop keep turning the looper until the block completes.
        // f.get rethrows any failure wrapped in an ExecutionException.
        val f = CompletableFuture.supplyAsync { runBlocking { block() } }
        while (!f.isDone) {
            idle()
            Thread.sleep(10)
        }
        return f.get()
    }

    @Test
    fun launcherHandsOverToTheBootRouter() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // One second of looper time lets the splash hand over before the started intent is read.
        idle(1_000)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(TillIdActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun staffPinOpensTheTillAndAWrongPinDoesNot() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val preset = login.findViewById<TextView>(R.id.btnLoginPreset0)!!
        // The presets fill from cached staff off the main thread, so the test waits for them
        // rather than reading them at once.
        waitFor("cached staff on the presets") { preset.visibility == View.VISIBLE && preset.text == "Ann Lee" }

        fun enter(pin: String) {
            // Digit keys are found by name, btnPin0 to btnPin9.
            pin.forEach { d -> login.findViewById<View>(login.resources.getIdentifier("btnPin$d", "id", login.packageName))!!.performClick() }
            login.findViewById<View>(R.id.btnPinEnter)!!.performClick()
        }
        // 1111 matches no cached PIN, so an error shows and no session is stored.
        enter("1111")
        waitFor("wrong PIN message") { login.findViewById<View>(R.id.loginError)!!.visibility == View.VISIBLE }
        assertFalse(StaffSessionStore(app).isLoggedIn())

        // Clear drops the wrong digits before the right PIN is entered.
        login.findViewById<View>(R.id.btnPinClear)!!.performClick()
        enter("4321")
        var next: Intent? = null
        // The intent is kept as it is found, because nextStartedActivity removes it from
        // Robolectric's queue.
        waitFor("the till screen starts") { shadowOf(login).nextStartedActivity?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next!!.component?.className)
        assertTrue(StaffSessionStore(app).isLoggedIn())

        // Built with the intent login started, as the real hand-over would.
        val till = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        waitFor("the product grid shows the catalog") { (till.binding.recyclerView.adapter?.itemCount ?: 0) > 0 }
        assertFalse(till.isFinishing)
    }

    @Test
    fun tillWithoutAStaffSessionGoesBackToLogin() {
        val till = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without a stored session the till sends the user to login during setup and finishes
        // itself.
        assertEquals(LoginActivity::class.java.name, shadowOf(till).nextStartedActivity.component?.className)
        assertTrue(till.isFinishing)
    }

    @Test
    fun cashSaleOnTheTillSavesTheSaleWithItsChange() {
        StaffSessionStore(app).setSession(annLee)
        val till = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        till.onProductClicked(lager)
        // The basket updates off the main thread, hence the wait.
        waitFor("Lager in the basket") { till.viewModel.basketItems.value.size == 1 }
        // One lager at 5.5 gives a count of 1 and a balance of 5.5 in the till's own format.
        assertEquals("1 items · ${till.fmt(5.5)}", till.binding.runningBalance.text.toString())

        till.onFunction(TillFunctionMapSlot(0, TillFunctionKey.CASH, "Cash"))
        val cash = ShadowDialog.getLatestDialog()
        // Clear, then 1 and 0, enter 10, so the change is 10 - 5.5 = 4.5.
        cash.findViewById<View>(R.id.splitNumClear)!!.performClick()
        cash.findViewById<View>(R.id.splitNum1)!!.performClick()
        cash.findViewById<View>(R.id.splitNum0)!!.performClick()
        assertEquals("${till.fmt(4.5)} change", cash.findViewById<TextView>(R.id.cashChange)!!.text.toString())
        cash.findViewById<View>(R.id.btnCashComplete)!!.performClick()

        // Each poll reads the latest ten sales through call, so the read runs off the main thread.
        waitFor("sale saved") { call { db.transactionDao().getRecentTransactions(10) }.isNotEmpty() }
        // single also checks that exactly one sale exists, which holds because setUp deleted
        // earlier sales.
        val saved = call { db.transactionDao().getRecentTransactions(10) }.single()
        assertEquals("cash", saved.paymentMethod)
        assertEquals(5.5, saved.total, 0.001)
        assertEquals(4.5, saved.changeGiven, 0.001)
        waitFor("basket cleared") { till.viewModel.basketItems.value.isEmpty() }
        // After completing, the success dialog is on top and repeats the change.
        val success = ShadowDialog.getLatestDialog()
        assertNotNull(success.findViewById<TextView>(R.id.successMessage))
        assertEquals("${till.fmt(4.5)} change", success.findViewById<TextView>(R.id.successMessage)!!.text.toString())
    }

    @Test
    fun cashShortOfTheTotalCannotComplete() {
        StaffSessionStore(app).setSession(annLee)
        val till = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        till.onProductClicked(lager)
        waitFor("Lager in the basket") { till.viewModel.basketItems.value.size == 1 }
        till.onFunction(TillFunctionMapSlot(0, TillFunctionKey.CASH, "Cash"))
        val dialog = ShadowDialog.getLatestDialog()
        val complete = dialog.findViewById<View>(R.id.btnCashComplete)!!
        dialog.findViewById<View>(R.id.splitNumClear)!!.performClick()
        // 5 is below the 5.5 total, so Complete stays disabled.
        dialog.findViewById<View>(R.id.splitNum5)!!.performClick()
        assertFalse(complete.isEnabled)
    }

    @Test
    fun transactionsScreenListsSavedSales() {
        StaffSessionStore(app).setSession(annLee)
        val till = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        till.onProductClicked(lager)
        waitFor("Lager in the basket") { till.viewModel.basketItems.value.size == 1 }
        // Pays 10 for the basket in one step, without the cash dialog.
        till.fastCash(10.0)
        waitFor("sale saved") { call { db.transactionDao().getRecentTransactions(10) }.isNotEmpty() }

        val screen = Robolectric.buildActivity(TransactionsActivity::class.java).setup().get()
        // The list fills off the main thread, so the test waits until the adapter reports 2 items
        // before checking the empty-state view.
        waitFor("history rows") { (screen.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.transactionsList)!!.adapter?.itemCount ?: 0) == 2 }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.transactionsEmpty)!!.visibility)
    }

    /** Clicks [id] in the dialog on top and returns the dialog that is on top afterwards. */
    private fun clickInDialog(id: Int): android.app.Dialog {
        val top = ShadowDialog.getLatestDialog()
        top.findViewById<View>(id)!!.performClick()
        // Idling lets a dialog opened by the click appear before the latest one is read.
        idle()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun tillMenusOpenEveryDialogAndScreenOfTheRoute() {
        StaffSessionStore(app).setSession(annLee)
        // Gives the sync screens a base URL on loopback port 9.
        com.veltevel.data.prefs.SyncTokenStore(app).baseUrl = "http://127.0.0.1:9"
        val till = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = mutableListOf<String>()
        fun collectStarted() {
            // Drains Robolectric's queue of started activities; the elvis return ends the loop at
            // the first null.
            while (true) started += shadowOf(till).nextStartedActivity?.component?.className ?: return
        }

        till.onProductClicked(lager)
        waitFor("Lager in the basket") { till.viewModel.basketItems.value.size == 1 }
        till.showBasketDialog(till.viewModel.basketDisplayItems.value)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // clickInDialog returns the dialog on top after the click, so each check looks at the
        // dialog the button opened.
        assertTrue(clickInDialog(R.id.btnBasketPay).findViewById<View>(R.id.paymentTotal) != null)
        assertTrue(clickInDialog(R.id.btnPaymentSplit).findViewById<View>(R.id.splitRemaining) != null)
        ShadowDialog.getLatestDialog().dismiss()
        till.showDiscountDialog()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.discountValueInput) != null)
        till.showMemberLookupDialog()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.memberNumberInput) != null)
        till.showVoucherLookupDialog(null)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.voucherNumberInput) != null)

        till.onFunction(TillFunctionMapSlot(0, TillFunctionKey.ADMIN, "Admin"))
        // Kept so its Management button can be pressed after Reports dialogs have opened over it.
        val manager = ShadowDialog.getLatestDialog()
        clickInDialog(R.id.btnAdminReports)
        clickInDialog(R.id.btnAdminReportsTransactions)
        clickInDialog(R.id.btnAdminReportsOnlineOrders)
        manager.findViewById<View>(R.id.btnAdminManagement)!!.performClick()
        clickInDialog(R.id.btnAdminMgmtSystemTools)
        // Kept for the same reason: its other sections are pressed after a subpage has opened.
        val hub = ShadowDialog.getLatestDialog()
        clickInDialog(R.id.btnSystemToolsHubInformation)
        clickInDialog(R.id.btnSystemToolsTillConfig)
        hub.findViewById<View>(R.id.btnSystemToolsHubManageData)!!.performClick()
        clickInDialog(R.id.btnSystemToolsPrinterManager)
        clickInDialog(R.id.btnSystemToolsSync)
        hub.findViewById<View>(R.id.btnSystemToolsHubDevTools)!!.performClick()
        clickInDialog(R.id.btnSystemToolsViewLogs)
        // Tables starts an activity rather than opening a dialog.
        till.onFunction(TillFunctionMapSlot(0, TillFunctionKey.TABLES, "Tables"))
        collectStarted()
        val route = listOf(
            TransactionsActivity::class.java, OnlineOrdersActivity::class.java, BackOfficeActivity::class.java,
            PrinterManagerActivity::class.java, LogsActivity::class.java, TablesActivity::class.java,
        )
        // Sorting both lists compares which screens started, whatever their order.
        assertEquals(route.map { it.name }.sorted(), started.sorted())
        // Each screen the till opens starts with its own layout.
        route.forEach { screen -> assertFalse(Robolectric.buildActivity(screen).setup().get().isFinishing) }
    }
}
