/*
 * Tests ProductListViewModel over Room rows that setUp inserts: a Drinks master group with Beer
 * and Wine children, three products and a modifier product, each with a selling variation. Suspend
 * calls run off the main thread through call, and LiveData is read through awaitLive; both keep
 * turning Robolectric's main looper while they wait. The tests cover group and tile lists, basket
 * totals with variations, modifiers and return mode, and held sales that are stored on the sync
 * server, recalled, held again and paid.
 */
package com.veltevel.ui

import android.app.Application
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.veltevel.compliance.resetJournal
import com.veltevel.data.api.StaffUser
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.ProductGroup
import com.veltevel.data.entities.SellingVariation
import com.veltevel.data.prefs.StaffSessionStore
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.stubs.sync.SyncServerStub
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The till's view model over the app's own Room catalog, with the sync server stand-in behind the
 * held-sale and config calls.
 */
@RunWith(RobolectricTestRunner::class)
class ProductListViewModelTest {

    /**
     * setUp gives the server this same token and writes it into SyncTokenStore, so the held-sale
     * calls are accepted.
     */
    private val token = "till-token-ui"
    private lateinit var app: Application
    private lateinit var server: SyncServerStub
    private lateinit var db: AppDatabase
    /**
     * Created only after the rows are inserted, so its catalog queries see them.
     */
    private lateinit var vm: ProductListViewModel

    private val lager = Product(id = "p-lager", name = "Lager", productGroupId = "g-beer")
    private val ipa = Product(id = "p-ipa", name = "IPA", productGroupId = "g-beer")
    private val wine = Product(id = "p-wine", name = "House Wine", productGroupId = "g-wine")
    /**
     * Flagged as a modifier, so adding it joins the last basket line rather than starting a line
     * of its own.
     */
    private val syrup = Product(id = "p-syrup", name = "Extra shot", productGroupId = "g-wine", isConfiguratorModifier = true)
    /**
     * The last positional argument is the price the totals use: 5.5 per pint here.
     */
    private val lagerPint = SellingVariation("v-lager", "p-lager", "Pint", 1.0, "unit", 20.0, 5.5)
    private val ipaPint = SellingVariation("v-ipa", "p-ipa", "Pint", 1.0, "unit", 20.0, 6.0)
    /**
     * sortOrder 0 and 1 put Small before Large.
     */
    private val wineSmall = SellingVariation("v-wine-s", "p-wine", "Small", 1.0, "unit", 20.0, 6.0, sortOrder = 0)
    private val wineLarge = SellingVariation("v-wine-l", "p-wine", "Large", 1.0, "unit", 20.0, 9.0, sortOrder = 1)
    private val syrupShot = SellingVariation("v-syrup", "p-syrup", "Shot", 1.0, "unit", 20.0, 0.5)

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // The database singleton outlives a test: each test gets its own, once the app's boot work is done.
        resetJournal(app)
        // Only a venue and a till are seeded; the held-sale tests create their records on this
        // server.
        server = SyncServerStub(listOf(token)).seed(
            JSONObject()
                .put("venues", JSONArray().put(JSONObject("""{"id":"venue-1","name":"Harbour Bar"}""")))
                .put("tills", JSONArray().put(JSONObject("""{"id":"till-1","venue_id":"venue-1","name":"Bar Till"}""")))
        ).startServer()
        SyncTokenStore(app).apply {
            baseUrl = server.baseUrl
            this.token = this@ProductListViewModelTest.token
        }
        TillIdStore(app).tillId = "till-1"
        TillConfigStore(app).venueId = "venue-1"
        // A staff session is needed to hold a sale, and its id u-1 is saved as the held sale's
        // operator_id.
        StaffSessionStore(app).setSession(StaffUser("u-1", "Ann Lee", "ann@example.test", "manager", "venue-1", "1234"))
        db = AppDatabase.getInstance(app)
        runBlocking {
            db.productGroupDao().insertAll(
                listOf(
                    ProductGroup(id = "g-drinks", name = "Drinks", sortOrder = 0),
                    ProductGroup(id = "g-beer", name = "Beer", parentId = "g-drinks", sortOrder = 0),
                    ProductGroup(id = "g-wine", name = "Wine", parentId = "g-drinks", sortOrder = 1),
                ),
            )
            db.productDao().insertAll(listOf(lager, ipa, wine, syrup))
            db.sellingVariationDao().insertAll(listOf(lagerPint, ipaPint, wineSmall, wineLarge, syrupShot))
        }
        // Built last, after the session and the catalog are in place.
        vm = ProductListViewModel(app)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /** Runs a suspend call off the main thread while the main looper keeps turning. */
    private fun <T> call(block: suspend () -> T): T {
        // The block runs on a pool thread while this thread idles the main looper every 10 ms, so
        // main-thread work the block waits for can run. f.get rethrows a failure wrapped in
        // ExecutionException.
        val f = CompletableFuture.supplyAsync { runBlocking { block() } }
        while (!f.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return f.get()
    }

    /**
     * Observes forever and polls for up to 10 seconds. It returns the first value that passes ok,
     * or else throws with the last value seen; the finally block always removes the observer.
     */
    private fun <T> awaitLive(live: LiveData<T>, ok: (T) -> Boolean): T {
        var last: T? = null
        val obs = Observer<T> { last = it }
        live.observeForever(obs)
        try {
            val deadline = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                // This return leaves awaitLive itself, since let is inline.
                last?.let { if (ok(it)) return it }
                Thread.sleep(20)
            }
            throw AssertionError("LiveData never matched; last=$last")
        } finally {
            live.removeObserver(obs)
        }
    }

