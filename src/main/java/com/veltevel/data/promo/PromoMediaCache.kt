package com.veltevel.data.promo

import android.content.Context
import com.veltevel.data.network.SharedHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.security.MessageDigest

/** Keeps the gateway promo video in the app cache, one file per URL, so it loops without refetching. */
object PromoMediaCache {

    private const val DIR = "promo_videos"

    private fun dir(ctx: Context): File = File(ctx.cacheDir, DIR)

    private fun fileFor(ctx: Context, url: String): File {
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val ext = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
            .takeIf { it.isNotEmpty() && it.length <= 5 && it.all(Char::isLetterOrDigit) }
        return File(dir(ctx), if (ext != null) "$hash.$ext" else hash)
    }

    /** Deletes every cached video except the one for [keepUrl]. */
    fun pruneVideosExcept(ctx: Context, keepUrl: String) {
        val keep = fileFor(ctx, keepUrl).name
        dir(ctx).listFiles()?.forEach { if (it.name != keep) it.delete() }
    }

    /** The cached copy of [url], downloading it first when missing; null when the download fails. */
    suspend fun ensureVideo(ctx: Context, url: String): File? = withContext(Dispatchers.IO) {
        val target = fileFor(ctx, url)
        if (target.isFile && target.length() > 0) return@withContext target
        target.parentFile?.mkdirs()
        val part = File(target.path + ".part")
        try {
            SharedHttpClient.instance.newCall(Request.Builder().url(url).get().build()).execute().use { res ->
                val body = res.body
                if (!res.isSuccessful || body == null) return@withContext null
                part.outputStream().use { out -> body.byteStream().copyTo(out) }
            }
            if (part.length() > 0 && part.renameTo(target)) target else null
        } catch (_: Exception) {
            null
        } finally {
            part.delete()
        }
    }
}
