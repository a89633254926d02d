/*
 * Reads products, departments, product groups and selling variations through the DAOs of one
 * database and shapes them for lists and dropdowns. Most members pass DAO flows or one-shot
 * queries straight through. The grouped product list is built in memory: all groups are loaded,
 * linked into a master → parent → leaf tree, and walked in order, putting a divider item before
 * each group's products. Variations are sorted, their unpriced base entry is dropped, per-location
 * rules are applied through ProductLocationResolver, and empty labels are replaced. The database
 * handle is the only state, so no call depends on an earlier one.
 */
package com.veltevel.data.repositories

import android.util.Log
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.Department
import com.veltevel.data.entities.DepartmentGroup
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.ProductGroup
import com.veltevel.data.entities.SellingVariation
import com.veltevel.data.sync.LocationResolutionContext
import com.veltevel.data.sync.ProductLocationResolver
import com.veltevel.ui.ProductListItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONArray

/**
 * Holds no cache; every method queries the database again when called.
 */
class ProductRepository(private val db: AppDatabase) {

    // ── Sanitization helpers ──────────────────────────────────────────────────────

    /** True when the label is null, blank or the literal "null". */
    private fun isNullishLabel(v: String?): Boolean {
        // A null input becomes "", and the comparison ignores case, so " NULL " trims to "NULL"
        // and counts as nullish.
        val s = v?.trim().orEmpty()
        return s.isEmpty() || s.equals("null", ignoreCase = true)
    }

    /** Normalize dropdown / chip label; falls back to "Standard" for the base variation and "Option" otherwise. */
    private fun normalizedVariationLabel(raw: String, isBase: Boolean): String {
        // Example: "  Large " gives "Large"; "null" gives "Standard" when isBase is true and
        // "Option" otherwise.
        val s = raw.trim()
        if (!isNullishLabel(s)) return s
        return if (isBase) "Standard" else "Option"
    }

    /**
     * When a product has more than one variation, hide the base (sort_order 0) when it has no usable
     * description or no sellable price of its own. Keeps single-variation products unchanged, and
     * keeps all variations if dropping would leave none.
     */
    private fun dropUnpricedBaseSize(variations: List<SellingVariation>): List<SellingVariation> {
        // Sorting first means the result is always ordered by sortOrder, including the unchanged
        // cases returned below.
        val sorted = variations.sortedBy { it.sortOrder }
        // An empty list or a single variation is returned as is, so a lone base variation is never
        // hidden.
        if (sorted.size <= 1) return sorted
        // Only entries with sortOrder 0 are tested. Example: orders [0, 1, 2] where 0 has
        // description "null" keeps [1, 2].
        val kept = sorted.filter { v ->
            v.sortOrder != 0 || (!isNullishLabel(v.description) &&
                ProductLocationResolver.variationHasOwnSellablePrice(v))
        }
        // The kept list can be empty only when every entry has sortOrder 0 and fails the test;
        // then the sorted input is returned unchanged.
        return kept.ifEmpty { sorted }
    }

    // ── Build tag & diagnostics ───────────────────────────────────────────────────
    companion object {
        /**
         * Log tag for the flat-fallback warning in getProductsWithGroupDividers.
         */
        private const val TAG = "ProductGrid"

        /** Synthetic department group id that selects departments without a group. */
        const val UNGROUPED_ID = "__ungrouped__"
    }

    // ── Reactive flows ────────────────────────────────────────────────────────────

    fun getAllProductsFlow(): Flow<List<Product>> = db.productDao().getAllActiveFlow()

    fun getProductsByDepartmentFlow(departmentId: String): Flow<List<Product>> =
        db.productDao().getByDepartmentFlow(departmentId)

    fun getDepartmentsFlow(): Flow<List<Department>> = db.departmentDao().getAllFlow()

    fun getDepartmentGroupsFlow(): Flow<List<DepartmentGroup>> =
        db.departmentGroupDao().getAllFlow()

    /**
     * A null groupId means no filter, so every department is returned.
     */
    fun getDepartmentsByGroupFlow(groupId: String?): Flow<List<Department>> = when (groupId) {
        null -> db.departmentDao().getAllFlow()
        UNGROUPED_ID -> db.departmentDao().getUngroupedFlow()
        else -> db.departmentDao().getByGroupFlow(groupId)
    }

    fun getMasterProductGroupsFlow(): Flow<List<ProductGroup>> =
        db.productGroupDao().getMastersFlow()

    /**
     * With no master selected, a single empty list is emitted, which leaves the dependent parent
     * level empty.
     */
    fun getParentProductGroupsFlow(masterId: String?): Flow<List<ProductGroup>> =
        if (masterId == null) flow { emit(emptyList()) } else db.productGroupDao().getChildrenFlow(masterId)

    /**
     * Runs the same children query as the parent level, keyed by the parent id.
     */
    fun getLeafProductGroupsFlow(parentId: String?): Flow<List<ProductGroup>> =
        if (parentId == null) flow { emit(emptyList()) } else db.productGroupDao().getChildrenFlow(parentId)

    // ── One-shot queries ──────────────────────────────────────────────────────────

