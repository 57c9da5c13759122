/*
 * Keeps at most one load job per ImageView in a view tag, so a new load can find and cancel the
 * previous one; getJob returns null for any tag value that is not a Job.
 */
package com.ixtefen.sdk.android.image

import android.widget.ImageView
import com.ixtefen.sdk.android.R
import kotlinx.coroutines.Job

internal object LoadImageJobManager {

    fun setJob(imageView: ImageView, job: Job) {
        imageView.setTag(R.id.msdk_tag_id_for_load_image_job, job)
    }

    fun getJob(imageView: ImageView): Job? {
        return when(val job = imageView.getTag(R.id.msdk_tag_id_for_load_image_job)) {
            is Job -> job
            else -> null
        }
    }

    fun clearJob(imageView: ImageView) {
        imageView.setTag(R.id.msdk_tag_id_for_load_image_job, null)
    }
}