    private fun basketTotal() = vm.basketItems.value.sumOf { it.lineTotal }

    @Test
    fun catalogFromTheDatabaseShowsGroupsAndPricedProductTiles() {
        val masters = awaitLive(vm.masterProductGroups) { it.isNotEmpty() }
        assertEquals(listOf("Drinks"), masters.map { it.name })

        vm.setSelectedMasterGroup("g-drinks")
        // Waits until both children of Drinks are listed.
        val parents = awaitLive(vm.parentProductGroupsForMaster) { it.size == 2 }
        assertEquals(listOf("Beer", "Wine"), parents.map { it.name })

        // Waits for product rows, since the first values can hold no product rows.
        val rows = awaitLive(vm.productsWithGroupDividers) { rows -> rows.any { it is ProductListItemWithPriceAndQty.ProductItem } }
        val shown = rows.map {
            when (it) {
                is ProductListItemWithPriceAndQty.GroupDivider -> "[${it.productGroup.name}]"
                is ProductListItemWithPriceAndQty.ProductItem -> "${it.pw.product.name}@${it.pw.price}"
            }
        }
        // The modifier product sits in the Wine group as a tile of its own.
        assertEquals(listOf("[Beer]", "IPA@6.0", "Lager@5.5", "[Wine]", "Extra shot@0.5", "House Wine@6.0"), shown.sortedWithinGroups())

        // A leaf (parent without children) narrows the tiles to that group.
        vm.setSelectedParentGroup("g-wine")
        // Waits until Lager drops out, showing that the Wine selection has been applied.
        val wineRows = awaitLive(vm.productsWithGroupDividers) { r -> r.none { it is ProductListItemWithPriceAndQty.ProductItem && it.pw.product.id == "p-lager" } }
        assertTrue(wineRows.filterIsInstance<ProductListItemWithPriceAndQty.ProductItem>().all { it.pw.product.productGroupId == "g-wine" })
    }

    /** Products inside each divider block are compared by name, the dividers stay in place. */
    private fun List<String>.sortedWithinGroups(): List<String> {
        // Example: for [Beer], Lager, IPA, [Wine], the empty block is flushed at [Beer], Lager and
        // IPA are sorted to IPA, Lager when [Wine] arrives, and the last block is sorted after the
        // loop.
        val out = mutableListOf<String>()
        var block = mutableListOf<String>()
        for (s in this) {
            if (s.startsWith("[")) {
                out += block.sorted(); block = mutableListOf(); out += s
            } else block += s
        }
        return out + block.sorted()
    }

    @Test
    fun variationsAndModifiersReachTheBasketWithTheRightTotals() {
        vm.addToBasketWithVariation(lager, lagerPint)
        // The second Lager pint joins the first line as quantity 2 instead of adding a line.
        vm.addToBasketWithVariation(lager, lagerPint)
        vm.addToBasketWithVariation(wine, wineLarge)
        // A modifier folds into the last line: its price is added to that line's unit price.
        vm.addToBasketWithVariation(syrup, syrupShot)

        val lines = vm.basketItems.value
        assertEquals(listOf("Lager" to 2, "House Wine" to 1), lines.map { it.productName to it.quantity })
        assertEquals("Large", lines[1].variationDesc)
        // The large wine at 9.0 plus the 0.5 shot gives 9.5; the basket is then 2 × 5.5 + 9.5 =
        // 20.5.
        assertEquals(9.5, lines[1].unitPrice, 0.001)
        assertEquals(listOf("Extra shot"), lines[1].configuratorSelections.map { it.productName })
        assertEquals(2 * 5.5 + 9.5, basketTotal(), 0.001)
        assertEquals(2 * 5.5 + 9.5, vm.itemsForPayment.sumOf { it.lineTotal }, 0.001)

        // Tile corner counts follow the basket.
        val qty = awaitLive(vm.basketQtyByProductId) { it.isNotEmpty() }
        // The shot has no count of its own because it sits inside the wine line.
        assertEquals(mapOf("p-lager" to 2, "p-wine" to 1), qty)

        // A modifier with nothing to attach to adds no line.
        vm.clearBasket()
        // With an empty basket the modifier has no line to join, so NeedsParent is returned.
        assertEquals(ModifierAttachResult.NeedsParent, vm.attachConfiguratorModifierToLastLine(syrup, syrupShot))
        assertTrue(vm.basketItems.value.isEmpty())

        // Return mode negates the next walk-in line.
        vm.setReturnModeEnabled(true)
        // Return mode makes this IPA line quantity -1, so the total is -6.0.
        vm.addToBasketWithVariation(ipa, ipaPint)
        assertEquals(-1, vm.basketItems.value.single().quantity)
        assertEquals(-6.0, basketTotal(), 0.001)
    }

