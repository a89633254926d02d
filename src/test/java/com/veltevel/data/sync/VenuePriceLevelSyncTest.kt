package com.veltevel.data.sync

import android.content.Context
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.repositories.ProductRepository
import com.veltevel.stubs.sync.SyncServerStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Venue price levels from the till config decide the prices and the products the till sells. */
@RunWith(RobolectricTestRunner::class)
class VenuePriceLevelSyncTest {

    private lateinit var ctx: Context
    private lateinit var server: SyncServerStub

    @Before
    fun setUp() {
        ctx = RuntimeEnvironment.getApplication()
        server = SyncServerStub(listOf("tok")).seed(JSONObject("""{
          "venues":[{"id":"v1","name":"Quay","price_levels_enabled":true,
             "price_levels":[{"id":"pl-std","name":"Standard"},{"id":"pl-hh","name":"Happy Hour"},{"id":"pl-mem","name":"Members"}]}],
          "tills":[{"id":"t1","venue_id":"v1","name":"Quay 1","default_price_level":"happy hour"}],
          "products":[
            {"id":"p-lager","venue_id":"v1","name":"Lager","standard_unit":{"unit_name":"Pint","price":5.5,
               "price_levels":[{"name":"Happy Hour","price":4.0},{"name":"Staff","price":1.0}]}},
            {"id":"p-champ","venue_id":"v1","name":"Champagne","standard_unit":{"unit_name":"Glass","price":12.0,
               "price_levels":[{"price_level_id":"pl-mem","price":10.0}]}},
            {"id":"p-crisps","venue_id":"v1","name":"Crisps","price":1.2}
          ]}""")).startServer()
        SyncTokenStore(ctx).apply { baseUrl = server.baseUrl; token = "tok" }
        TillIdStore(ctx).tillId = "t1"
        AppDatabase.forceReset(ctx)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun tillDefaultLevelPricesAndFiltersTheSyncedCatalog() = runBlocking {
        assertNull(CatalogBootstrap.ensureLoaded(ctx))
        val store = TillConfigStore(ctx)
        // The till's default is matched to the venue level's own spelling.
        assertEquals("Happy Hour", ProductLocationResolver.resolveTillDefaultPriceLevel(store))
        val context = ProductLocationResolver.contextFrom(store)
        assertEquals("pl-hh", context.defaultPriceLevelId)

        val db = AppDatabase.getInstance(ctx)
        val repo = ProductRepository(db)
        assertEquals(listOf(4.0), repo.getVariationsForProduct("p-lager", context).map { it.price })
        // A level the venue does not define is not kept with the product.
        assertFalse(db.sellingVariationDao().getByProduct("p-lager").single().priceLevelsJson!!.contains("Staff"))
        // Priced only for Members: not sold at Happy Hour; a product without levels sells at its price.
        val champ = db.productDao().getById("p-champ")!!
        assertTrue(ProductLocationResolver.isUnavailableAtEffectivePriceLevel(champ, context, db.sellingVariationDao().getByProduct("p-champ")))
        val crisps = db.productDao().getById("p-crisps")!!
        assertFalse(ProductLocationResolver.isUnavailableAtEffectivePriceLevel(crisps, context, db.sellingVariationDao().getByProduct("p-crisps")))
        // An order switched to Members prices the champagne at its member price.
        val members = ProductLocationResolver.contextFrom(store, "pl-mem", null)
        assertEquals(listOf(10.0), repo.getVariationsForProduct("p-champ", members).map { it.price })
    }
}
