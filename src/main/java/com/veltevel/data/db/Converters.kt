package com.veltevel.data.db

/**
 * Type converters named by [AppDatabase]'s @TypeConverters. Every entity column is a String,
 * a number or a Boolean, which SQLite stores directly, so no conversion is needed.
 */
class Converters