    @Test
    fun heldSaleIsRecalledThenPaidAndStored() {
        // The third argument adds three pints as a single line.
        vm.addToBasketWithVariation(lager, lagerPint, 3)
        vm.addToBasketWithVariation(wine, wineSmall)

        // Holding saves the basket as one record on the server and empties the walk-in basket.
        val held = call { vm.holdCurrentWalkInBasket() }
        assertTrue("held: $held", held is HeldSaleOpResult.Held)
        assertTrue(vm.basketItems.value.isEmpty())
        val onServer = server.records("held_sales").single()
        assertEquals("u-1", onServer.optString("operator_id"))

        val listed = call { vm.listHeldSalesForOperator() } as HeldSaleOpResult.Listed
        val id = listed.sales.single().id

        // Recall needs an empty walk-in basket.
        vm.addToBasketWithVariation(ipa, ipaPint)
        // Recall is refused with BasketBusy while the IPA line is in the basket.
        assertEquals(HeldSaleOpResult.BasketBusy, call { vm.recallHeldSale(id) })
        vm.clearBasket()

        val recalled = call { vm.recallHeldSale(id) }
        // Recalled(2) counts the two basket lines, not the four units.
        assertEquals(HeldSaleOpResult.Recalled(2), recalled)
        assertEquals(listOf("Lager" to 3, "House Wine" to 1), vm.basketItems.value.map { it.productName to it.quantity })
        // 3 × 5.5 + 6.0 = 22.5.
        assertEquals(3 * 5.5 + 6.0, basketTotal(), 0.001)

        // Paying the recalled sale stores it and closes the held copy on the server.
        val clientTxnId = call {
            // deferSyncUpload true keeps the upload from starting here; the call returns the
            // client id used to read the row back.
            vm.saveTransaction(
                reference = "R-1",
                items = vm.itemsForPayment,
                paymentMethod = "cash",
                changeGiven = 2.5,
                deferSyncUpload = true,
            )
        }
        val stored = call { db.transactionDao().getByClientTxnId(clientTxnId) }!!
        assertEquals("cash", stored.paymentMethod)
        // The stored total matches the basket, 22.5; the 2.5 change is passed separately.
        assertEquals(22.5, stored.total, 0.001)
        assertEquals("sale", stored.transactionType)
        assertEquals(2, JSONArray(stored.itemsJson).length())
        // The server copy is finalised in the background, so this polls every 20 ms for up to 5
        // seconds.
        val deadline = System.currentTimeMillis() + 5_000
        while (server.records("held_sales").single().optString("status") != "finalized" && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertEquals("finalized", server.records("held_sales").single().optString("status"))
    }

    @Test
    fun holdRulesStaffEmptyBasketAndReHoldReplacesTheRecalledCopy() {
        // An empty basket is refused as EmptyBasket before staff is looked at.
        assertEquals(HeldSaleOpResult.EmptyBasket, call { vm.holdCurrentWalkInBasket() })

        vm.addToBasketWithVariation(ipa, ipaPint, 2)
        StaffSessionStore(app).clearSession()
        // Without a staff session the hold is refused as NeedsStaff and the basket keeps its
        // quantity of 2.
        assertEquals(HeldSaleOpResult.NeedsStaff, call { vm.holdCurrentWalkInBasket() })
        assertEquals(2, vm.basketItems.value.single().quantity)
        StaffSessionStore(app).setSession(StaffUser("u-1", "Ann Lee", "ann@example.test", "manager", "venue-1", "1234"))

        assertTrue(call { vm.holdCurrentWalkInBasket() } is HeldSaleOpResult.Held)
        val firstId = server.records("held_sales").single().optString("id")
        // Recalled(1): the held copy had one line.
        assertEquals(HeldSaleOpResult.Recalled(1), call { vm.recallHeldSale(firstId) })

        // Changing the recalled basket and holding it again stores a new copy and drops the old one.
        vm.addToBasketWithVariation(lager, lagerPint)
        // Holding again after a recall saves a new record and marks the recalled one deleted.
        assertTrue(call { vm.holdCurrentWalkInBasket() } is HeldSaleOpResult.Held)
        val byStatus = server.records("held_sales").associate { it.optString("id") to it.optString("status") }
        assertEquals("deleted", byStatus[firstId])
        val listed = call { vm.listHeldSalesForOperator() } as HeldSaleOpResult.Listed
        assertEquals(1, listed.sales.size)
        // The new copy has two lines, IPA and Lager, so itemCount is 2, not the three units.
        assertEquals(2, listed.sales.single().itemCount)
    }
}
