package app.sendi.chat

import android.content.Context
import coil.ImageLoader
import coil.annotation.ExperimentalCoilApi
import coil.disk.DiskCache

/** Satu ImageLoader Coil untuk foto marketplace, dengan cache disk sendiri. */
object CoilImage {
    @Volatile private var loader: ImageLoader? = null

    fun get(context: Context): ImageLoader = loader ?: synchronized(this) {
        loader ?: ImageLoader.Builder(context.applicationContext)
            .diskCache {
                DiskCache.Builder().directory(context.applicationContext.cacheDir.resolve("marketplace_images")).build()
            }
            .build().also { loader = it }
    }
}

/** Ukuran cache disk foto marketplace, dalam byte. */
@OptIn(ExperimentalCoilApi::class)
fun marketplaceCacheBytes(context: Context): Long = CoilImage.get(context).diskCache?.size ?: 0L
