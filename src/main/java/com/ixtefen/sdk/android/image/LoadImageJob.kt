/*
 * Loads an image into an ImageView on a coroutine. It shows a shaped placeholder first, then the
 * shaped bitmap when it arrives. load cancels any job already stored on the view's tag through
 * LoadImageJobManager, launches a new one and stores it on that tag; when the coroutine finishes,
 * the tag is cleared only if it still holds that job. The coroutine waits for the view to be
 * measured, asks ImageCacheManager for a bitmap at that size, and reads the view back through a
 * weak reference before drawing.
 */
package com.ixtefen.sdk.android.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.util.Size
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.core.view.doOnAttach
import androidx.core.view.doOnDetach
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.exts.coroutineScope
import com.ixtefen.sdk.android.exts.toBitmap
import com.ixtefen.sdk.android.exts.toCircular
import com.ixtefen.sdk.android.exts.toRoundedCorner
import com.ixtefen.sdk.android.utils.ImageTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.lang.ref.WeakReference
import kotlin.coroutines.resume

@JacocoExcludeGenerated
internal class LoadImageJob(imageView: ImageView) {

    private val imageView: ImageView
    private val context: Context
    private val coroutineScope: CoroutineScope
    /**
     * The coroutine reaches the view only through this reference and skips drawing when it returns
     * null.
     */
    private val imageViewRef: WeakReference<ImageView?>

    init {
        this.imageView = imageView
        context = imageView.context
        coroutineScope = context.coroutineScope
        imageViewRef = WeakReference(imageView)
    }

    // Waits for the next layout pass when the view has not been measured yet.
    private suspend fun getTargetSize(view: ImageView): Size? {
        return if (view.width > 0 && view.height > 0) {
            Size(view.width, view.height)
        } else {
            // Suspends until the next global layout; if the view still has a zero width or height
            // then, the result is null and getOrPut receives no size.
            suspendCancellableCoroutine { continuation ->
                val viewTreeObserver = view.viewTreeObserver
                val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Removes itself so only the first layout pass after registration resumes
                        // the continuation.
                        view.viewTreeObserver.takeIf { it.isAlive }?.removeOnGlobalLayoutListener(this)
                        val size = if (view.width > 0 && view.height > 0) {
                            Size(view.width, view.height)
                        } else {
                            null
                        }
                        if (continuation.isActive) {
                            try {
                                continuation.resume(size)
                            } catch (e: IllegalStateException) {
                                // Already resumed.
                            }
                        }
                    }
                }
                viewTreeObserver.addOnGlobalLayoutListener(listener)

                // Removes the listener if the coroutine is cancelled before any layout happens.
                continuation.invokeOnCancellation {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
                }
            }
        }
    }

    private fun setImage(view: ImageView, target: ImageTarget, bitmap: Bitmap?) {
        if (bitmap != null) {
            // Circular wins over corner radius: isCircular true with cornerRadius 8 gives a
            // circle; a null bitmap leaves the placeholder in place.
            when {
                target.isCircular -> {
                    view.setImageDrawable(bitmap.toCircular())
                }
                target.cornerRadius > 0 -> {
                    view.setImageDrawable(bitmap.toRoundedCorner(target.cornerRadius))
                }
                else -> {
                    view.setImageBitmap(bitmap)
                }
            }
        }
    }

    private fun setPlaceHolder(view: ImageView, target: ImageTarget) {
        // A ColorDrawable is shaped directly; other drawables are first turned into a bitmap, and
        // if that yields null the view is cleared. A null placeholder also clears the view's
        // image.
        val drawable = target.placeHolder?.let { drawable ->
            when (drawable) {
                is ColorDrawable -> {
                    when {
                        target.isCircular -> drawable.toCircular()
                        target.cornerRadius > 0 -> drawable.toRoundedCorner(target.cornerRadius)
                        else -> drawable
                    }
                }
                else -> {
                    when {
                        target.isCircular -> drawable.toBitmap()?.toCircular()
                        target.cornerRadius > 0 -> {
                            val bitmap = drawable.toBitmap()
                            bitmap?.toRoundedCorner(target.cornerRadius)
                        }
                        else -> drawable
                    }
                }
            }

        }
        view.setImageDrawable(drawable)
    }

    fun load(imageTarget: ImageTarget) {
        setPlaceHolder(imageView, imageTarget)

        val manager = LoadImageJobManager
        // Cancels the previous load on this view so an older, slower result cannot overwrite this
        // one.
        manager.getJob(imageView)?.cancel()

        // Main.immediate runs the coroutine in place up to its first suspension when the caller is
        // already on the main thread.
        val job = coroutineScope.launch(context = Dispatchers.Main.immediate) {
            val bitmap = imageTarget.uri?.let { uri ->
                val size = imageViewRef.get()?.let { getTargetSize(it) }
                with(ImageCacheManager) { uri.getOrPut(size = size) }
            }
            val view = imageViewRef.get()
            if (view != null) {
                setImage(view, imageTarget, bitmap)
                clearJob(view, coroutineContext.job)
            }
        }

        // Cancel the load once the view is detached after having been attached.
        imageView.doOnAttach {
            imageView.doOnDetach {
                job.cancel()
                clearJob(imageView, job)
            }
        }

        manager.setJob(imageView, job)
    }

    private fun clearJob(view: ImageView, job: Job) {
        // Clears the tag only if it still holds this job; if load ran again meanwhile, the tag
        // holds the newer job and is left alone.
        LoadImageJobManager.getJob(view).takeIf { job == it }
                ?.let { LoadImageJobManager.clearJob(view) }
    }
}
