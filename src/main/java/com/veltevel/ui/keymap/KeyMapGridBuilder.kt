package com.veltevel.ui.keymap

/**
 * Flattens row-major **button** cells into a grid list, filling missing slots with [KeyMapGridCell.Blank]
 * and inserting each [KeyMapHeaderRow] as a header cell after the row it belongs to.
 */
object KeyMapGridBuilder {

    /**
     * @param columns grid column count
     * @param rows grid row count
     * @param buttonCells tiles only, order = row-major
     * @param headerRows labels placed in the separator **below** row [KeyMapHeaderRow.afterRow] (1-based)
     */
    fun flatten(
        columns: Int,
        rows: Int,
        buttonCells: List<KeyMapGridCell>,
        headerRows: List<KeyMapHeaderRow>,
    ): List<KeyMapGridCell> {
        // A non-positive dimension yields an empty grid, and any headers are dropped too.
        if (columns <= 0 || rows <= 0) return emptyList()

        // Out-of-range afterRow values are clamped: 0 goes below row 1, and values past the end go
        // below the last row. Headers sharing a row keep their input order.
        val headersByAfterRow = headerRows
            .map { it.copy(afterRow = it.afterRow.coerceIn(1, rows)) }
            .groupBy { it.afterRow }
        val out = ArrayList<KeyMapGridCell>(buttonCells.size + headerRows.size)
        for (row in 1..rows) {
            val rowStart = (row - 1) * columns
            for (c in 0 until columns) {
                val i = rowStart + c
                // Exactly rows × columns tiles are emitted. Extra buttons are dropped and missing
                // ones become Blank: 4 columns, 2 rows and 6 buttons give 6 buttons plus 2 Blanks.
                if (i in buttonCells.indices) {
                    out.add(buttonCells[i])
                } else {
                    out.add(KeyMapGridCell.Blank)
                }
            }
            headersByAfterRow[row]?.forEach { h ->
                out.add(KeyMapGridCell.HeaderRow(h.label))
            }
        }
        return out
    }
}
