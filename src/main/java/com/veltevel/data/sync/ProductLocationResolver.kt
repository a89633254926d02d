package com.veltevel.data.sync

import com.veltevel.data.entities.Product
import com.veltevel.data.entities.SellingVariation
import com.veltevel.data.prefs.TillConfigStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resolves what a synced product looks like at this till: its visibility at the till's location,
 * its price at the effective venue price level, its printer stations, and the price-level names
 * used on orders and uploaded transactions.
 *
 * Products keep their extra sync data (barcodes, price_levels, location_details) in
 * [Product.syncExtrasJson]; selling variations keep their price_levels in
 * [SellingVariation.priceLevelsJson]. Both are written by HazeSyncService through
 * [filterProductPriceLevelsForSync] / [encodedPriceLevelsJson].
 */
object ProductLocationResolver {

    private val NULL_TOKENS = setOf("null", "undefined", "none")
    private val CATALOG_DEFAULT_NAMES = setOf("default", "standard", "base", "base price", "default price")
    private const val PRICE_EPSILON = 0.005

    // ── Names and ids ────────────────────────────────────────────────────────

    /** Trimmed name with inner whitespace collapsed; null for blank or null-like text. */
    fun normalizePriceLevelName(raw: String?): String? {
        val s = raw?.trim()?.replace(Regex("\\s+"), " ") ?: return null
        if (s.isEmpty() || s.lowercase() in NULL_TOKENS) return null
        return s
    }

    /** Case-insensitive comparison of two normalized names. */
    fun priceLevelNamesMatch(a: String?, b: String?): Boolean {
        val x = normalizePriceLevelName(a) ?: return false
        val y = normalizePriceLevelName(b) ?: return false
        return x.equals(y, ignoreCase = true)
    }

    /** Names that stand for the catalog's own (base) price rather than a venue level. */
    fun isCatalogDefaultPriceLevelName(name: String?): Boolean {
        val n = normalizePriceLevelName(name) ?: return false
        return n.lowercase() in CATALOG_DEFAULT_NAMES
    }

    /** A usable id: non-blank, not a null token, no whitespace. */
    fun isValidPriceLevelId(id: String?): Boolean {
        val s = id?.trim() ?: return false
        if (s.isEmpty() || s.lowercase() in NULL_TOKENS) return false
        return s.none { it.isWhitespace() }
    }

    /** Level id from `id`, `price_level_id`, `priceLevelId` or `_id`. */
    fun levelIdFromJson(obj: JSONObject): String? =
        firstText(obj, "id", "price_level_id", "priceLevelId", "_id")

    /** Level name on a product/variation price entry. */
    fun levelNameFromJson(obj: JSONObject): String? =
        normalizePriceLevelName(firstText(obj, "name", "price_level_name", "priceLevelName", "level_name", "price_level", "level"))

    /** Level name on a venue level definition. */
    fun venueLevelNameFromJson(obj: JSONObject): String? =
        normalizePriceLevelName(firstText(obj, "name", "label", "title", "price_level_name", "level_name"))

    private fun firstText(obj: JSONObject, vararg keys: String): String? {
        for (k in keys) {
            if (!obj.has(k) || obj.isNull(k)) continue
            val v = obj.opt(k)
            if (v is JSONObject || v is JSONArray) continue
            val s = v.toString().trim()
            if (s.isNotEmpty() && s.lowercase() !in NULL_TOKENS) return s
        }
        return null
    }

    private fun levelPrice(obj: JSONObject): Double? {
        for (k in listOf("price", "amount", "value", "unit_price")) {
            if (!obj.has(k) || obj.isNull(k)) continue
            val d = obj.optDouble(k, Double.NaN)
            if (!d.isNaN() && !d.isInfinite()) return d
        }
        return null
    }

    // ── Price level arrays ───────────────────────────────────────────────────

