/*
 * Moves bitmaps to and from Base64-encoded PNG strings and wraps decoding in an RxJava Single that
 * errors on null or undecodable input.
 */
package uae.unilabs.utils.extension

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import io.reactivex.Single

import java.io.ByteArrayOutputStream

fun Bitmap?.encodeToBase64(): String? {
    return this?.run {
        val outputStream = ByteArrayOutputStream()
        compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        val encodedByte = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
        // Base64.DEFAULT inserts line breaks, which are stripped to keep one line.
        val encodedString = encodedByte.replace("\n", "")
        outputStream.flush()
        return encodedString
    }
}

fun String?.decodeFromBase64(): Bitmap? {
    val decodedBytes = Base64.decode(this ?: return null, Base64.DEFAULT)
    // decodeByteArray returns null when the bytes are not an image.
    return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
}

/**
 * The decode runs inside map, so a failed decode becomes an error signal rather than a null value.
 */
fun String?.getBitmapOperation(): Single<out Any> {
    return this?.run {
        Single.just(this)
                .map { decodeFromBase64() ?: throw Throwable() }
    } ?: Single.error(Throwable())

}
