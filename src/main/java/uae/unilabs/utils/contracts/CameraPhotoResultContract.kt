package uae.unilabs.utils.contracts

import androidx.activity.result.contract.ActivityResultContracts

/**
 * Takes a photo with the camera app and returns its preview bitmap, or null when none was taken.
 * Launched with null as input.
 */
typealias CameraPhotoResultContract = ActivityResultContracts.TakePicturePreview