    /**
     * price_levels as a JSON array of objects. Accepts an array (objects, or bare names), a JSON
     * string of either, an object wrapping `levels`/`data`/`price_levels`, or a map of
     * name -> price / name -> {price}. Null when nothing usable was given.
     */
    fun normalizePriceLevelsToArray(raw: Any?): JSONArray? {
        when (raw) {
            null, JSONObject.NULL -> return null
            is JSONArray -> {
                val out = JSONArray()
                for (i in 0 until raw.length()) {
                    when (val el = raw.opt(i)) {
                        is JSONObject -> out.put(el)
                        is String -> normalizePriceLevelName(el)?.let { out.put(JSONObject().put("name", it)) }
                    }
                }
                return out
            }
            is JSONObject -> {
                for (k in listOf("levels", "data", "price_levels")) {
                    raw.optJSONArray(k)?.let { return normalizePriceLevelsToArray(it) }
                }
                if (levelNameFromJson(raw) != null || levelIdFromJson(raw) != null) {
                    return JSONArray().put(raw)
                }
                val out = JSONArray()
                val keys = raw.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val name = normalizePriceLevelName(k) ?: continue
                    when (val v = raw.opt(k)) {
                        is JSONObject -> out.put(JSONObject(v.toString()).apply { if (!has("name")) put("name", name) })
                        is Number -> out.put(JSONObject().put("name", name).put("price", v.toDouble()))
                        is String -> v.trim().toDoubleOrNull()?.let { out.put(JSONObject().put("name", name).put("price", it)) }
                    }
                }
                return out
            }
            is String -> {
                val t = raw.trim()
                if (t.isEmpty()) return null
                return try {
                    if (t.startsWith("[")) normalizePriceLevelsToArray(JSONArray(t))
                    else if (t.startsWith("{")) normalizePriceLevelsToArray(JSONObject(t))
                    else null
                } catch (_: Exception) {
                    null
                }
            }
            else -> return null
        }
    }

    /** Venue level definitions (id + name); entries without a valid id and a name are skipped. */
    fun parseVenuePriceLevels(raw: Any?): List<PriceLevelRef> {
        val arr = normalizePriceLevelsToArray(raw) ?: return emptyList()
        val out = LinkedHashMap<String, PriceLevelRef>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val name = venueLevelNameFromJson(o) ?: continue
            val id = levelIdFromJson(o) ?: name
            if (!isValidPriceLevelId(id)) continue
            out.putIfAbsent(id.lowercase(), PriceLevelRef(id = id, name = name))
        }
        return out.values.toList()
    }

    /**
     * Product/variation price_levels kept for this till: entries naming a venue level (by id or
     * name) get the venue's id and name; catalog-default entries and the till default stay.
     * With no venue levels every named entry is kept. Null when [raw] holds no levels.
     */
    fun filterProductPriceLevelsForSync(
        raw: Any?,
        venueLevels: List<PriceLevelRef>,
        tillDefaultPriceLevel: String?
    ): JSONArray? {
        val arr = normalizePriceLevelsToArray(raw) ?: return null
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val name = levelNameFromJson(o)
            val id = levelIdFromJson(o)
            if (name == null && id == null) continue
            if (venueLevels.isEmpty()) {
                out.put(o)
                continue
            }
            val venue = venueLevels.firstOrNull { id != null && it.id.equals(id, ignoreCase = true) }
                ?: venueLevels.firstOrNull { priceLevelNamesMatch(it.name, name) }
            when {
                venue != null -> out.put(JSONObject(o.toString()).put("id", venue.id).put("name", venue.name))
                isCatalogDefaultPriceLevelName(name) || priceLevelNamesMatch(name, tillDefaultPriceLevel) -> out.put(o)
            }
        }
        return out
    }

    /** [filterProductPriceLevelsForSync] as stored text; null when no level remains. */
    fun encodedPriceLevelsJson(
        raw: Any?,
        venueLevels: List<PriceLevelRef>,
        tillDefaultPriceLevel: String?
    ): String? =
        filterProductPriceLevelsForSync(raw, venueLevels, tillDefaultPriceLevel)
            ?.takeIf { it.length() > 0 }
            ?.toString()

    fun readVariationPriceLevels(v: SellingVariation): JSONArray? =
        normalizePriceLevelsToArray(v.priceLevelsJson)

    /** The product's sync extras, or an empty object. */
    fun readExtras(product: Product): JSONObject {
        val raw = product.syncExtrasJson?.trim().orEmpty()
        if (raw.isEmpty()) return JSONObject()
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            JSONObject()
        }
    }

    // ── Till / order level ───────────────────────────────────────────────────

    /** Price levels are applied only when enabled for the venue and levels are stored. */
    fun venuePriceLevelMasterActive(store: TillConfigStore): Boolean =
        store.venuePriceLevelsEnabled && store.venuePriceLevels.isNotEmpty()

    /** The venue level the catalog's default price stands for. */
    fun resolveCatalogDefaultVenueLevel(levels: List<PriceLevelRef>, defaultPriceLevel: String?): PriceLevelRef? {
        normalizePriceLevelName(defaultPriceLevel)?.let { wanted ->
            levels.firstOrNull { priceLevelNamesMatch(it.name, wanted) }?.let { return it }
        }
        return levels.firstOrNull { isCatalogDefaultPriceLevelName(it.name) }
    }

    /**
     * The stored default checked against the venue levels: a matching level's name (by name or
     * id), the catalog-default level for a catalog-default name, else null. With no levels the
     * name is kept unless it is a catalog-default name.
     */
    fun sanitizeDefaultPriceLevelName(raw: String?, levels: List<PriceLevelRef>): String? {
        val name = normalizePriceLevelName(raw) ?: return null
        if (levels.isEmpty()) return name.takeUnless { isCatalogDefaultPriceLevelName(it) }
        levels.firstOrNull { priceLevelNamesMatch(it.name, name) }?.let { return it.name }
        levels.firstOrNull { it.id.equals(name, ignoreCase = true) }?.let { return it.name }
        if (isCatalogDefaultPriceLevelName(name)) {
            return levels.firstOrNull { isCatalogDefaultPriceLevelName(it.name) }?.name
        }
        return null
    }

    /** The till's default level name (already sanitized by the store). */
    fun resolveTillDefaultPriceLevel(store: TillConfigStore): String? =
        normalizePriceLevelName(store.defaultPriceLevel)

    /** The venue level an order override names (id first, then name); null when none matches. */
    fun resolveOrderPriceLevel(store: TillConfigStore, levelId: String?, levelName: String?): PriceLevelRef? {
        levelId?.takeIf { isValidPriceLevelId(it) }?.let { id ->
            store.findVenuePriceLevelById(id)?.let { return it }
        }
        return normalizePriceLevelName(levelName)?.let { store.findVenuePriceLevelByName(it) }
    }

    /** Order override level, else the till default. */
    fun resolvePriceLevelNameForTransaction(store: TillConfigStore, levelId: String?, levelName: String?): String? =
        resolveOrderPriceLevel(store, levelId, levelName)?.name ?: resolveTillDefaultPriceLevel(store)

    /**
     * Last fallback for a sale's level: the order/till level, else the only level the catalog
     * uses (a catalog-default name maps to the venue's default level).
     */
    fun resolvePriceLevelNameFromCatalog(
        store: TillConfigStore,
        catalogNames: List<String>,
        levelId: String? = null,
        levelName: String? = null
    ): String? {
        resolvePriceLevelNameForTransaction(store, levelId, levelName)?.let { return it }
        val distinct = catalogNames.mapNotNull { normalizePriceLevelName(it) }.distinctBy { it.lowercase() }
        val only = distinct.singleOrNull() ?: return null
        if (isCatalogDefaultPriceLevelName(only)) {
            return resolveCatalogDefaultVenueLevel(store.venuePriceLevels, store.defaultPriceLevel)?.name ?: only
        }
        return store.findVenuePriceLevelByName(only)?.name ?: only
    }

    /** Context for catalog resolution: location settings plus the effective level. */
    fun contextFrom(
        store: TillConfigStore,
        orderLevelId: String? = null,
        orderLevelName: String? = null
    ): LocationResolutionContext {
        val order = resolveOrderPriceLevel(store, orderLevelId, orderLevelName)
        val name = order?.name ?: resolveTillDefaultPriceLevel(store)
        val id = order?.id ?: name?.let { n -> store.venuePriceLevels.firstOrNull { priceLevelNamesMatch(it.name, n) }?.id }
        return LocationResolutionContext(
            multipleLocationsEnabled = store.multipleLocationsEnabled,
            locationId = store.locationId?.trim()?.takeIf { it.isNotEmpty() },
            defaultPriceLevel = name,
            defaultPriceLevelId = id
        )
    }

    /** The first level whose price equals [unitPrice]; [preferred] wins when it matches too. */
    fun inferPriceLevelNameFromUnitPrice(extras: JSONObject, unitPrice: Double, preferred: String?): String? {
        val arr = normalizePriceLevelsToArray(extras.opt("price_levels")) ?: return null
        val matches = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val price = levelPrice(o) ?: continue
            val name = levelNameFromJson(o) ?: continue
            if (Math.abs(price - unitPrice) < PRICE_EPSILON) matches += name
        }
        if (matches.isEmpty()) return null
        return matches.firstOrNull { priceLevelNamesMatch(it, preferred) } ?: matches.first()
    }

    // ── Location / product ───────────────────────────────────────────────────

    /** Entry of `location_details` for [locationId] (by location_id, locationId, id or location.id). */
    fun findLocationDetailInExtras(extras: JSONObject, locationId: String?): JSONObject? {
        val wanted = locationId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val arr = extras.optJSONArray("location_details") ?: return null
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = firstText(o, "location_id", "locationId", "id")
                ?: o.optJSONObject("location")?.let { firstText(it, "id", "_id") }
            if (id != null && id.equals(wanted, ignoreCase = true)) return o
        }
        return null
    }

    private fun locationDetail(product: Product, ctx: LocationResolutionContext): JSONObject? {
        if (!ctx.multipleLocationsEnabled || ctx.locationId.isNullOrBlank()) return null
        return findLocationDetailInExtras(readExtras(product), ctx.locationId)
    }

    /** Hidden when this location's detail marks the product hidden or unavailable. */
    fun isHiddenAtLocation(product: Product, ctx: LocationResolutionContext): Boolean {
        val d = locationDetail(product, ctx) ?: return false
        for (k in listOf("is_hidden", "hidden")) {
            if (d.has(k) && !d.isNull(k) && d.optBoolean(k, false)) return true
        }
        for (k in listOf("is_available", "available", "is_active", "active", "visible", "is_visible")) {
            if (d.has(k) && !d.isNull(k) && !d.optBoolean(k, true)) return true
        }
        return false
    }

    private fun stationsCsv(obj: JSONObject): String? {
        obj.optJSONArray("printer_station_ids")?.let { arr ->
            val ids = (0 until arr.length()).map { arr.optString(it, "").trim() }
                .filter { it.isNotEmpty() && it != "null" }
            if (ids.isNotEmpty()) return ids.joinToString(",")
        }
        return firstText(obj, "printer_station_id", "logical_printer_id", "printer_id")
    }

    /** The location's printer stations when it names any, else the product's. */
    fun resolvedLogicalPrinterCsv(
        product: Product,
        @Suppress("UNUSED_PARAMETER") variations: List<SellingVariation>,
        ctx: LocationResolutionContext
    ): String? =
        locationDetail(product, ctx)?.let { stationsCsv(it) } ?: product.logicalPrinterId

    private fun levelMatches(o: JSONObject, ctx: LocationResolutionContext): Boolean {
        val id = levelIdFromJson(o)
        if (id != null && ctx.defaultPriceLevelId != null && id.equals(ctx.defaultPriceLevelId, ignoreCase = true)) return true
        return priceLevelNamesMatch(levelNameFromJson(o), ctx.defaultPriceLevel)
    }

    private fun priceAtLevel(levels: JSONArray?, ctx: LocationResolutionContext): Double? {
        if (levels == null) return null
        for (i in 0 until levels.length()) {
            val o = levels.optJSONObject(i) ?: continue
            if (levelMatches(o, ctx)) levelPrice(o)?.let { return it }
        }
        return null
    }

    private fun effectiveLevelActive(ctx: LocationResolutionContext): Boolean {
        val name = ctx.defaultPriceLevel
        return (name != null && !isCatalogDefaultPriceLevelName(name)) || ctx.defaultPriceLevelId != null
    }

    /**
     * True when the effective level is a venue level and the product carries price levels
     * (product, location or variation) none of which is that level. Products with no levels sell
     * at their base price.
     */
    fun isUnavailableAtEffectivePriceLevel(
        product: Product,
        ctx: LocationResolutionContext,
        variations: List<SellingVariation>
    ): Boolean {
        if (!effectiveLevelActive(ctx)) return false
        val extras = readExtras(product)
        val sources = mutableListOf<JSONArray>()
        normalizePriceLevelsToArray(extras.opt("price_levels"))?.let { sources += it }
        if (ctx.multipleLocationsEnabled) {
            findLocationDetailInExtras(extras, ctx.locationId)?.let { d ->
                normalizePriceLevelsToArray(d.opt("price_levels"))?.let { sources += it }
            }
        }
        variations.forEach { v -> readVariationPriceLevels(v)?.let { sources += it } }
        val any = sources.any { it.length() > 0 }
        if (!any) return false
        return sources.none { arr -> (0 until arr.length()).any { i -> arr.optJSONObject(i)?.let { levelMatches(it, ctx) } == true } }
    }

    /**
     * Visibility, printer stations and the variations priced for the context: a variation's own
     * level price, else (for the base variation) the location's or product's level price, else the
     * location's plain price for the base variation, else its stored price.
     */
    fun resolveProduct(
        product: Product,
        variations: List<SellingVariation>,
        ctx: LocationResolutionContext
    ): ResolvedProduct {
        val hidden = isHiddenAtLocation(product, ctx)
        val extras = readExtras(product)
        val detail = if (ctx.multipleLocationsEnabled) findLocationDetailInExtras(extras, ctx.locationId) else null
        val levelActive = effectiveLevelActive(ctx)
        val productLevelPrice = if (levelActive) {
            priceAtLevel(detail?.let { normalizePriceLevelsToArray(it.opt("price_levels")) }, ctx)
                ?: priceAtLevel(normalizePriceLevelsToArray(extras.opt("price_levels")), ctx)
        } else null
        val locationPrice = detail?.let { d ->
            if (d.has("price") && !d.isNull("price")) d.optDouble("price", Double.NaN).takeIf { !it.isNaN() && it >= 0 } else null
        }
        val minSort = variations.minOfOrNull { it.sortOrder }
        val priced = variations.sortedBy { it.sortOrder }.map { v ->
            val isBase = v.sortOrder == minSort
            val own = if (levelActive) priceAtLevel(readVariationPriceLevels(v), ctx) else null
            val price = own
                ?: (if (isBase) productLevelPrice else null)
                ?: (if (isBase) locationPrice else null)
                ?: v.price
            if (price == v.price) v else v.copy(price = price)
        }
        return ResolvedProduct(
            hidden = hidden,
            logicalPrinterCsv = resolvedLogicalPrinterCsv(product, variations, ctx),
            sellingVariations = priced
        )
    }

    /** A stand-alone price: a positive `price`, or a positive price on one of its levels. */
    fun jsonHasOwnSellablePrice(obj: JSONObject): Boolean {
        val p = obj.optDouble("price", Double.NaN)
        if (!p.isNaN() && p > 0) return true
        val levels = normalizePriceLevelsToArray(obj.opt("price_levels")) ?: return false
        return (0 until levels.length()).any { i -> (levels.optJSONObject(i)?.let { levelPrice(it) } ?: 0.0) > 0 }
    }

    fun variationHasOwnSellablePrice(v: SellingVariation): Boolean {
        if (v.price > 0) return true
        val levels = readVariationPriceLevels(v) ?: return false
        return (0 until levels.length()).any { i -> (levels.optJSONObject(i)?.let { levelPrice(it) } ?: 0.0) > 0 }
    }

    /** Codes a scan may match: the product barcode and any synced `barcodes`. */
    fun barcodeCandidates(product: Product): Set<String> {
        val out = LinkedHashSet<String>()
        product.barcode?.trim()?.takeIf { it.isNotEmpty() }?.let { out += it }
        val arr = readExtras(product).optJSONArray("barcodes") ?: return out
        for (i in 0 until arr.length()) {
            when (val el = arr.opt(i)) {
                is JSONObject -> firstText(el, "barcode", "code", "value")?.let { out += it }
                is String -> el.trim().takeIf { it.isNotEmpty() }?.let { out += it }
                is Number -> out += el.toString()
            }
        }
        return out
    }
}
