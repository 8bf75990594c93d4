package com.velvenia.kyocera

import kotlinx.serialization.Serializable

/**
 * Result code of every scan operation. For retrieve_image, SCANNING means no image is ready yet
 * and NO_MORE_IMAGES that the job has delivered all of its images.
 */
@Serializable
enum class Result {
    SUCCESS,
    SCANNING,
    NO_MORE_IMAGES,
    FAILURE,
}