    suspend fun getProductCountByMaster(masterId: String?): Int =
        db.productDao().getProductCountByMaster(masterId)

    suspend fun getProductCountByParent(parentId: String?): Int =
        db.productDao().getProductCountByParent(parentId)

    /**
     * Returns the product list flattened to only show products that have a group,
     * with GroupDivider headers separating each leaf group (or parent group when
     * the parent has no leaf children). Products belonging to the selected group
     * but which have no product group are omitted, unless no product could be
     * placed at all, in which case a flat list is returned.
     */
    suspend fun getProductsWithGroupDividers(
        masterId: String?,
        parentId: String?,
        leafId: String?
    ): List<ProductListItem> {
        // All groups are loaded once so the tree can be walked in memory without further queries.
        val allGroups = db.productGroupDao().getAll()

        // Always pull ALL products for the selected group scope, then group by productGroupId
        val products: List<Product> = when {
            // The leaf and parent filters both go through getByParentProductGroup; the narrowest
            // non-null id wins.
            leafId != null -> db.productDao().getByParentProductGroup(leafId)
            parentId != null -> db.productDao().getByParentProductGroup(parentId)
            masterId != null -> db.productDao().getByMasterProductGroup(masterId)
            else -> db.productDao().getAllActive()
        }

        // Products with a null productGroupId are keyed under "" and appear only if a visited
        // group has that id or the flat fallback below runs.
        val productsByGroupId = products.groupBy { it.productGroupId ?: "" }
        // Maps each group id to its direct children; root groups (null parentId) are keys only,
        // never values.
        val childrenByParent = allGroups.filter { it.parentId != null }.groupBy { it.parentId!! }
        val result = mutableListOf<ProductListItem>()

        // Adds a divider only when the group has products in scope, so empty groups produce no
        // header.
        fun addGroupAndProducts(group: ProductGroup) {
            val groupProducts = productsByGroupId[group.id].orEmpty()
            if (groupProducts.isNotEmpty()) {
                result.add(ProductListItem.GroupDivider(group))
                result.addAll(groupProducts.map { ProductListItem.ProductItem(it) })
            }
        }

        when {
            // Leaf selected — only show that leaf group
            leafId != null -> {
                // A selected leaf that has children shows those children; otherwise it shows
                // itself.
                val leaves = childrenByParent[leafId].orEmpty()
                    .sortedWith(compareBy({ it.sortOrder }, { it.name }))
                if (leaves.isEmpty()) {
                    // An id missing from allGroups returns the empty list at once, so the flat
                    // fallback below never runs.
                    val group = allGroups.firstOrNull { it.id == leafId } ?: return result
                    addGroupAndProducts(group)
                } else {
                    leaves.forEach { addGroupAndProducts(it) }
                }
            }
            // Parent selected — show leaves if they exist, otherwise parent directly
            parentId != null -> {
                val leaves = childrenByParent[parentId].orEmpty()
                    .sortedWith(compareBy({ it.sortOrder }, { it.name }))
                if (leaves.isEmpty()) {
                    val group = allGroups.firstOrNull { it.id == parentId } ?: return result
                    addGroupAndProducts(group)
                } else {
                    leaves.forEach { addGroupAndProducts(it) }
                }
            }
            // Master selected — recurse through parents, then leaves
            masterId != null -> {
                // Walks only the two levels under the master; products attached to the master
                // group itself get no divider and only appear through the flat fallback.
                childrenByParent[masterId].orEmpty()
                    .sortedWith(compareBy({ it.sortOrder }, { it.name }))
                    .forEach { parent ->
                        val leaves = childrenByParent[parent.id].orEmpty()
                            .sortedWith(compareBy({ it.sortOrder }, { it.name }))
                        if (leaves.isEmpty()) {
                            addGroupAndProducts(parent)
                        } else {
                            leaves.forEach { addGroupAndProducts(it) }
                        }
                    }
            }
            // No filter (e.g. "All") — walk every master, then its parents, then leaves
            else -> {
                // Roots are groups without a parent; each is expanded in sortOrder, then name
                // order, the same way as the master case.
                allGroups.filter { it.parentId == null }
                    .sortedWith(compareBy({ it.sortOrder }, { it.name }))
                    .forEach { master ->
                        childrenByParent[master.id].orEmpty()
                            .sortedWith(compareBy({ it.sortOrder }, { it.name }))
                            .forEach { parent ->
                                val leaves = childrenByParent[parent.id].orEmpty()
                                    .sortedWith(compareBy({ it.sortOrder }, { it.name }))
                                if (leaves.isEmpty()) {
                                    addGroupAndProducts(parent)
                                } else {
                                    leaves.forEach { addGroupAndProducts(it) }
                                }
                            }
                    }
            }
        }

        // Counts only product rows, not dividers, to see whether the tree placed anything.
        val productCount = result.count { it is ProductListItem.ProductItem }
        // Example: 5 products in scope, none matched to a visited group, give 5 plain product rows
        // with no dividers.
        if (productCount == 0 && products.isNotEmpty()) {
            Log.w(TAG, "getProductsWithGroupDividers: hierarchy placed 0/${products.size} products (groups=${allGroups.size}); flat fallback")
            products.forEach { result.add(ProductListItem.ProductItem(it)) }
        }
        return result
    }

