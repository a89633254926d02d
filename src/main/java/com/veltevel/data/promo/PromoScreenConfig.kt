/*
 * Turns a promo screen's JSON into an immutable config and decides whether there is anything to
 * show. The string overload rejects empty or unparseable input, then hands the parsed object to
 * the object overload, which trims fields, picks the content type and clamps the rotation period.
 * The UI can then check hasContent before rendering the slideshow, video or text.
 */
package com.veltevel.data.promo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Конфигурација на промо екранот, читана од JSON.
 *
 * - `text` — главен текст;
 * - `text_above` / `text_below` — дополнителни редови над/под `text`
 *   (празни полиња се чуваат како null);
 * - содржина: слајдшоу од слики, видео или текст.
 */
data class PromoScreenConfig(
    val enabled: Boolean,
    val contentType: ContentType,
    val slideshowImages: List<String>,
    val videoUrl: String?,
    val text: String?,
    /** Текст над главниот `text`; null ако е празен. */
    val textAbove: String?,
    /** Текст под главниот `text`; null ако е празен. */
    val textBelow: String?,
    val rotationSeconds: Int,
) {
    enum class ContentType(val wire: String) {
        SLIDESHOW("slideshow"),
        VIDEO("video"),
        TEXT("text");

        companion object {
            /**
             * Matching ignores case and surrounding whitespace, so " Video " gives VIDEO; null or
             * an unknown value gives null, which lets the caller fall back to an inferred type.
             */
            fun fromWire(raw: String?): ContentType? {
                val v = raw?.trim()?.lowercase()
                return entries.firstOrNull { it.wire == v }
            }
        }
    }

    /**
     * An explicit content_type with no matching data, such as SLIDESHOW with no images, yields
     * false. TEXT counts as present if any of its three lines is non-blank.
     */
    val hasContent: Boolean
        get() = enabled && when (contentType) {
            ContentType.SLIDESHOW -> slideshowImages.isNotEmpty()
            ContentType.VIDEO -> !videoUrl.isNullOrBlank()
            ContentType.TEXT -> !text.isNullOrBlank() ||
                !textAbove.isNullOrBlank() ||
                !textBelow.isNullOrBlank()
        }

    companion object {
        const val MIN_ROTATION_SECONDS = 1
        const val MAX_ROTATION_SECONDS = 120
        const val DEFAULT_ROTATION_SECONDS = 10

        fun fromJson(raw: String?): PromoScreenConfig? {
            // A literal "null" body is treated like an absent config rather than being passed to
            // JSONObject.
            if (raw.isNullOrBlank() || raw.trim() == "null") return null
            return try {
                fromJson(JSONObject(raw.trim()))
            } catch (_: Exception) {
                null
            }
        }

        fun fromJson(obj: JSONObject?): PromoScreenConfig? {
            if (obj == null) return null
            // Enabled is true only when the key is present, non-null and reads as true; everything
            // else disables the screen.
            val enabled = obj.has("enabled") && !obj.isNull("enabled") && obj.optBoolean("enabled", false)
            val images = parseStringList(obj.opt("slideshow_images"))
            val videoUrl = obj.optString("video_url", "").trim().ifBlank { null }
            val text = obj.optString("text", "").trim().ifBlank { null }
            val textAbove = obj.optString("text_above", "").trim().ifBlank { null }
            val textBelow = obj.optString("text_below", "").trim().ifBlank { null }
            val typeFromApi = ContentType.fromWire(obj.optString("content_type", ""))
            val inferredType = when {
                images.isNotEmpty() -> ContentType.SLIDESHOW
                !videoUrl.isNullOrBlank() -> ContentType.VIDEO
                else -> ContentType.TEXT
            }
            // A recognised API type wins even if its data is empty; otherwise images take priority
            // over video, and video over text.
            val contentType = typeFromApi ?: inferredType
            val rotation = parseRotationSeconds(obj)
            return PromoScreenConfig(
                enabled = enabled,
                contentType = contentType,
                slideshowImages = images,
                videoUrl = videoUrl,
                text = text,
                textAbove = textAbove,
                textBelow = textBelow,
                rotationSeconds = rotation,
            )
        }

        /** Чита `rotation_seconds` како број; недостасува или NaN дава стандардна вредност, инаку се ограничува. */
        private fun parseRotationSeconds(obj: JSONObject): Int {
            if (!obj.has("rotation_seconds") || obj.isNull("rotation_seconds")) return DEFAULT_ROTATION_SECONDS
            // A value that cannot be read as a number falls back to the default here.
            val value = obj.optDouble("rotation_seconds", DEFAULT_ROTATION_SECONDS.toDouble())
            if (value.isNaN()) return DEFAULT_ROTATION_SECONDS
            // Fractions are truncated before clamping: 2.9 becomes 2, 0.5 becomes 0 and then 1,
            // and 500 becomes 120.
            return value.toInt().coerceIn(MIN_ROTATION_SECONDS, MAX_ROTATION_SECONDS)
        }

        private fun parseStringList(raw: Any?): List<String> {
            // Accepts a JSON array or a comma-separated string, trimming entries and dropping
            // empty ones, so "a, ,b" gives [a, b]; any other type gives an empty list.
            return when (raw) {
                is JSONArray -> (0 until raw.length()).mapNotNull { i ->
                    raw.optString(i, "").trim().takeIf { it.isNotEmpty() }
                }
                is String -> raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                else -> emptyList()
            }
        }
    }
}
