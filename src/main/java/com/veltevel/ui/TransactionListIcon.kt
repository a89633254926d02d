/*
 * Everything a row needs to draw one payment icon: the drawable, its tint and its accessibility
 * description.
 */
package com.veltevel.ui

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class TransactionListIcon(
    @DrawableRes val iconRes: Int,
    @ColorInt val tintColor: Int,
    @StringRes val contentDescriptionRes: Int,
)
