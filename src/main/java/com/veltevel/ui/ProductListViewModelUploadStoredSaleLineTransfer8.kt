package com.veltevel.ui

/**
 * Holds the transfer arguments from construction so the upload can later run as a plain suspend
 * block with no parameters.
 */
internal class ProductListViewModelUploadStoredSaleLineTransfer8(
    private val model: ProductListViewModel,
    private val sourceSsuuid: String,
    private val targetSsuuid: String,
    private val linesToRemoveFromSourceServer: List<BasketItem>,
    private val linesForTarget: List<BasketItem>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        uploadStoredSaleLineTransferFlushXferUpload(
            model,
            sourceSsuuid,
            targetSsuuid,
            linesToRemoveFromSourceServer,
            linesForTarget,
        )
    }
}
