/*
 * Pulls catalog data from the remote sync API, maps the JSON into Room entities and replaces the
 * local catalog tables with the result. syncGroups is a standalone path that rebuilds only the
 * product group table from three flat group arrays. syncProducts runs a fixed sequence: fetch
 * config (venue, departments, sortings, printers and till settings, which are written into the
 * preference stores), then fetch products and configurators, build in-memory maps and lists, and
 * replace every catalog table in one Room transaction. Between those steps sits a guard that
 * returns without touching the tables when no product could be built and a wipe would be unwanted.
 * After the write it runs logging, a printer audit, staff sync and prefix caching, each in its own
 * try so their failures never change the returned result. Both public methods catch exceptions and
 * report them in the result's error field instead of throwing.
 */
package com.veltevel.data.sync

import android.content.Context
import androidx.room.withTransaction
import com.veltevel.compliance.provisioning.JournalProvisioner
import com.veltevel.data.api.HazeSyncApiClient
import com.veltevel.data.api.fetchConfigurators as fetchConfiguratorsOutlined
import com.veltevel.data.api.fetchPrefixes as fetchPrefixesOutlined
import com.veltevel.data.api.TillConfigApi
import com.veltevel.data.castlepay.CastlePayServiceHelper
import com.veltevel.data.configurator.optCatalogString
import com.veltevel.data.configurator.parseConfiguratorSteps
import com.veltevel.data.configurator.resolveConfiguratorDisplayName
import com.veltevel.data.configurator.toValidConfiguratorId
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.Department
import com.veltevel.data.entities.DepartmentGroup
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.ProductConfigurator
import com.veltevel.data.entities.ProductGroup
import com.veltevel.data.entities.SellingVariation
import com.veltevel.data.entities.Sorting
import com.veltevel.data.entities.SortingGroup
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.PrinterSyncAuditLogger
import com.veltevel.data.prefs.ElinaConfigStore
import com.veltevel.data.prefs.PrefixRulesStore
import com.veltevel.data.prefs.PrintersCacheStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.localapi.TillLocalTunnelSync
import com.veltevel.print.SunmiInnerPrinter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Syncs product groups, products and related catalog data from the Haze API into the local database.
 */