    /** Reactive version — re-emits whenever active products or master groups change. */
    fun getProductsWithGroupDividersFlow(
        masterId: String?,
        parentId: String?,
        leafId: String?
    ): Flow<List<ProductListItem>> =
        combine(
            db.productDao().getAllActiveFlow(),
            db.productGroupDao().getMastersFlow()
        ) { _, _ -> }
            .flatMapLatest {
                // Combine only signals a change and its values are discarded. flatMapLatest drops
                // an unfinished rebuild when a new signal arrives, and flowOn runs both the DAO
                // collection and the rebuild on IO. Only changes to active products or master
                // groups cause a re-emit.
                flow { emit(getProductsWithGroupDividers(masterId, parentId, leafId)) }
            }
            .flowOn(Dispatchers.IO)

    /**
     * An empty id list returns without querying the database.
     */
    suspend fun getVariationsGroupedByProductIds(productIds: List<String>): Map<String, List<SellingVariation>> {
        if (productIds.isEmpty()) return emptyMap()
        // Duplicate ids are removed before the query; products with no variations are absent from
        // the resulting map.
        val distinctIds = productIds.distinct()
        return db.sellingVariationDao().getByProductIds(distinctIds)
            .groupBy { it.productId }
            .mapValues { (_, variations) -> dropUnpricedBaseSize(variations) }
    }

    /**
     * A missing product gives an empty list, just as a hidden one does.
     */
    suspend fun getVariationsForProduct(productId: String, ctx: LocationResolutionContext): List<SellingVariation> {
        val product = db.productDao().getById(productId) ?: return emptyList()
        val baseVariations = dropUnpricedBaseSize(db.sellingVariationDao().getByProduct(productId))
        val resolved = ProductLocationResolver.resolveProduct(product, baseVariations, ctx)
        if (resolved.hidden) return emptyList()
        // Filtering again applies the base-size rule to whatever the resolver returns; labels are
        // normalized last, with sortOrder 0 treated as the base.
        return dropUnpricedBaseSize(resolved.sellingVariations)
            .map { v ->
                v.copy(
                    description = normalizedVariationLabel(v.description, v.sortOrder == 0)
                )
            }
    }

    suspend fun getDefaultVariation(productId: String, ctx: LocationResolutionContext): SellingVariation? {
        // Returns null when the list is empty; after filtering, the lowest sortOrder may belong to
        // a non-base variation.
        return getVariationsForProduct(productId, ctx).minByOrNull { it.sortOrder }
    }

    suspend fun isProductHiddenAtLocation(productId: String, ctx: LocationResolutionContext): Boolean {
        // A product that is not in the database is treated as hidden.
        val product = db.productDao().getById(productId) ?: return true
        return ProductLocationResolver.isHiddenAtLocation(product, ctx)
    }

    suspend fun resolvedPrinterStationsCsv(productId: String, ctx: LocationResolutionContext): String? {
        val product = db.productDao().getById(productId) ?: return null
        // Uses the unfiltered variations, so the dropped base variation still takes part in
        // printer resolution.
        val variations = db.sellingVariationDao().getByProduct(productId)
        val csv = ProductLocationResolver.resolvedLogicalPrinterCsv(product, variations, ctx) ?: return null
        // A blank CSV gives null; otherwise surrounding whitespace is trimmed.
        return csv.trim().takeIf { it.isNotBlank() }
    }

    suspend fun getProductById(productId: String): Product? = db.productDao().getById(productId)

    /**
     * Distinct friendly level names from cached products + variations.
     */
    suspend fun collectDistinctPriceLevelNames(): List<String> {
        // LinkedHashSet drops duplicates and keeps first-seen order, with product-level names
        // before variation-level ones.
        val names = LinkedHashSet<String>()
        val products = db.productDao().getAllActive()
        for (p in products) {
            val extras = ProductLocationResolver.readExtras(p)
            val levels = ProductLocationResolver.normalizePriceLevelsToArray(extras.opt("price_levels"))
            addFromArray(names, levels)
        }
        // Skips the variation query when there are no active products.
        if (products.isNotEmpty()) {
            val productIds = products.map { it.id }
            for (v in db.sellingVariationDao().getByProductIds(productIds)) {
                addFromArray(names, ProductLocationResolver.readVariationPriceLevels(v))
            }
        }
        return names.toList()
    }

    private fun addFromArray(names: LinkedHashSet<String>, arr: JSONArray?) {
        if (arr == null) return
        for (i in 0 until arr.length()) {
            // Non-object elements and elements whose level name resolves to null are skipped.
            val el = arr.optJSONObject(i) ?: continue
            ProductLocationResolver.levelNameFromJson(el)?.let { names.add(it) }
        }
    }

    // ── Seed ──────────────────────────────────────────────────────────────────────

    suspend fun seedIfEmpty() {
        // No-op: no local seed data is injected.
    }
}
