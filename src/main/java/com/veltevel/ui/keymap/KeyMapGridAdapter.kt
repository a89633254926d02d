/*
 * Shows a flat list of key-map cells (buttons, blanks and header rows) in a RecyclerView, with two
 * view types chosen by whether a cell is a header row. The setters store the tile size, button
 * style, image flags and basket quantity maps, and each one that changes a value triggers a full
 * rebind. `onBindViewHolder` passes every current setting to the holder, so a holder never reads
 * adapter state itself. Button taps go back through the constructor callback.
 */
package com.veltevel.ui.keymap

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.veltevel.databinding.ItemKeyMapCellBinding
import com.veltevel.databinding.ItemKeyMapHeaderRowBinding
import com.veltevel.ui.VenueBranding
import com.veltevel.ui.applyProductButtonStyle
import com.veltevel.ui.bindProductTileImage
import com.veltevel.ui.parseProductColor

/**
 * Renders a flattened grid (buttons + injected header rows) for the key map.
 *
 * Catalog tiles split height into an image block (35%) and a text block (65%) — sizes scale with tile height.
 */
class KeyMapGridAdapter(
    private val onButtonClick: (KeyMapGridCell.Button) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Every cell that is not a `HeaderRow`, including `Blank`, uses this cell layout.
         */
        private const val VIEW_TYPE_CELL = 0
        private const val VIEW_TYPE_HEADER = 1
    }

    /**
     * `submit` replaces the whole list, and no diffing is done.
     */
    private var cells: List<KeyMapGridCell> = emptyList()
    /**
     * A value of zero for any of the three sizes means the holders keep the layout sizes from the
     * inflated XML.
     */
    private var tileWidthPx = 0
    private var tileHeightPx = 0
    private var headerHeightPx = 0
    /**
     * The setter keeps this in 1..10.
     */
    private var productButtonStyle = 1
    private var productImagesEnabled = true
    private var lowImpactImagesEnabled = true
    /**
     * This map and the one below are handed to `KeyMapLabelResolver.basketQtyForCell` to get a
     * tile's quantity badge.
     */
    private var qtyByProductId: Map<String, Int> = emptyMap()
    private var qtyByProductVariantId: Map<String, Int> = emptyMap()

    fun submit(cells: List<KeyMapGridCell>) {
        this.cells = cells
        notifyDataSetChanged()
    }

    /**
     * Negative sizes are clamped to 0. When no header height is given, it defaults to a third of
     * the tile height and is at least 1. For example, heightPx 90 gives a 30 px header, and
     * heightPx 0 gives a 1 px header. Returning early when nothing changed avoids a full rebind on
     * repeated calls with the same sizes.
     */
    fun setTileSizePx(widthPx: Int, heightPx: Int, headerHeightPx: Int = 0) {
        val w = widthPx.coerceAtLeast(0)
        val h = heightPx.coerceAtLeast(0)
        val headerH = if (headerHeightPx > 0) headerHeightPx else (h / 3).coerceAtLeast(1)
        if (tileWidthPx == w && tileHeightPx == h && this.headerHeightPx == headerH) return
        tileWidthPx = w
        tileHeightPx = h
        this.headerHeightPx = headerH
        notifyDataSetChanged()
    }

    fun setProductButtonStyle(style: Int) {
        // Out-of-range styles are clamped, so 0 becomes 1 and 15 becomes 10.
        val s = style.coerceIn(1, 10)
        if (productButtonStyle == s) return
        productButtonStyle = s
        notifyDataSetChanged()
    }

    fun setProductImagesEnabled(enabled: Boolean) {
        if (productImagesEnabled == enabled) return
        productImagesEnabled = enabled
        notifyDataSetChanged()
    }

    fun setLowImpactImagesEnabled(enabled: Boolean) {
        if (lowImpactImagesEnabled == enabled) return
        lowImpactImagesEnabled = enabled
        notifyDataSetChanged()
    }

    fun setQtyByProductId(map: Map<String, Int>) {
        // Map equality compares contents, so a new map with the same entries does not cause a
        // rebind.
        if (qtyByProductId == map) return
        qtyByProductId = map
        notifyDataSetChanged()
    }

    fun setQtyByProductVariantId(map: Map<String, Int>) {
        if (qtyByProductVariantId == map) return
        qtyByProductVariantId = map
        notifyDataSetChanged()
    }

    /**
     * Returns null for an out-of-range position, whereas the RecyclerView overrides below index
     * the list directly.
     */
    fun cellAt(position: Int): KeyMapGridCell? = cells.getOrNull(position)

    override fun getItemViewType(position: Int): Int =
        if (cells[position] is KeyMapGridCell.HeaderRow) VIEW_TYPE_HEADER else VIEW_TYPE_CELL

    override fun getItemCount(): Int = cells.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_HEADER) {
            HeaderHolder(ItemKeyMapHeaderRowBinding.inflate(inflater, parent, false))
        } else {
            CellHolder(ItemKeyMapCellBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder casts are safe only because `getItemViewType` classifies the same cell at the
        // same position.
        when (val cell = cells[position]) {
            is KeyMapGridCell.HeaderRow -> (holder as HeaderHolder).bind(cell, headerHeightPx)
            else -> (holder as CellHolder).bind(
                cell = cell,
                tileWidthPx = tileWidthPx,
                tileHeightPx = tileHeightPx,
                productButtonStyle = productButtonStyle,
                productImagesEnabled = productImagesEnabled,
                lowImpactImagesEnabled = lowImpactImagesEnabled,
                qtyByProductId = qtyByProductId,
                qtyByProductVariantId = qtyByProductVariantId,
                onClick = onButtonClick,
            )
        }
    }

    class HeaderHolder(
        private val binding: ItemKeyMapHeaderRowBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(cell: KeyMapGridCell.HeaderRow, headerHeightPx: Int) {
            // Before `setTileSizePx` is first called, the height is 0 and the XML height stays.
            if (headerHeightPx > 0) {
                binding.root.layoutParams = binding.root.layoutParams.apply {
                    height = headerHeightPx
                }
            }
            binding.keyMapHeaderLabel.text = cell.label
            // Styling is reapplied on each bind because holders are recycled.
            VenueBranding.styleKeyMapHeaderRow(binding.root)
        }
    }

    class CellHolder(
        private val binding: ItemKeyMapCellBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(
            cell: KeyMapGridCell,
            tileWidthPx: Int,
            tileHeightPx: Int,
            productButtonStyle: Int,
            productImagesEnabled: Boolean,
            lowImpactImagesEnabled: Boolean,
            qtyByProductId: Map<String, Int>,
            qtyByProductVariantId: Map<String, Int>,
            onClick: (KeyMapGridCell.Button) -> Unit,
        ) {
            // Only the positive dimensions override the layout params, so a zero width with a
            // positive height changes only the height.
            if (tileWidthPx > 0 || tileHeightPx > 0) {
                binding.root.layoutParams = binding.root.layoutParams.apply {
                    if (tileWidthPx > 0) width = tileWidthPx
                    if (tileHeightPx > 0) height = tileHeightPx
                }
            }
            when (cell) {
                is KeyMapGridCell.Blank -> {
                    // A recycled holder may have been a button before, so the click listener is
                    // cleared and the card is made invisible through alpha.
                    binding.keyMapBlank.visibility = View.VISIBLE
                    binding.keyMapCard.isClickable = false
                    binding.keyMapCard.setOnClickListener(null)
                    binding.keyMapCard.alpha = 0f
                }
                is KeyMapGridCell.Button -> {
                    binding.keyMapBlank.visibility = View.GONE
                    binding.keyMapCard.alpha = 1f
                    binding.keyMapCard.isClickable = true
                    binding.keyMapLabel.text = KeyMapLabelResolver.displayLabel(cell)
                    val context = binding.root.context
                    val venuePalette = VenueBranding.palette(context)
                    // For a 100 px tile, the image section is 35 px and the text section is 65 px.
                    // The label size is then 65 × 0.22 = 14.3, which truncates to 14 px and is
                    // clamped to 9..24.
                    val imageSectionPx = if (tileHeightPx > 0) {
                        (tileHeightPx * 0.35f).toInt().coerceAtLeast(1)
                    } else {
                        0
                    }
                    val textSectionPx = if (tileHeightPx > 0) {
                        (tileHeightPx * 0.65f).toInt().coerceAtLeast(1)
                    } else {
                        0
                    }
                    if (textSectionPx > 0) {
                        val labelPx = (textSectionPx * 0.22f).toInt().coerceIn(9, 24)
                        binding.keyMapLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelPx.toFloat())
                    }

                    // Catalog tiles take `productTileColor`, while other buttons take
                    // `cell.color`.
                    val tileColor = parseProductColor(
                        if (cell.showAsCatalogTile) cell.productTileColor else cell.color,
                    )
                    binding.keyMapCard.applyProductButtonStyle(productButtonStyle, tileColor, venuePalette.isLight)
                    VenueBranding.styleProductTile(binding.keyMapCard, venuePalette, tileColor)

                    // Both branches set the section weights and visibility, because a recycled
                    // view may still carry the other layout.
                    if (cell.showAsCatalogTile) {
                        (binding.keyMapImageSection.layoutParams as LinearLayout.LayoutParams).weight = 0.35f
                        (binding.keyMapTextSection.layoutParams as LinearLayout.LayoutParams).weight = 0.65f
                        binding.keyMapImageSection.visibility = View.VISIBLE

                        bindProductTileImage(
                            cell.productImageUrl,
                            tileColor,
                            productImagesEnabled,
                            lowImpactImagesEnabled,
                            binding.keyMapProductImage,
                            binding.keyMapImagePlaceholder,
                            binding.keyMapImageInitial,
                            imageSectionPx,
                        )
                        // The placeholder initial is the first character of the label's first
                        // line, uppercased, or "?" when that line is empty.
                        val initialChar = KeyMapLabelResolver.displayLabel(cell)
                            .substringBefore('\n')
                            .firstOrNull()
                            ?.uppercase()
                            ?: "?"
                        binding.keyMapImageInitial.text = initialChar
                        val basketQty = KeyMapLabelResolver.basketQtyForCell(
                            cell,
                            qtyByProductId,
                            qtyByProductVariantId,
                        )
                        binding.keyMapQtyBadge.text = basketQty.toString()
                        // The badge is hidden for a quantity of zero or less, though its text is
                        // still set.
                        binding.keyMapQtyBadge.visibility = if (basketQty > 0) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                        if (imageSectionPx > 0) {
                            // For a 35 px image section, 35 × 0.35 = 12.25 truncates to 12 px,
                            // which is clamped to 8..16.
                            val qtyPx = (imageSectionPx * 0.35f).toInt().coerceIn(8, 16)
                            binding.keyMapQtyBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, qtyPx.toFloat())
                        }
                    } else {
                        (binding.keyMapImageSection.layoutParams as LinearLayout.LayoutParams).weight = 0f
                        (binding.keyMapTextSection.layoutParams as LinearLayout.LayoutParams).weight = 1f
                        // Without a catalog image, the text section takes the full weight and the
                        // quantity badge is hidden.
                        binding.keyMapImageSection.visibility = View.GONE
                        binding.keyMapQtyBadge.visibility = View.GONE
                    }

                    // The listener is set anew on each bind so it captures the cell now shown, not
                    // one from an earlier bind.
                    binding.keyMapCard.setOnClickListener { onClick(cell) }
                }
                is KeyMapGridCell.HeaderRow -> Unit
            }
        }
    }
}