class HazeSyncService(
    private val apiClient: HazeSyncApiClient,
    private val db: AppDatabase,
    private val context: Context
) {

    /**
     * Result of syncGroups. count is the number of groups written. error is set either when the
     * API returned no data or when an exception was caught, and count is 0 in both cases.
     */
    data class GroupsSyncResult(
        val count: Int,
        val error: String? = null
    )

    /**
     * Result of syncProducts. On success every count is the number of rows written. On the
     * abort-wipe path the department, group, sorting and configurator counts describe what was
     * built, although nothing was written, and error holds the reason. When the outer catch fires,
     * every count is 0.
     */
    data class SyncResult(
        val departmentGroups: Int,
        val departments: Int,
        val productGroups: Int,
        val products: Int,
        val variations: Int,
        val sortingGroups: Int = 0,
        val sortings: Int = 0,
        val configurators: Int = 0,
        val error: String? = null
    )

    /**
     * Trims the value and turns null into an empty string, so " a " becomes "a" and null becomes
     * "".
     */
    private fun normalized(value: String?): String = value?.trim().orEmpty()

    /**
     * Same trimming, but an empty or whitespace-only result becomes null. This lets an optString
     * "" for a missing parent id be stored as a real null parentId.
     */
    private fun normalizedOrNull(value: String?): String? {
        val v = normalized(value)
        return v.ifEmpty { null }
    }

    /**
     * Dedup key built from the lowercased, trimmed parent id and name, joined by a pipe. Example:
     * ("Beer ", "M1") gives "m1|beer", and ("BEER", null) gives "|beer". The same name under two
     * parents stays distinct, while case and spacing differences under one parent collapse into
     * one key.
     */
    private fun canonicalGroupKey(name: String, parentId: String?): String {
        val parent = normalized(parentId).lowercase()
        val group = name.trim().lowercase()
        return "$parent|$group"
    }

    /**
     * Adds one group to out, keyed by id, unless the id or name is blank or key already holds the
     * same parent-and-name combination. The first group with a given canonical key wins. This
     * makes the caller's loop order (master, then parent, then leaf) decide which duplicate
     * survives.
     */
    private fun putGroup(
        out: MutableMap<String, ProductGroup>,
        key: MutableMap<String, String>,
        id: String?,
        name: String?,
        parentId: String?,
        color: String?,
        sortOrder: Int,
        venueId: String? = null,
        businessId: String? = null,
        locationId: String? = null
    ) {
        val safeId = normalized(id)
        val safeName = name?.trim().orEmpty()
        // A group without an id or a name is dropped silently, with no log line.
        if (safeId.isBlank() || safeName.isBlank()) return
        val safeParent = normalizedOrNull(parentId)
        val canonical = canonicalGroupKey(safeName, safeParent)

        // A second group with the same name under the same parent is skipped, even when its id
        // differs.
        if (key.containsKey(canonical)) return

        // key maps canonical key to id. It is only read for membership, and the id value is kept
        // just for the record.
        key[canonical] = safeId
        // A color that is blank after trimming is stored as null. Scope ids are stored as given,
        // and groupScopeFields has already trimmed them and turned blanks into null.
        out[safeId] = ProductGroup(
            id = safeId,
            name = safeName,
            parentId = safeParent,
            color = color?.trim()?.takeIf { it.isNotEmpty() },
            sortOrder = sortOrder,
            venueId = venueId,
            businessId = businessId,
            locationId = locationId
        )
    }

    /**
     * Runs on the IO dispatcher. It fetches the groups payload, flattens the master, parent and
     * leaf arrays into one map through putGroup, then deletes and reinserts the product group
     * table. The delete and insert run as separate DAO calls, not inside a transaction as
     * syncProducts does.
     */
    suspend fun syncGroups(): GroupsSyncResult = withContext(Dispatchers.IO) {
        try {
            ComponentLogger.log(context, ComponentLogger.Component.ProductSync, "syncGroups: starting")
            // A null payload returns early with an error, and the existing group table is left
            // untouched.
            val data = apiClient.fetchGroups()
            if (data == null) {
                ComponentLogger.log(context, ComponentLogger.Component.ProductSync, "syncGroups: no groups data")
                return@withContext GroupsSyncResult(0, "No groups data")
            }

            // groups is keyed by id and becomes the rows to insert. byName holds canonical keys so
            // putGroup can reject name duplicates across all three arrays.
            val groups = mutableMapOf<String, ProductGroup>()
            val byName = mutableMapOf<String, String>()

            // Master groups are top level, so null is passed as the parent. A missing array is
            // treated as empty rather than as an error.
            val master = data.optJSONArray("master_product_groups") ?: JSONArray()
            for (i in 0 until master.length()) {
                val o = master.optJSONObject(i) ?: continue
                // A group without an is_active key counts as active. Only an explicit false skips
                // it.
                if (!o.optBoolean("is_active", true)) continue
                // Triple of venue, business and location ids, passed on as first, second and
                // third.
                val scope = groupScopeFields(o)
                putGroup(
                    groups,
                    byName,
                    o.optString("id"),
                    o.optString("name"),
                    null,
                    o.optString("color"),
                    o.optInt("sort_order", 0),
                    scope.first,
                    scope.second,
                    scope.third
                )
            }

            // Parent groups point at their master through master_product_group_id. optString gives
            // "" when the key is absent, and putGroup turns that into a null parent.
            val parents = data.optJSONArray("parent_product_groups") ?: JSONArray()
            for (i in 0 until parents.length()) {
                val o = parents.optJSONObject(i) ?: continue
                if (!o.optBoolean("is_active", true)) continue
                val scope = groupScopeFields(o)
                putGroup(
                    groups,
                    byName,
                    o.optString("id"),
                    o.optString("name"),
                    o.optString("master_product_group_id"),
                    o.optString("color"),
                    o.optInt("sort_order", 0),
                    scope.first,
                    scope.second,
                    scope.third
                )
            }

            // Leaf groups point at a parent group. Because they are processed last, a leaf whose
            // name and parent match an earlier entry is dropped.
            val productGroups = data.optJSONArray("product_groups") ?: JSONArray()
            for (i in 0 until productGroups.length()) {
                val o = productGroups.optJSONObject(i) ?: continue
                if (!o.optBoolean("is_active", true)) continue
                val scope = groupScopeFields(o)
                putGroup(
                    groups,
                    byName,
                    o.optString("id"),
                    o.optString("name"),
                    o.optString("parent_product_group_id"),
                    o.optString("color"),
                    o.optInt("sort_order", 0),
                    scope.first,
                    scope.second,
                    scope.third
                )
            }

            // The table is emptied even when list is empty, so a payload whose arrays are all
            // empty or inactive leaves no groups stored.
            db.productGroupDao().deleteAll()
            val list: List<ProductGroup> = groups.values.toList()
            if (list.isNotEmpty()) db.productGroupDao().insertAll(list)

            ComponentLogger.log(context, ComponentLogger.Component.ProductSync, "syncGroups: success, ${list.size} groups")
            GroupsSyncResult(list.size)
        } catch (e: Exception) {
            // Any exception, including one from the DAO calls, is logged and reported through
            // error. e.message may be null, so error can be null on this path too.
            ComponentLogger.log(context, ComponentLogger.Component.ProductSync, "syncGroups failed", e)
            GroupsSyncResult(0, e.message)
        }
    }

    /**
     * Full catalog sync. Config is fetched first because it can change the venue id and the till
     * settings that steer the product fetch. Products are then mapped together with their embedded
     * groups, departments and configurators. The tables are replaced in one transaction, and the
     * follow-up steps run afterwards. The config and configurator fetches fail soft. Only failures
     * in the product fetch, the mapping or the transaction reach the outer catch.
     */
    suspend fun syncProducts(): SyncResult = withContext(Dispatchers.IO) {
        try {
            ComponentLogger.log(context, ComponentLogger.Component.ProductSync, "syncProducts: starting")

            // The venue from the store is the starting point. venueSource only records where the
            // final venue id came from, for log lines: "store", "config" or "none".
            var venueId = TillConfigStore(context).venueId?.takeIf { it.isNotBlank() }
            var venueSource = if (venueId != null) "store" else "none"
            // These stay empty unless config parsing succeeds. Empty departments and department
            // groups later switch department data over to the embeds inside each product.
            var departments: List<Department> = emptyList()
            var departmentGroups: List<DepartmentGroup> = emptyList()
            var sortings: List<Sorting> = emptyList()
            var sortingGroups: List<SortingGroup> = emptyList()

            // The config stage has its own try, so a failed config fetch still lets the products
            // sync run with the stored venue and empty department and sorting lists.
            try {
                ComponentLogger.log(context, ComponentLogger.Component.ConfigSync, "syncProducts: fetching config")
                val configResponse = apiClient.fetchConfig()
                val data = configResponse.optJSONObject("data")
                // A non-blank venue id in the config response replaces the stored one for the rest
                // of this sync.
                val configVenueId = data?.optJSONObject("venue")?.optString("id")?.takeIf { it.isNotBlank() }
                if (configVenueId != null) {
                    venueId = configVenueId
                    venueSource = "config"
                } else if (venueId == null) {
                    ComponentLogger.log(
                        context,
                        ComponentLogger.Component.ConfigSync,
                        "syncProducts: no venue_id — products may return entire estate catalog"
                    )
                } else {
                    ComponentLogger.log(
                        context,
                        ComponentLogger.Component.ConfigSync,
                        "syncProducts: config missing venue_id — using stored venue=$venueId"
                    )
                }
                // These counts only feed the log line below. The entities themselves are parsed
                // further down.
                val deptCount = data?.optJSONArray("departments")?.length() ?: 0
                val deptGroupCount = data?.optJSONArray("department_groups")?.length() ?: 0
                val sortingCount = data?.optJSONArray("sortings")?.length() ?: 0
                val printerCount = data?.optJSONArray("printers")?.length() ?: 0
                // The success summary is logged only when a venue id is known.
                if (venueId != null) {
                    ComponentLogger.log(
                        context,
                        ComponentLogger.Component.ConfigSync,
                        "syncProducts: config success venue=$venueId depts=$deptCount deptGroups=$deptGroupCount sortings=$sortingCount printers=$printerCount"
                    )
                }

                // The parse helpers accept a null data object and return empty lists for it, so a
                // response without data simply yields no departments or sortings.
                departmentGroups = parseDepartmentGroupsFromConfig(data)
                departments = parseDepartmentsFromConfig(data)
                sortingGroups = parseSortingGroupsFromConfig(data)
                sortings = parseSortingsFromConfig(data)

                // Printers are cached only when both a venue id and a non-empty array exist.
                // mapNotNull drops entries that are not JSON objects.
                val printersArr = data?.optJSONArray("printers")
                if (venueId != null && printersArr != null && printersArr.length() > 0) {
                    val list = (0 until printersArr.length()).mapNotNull { i ->
                        printersArr.optJSONObject(i)
                    }
                    val printersCache = PrintersCacheStore(context)
                    // Both caches are keyed by venue id and receive the same filtered printer
                    // list.
                    printersCache.cachePrinterMeta(venueId, list)
                    printersCache.cachePrinters(venueId, list)
                }

                // Apply the till_config settings from the config response to the local stores.
                try {
                    // The till settings step has its own try, so a failure here keeps the
                    // departments and sortings already parsed above.
                    val tillClient = apiClient.syncConfig
                    val tillConfigApi = TillConfigApi(tillClient.baseUrl, tillClient.accessToken, context)
                    // The till config is parsed from the same config response, then passed through
                    // enrichGatewayFromTills before anything is stored.
                    var tillConfig = tillConfigApi.parseTillConfigFromResponse(configResponse)
                    tillConfig = tillConfigApi.enrichGatewayFromTills(tillConfig)
                    val store = TillConfigStore(context)
                    // The store is updated first, because the printer binding, payment start and
                    // tunnel steps below read their settings back from it.
                    store.applyTillConfigFromFetch(context, tillConfig)
                    // The inner printer is bound only when the freshly applied settings ask for
                    // it.
                    if (store.shouldUseSunmiInnerPrinter()) {
                        SunmiInnerPrinter.bind(context)
                    }
                    CastlePayServiceHelper.startIfConfigured(context, store)
                    TillLocalTunnelSync.applyFromTillConfig(context, tillConfig)
                    val elinaStore = ElinaConfigStore(context)
                    // Only non-null values are written, so a field missing from the config keeps
                    // the value the store already held.
                    tillConfig.elinaBaseUrl?.let { elinaStore.setBaseUrl(it) }
                    tillConfig.elinaUsername?.let { elinaStore.setUsername(it) }
                    tillConfig.elinaPassword?.let { elinaStore.setPassword(it) }
                    // Read back from the store after the apply step. It is used only in the log
                    // line below.
                    val resolvedPriceLevel = ProductLocationResolver.resolveTillDefaultPriceLevel(store)
                    // True only when venue price levels are enabled, a default level is set, the
                    // level list is non-empty and no level name equals the default, ignoring case.
                    // Example: levels "Bar" and "Restaurant" with default "bar" gives false, while
                    // default "Terrace" gives true. The flag is only logged.
                    val tillDefaultMismatch = tillConfig.venuePriceLevelsEnabled &&
                        !tillConfig.defaultPriceLevel.isNullOrBlank() &&
                        tillConfig.venuePriceLevels.isNotEmpty() &&
                        tillConfig.venuePriceLevels.none {
                            it.name.equals(tillConfig.defaultPriceLevel, ignoreCase = true)
                        }
                    // configSyncSummaryForDisplay may return null, and a fixed explanation is
                    // logged in that case.
                    val receiveSummary = TillConfigApi.configSyncSummaryForDisplay(tillConfig)
                        ?: "receiveOrder: built from sync base (no data.receive_order_url)"
                    ComponentLogger.log(
                        context,
                        ComponentLogger.Component.ConfigSync,
                        "syncProducts: till prefs applied venueId=${tillConfig.venueId ?: "(none)"} businessId=${tillConfig.businessId ?: "(none)"} locationId=${tillConfig.locationId ?: "(none)"} defaultPriceLevel=${tillConfig.defaultPriceLevel ?: "(none)"} resolvedPriceLevel=${resolvedPriceLevel ?: "(none)"} tillDefaultMismatch=$tillDefaultMismatch multipleLocations=${tillConfig.multipleLocationsEnabled} venuePriceLevels=${tillConfig.venuePriceLevelsEnabled} venuePriceLevelIds=${tillConfig.venuePriceLevels.joinToString("|") { it.formatId() }} venuePriceLevelNames=${tillConfig.venuePriceLevelNames.joinToString("|")}; $receiveSummary"
                    )
                } catch (e: Exception) {
                    ComponentLogger.log(
                        context,
                        ComponentLogger.Component.ConfigSync,
                        "syncProducts: till prefs parse/apply skipped",
                        e
                    )
                }

                // Provisioning runs only when fetchConfig succeeded, because it sits inside the
                // config try. Its failure is logged and the sync continues.
                runCatching { JournalProvisioner.provisionIfRequired(context) }
                    .onFailure {
                        ComponentLogger.log(
                            context,
                            ComponentLogger.Component.ConfigSync,
                            "Kassaloven provision skipped",
                            it
                        )
                    }
            } catch (e: Exception) {
                // Reached when fetchConfig or the config parsing throws. The venue and source
                // logged here are whatever had been settled before the failure.
                ComponentLogger.log(
                    context,
                    ComponentLogger.Component.ConfigSync,
                    "syncProducts: config fetch failed — venue=${venueId ?: "none"} source=$venueSource",
                    e
                )
            }

            // A new store instance is read after the config stage, so location, price level and
            // multi-location settings reflect anything that stage just applied.
            val tillForProducts = TillConfigStore(context)
            val locationId = tillForProducts.locationId?.takeIf { it.isNotBlank() }
            val multipleLocations = tillForProducts.multipleLocationsEnabled
            ComponentLogger.log(
                context,
                ComponentLogger.Component.ProductSync,
                "syncProducts: fetching products venueId=${venueId ?: "null"} locationId=${locationId ?: "null"} multipleLocations=$multipleLocations tillId=${apiClient.syncConfig.tillId} source=$venueSource"
            )

            // True when no venue id is known. It is passed to fetchProducts, and it later also
            // makes the empty-catalog guard refuse the wipe.
            val allowNullVenueProductFetch = venueId.isNullOrBlank()
            val productsRawList = apiClient.fetchProducts(
                venueId,
                locationId,
                allowNullVenueProductFetch
            )
            // Counts the raw price level names before any filtering, so the log can be compared
            // with what survives mapping.
            logApiPriceLevelPayload(context, productsRawList)
            val rawApiCount = productsRawList.size
            // A configurator fetch failure is logged and replaced by an empty list. Products still
            // sync, with configurators coming only from product embeds.
            val configuratorsRawList = try {
                apiClient.fetchConfiguratorsOutlined(venueId)
            } catch (e: Exception) {
                ComponentLogger.log(
                    context,
                    ComponentLogger.Component.ProductSync,
                    "syncProducts: configurators fetch failed",
                    e
                )
                emptyList()
            }

            ComponentLogger.log(
                context,
                ComponentLogger.Component.ProductSync,
                "syncProducts: configurators API rawCount=${configuratorsRawList.size} venueId=${venueId ?: "null"}"
            )

            // Keyed by configurator id. Entries rejected by productConfiguratorFromApiJson, such
            // as inactive ones or ones without steps, never enter the map.
            val configuratorsById = mutableMapOf<String, ProductConfigurator>()
            for (o in configuratorsRawList) {
                productConfiguratorFromApiJson(o, venueId)?.let { c ->
                    configuratorsById[c.id] = c
                }
            }

            // When config supplied departments or department groups, the maps start from config.
            // Otherwise they start empty and are filled from the department objects embedded in
            // products.
            val hazeDeptGroups = if (departmentGroups.isNotEmpty() || departments.isNotEmpty()) {
                mutableMapOf<String, DepartmentGroup>().also { map ->
                    for (g in departmentGroups) map[g.id] = g
                }
            } else {
                mutableMapOf()
            }
            // Same rule as above, keyed by department id.
            val hazeDepts = if (departmentGroups.isNotEmpty() || departments.isNotEmpty()) {
                mutableMapOf<String, Department>().also { map ->
                    for (d in departments) map[d.id] = d
                }
            } else {
                mutableMapOf()
            }
            val groups = mutableMapOf<String, ProductGroup>()
            val products = mutableListOf<Product>()
            val variations = mutableListOf<SellingVariation>()
            // Fallback sort counters for product groups without an explicit sort order. Index 0 is
            // master, 1 is parent and 2 is leaf, and each counter is shared across all products.
            val orderCounters = intArrayOf(0, 0, 0)
            // An empty list is passed when venue price levels are disabled, and the price level
            // helpers below receive that list unchanged.
            val venueLevels = if (tillForProducts.venuePriceLevelsEnabled) {
                tillForProducts.venuePriceLevels
            } else {
                emptyList()
            }
            val tillDefaultPriceLevel = tillForProducts.defaultPriceLevel
            // Sort order for department groups found in product embeds, in order of first
            // appearance.
            var dgKey = 0

            for (obj in productsRawList) {
                // An inactive product adds nothing, neither its groups, its department nor its
                // configurator.
                if (!obj.optBoolean("is_active", true)) continue
                // Product groups come only from the product_group object embedded in each product.
                // The rows written by syncGroups are deleted and replaced by these inside the
                // transaction.
                extractProductGroupHierarchy(obj.optJSONObject("product_group"), groups, orderCounters)
                // Embedded department data is read only while hazeDepts has no entries at the time
                // this product is reached.
                if (hazeDepts.isEmpty()) {
                    obj.optJSONObject("department")?.let { dept ->
                        var deptGroupId: String? = null
                        dept.optJSONObject("department_group")?.let { dg ->
                            val gid = dg.optString("id", "")
                            // A department group id is added once. Its first-seen name and color
                            // are kept, and dgKey advances only for a new id.
                            if (gid.isNotEmpty()) {
                                deptGroupId = gid
                                if (gid !in hazeDeptGroups) {
                                    hazeDeptGroups[gid] = DepartmentGroup(
                                        id = gid,
                                        name = dg.optString("name", ""),
                                        color = dg.optString("color", "").takeIf { it.isNotEmpty() },
                                        sortOrder = dgKey
                                    )
                                    dgKey++
                                }
                            }
                        }
                        // A department without an id is ignored, although its department group may
                        // already have been added above. A later product with the same department
                        // id replaces the earlier entry.
                        val deptId = dept.optString("id", "")
                        if (deptId.isNotEmpty()) {
                            hazeDepts[deptId] = Department(
                                id = deptId,
                                name = dept.optString("name", ""),
                                departmentGroupId = deptGroupId,
                                color = dept.optString("color", "").takeIf { it.isNotEmpty() },
                                sortOrder = dept.optInt("sort_order", 0)
                            )
                        }
                    }
                }
                // An embedded configurator replaces one with the same id from the configurators
                // fetch, so the product's copy wins.
                obj.optJSONObject("configurator")?.let { configObj ->
                    productConfiguratorFromApiJson(configObj, venueId)?.let { c ->
                        configuratorsById[c.id] = c
                    }
                }
                // A null product, which happens when no id key yields a value, also drops its
                // variations, so the product is skipped entirely.
                val pair = toProductAndVariations(obj, venueLevels, tillDefaultPriceLevel)
                pair.first?.let { products.add(it); variations.addAll(pair.second) }
            }

            // Fixed list used both for the transaction and for the counts in the result.
            val configuratorsSnapshot = configuratorsById.values.toList()
            // Counts variations that kept price level JSON after filtering, for comparison with
            // the raw payload counts.
            val varsWithLevels = variations.count { !it.priceLevelsJson.isNullOrBlank() }
            ComponentLogger.log(
                context,
                ComponentLogger.Component.ProductSync,
                "syncProducts: apiRaw=$rawApiCount parsed=${products.size} variations=${variations.size} varsWithPriceLevelsJson=$varsWithLevels venueId=${venueId ?: "null"} configurators=${configuratorsSnapshot.size} venueMaster=${venueLevels.joinToString("|") { it.formatLabel() }.ifBlank { "(empty)" }}"
            )

            // When no product could be built, this decides between aborting and writing an empty
            // catalog. Reason precedence: server items that failed to parse, then a known venue
            // with no items, then a missing venue.
            if (products.isEmpty()) {
                val reason = when {
                    rawApiCount > 0 ->
                        "Server returned $rawApiCount products but none could be parsed"
                    !venueId.isNullOrBlank() ->
                        "No products returned for venue $venueId"
                    else ->
                        "No products returned — venue_id missing (entire-estate fetch may have timed out)"
                }
                val existingCount = db.productDao().getCount()
                // Venue has products but parse failed — don't wipe the grid.
                // Open-amount / calculator-only venues return 0 legitimately.
                if (rawApiCount > 0 || allowNullVenueProductFetch) {
                    ComponentLogger.log(
                        context,
                        ComponentLogger.Component.ProductSync,
                        "syncProducts: aborting catalog wipe — $reason (existing=$existingCount)"
                    )
                    // Nothing is written on this path. The counts describe what was built in
                    // memory, with products and variations reported as 0.
                    return@withContext SyncResult(
                        hazeDeptGroups.size,
                        hazeDepts.size,
                        groups.size,
                        0,
                        0,
                        sortingGroups.size,
                        sortings.size,
                        configuratorsSnapshot.size,
                        reason
                    )
                }
                // Falls through to the transaction, which clears products and variations and
                // writes the departments, groups, sortings and configurators that were built.
                ComponentLogger.log(
                    context,
                    ComponentLogger.Component.ProductSync,
                    "syncProducts: venue has no products — open-amount/calculator mode (existing=$existingCount)"
                )
            }

            // All deletes and inserts run in one Room transaction, so an exception rolls the
            // tables back to their previous state and is reported by the outer catch.
            db.withTransaction {
                syncProductsTransaction(
                    hazeDeptGroups,
                    hazeDepts,
                    groups,
                    sortingGroups,
                    sortings,
                    products,
                    variations,
                    configuratorsSnapshot
                )
            }
            val result = SyncResult(
                hazeDeptGroups.size,
                hazeDepts.size,
                groups.size,
                products.size,
                variations.size,
                sortingGroups.size,
                sortings.size,
                configuratorsSnapshot.size
            )
            // The first group in map order, used only to show its scope ids in the log.
            val sampleGroup = groups.values.firstOrNull()
            ComponentLogger.log(
                context,
                ComponentLogger.Component.ProductSync,
                "syncProducts: success deptGroups=${result.departmentGroups} depts=${result.departments} sortGroups=${result.sortingGroups} sortings=${result.sortings} products=${result.products} variations=${result.variations} configurators=${result.configurators} productGroups=${result.productGroups}"
            )
            if (sampleGroup != null) {
                ComponentLogger.log(
                    context,
                    ComponentLogger.Component.ProductSync,
                    "syncProducts: sample productGroup id=${sampleGroup.id} venueId=${sampleGroup.venueId ?: "(none)"} businessId=${sampleGroup.businessId ?: "(none)"} locationId=${sampleGroup.locationId ?: "(none)"}"
                )
            }

            // Reads the store again to log the venue and business ids that remain after the whole
            // sync.
            val till = TillConfigStore(context)
            ComponentLogger.log(
                context,
                ComponentLogger.Component.ConfigSync,
                "syncProducts: till store after sync venueId=${till.venueId ?: "(none)"} businessId=${till.businessId ?: "(none)"}"
            )

            // Counts for the log only: products that reference a configurator and products flagged
            // as open items.
            val withConfigurator = products.count { !it.productConfiguratorId.isNullOrBlank() }
            val openItems = products.count { it.isOpenItem }
            ComponentLogger.log(
                context,
                ComponentLogger.Component.ProductSync,
                "syncProducts: productsWithProductConfiguratorId=$withConfigurator openItems=$openItems (of ${products.size})"
            )
            // Runs only a dry visibility count over the written rows for the log and changes no
            // data.
            logCatalogVisibilityAfterSync(tillForProducts, products, variations)
            if (configuratorsSnapshot.isEmpty()) {
                ComponentLogger.log(
                    context,
                    ComponentLogger.Component.ProductSync,
                    "syncProducts: configurators cached none (GET /configurators empty and no product.configurator embeds)"
                )
            }

            // Falls back to the stored venue when none was resolved. A failing audit is logged and
            // does not change the result.
            val auditVenueId = venueId ?: TillConfigStore(context).venueId
            if (!auditVenueId.isNullOrBlank()) {
                try {
                    PrinterSyncAuditLogger.logPrinterAndCloudRoutingAudit(
                        context,
                        auditVenueId,
                        TillConfigStore(context),
                        PrintersCacheStore(context),
                        db,
                        "syncProducts"
                    )
                } catch (e: Exception) {
                    ComponentLogger.log(
                        context,
                        ComponentLogger.Component.ProductSync,
                        "syncProducts: printer audit failed",
                        e
                    )
                }
            }

            try {
                // Staff sync gets the resolved or stored venue, which may still be null here. Its
                // failure is logged only.
                val staffVenue = venueId ?: TillConfigStore(context).venueId
                StaffSyncService(db, context, apiClient).syncStaffFromRemote(staffVenue)
            } catch (e: Exception) {
                ComponentLogger.log(
                    context,
                    ComponentLogger.Component.ConfigSync,
                    "syncProducts: staff sync failed",
                    e
                )
            }

            try {
                val prefixVenueId = venueId ?: TillConfigStore(context).venueId
                // Prefix rules are fetched only with a non-blank venue and passed to
                // PrefixRulesStore.save. Errors are logged and the catalog result is kept.
                if (!prefixVenueId.isNullOrBlank()) {
                    val prefixRules = apiClient.fetchPrefixesOutlined(prefixVenueId)
                    PrefixRulesStore(context).save(prefixRules)
                    ComponentLogger.log(
                        context,
                        ComponentLogger.Component.ConfigSync,
                        "syncProducts: prefixes cached count=${prefixRules.size}"
                    )
                }
            } catch (e: Exception) {
                ComponentLogger.log(
                    context,
                    ComponentLogger.Component.ConfigSync,
                    "syncProducts: prefixes sync failed",
                    e
                )
            }

            // Returned even when any of the follow-up steps above failed.
            result
        } catch (e: Exception) {
            ComponentLogger.log(context, ComponentLogger.Component.ProductSync, "syncProducts failed", e)
            // Reached for product fetch, mapping or transaction failures. Every count is 0, and
            // the message may be null.
            SyncResult(0, 0, 0, 0, 0, 0, 0, 0, e.message)
        }
    }

    /**
     * The first non-blank of id, _id and variant_id is trimmed and returned. Empty text or the
     * literal "null" in any case gives the fallback. optString renders a JSON null as the text
     * null, which explains the check. Example: {"id":"NULL","_id":"v7"} returns the fallback,
     * because the non-blank "NULL" stops the chain before _id.
     */
    private fun variationIdFromJson(obj: JSONObject, fallback: String): String {
        val id = obj.optString("id", "").ifBlank { obj.optString("_id", "") }
            .ifBlank { obj.optString("variant_id", "") }
            .trim()
        return id.ifEmpty { null }?.takeIf { !it.equals("null", ignoreCase = true) } ?: fallback
    }

    /**
     * Keys are tried in order. A key that is present but holds a non-numeric, infinite or negative
     * value is passed over. Example: {"price":"abc","retail_price":4.5} returns 4.5. Zero is
     * accepted. Null means no key gave a usable price.
     */
    private fun parseRootProductBasePrice(obj: JSONObject): Double? {
        for (key in listOf(
            "base_price",
            "basePrice",
            "price",
            "retail_price",
            "retailPrice",
            "sale_price",
            "salePrice",
            "unit_price",
            "unitPrice"
        )) {
            if (obj.has(key)) {
                val v = obj.optDouble(key, Double.NaN)
                // optDouble returns the NaN default for text it cannot parse, so a non-numeric
                // value fails this check.
                if (!v.isNaN() && !v.isInfinite() && v >= 0.0) return v
            }
        }
        return null
    }

    private fun productConfiguratorFromApiJson(
        obj: JSONObject,
        fallbackVenueId: String?
    ): ProductConfigurator? {
        // Null is returned for an inactive configurator, a blank id, a missing or empty steps
        // array, or steps that parseConfiguratorSteps cannot turn into any step. Callers skip null
        // results.
        if (!obj.optBoolean("is_active", true)) return null
        val id = obj.optString("id", "").takeIf { it.isNotBlank() } ?: return null
        val stepsArr = obj.optJSONArray("steps") ?: return null
        if (stepsArr.length() == 0) return null
        if (parseConfiguratorSteps(obj).isEmpty()) return null
        // isActive is always true here, since inactive input was rejected above. venue_id falls
        // back to the caller's venue, or to "" when that is null too. The whole source object is
        // kept as definitionJson.
        return ProductConfigurator(
            id = id,
            venueId = obj.optString("venue_id", fallbackVenueId ?: ""),
            name = resolveConfiguratorDisplayName(obj) ?: "Condiments",
            description = obj.optCatalogString("description"),
            isActive = true,
            definitionJson = obj.toString()
        )
    }

    /**
     * Flat id keys are checked first, in snake case and then camel case. The nested configurator
     * is used only when neither is valid, and an inactive nested configurator yields null. The
     * flat keys ignore the nested active flag.
     */
    private fun parseProductConfiguratorId(obj: JSONObject): String? {
        obj.optString("product_configurator_id", "").toValidConfiguratorId()?.let { return it }
        obj.optString("productConfiguratorId", "").toValidConfiguratorId()?.let { return it }
        val nested = obj.optJSONObject("configurator") ?: return null
        if (!nested.optBoolean("is_active", true)) return null
        return nested.optString("id", "").toValidConfiguratorId()
            ?: nested.optString("_id", "").toValidConfiguratorId()
    }

    /**
     * Entries of the printer_station_ids array are trimmed, and blank entries and the text "null"
     * are skipped. The rest are joined with commas, so ["p1"," ","null","p2"] gives "p1,p2". When
     * no entry survives, the single-id keys are tried in order.
     */
    private fun parsePrinterStationIds(obj: JSONObject): String? {
        val arr = obj.optJSONArray("printer_station_ids")
        if (arr != null && arr.length() > 0) {
            val ids = buildList {
                for (i in 0 until arr.length()) {
                    val id = arr.optString(i, "").trim()
                    if (id.isNotBlank() && id != "null") add(id)
                }
            }
            if (ids.isNotEmpty()) return ids.joinToString(",")
        }
        return obj.optString("printer_station_id", "").takeIf { it.isNotBlank() }
            ?: obj.optString("logical_printer_id", "").takeIf { it.isNotBlank() }
            ?: obj.optString("printer_id", "").takeIf { it.isNotBlank() }
    }

    /** Builds the extras JSON (barcodes, filtered price_levels, location_details); null when there is nothing to keep. */
    private fun buildProductSyncExtrasJson(
        obj: JSONObject,
        venueLevels: List<PriceLevelRef>,
        tillDefaultPriceLevel: String? = null
    ): String? {
        // Only three sections are copied. hasExtras stays false unless at least one section adds
        // something, and in that case null is returned instead of "{}".
        val root = JSONObject()
        var hasExtras = false
        // barcodes is copied only when it is a JSON array. Any other type is ignored.
        if (obj.has("barcodes") && !obj.isNull("barcodes")) {
            obj.optJSONArray("barcodes")?.let {
                root.put("barcodes", it)
                hasExtras = true
            }
        }
        // Root price levels are filtered against the venue levels and the till default, and kept
        // only when the filter returns a non-empty array.
        if (obj.has("price_levels") && !obj.isNull("price_levels")) {
            ProductLocationResolver.filterProductPriceLevelsForSync(
                obj.opt("price_levels"),
                venueLevels,
                tillDefaultPriceLevel
            )?.takeIf { it.length() > 0 }?.let {
                root.put("price_levels", it)
                hasExtras = true
            }
        }
        // Each location entry that is an object is copied. Non-object entries are dropped.
        if (obj.has("location_details") && !obj.isNull("location_details")) {
            obj.optJSONArray("location_details")?.let { src ->
                val locs = JSONArray()
                for (i in 0 until src.length()) {
                    val loc = src.optJSONObject(i) ?: continue
                    // The text round-trip gives a separate copy, so putting filtered levels never
                    // changes the source payload.
                    val locCopy = JSONObject(loc.toString())
                    // The copy's price_levels is replaced only when filtering returns a non-empty
                    // array. Otherwise the copy keeps the levels it was copied with.
                    if (loc.has("price_levels") && !loc.isNull("price_levels")) {
                        ProductLocationResolver.filterProductPriceLevelsForSync(
                            loc.opt("price_levels"),
                            venueLevels,
                            tillDefaultPriceLevel
                        )?.takeIf { it.length() > 0 }?.let { levels ->
                            locCopy.put("price_levels", levels)
                        }
                    }
                    locs.put(locCopy)
                }
                // An array with no object entries adds no key.
                if (locs.length() > 0) {
                    root.put("location_details", locs)
                    hasExtras = true
                }
            }
        }
        return if (hasExtras) root.toString() else null
    }

    /**
     * Reads one id key. Strings are trimmed, and blank text or a JSON null gives null. Numbers are
     * cut to whole values, so 12.0 and 12.7 both become "12". Other types go through optString.
     */
    private fun parseEntityIdKey(obj: JSONObject, key: String): String? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val v = obj.get(key)
        return when (v) {
            is String -> v.trim().takeIf { it.isNotEmpty() }
            is Number -> v.toLong().toString()
            else -> obj.optString(key, "").trim().takeIf { it.isNotEmpty() }
        }
    }

    /** Product id from `id`, falling back to `product_id`, `_id` and `productId`. */
    private fun parseEntityId(obj: JSONObject): String? =
        parseEntityIdKey(obj, "id")
            ?: parseEntityIdKey(obj, "product_id")
            ?: parseEntityIdKey(obj, "_id")
            ?: parseEntityIdKey(obj, "productId")

    /** Logs raw price_levels counts from the API payload before filtering. */
    private fun logApiPriceLevelPayload(context: Context, products: List<JSONObject>) {
        // Root level names and nested names are tallied separately. The nested tally merges
        // standard_unit levels with those of every selling variation.
        val rootCounts = mutableMapOf<String, Int>()
        val nestedCounts = mutableMapOf<String, Int>()
        var withRoot = 0
        var withStdLevels = 0
        var varWithLevels = 0
        var sellingVars = 0
        for (obj in products) {
            if (obj.has("price_levels") && !obj.isNull("price_levels")) {
                withRoot++
                tallyPriceLevels(obj.opt("price_levels"), rootCounts)
            }
            val std = obj.optJSONObject("standard_unit")?.takeIf { s ->
                s.has("price_levels") && !s.isNull("price_levels")
            }
            if (std != null) {
                withStdLevels++
                tallyPriceLevels(std.opt("price_levels"), nestedCounts)
            }
            // A product without selling_variations ends here, after its root and standard unit
            // levels have already been counted.
            val vars = obj.optJSONArray("selling_variations") ?: continue
            for (i in 0 until vars.length()) {
                val v = vars.optJSONObject(i) ?: continue
                sellingVars++
                if (v.has("price_levels") && !v.isNull("price_levels")) {
                    varWithLevels++
                    tallyPriceLevels(v.opt("price_levels"), nestedCounts)
                }
            }
        }
        ComponentLogger.log(
            context,
            ComponentLogger.Component.ProductSync,
            "syncProducts: apiPriceLevels productsWithRoot=$withRoot/${products.size} " +
                "standardUnitWithLevels=$withStdLevels sellingVars=$sellingVars " +
                "varsWithPriceLevels=$varWithLevels " +
                "rootNames=${fmtPriceLevelCounts(rootCounts)} " +
                "nestedNames=${fmtPriceLevelCounts(nestedCounts)}"
        )
    }

    /**
     * Levels are normalized to an array by the resolver. Entries that are not objects or have no
     * resolvable name are skipped, and each remaining name adds one to its count.
     */
    private fun tallyPriceLevels(raw: Any?, counts: MutableMap<String, Int>) {
        val norm = ProductLocationResolver.normalizePriceLevelsToArray(raw) ?: return
        for (k in 0 until norm.length()) {
            val level = norm.optJSONObject(k) ?: continue
            val name = ProductLocationResolver.levelNameFromJson(level) ?: continue
            counts[name] = (counts[name] ?: 0) + 1
        }
    }

    /**
     * Each entry becomes "name:count", joined by pipes, for example "Bar:3|Happy:1". An empty map
     * gives "(none)".
     */
    private fun fmtPriceLevelCounts(counts: Map<String, Int>): String =
        counts.entries.joinToString("|") { entry ->
            entry.formatPriceLevelEntry()
        }.ifBlank { "(none)" }

    /** Logs how many synced products the grid would show or hide for the current till settings. */
    private fun logCatalogVisibilityAfterSync(
        tillStore: TillConfigStore,
        products: List<Product>,
        variations: List<SellingVariation>
    ) {
        // Uses the same resolver checks as the grid so the log shows where products went. Each
        // product lands in exactly one of the visible, hidden by location and hidden by price
        // level counters.
        if (products.isEmpty()) return
        val locationContext = ProductLocationResolver.contextFrom(tillStore)
        val venuePriceLevelMasterActive = ProductLocationResolver.venuePriceLevelMasterActive(tillStore)
        var visible = 0
        var hiddenLocation = 0
        var hiddenPriceLevel = 0
        var locationLevelsComplete = 0
        val varsByProduct = variations.groupBy { it.productId }
        for (product in products) {
            val extras = ProductLocationResolver.readExtras(product)
            // Counted only with multi-location enabled and a location id set: products whose
            // location entry has price levels while the product-level extras have none.
            if (locationContext.multipleLocationsEnabled && !locationContext.locationId.isNullOrBlank()) {
                val masterLevels = ProductLocationResolver.normalizePriceLevelsToArray(extras.opt("price_levels"))?.length() ?: 0
                val locLevels = ProductLocationResolver.normalizePriceLevelsToArray(
                    ProductLocationResolver.findLocationDetailInExtras(extras, locationContext.locationId)
                        ?.opt("price_levels")
                )?.length() ?: 0
                if (locLevels > 0 && masterLevels == 0) locationLevelsComplete++
            }
            val productVars = varsByProduct[product.id] ?: emptyList()
            // The price level check runs first and only when the venue price level master is
            // active. A product hidden by it is not resolved for location at all.
            if (
                venuePriceLevelMasterActive &&
                ProductLocationResolver.isUnavailableAtEffectivePriceLevel(product, locationContext, productVars)
            ) {
                hiddenPriceLevel++
                continue
            }
            // Otherwise the location resolution decides between hidden and visible.
            val eff = ProductLocationResolver.resolveProduct(product, productVars, locationContext)
            if (eff.hidden) hiddenLocation++ else visible++
        }
        ComponentLogger.log(
            context,
            ComponentLogger.Component.ProductSync,
            "syncProducts: catalogVisibility stored=${products.size} gridVisible=$visible " +
                "hiddenByLocation=$hiddenLocation hiddenByPriceLevel=$hiddenPriceLevel locationOnlyPriceLevels=$locationLevelsComplete " +
                "effectivePriceLevel=${locationContext.defaultPriceLevel ?: "(none)"} " +
                "effectivePriceLevelId=${locationContext.defaultPriceLevelId ?: "(none)"} " +
                "locationId=${locationContext.locationId ?: "(none)"} " +
                "multiLocation=${locationContext.multipleLocationsEnabled} " +
                "venuePriceLevels=${tillStore.venuePriceLevelsEnabled}"
        )
    }

    /**
     * Maps one product object to a Product row plus its selling variations. The pair holds null
     * and an empty list when no id key yields a value. Variations come from the standard unit,
     * from selling_variations, or from a single default built from root fields when neither
     * produced any.
     */
    private fun toProductAndVariations(
        obj: JSONObject,
        venueLevels: List<PriceLevelRef> = emptyList(),
        tillDefaultPriceLevel: String? = null
    ): Pair<Product?, List<SellingVariation>> {
        val id = parseEntityId(obj) ?: return Pair(null, emptyList())
        val department = obj.optJSONObject("department")
        val departmentId = department?.optString("id", "")?.takeIf { it.isNotEmpty() }
        // The image URL comes from the first non-empty key among image_url, imageUrl and image.
        val imageUrl = obj.optString("image_url", "").takeIf { it.isNotEmpty() }
            ?: obj.optString("imageUrl", "").takeIf { it.isNotEmpty() }
            ?: obj.optString("image", "").takeIf { it.isNotEmpty() }
        val tileColor = obj.optString("color", "").takeIf { it.isNotEmpty() }
            ?: obj.optString("colour", "").takeIf { it.isNotEmpty() }
        val productGroupObj = obj.optJSONObject("product_group")
        val tileColorFromGroup = productGroupObj?.optString("color", "")?.takeIf { it.isNotEmpty() }
        val tileColorFromDept = department?.optString("color", "")?.takeIf { it.isNotEmpty() }
        // Tile color precedence: the product's own color or colour, then the embedded product
        // group's color, then the department's color.
        val resolvedTileColor = tileColor ?: tileColorFromGroup ?: tileColorFromDept
        // A flat product_group_id wins over the id of the embedded product_group object.
        val productGroupId = obj.optString("product_group_id", "").takeIf { it.isNotEmpty() }
            ?: productGroupObj?.optString("id", "")?.takeIf { it.isNotEmpty() }
        val sorting = obj.optJSONObject("sorting")
        // Sort order comes only from the embedded sorting object and defaults to 0.
        val sortOrder = sorting?.optInt("sort_order", 0) ?: 0
        val sortingId = sorting?.optString("id", "")?.takeIf { it.isNotEmpty() }
        val std = obj.optJSONObject("standard_unit")
        // The literal text "null" in any case is treated as no unit name.
        val unitNameRaw = std?.optString("unit_name", "")?.takeIf { it.isNotEmpty() && !it.equals("null", true) }
        // A root-level price takes precedence over standard_unit.price.
        val rootBasePrice = parseRootProductBasePrice(obj)
        // Example: no root price and a standard unit price of 0 gives 0.0. A root price of 3.5
        // wins even when the standard unit carries 4.0. Null when neither source gives a usable
        // value.
        val basePrice = rootBasePrice
            ?: std?.optDouble("price", -1.0)?.takeIf { it >= 0 }
        val rawName = obj.optString("name", "")
        val longNameStr = obj.optString("long_name", "").takeIf { it.isNotEmpty() }
        val otherLangStr = obj.optString("other_language_name", "").takeIf { it.isNotEmpty() }
        val descStr = obj.optString("description", "").takeIf { it.isNotEmpty() }
        val barcodeStr = obj.optString("barcode", "").takeIf { it.isNotEmpty() }
        // Accepts booleans, 0 or 1, and text flags under four key spellings. Missing means not an
        // open item.
        val isOpenItemFlag = parseSyncBoolean(
            obj,
            arrayOf("open_item", "openItem", "is_open_item", "isOpenItem"),
            default = false
        )
        val isConfiguratorModifierFlag = parseConfiguratorModifierFlag(obj)
        // Missing means active. Inactive products were already skipped by the caller, so this only
        // matters when the flag is stored in another spelling or type.
        val isActiveFlag = parseSyncBoolean(
            obj,
            arrayOf("is_active", "isActive"),
            default = true
        )
        val productConfiguratorIdVal = parseProductConfiguratorId(obj)
        val printerStationIdsVal = parsePrinterStationIds(obj)
        // Only a positive volume is kept. standardUnitType is set to "ml" whether or not a volume
        // exists.
        val stdVolume = std?.optDouble("volume_ml", 0.0)?.takeIf { it > 0 }
        val createdDateStr = obj.optString("created_date", "").takeIf { it.isNotEmpty() }
        val updatedDateStr = obj.optString("updated_date", "").takeIf { it.isNotEmpty() }
        val productExtrasJson = buildProductSyncExtrasJson(obj, venueLevels, tillDefaultPriceLevel)
        val product = Product(
            id = id,
            name = rawName,
            longName = longNameStr,
            otherLanguageName = otherLangStr,
            description = descStr,
            barcode = barcodeStr,
            imageUrl = imageUrl,
            color = resolvedTileColor,
            isOpenItem = isOpenItemFlag,
            isConfiguratorModifier = isConfiguratorModifierFlag,
            isActive = isActiveFlag,
            departmentId = departmentId,
            productGroupId = productGroupId,
            productConfiguratorId = productConfiguratorIdVal,
            sortingId = sortingId,
            logicalPrinterId = printerStationIdsVal,
            standardUnitName = unitNameRaw,
            standardUnitQty = stdVolume,
            standardUnitType = "ml",
            basePrice = basePrice,
            sortOrder = sortOrder,
            createdDate = createdDateStr,
            updatedDate = updatedDateStr,
            syncExtrasJson = productExtrasJson
        )
        val variations = mutableListOf<SellingVariation>()
        val sellingArr = obj.optJSONArray("selling_variations")
        // The standard unit price counts only when above 0, unlike basePrice, which accepts 0.
        // Otherwise the root price is used. Example: a standard price of 0 with no root price
        // gives a variation priced 0.0.
        std?.let { s ->
            val price = s.optDouble("price", -1.0).takeIf { it > 0 }
            val effectiveBasePrice = price ?: rootBasePrice
            val costPrice = s.optDouble("cost_price", -1.0).takeIf { it >= 0 }
            val stdVolMl = s.optDouble("volume_ml", 0.0).takeIf { it > 0 }
            val qty = stdVolMl ?: 1.0
            val unitType = if (stdVolMl != null) "ml" else "unit"
            val stdTaxRate = s.optDouble("tax_rate", 0.0)
            val stdUnitName = unitNameRaw?.takeIf { it.isNotBlank() }
            val hasOwnSellablePrice = ProductLocationResolver.jsonHasOwnSellablePrice(s)
            // The standard variation is added when there are no selling variations, or when the
            // unit has a name and its own sellable price. Example: two selling variations plus a
            // priced unit named "Pint" adds it. The same setup without the unit name does not.
            val addStandard = (sellingArr?.length() ?: 0) <= 0 ||
                (stdUnitName != null && hasOwnSellablePrice)
            if (addStandard) {
                variations.add(
                    SellingVariation(
                        id = variationIdFromJson(s, "$id-standard"),
                        productId = id,
                        description = stdUnitName ?: "Standard",
                        qty = qty,
                        unitType = unitType,
                        taxRate = stdTaxRate,
                        price = effectiveBasePrice ?: 0.0,
                        costPrice = costPrice,
                        sortOrder = 0,
                        priceLevelsJson = ProductLocationResolver.encodedPriceLevelsJson(
                            s.opt("price_levels"),
                            venueLevels,
                            tillDefaultPriceLevel
                        )
                    )
                )
            }
        }
        // idx starts after any standard variation, so with a standard row present the first
        // selling variation gets sort order 1. Inactive entries are skipped without advancing idx,
        // so fallback ids and sort orders stay consecutive.
        if (sellingArr != null && sellingArr.length() > 0) {
            var idx = variations.size
            for (i in 0 until sellingArr.length()) {
                val v = sellingArr.getJSONObject(i)
                if (!v.optBoolean("is_active", true)) continue
                val cost = v.optDouble("cost_price", -1.0).takeIf { it >= 0 }
                val vol = v.optDouble("volume_ml", 0.0).takeIf { it > 0 }
                val qty = vol ?: 1.0
                val unitType = if (vol != null) "ml" else "unit"
                val varId = variationIdFromJson(v, "$id-var-$idx")
                // The literal text "null" and blank names become "Option".
                val rawVarName = v.optString("variation_name", "").takeIf { it.isNotBlank() && !it.equals("null", true) }
                    ?: "Option"
                // Tax falls back to the standard unit's tax_rate, then to 0.
                val varTaxRate = v.optDouble("tax_rate", std?.optDouble("tax_rate", 0.0) ?: 0.0)
                // A missing price defaults to 0.0. No root price fallback is applied to selling
                // variations.
                val varBasePrice = v.optDouble("price", 0.0)
                val varLevels = ProductLocationResolver.encodedPriceLevelsJson(
                    v.opt("price_levels"),
                    venueLevels,
                    tillDefaultPriceLevel
                )
                variations.add(
                    SellingVariation(
                        id = varId,
                        productId = id,
                        description = rawVarName,
                        qty = qty,
                        unitType = unitType,
                        taxRate = varTaxRate,
                        price = varBasePrice,
                        costPrice = cost,
                        sortOrder = idx,
                        priceLevelsJson = varLevels
                    )
                )
                idx++
            }
        }
        // Reached when no standard unit exists and selling_variations is absent, empty or all
        // inactive. It is also reached when a standard unit was skipped by the rule above and
        // every selling variation is inactive.
        if (variations.isEmpty()) {
            val finalUnitName = unitNameRaw?.takeIf { it.isNotBlank() }
                ?: obj.optString("unit_name", "").takeIf { it.isNotBlank() }
                ?: "Standard"
            val stdVolMl = std?.optDouble("volume_ml", 0.0)?.takeIf { it > 0 }
            val qty = stdVolMl ?: 1.0
            val unitType = if (stdVolMl != null) "ml" else "unit"
            // A finite root tax_rate wins, then the standard unit's tax_rate, then 0.
            val stdTaxRate = obj.optDouble("tax_rate", Double.NaN)
                .takeIf { !it.isNaN() && !it.isInfinite() }
                ?: std?.optDouble("tax_rate", 0.0)
                ?: 0.0
            val effectiveBasePrice = basePrice ?: 0.0
            variations.add(
                SellingVariation(
                    id = variationIdFromJson(obj, "$id-default"),
                    productId = id,
                    description = finalUnitName,
                    qty = qty,
                    unitType = unitType,
                    taxRate = stdTaxRate,
                    price = effectiveBasePrice,
                    costPrice = null,
                    sortOrder = 0,
                    priceLevelsJson = ProductLocationResolver.encodedPriceLevelsJson(
                        obj.opt("price_levels"),
                        venueLevels,
                        tillDefaultPriceLevel
                    )
                )
            )
        }
        return Pair(product, variations)
    }

    /**
     * Entries that are not objects or lack an id are skipped. A blank color is stored as null.
     */
    private fun parseDepartmentGroupsFromConfig(data: JSONObject?): List<DepartmentGroup> {
        val arr = data?.optJSONArray("department_groups") ?: return emptyList()
        val out = mutableListOf<DepartmentGroup>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id", "").takeIf { it.isNotBlank() } ?: continue
            out.add(
                DepartmentGroup(
                    id = id,
                    name = o.optString("name", ""),
                    color = o.optString("color", "").takeIf { it.isNotBlank() },
                    sortOrder = o.optInt("sort_order", 0)
                )
            )
        }
        return out
    }

    /**
     * Same rules as department groups. The department group link is null when blank.
     */
    private fun parseDepartmentsFromConfig(data: JSONObject?): List<Department> {
        val arr = data?.optJSONArray("departments") ?: return emptyList()
        val out = mutableListOf<Department>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id", "").takeIf { it.isNotBlank() } ?: continue
            out.add(
                Department(
                    id = id,
                    name = o.optString("name", ""),
                    departmentGroupId = o.optString("department_group_id", "").takeIf { it.isNotBlank() },
                    color = o.optString("color", "").takeIf { it.isNotBlank() },
                    sortOrder = o.optInt("sort_order", 0)
                )
            )
        }
        return out
    }

    /**
     * Entries without an id are skipped, and a missing sort_order becomes 0.
     */
    private fun parseSortingGroupsFromConfig(data: JSONObject?): List<SortingGroup> {
        val arr = data?.optJSONArray("sorting_groups") ?: return emptyList()
        val out = mutableListOf<SortingGroup>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id", "").takeIf { it.isNotBlank() } ?: continue
            out.add(
                SortingGroup(
                    id = id,
                    name = o.optString("name", ""),
                    sortOrder = o.optInt("sort_order", 0)
                )
            )
        }
        return out
    }

    /**
     * Same rules, with the link to a sorting group stored as null when blank.
     */
    private fun parseSortingsFromConfig(data: JSONObject?): List<Sorting> {
        val arr = data?.optJSONArray("sortings") ?: return emptyList()
        val out = mutableListOf<Sorting>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id", "").takeIf { it.isNotBlank() } ?: continue
            out.add(
                Sorting(
                    id = id,
                    name = o.optString("name", ""),
                    sortOrder = o.optInt("sort_order", 0),
                    sortingGroupId = o.optString("sorting_group_id", "").takeIf { it.isNotBlank() }
                )
            )
        }
        return out
    }

    /**
     * An explicit sort order wins. Otherwise the counter for the level is used and then advanced.
     * Int.MIN_VALUE marks no usable value, so a non-numeric sort_order also falls back to the
     * counter. Example: two leaf groups without an order get 0 and then 1.
     */
    private fun resolvedSortOrder(
        orderCounters: IntArray,
        obj: JSONObject,
        levelIndex: Int
    ): Int = when {
        // optInt returns the MIN_VALUE default when the value cannot be read as a number.
        obj.has("sort_order") -> obj.optInt("sort_order", Int.MIN_VALUE)
        obj.has("sortOrder") -> obj.optInt("sortOrder", Int.MIN_VALUE)
        else -> Int.MIN_VALUE
    }.let { explicit ->
        if (explicit != Int.MIN_VALUE) {
            explicit
        } else {
            val next = orderCounters[levelIndex]
            orderCounters[levelIndex]++
            next
        }
    }

    /**
     * product_group may nest parent_product_group → master_product_group.
     * Groups are added master first, then parent, then leaf; ids already present are kept.
     */
    private fun extractProductGroupHierarchy(
        leaf: JSONObject?,
        groups: MutableMap<String, ProductGroup>,
        orderCounters: IntArray
    ) {
        if (leaf == null) return
        val parentObj = leaf.optJSONObject("parent_product_group")
        // A leaf without a parent object is stored as a top-level group with level 2 counters.
        // Counters advance only when the group is new, because resolvedSortOrder is called inside
        // the check.
        if (parentObj == null) {
            val id = normalized(leaf.optString("id"))
            if (id.isNotEmpty() && id !in groups) {
                val scope = groupScopeFields(leaf)
                groups[id] = ProductGroup(
                    id = id,
                    name = leaf.optString("name", "").trim(),
                    parentId = null,
                    color = leaf.optString("color", "").takeIf { it.isNotEmpty() },
                    sortOrder = resolvedSortOrder(orderCounters, leaf, 2),
                    venueId = scope.first,
                    businessId = scope.second,
                    locationId = scope.third
                )
            }
            return
        }

        // The master is optional. masterId is null when the master object is missing or has a
        // blank id.
        val masterObj = parentObj.optJSONObject("master_product_group")
        val masterId = if (masterObj != null) {
            val mid = normalized(masterObj.optString("id"))
            // An id already in the map keeps its first entry, so later products cannot change a
            // master's name or order.
            if (mid.isNotEmpty() && mid !in groups) {
                val scope = groupScopeFields(masterObj)
                groups[mid] = ProductGroup(
                    id = mid,
                    name = masterObj.optString("name", "").trim(),
                    parentId = null,
                    color = masterObj.optString("color", "").takeIf { it.isNotEmpty() },
                    sortOrder = resolvedSortOrder(orderCounters, masterObj, 0),
                    venueId = scope.first,
                    businessId = scope.second,
                    locationId = scope.third
                )
            }
            mid.ifEmpty { null }
        } else {
            null
        }

        // The parent points at the master when one was found, otherwise its parentId is null.
        val parentId = normalized(parentObj.optString("id"))
        if (parentId.isNotEmpty() && parentId !in groups) {
            val scope = groupScopeFields(parentObj)
            groups[parentId] = ProductGroup(
                id = parentId,
                name = parentObj.optString("name", "").trim(),
                parentId = masterId?.takeIf { it.isNotEmpty() },
                color = parentObj.optString("color", "").takeIf { it.isNotEmpty() },
                sortOrder = resolvedSortOrder(orderCounters, parentObj, 1),
                venueId = scope.first,
                businessId = scope.second,
                locationId = scope.third
            )
        }

        // The leaf is linked to the parent id read above, and uses the level 2 counter when it has
        // no explicit order.
        val leafId = normalized(leaf.optString("id"))
        if (leafId.isNotEmpty() && leafId !in groups) {
            val scope = groupScopeFields(leaf)
            groups[leafId] = ProductGroup(
                id = leafId,
                name = leaf.optString("name", "").trim(),
                parentId = parentId,
                color = leaf.optString("color", "").takeIf { it.isNotEmpty() },
                sortOrder = resolvedSortOrder(orderCounters, leaf, 2),
                venueId = scope.first,
                businessId = scope.second,
                locationId = scope.third
            )
        }
    }

    /**
     * Returns the first key whose trimmed value is non-empty, so snake case wins over camel case
     * when both are set.
     */
    private fun pickScope(obj: JSONObject, vararg keys: String): String? {
        for (key in keys) {
            val value = obj.optString(key, "").trim()
            if (value.isNotEmpty()) return value
        }
        return null
    }

    /**
     * The order venue, business, location matches how callers read first, second and third.
     */
    private fun groupScopeFields(obj: JSONObject): Triple<String?, String?, String?> =
        Triple(
            pickScope(obj, "venue_id", "venueId"),
            pickScope(obj, "business_id", "businessId"),
            pickScope(obj, "location_id", "locationId")
        )

    /** Reads a flag given as a JSON boolean, a number (0/1) or a string (true/false, yes/no, 1/0). */
    private fun parseSyncBoolean(obj: JSONObject, keys: Array<String>, default: Boolean = false): Boolean {
        // The first present, non-null key decides. Text that is not one of the listed words moves
        // on to the next key, and so do values of any other type. Example:
        // {"open_item":"maybe","openItem":1} returns true. Numbers are truncated, so 0.5 counts as
        // false.
        for (key in keys) {
            if (!obj.has(key) || obj.isNull(key)) continue
            when (val v = obj.get(key)) {
                is Boolean -> return v
                is Number -> return v.toInt() != 0
                is String -> when (v.trim().lowercase()) {
                    "1", "true", "yes" -> return true
                    "0", "false", "no" -> return false
                }
            }
        }
        return default
    }

    /**
     * Four spellings are checked. The flag defaults to false when none gives a usable value.
     */
    private fun parseConfiguratorModifierFlag(obj: JSONObject): Boolean =
        parseSyncBoolean(
            obj,
            arrayOf(
                "is_configurator_modifier",
                "isConfiguratorModifier",
                "configurator_modifier",
                "configuratorModifier"
            )
        )

    /**
     * Clears all product-related tables and inserts the pre-mapped entities.
     * Used by [HazeSyncService.syncProducts] to replace the stored catalog data.
     * Inserts in dependency order: parents before children.
     */
    private suspend fun syncProductsTransaction(
        dgMap: Map<String, DepartmentGroup>,
        deptMap: Map<String, Department>,
        pgMap: Map<String, ProductGroup>,
        configSortingGroups: List<SortingGroup>,
        allSortings: List<Sorting>,
        allProducts: List<Product>,
        allVariations: List<SellingVariation>,
        allConfigRows: List<ProductConfigurator>,
    ) {
        // Clear children before parents
        db.productConfiguratorDao().deleteAll()
        // Variations go before products and products before their groups and departments.
        // Configurators are cleared first of all.
        db.sellingVariationDao().deleteAll()
        db.productDao().deleteAll()
        db.productGroupDao().deleteAll()
        db.departmentDao().deleteAll()
        db.departmentGroupDao().deleteAll()
        // Sortings and sorting groups are cleared after products, which reference a sortingId.
        db.sortingDao().deleteAll()
        db.sortingGroupDao().deleteAll()

        // Insert parents before children
        if (dgMap.isNotEmpty()) db.departmentGroupDao().insertAll(dgMap.values.toList())
        // Departments are inserted after department groups because they carry departmentGroupId.
        // Empty collections skip the insert call.
        if (deptMap.isNotEmpty()) db.departmentDao().insertAll(deptMap.values.toList())
        if (pgMap.isNotEmpty()) db.productGroupDao().insertAll(pgMap.values.toList())
        if (configSortingGroups.isNotEmpty()) db.sortingGroupDao().insertAll(configSortingGroups)
        if (allSortings.isNotEmpty()) db.sortingDao().insertAll(allSortings)
        // Products go in after groups, departments and sortings, and variations then follow their
        // products.
        if (allProducts.isNotEmpty()) db.productDao().insertAll(allProducts)
        if (allVariations.isNotEmpty()) db.sellingVariationDao().insertAll(allVariations)
        // Configurators go in last. Rows stored on the abort-free empty catalog path still include
        // them.
        if (allConfigRows.isNotEmpty()) db.productConfiguratorDao().insertAll(allConfigRows)
    }
}

/**
 * Only the level id, used when joining venue levels for the till prefs log line.
 */
private fun PriceLevelRef.formatId(): CharSequence = id

/**
 * Name followed by the id in brackets, used for the venue level list in the product count log.
 */
private fun PriceLevelRef.formatLabel(): CharSequence = "${name}[${id}]"

/**
 * Formats one tally entry as "name:count" for fmtPriceLevelCounts.
 */
private fun Map.Entry<String, Int>.formatPriceLevelEntry(): CharSequence = "${key}:$value"
