/*
 * Adapts a flat list of group dividers and product rows into a RecyclerView grid of product tiles
 * with quantity badges. Display settings arrive through the setters. Each setter stores a coerced
 * value and rebinds every row only when that value changed. Quantities arrive through
 * setQtyByProductId, which rebinds only the affected rows with a payload so that just the badge is
 * redrawn. onBindViewHolder then chooses between a full bind and a badge-only bind, and the full
 * bind derives image and text section heights from the configured row height. createSpanSizeLookup
 * lets dividers fill a whole grid row while each product takes one span.
 */
package com.veltevel.ui

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.ProductGroup
import com.veltevel.databinding.ItemGroupDividerBinding
import com.veltevel.databinding.ItemProductBinding
import com.google.android.material.card.MaterialCardView

class ProductAdapter(
    private val onProductClick: (Product) -> Unit
) : ListAdapter<ProductListItemWithPriceAndQty, RecyclerView.ViewHolder>(ProductListItemDiffCallback()) {

    /**
     * Current quantities keyed by product id; a missing id counts as 0 wherever this map is read.
     */
    private var qtyByProductId: Map<String, Int> = emptyMap()
    /**
     * Row height in pixels; 0 leaves the inflated layout height alone, and the section sizes
     * derived in onBindViewHolder then fall to their minimums.
     */
    private var productItemHeightPx: Int = 0
    private var gridColumns: Int = 3
    private var lowImpactImagesEnabled: Boolean = true
    private var productImagesEnabled: Boolean = true
    private var productButtonStyle: Int = 1

    /**
     * Negative heights are clamped to 0. All rows are rebound because both onCreateViewHolder and
     * the full bind read this value.
     */
    fun setProductItemHeightPx(heightPx: Int) {
        val newHeight = heightPx.coerceAtLeast(0)
        if (productItemHeightPx != newHeight) {
            productItemHeightPx = newHeight
            notifyDataSetChanged()
        }
    }

    /**
     * Values below 1 are clamped to 1, so 0 becomes 1.
     */
    fun setGridColumns(columns: Int) {
        val newColumns = columns.coerceAtLeast(1)
        if (gridColumns != newColumns) {
            gridColumns = newColumns
            notifyDataSetChanged()
        }
    }

    fun setLowImpactImagesEnabled(enabled: Boolean) {
        if (lowImpactImagesEnabled != enabled) {
            lowImpactImagesEnabled = enabled
            notifyDataSetChanged()
        }
    }

    fun setProductImagesEnabled(enabled: Boolean) {
        if (productImagesEnabled != enabled) {
            productImagesEnabled = enabled
            notifyDataSetChanged()
        }
    }

    /**
     * Clamps into 1..10, so 0 becomes 1 and 12 becomes 10, and rebinds everything only when the
     * clamped style differs.
     */
    fun setProductButtonStyle(style: Int) {
        val coerced = style.coerceIn(1, 10)
        if (productButtonStyle != coerced) {
            productButtonStyle = coerced
            notifyDataSetChanged()
        }
    }

    /**
     * An equal map returns early and skips the scan entirely.
     */
    fun setQtyByProductId(map: Map<String, Int>) {
        val previous = qtyByProductId
        if (previous == map) return
        qtyByProductId = map
        // Only product rows whose quantity changed get a partial qty badge update.
        val items = currentList
        for (i in 0 until items.size) {
            val item = items[i]
            if (item is ProductListItemWithPriceAndQty.ProductItem) {
                val productId = item.pw.product.id
                // Absent ids count as 0, so a product going from absent to 0 gets no update, while
                // one going from 2 to absent is updated to show 0.
                val oldQty = previous[productId] ?: 0
                val newQty = map[productId] ?: 0
                if (oldQty != newQty) notifyItemChanged(i, PAYLOAD_QTY_UPDATE)
            }
        }
    }

    /**
     * Ids come from string hash codes; the "div:" prefix keeps a divider's key string distinct
     * from a product whose id is the same text.
     */
    override fun getItemId(position: Int): Long {
        return when (val item = getItem(position)) {
            is ProductListItemWithPriceAndQty.GroupDivider -> "div:${item.productGroup.id}".hashCode().toLong()
            is ProductListItemWithPriceAndQty.ProductItem -> item.pw.product.id.hashCode().toLong()
        }
    }

    override fun getItemViewType(position: Int): Int =
        when (getItem(position)) {
            is ProductListItemWithPriceAndQty.GroupDivider -> VIEW_TYPE_DIVIDER
            is ProductListItemWithPriceAndQty.ProductItem -> VIEW_TYPE_PRODUCT
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_DIVIDER -> {
                val binding = ItemGroupDividerBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                DividerViewHolder(binding)
            }
            VIEW_TYPE_PRODUCT -> {
                val binding = ItemProductBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                // The height is applied at creation as well as in bind, so a freshly inflated tile
                // already has the configured height before its first layout.
                if (productItemHeightPx > 0) {
                    binding.root.layoutParams = binding.root.layoutParams.apply { height = productItemHeightPx }
                }
                ProductViewHolder(binding, onProductClick)
            }
            else -> throw IllegalArgumentException("Unknown viewType: $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // An empty payload list forces the full bind path.
        onBindViewHolder(holder, position, mutableListOf())
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        val item = getItem(position)
        // Takes the badge-only path only when the first payload is the quantity marker and the row
        // is a product. Divider rows and any other payload get a full bind.
        if (payloads.isEmpty() || payloads[0] != PAYLOAD_QTY_UPDATE || item !is ProductListItemWithPriceAndQty.ProductItem) {
            when (item) {
                is ProductListItemWithPriceAndQty.GroupDivider -> (holder as DividerViewHolder).bind(item.productGroup)
                is ProductListItemWithPriceAndQty.ProductItem -> {
                    if (productItemHeightPx > 0) {
                        // The height is set again on each full bind because a recycled holder may
                        // have been created under an older height.
                        holder.itemView.layoutParams = holder.itemView.layoutParams?.apply { height = productItemHeightPx }
                    }
                    val perSpanApproxHeightPx = productItemHeightPx
                    // Splits the row height 35/65 between image and text, so 200 px gives 70 and
                    // 130; with a height of 0, both become 1 after the clamp.
                    val imageSectionHeightPx = (perSpanApproxHeightPx * 0.35f).toInt().coerceAtLeast(1)
                    val textSectionHeightPx = (perSpanApproxHeightPx * 0.65f).toInt().coerceAtLeast(1)
                    (holder as ProductViewHolder).bind(
                        item.pw,
                        qtyByProductId,
                        imageSectionHeightPx = imageSectionHeightPx,
                        textSectionHeightPx = textSectionHeightPx,
                        lowImpactImagesEnabled = lowImpactImagesEnabled,
                        productImagesEnabled = productImagesEnabled,
                        productButtonStyle = productButtonStyle
                    )
                }
            }
        } else {
            (holder as ProductViewHolder).bindQtyOnly(item.pw.product.id, qtyByProductId)
        }
    }

    /**
     * With spanCount 3, a divider takes all three spans and so sits on its own row, while products
     * fill three per row.
     */
    fun createSpanSizeLookup(spanCount: Int): GridLayoutManager.SpanSizeLookup {
        return object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                if (getItemViewType(position) == VIEW_TYPE_DIVIDER) spanCount else 1
        }
    }

    class ProductViewHolder(
        private val binding: ItemProductBinding,
        private val onProductClick: (Product) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * The product last bound to this holder.
         */
        private var boundProduct: Product? = null

        fun bind(
            pw: ProductWithPrice,
            qtyByProductId: Map<String, Int>,
            imageSectionHeightPx: Int = 0,
            textSectionHeightPx: Int = 0,
            lowImpactImagesEnabled: Boolean = true,
            productImagesEnabled: Boolean = true,
            productButtonStyle: Int = 1
        ) {
            val product = pw.product
            boundProduct = product
            // Missing ids show as 0.
            val qty = qtyByProductId[product.id] ?: 0

            binding.productName.maxLines = 2
            binding.productName.text = displayProductName(product.name)
            binding.productLongName.text = product.longName ?: product.name
            binding.productDepartment.text = product.departmentId ?: "—"
            if (textSectionHeightPx > 0) {
                // The text size is 22% of the text section, clamped to 9..24 px, so 130 gives 28
                // and then 24; a 1 px section gives 9.
                val textSizePx = (textSectionHeightPx * 0.22f).toInt().coerceIn(9, 24)
                binding.productName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx.toFloat())
            }

            // The constant is the fallback handed to parseProductColor for this product's color
            // value.
            val color = parseProductColor(product.color, 0xFF6366F1.toInt())
            val palette = VenueBranding.palette(binding.root.context)
            binding.root.applyProductButtonStyle(productButtonStyle, color, palette.isLight)
            (binding.root as? MaterialCardView)?.let { VenueBranding.styleProductTile(it, palette, color) }

            // Load product image when enabled.
            val imageUrl = product.imageUrl
            // The image path needs both the setting turned on and a non-blank URL; otherwise the
            // tile falls back to the initial-letter view.
            if (productImagesEnabled && !imageUrl.isNullOrBlank()) {
                // The image view is shown and the other two views hidden before handing off, so a
                // recycled tile that last showed an initial starts from the image state.
                binding.productImage.visibility = android.view.View.VISIBLE
                binding.productImagePlaceholder.visibility = android.view.View.GONE
                binding.productImageInitial.visibility = android.view.View.GONE
                bindProductTileImage(
                    imageUrl = imageUrl,
                    productColor = color,
                    productImagesEnabled = true,
                    lowImpactImagesEnabled = lowImpactImagesEnabled,
                    imageView = binding.productImage,
                    placeholderView = binding.productImagePlaceholder,
                    initialView = binding.productImageInitial,
                    imageSectionHeightPx = imageSectionHeightPx
                )
            } else {
                bindProductTileImage(
                    imageUrl = null,
                    productColor = color,
                    productImagesEnabled = false,
                    lowImpactImagesEnabled = lowImpactImagesEnabled,
                    imageView = binding.productImage,
                    placeholderView = binding.productImagePlaceholder,
                    initialView = binding.productImageInitial,
                    imageSectionHeightPx = imageSectionHeightPx
                )
                // An empty name shows "?", and "cola" shows "C".
                val firstChar = product.name.firstOrNull()?.toString()?.uppercase() ?: "?"
                binding.productImageInitial.text = firstChar
            }

            binding.productQtyBadge.text = qty.toString()
            // The badge shows only for positive quantities; 0 or a negative value hides it.
            binding.productQtyBadge.visibility = if (qty > 0) {
                android.view.View.VISIBLE
            } else {
                android.view.View.GONE
            }
            if (imageSectionHeightPx > 0) {
                // The badge text size is 35% of the image section, clamped to 8..16 px, so 70
                // gives 24 and then 16; a 1 px section gives 8.
                val badgeTextSizePx = (imageSectionHeightPx * 0.35f).toInt().coerceIn(8, 16)
                binding.productQtyBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, badgeTextSizePx.toFloat())
            }

            // The listener is replaced on every bind so that a click reports the product of the
            // current row, not one from an earlier recycle.
            binding.root.setOnClickListener { onProductClick(product) }
        }

        /**
         * Follows the same badge rules as the full bind but touches nothing else; it serves the
         * quantity payload.
         */
        fun bindQtyOnly(productId: String, qtyByProductId: Map<String, Int>) {
            val qty = qtyByProductId[productId] ?: 0
            binding.productQtyBadge.text = qty.toString()
            binding.productQtyBadge.visibility = if (qty > 0) {
                android.view.View.VISIBLE
            } else {
                android.view.View.GONE
            }
        }
    }

    class DividerViewHolder(private val binding: ItemGroupDividerBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(group: ProductGroup) {
            binding.groupDividerLabel.text = group.name
            VenueBranding.styleGroupDivider(binding.groupDividerLabel)
        }
    }
}

/**
 * View types returned by getItemViewType and matched in onCreateViewHolder and the span lookup.
 */
private const val VIEW_TYPE_DIVIDER = 0
private const val VIEW_TYPE_PRODUCT = 1
/**
 * Payload marker sent by setQtyByProductId and checked in onBindViewHolder. It shares the value 1
 * with VIEW_TYPE_PRODUCT, but the two are never compared.
 */
private const val PAYLOAD_QTY_UPDATE = 1

// Trims the name and collapses whitespace runs into single spaces.
private fun displayProductName(name: String): String {
    // For example, "  Cola \n Zero " becomes "Cola Zero".
    return name.trim().replace(Regex("\\s+"), " ")
}
