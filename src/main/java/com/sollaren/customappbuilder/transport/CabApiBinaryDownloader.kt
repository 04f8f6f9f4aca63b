/*
 * Downloads a form's binaries (images and audio) in two stages and stores them encrypted on the
 * device. It first asks the API for a URL for the binary, then fetches the bytes from that URL,
 * writes them through a cipher stream and, for images, also saves a thumbnail. One shared
 * RequestListener handles both stages, telling them apart by the type of the response, and reports
 * results to the Listener. Only one request runs at a time: requestBinary refuses new work while
 * requestInProgress is set, and binaryTag holds the item in flight. Batch mode works through a
 * queue, skips files that already exist, and starts the next item after each success.
 */
package com.sollaren.customappbuilder.transport

import android.content.Context
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory
import com.sollaren.customappbuilder.models.BinaryTag
import com.sollaren.customappbuilder.models.TransferBinariesUrlResponse
import com.sollaren.customappbuilder.models.TransferBinariesUrlResponseItem
import com.sollaren.customappbuilder.utilities.Utilities
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

//------------------------------------------------------------------------------
class CabApiBinaryDownloader(context: Context, tag: String, formHeaderId: Long, formCreatedUtc: DateTime, listener: Listener) {
    val context = context
    val tag = tag
    val formHeaderId = formHeaderId
    val formCreatedUtc = formCreatedUtc
    val listener = listener
    /**
     * Set by requestBinary and cleared on error, on success or by cancelDownload; while it is
     * true, further requestBinary calls are ignored.
     */
    var requestInProgress = false
    /**
     * Passed to every Listener callback as the batch flag; cleared when a request fails, when the
     * queue runs out, or on cancel.
     */
    var batchRequestInProgress = false
    /**
     * The item whose request is in flight, set before its URL is requested; the callbacks read it
     * with !!, so it must be set before any response arrives.
     */
    private var binaryTag: BinaryTag? = null
    /**
     * Remaining batch queue, consumed from the front; it is null until a batch starts and again
     * after cancelDownload.
     */
    private var binaryTags: MutableList<BinaryTag>? = null

    interface Listener {
        fun onBinaryDownloadComplete(binaryTag: BinaryTag, batch: Boolean)
        fun onBinaryDownloadError(binaryTag: BinaryTag, error: TransportError, batch: Boolean)

        /**
         * Fired only after a successful download that leaves no further item to request.
         */
        fun onBinaryBatchDownnloadComplete()
    }

//------------------------------------------------------------------------------
// API request running in progress related methods

private val binaryRequestListener = object: RequestListener {

//------------------------------------------------------------------------------

    override fun onRequestError(error: TransportError) {
        Log.error("onRequestError(): error={}", error.toString())

        // Any error also ends the batch: batchRequestInProgress is cleared, so no further queued
        // item is started.
        listener.onBinaryDownloadError(binaryTag!!, error, batchRequestInProgress)
        requestInProgress = false
        batchRequestInProgress = false
    }

//------------------------------------------------------------------------------

    override fun onRequestProgress(progressInfo: String) {
    }

//------------------------------------------------------------------------------

    override fun onRequestSuccess(responseInfo: Any) {
        if (responseInfo is TransferBinariesUrlResponse) {
            Log.debug("onRequestSuccess(): Received URL response")
            // A URL response with no items is reported through the same error path as a transport
            // failure.
            if (requestBinaryData(responseInfo) == false) {
                val err = TransportError(
                    context,
                    RuntimeException("No binary URL received")
                )
                onRequestError(err)
            }
        } else {
            // Any response that is not a URL list is taken to be the raw binary bytes.
            val binaryData: ByteArray = responseInfo as ByteArray
            Log.debug("onRequestSuccess(): Received binary data, size={}", binaryData.size)
            try {
                saveBinaryData(binaryData, binaryTag!!)
            } catch (e: java.lang.Exception) {
                Log.error("onRequestSuccess(): Failed to save binary data", e)
                // onRequestError clears both flags, so the return skips the completion callback
                // and the next batch item.
                onRequestError(TransportError(context, RuntimeException("Binary save failed", e)))
                return
            }
            listener.onBinaryDownloadComplete(binaryTag!!, batchRequestInProgress)
            // Must be cleared before requestNextBinaryBatchDownload, because requestBinary ignores
            // calls while this flag is true.
            requestInProgress = false
            if (batchRequestInProgress) {
                val requestInitiated = requestNextBinaryBatchDownload()
                if (requestInitiated == false) {
                    Log.debug("onRequestSuccess(): Binary batch download complete")
                    listener.onBinaryBatchDownnloadComplete()
                    batchRequestInProgress = false
                }
            }
        }
    }
}

/**
 * binaryDataType 0 maps to an image path and 1 to an audio path; any other type returns an empty
 * string.
 */
private fun getBinaryPath(binaryTag: BinaryTag): String {
    var binaryPath = ""
    if (binaryTag.ffbd.binaryDataType == 0) {
        // Image
        binaryPath = Utilities.getImagePath(context, binaryTag.formHeaderId, binaryTag.ffbd.id, true, true)
    } else if (binaryTag.ffbd.binaryDataType == 1) {
        // Audio
        binaryPath = Utilities.getAudioPath(context, binaryTag.formHeaderId, binaryTag.ffbd.id, true, true)
    }

    return binaryPath
}

/**
 * Only the first item's originalUrl is fetched. Returns false for an empty response, and the
 * caller then raises an error.
 */
private fun requestBinaryData(transferBinariesUrlResponse: TransferBinariesUrlResponse): Boolean {
    var requestInitiated = false

    if (transferBinariesUrlResponse.size > 0) {
        requestInitiated = true
        val transferBinariesUrlResponseItem: TransferBinariesUrlResponseItem = transferBinariesUrlResponse.get(0)
        Log.debug("requestBinaryData(): transferBinariesUrlResponseItem={}", transferBinariesUrlResponseItem)
        val transportManager = TransportManager.getInstance()
        transportManager.cabApiClient.getFormBinary(
            transferBinariesUrlResponseItem.originalUrl,
            this.tag,
            binaryRequestListener
        )
    } else {
        Log.error("requestBinaryData(): transferBinariesUrlResponse has no items")
    }

    return requestInitiated
}

/**
 * First stage; its reply comes back to binaryRequestListener as a TransferBinariesUrlResponse.
 */
private fun requestBinaryDataUrl(binaryTag: BinaryTag) {
    Log.debug("requestBinaryDataUrl(): {}", binaryTag)
    val transportManager = TransportManager.getInstance()
    transportManager.cabApiClient.getFormBinaryUrl(
        formHeaderId, formCreatedUtc, binaryTag.ffbd.id,
        binaryTag.ffbd.binaryDataType, this.tag, binaryRequestListener
    )
}

/**
 * Starts at most one request. Example: with the queue [A (exists), B (missing), C], it drops A,
 * requests B, removes B, leaves [C] and returns true. It returns false once the queue is empty and
 * nothing was started.
 */
private fun requestNextBinaryBatchDownload(): Boolean {
    var requestInitiated = false
    var binaryPath: String
    var binFile: File

    while (this.binaryTags!!.isNotEmpty()) {
        val binaryTag: BinaryTag = this.binaryTags!!.first()
        binaryPath = getBinaryPath(binaryTag)
        binFile = File(binaryPath)
        if (binFile.exists() == false) {
            requestInitiated = true
            // Set before requestBinary, so the callbacks for this item report batch = true.
            batchRequestInProgress = true
            requestBinary(binaryTag)
            this.binaryTags!!.removeAt(0)
            break
        } else {
            Log.debug("requestNextBinaryBatchDownload(): {} exists - won't download", binaryPath)
            this.binaryTags!!.removeAt(0)  // Nothing to download
        }
    }
    return requestInitiated
}

/**
 * Streams the bytes through the cipher from EncryptDecryptFactory in 1024-byte chunks. The image
 * thumbnail uses the same encryptDecrypt instance. An empty path is only logged, so the caller
 * still reports completion.
 */
private fun saveBinaryData(binaryData: ByteArray, binaryTag: BinaryTag) {
    val binaryPath: String = getBinaryPath(binaryTag)
    if (binaryPath.isNotEmpty()) {
        Log.debug("saveBinaryData(): {}, path={}", binaryTag, binaryPath)
        var outStream: OutputStream
        try {
            val encryptDecrypt = EncryptDecryptFactory.create()
            val fOutput = FileOutputStream(binaryPath)
            outStream = encryptDecrypt.getCipherOutputStream(fOutput)
            outStream.use {cipherOutStream ->
                ByteArrayInputStream(binaryData).use {inStream ->
                    val buffer = ByteArray(1024)
                    var read = inStream.read(buffer)
                    while (read != -1) {
                        cipherOutStream.write(buffer, 0, read)
                        read = inStream.read(buffer)
                    }
                }
            }
            // outStream is closed and flushed after .use block is completed.
            if (binaryTag.ffbd.binaryDataType == 0) {
                Utilities.createAndSaveThumbnail(binaryData, File(binaryPath), encryptDecrypt, true)
            }
        } catch (e: java.lang.Exception) {
            // Rethrown to onRequestSuccess, which turns it into a "Binary save failed" error.
            throw e
        }
    } else {
        Log.error("saveBinaryData(): Cannot determine binary path, {}", binaryTag)
    }
}

//------------------------------------------------------------------------------

fun cancelDownload() {
    Log.debug("cancelDownload(): Cancelling")
    val transportManager = TransportManager.getInstance()
    transportManager.cancelRequest(tag)
    this.requestInProgress = false
    this.batchRequestInProgress = false
    this.binaryTags = null
}

//------------------------------------------------------------------------------

fun requestBinary(binaryTag: BinaryTag) {
    // This local shadows the field. It records, outside the lock, that the call was refused.
    var requestInProgress = false
    Log.debug("requestBinary(): {}", binaryTag)

    // The check and the set of requestInProgress happen under one lock, so only one caller can
    // start a request.
    synchronized(this) {
        if (this.requestInProgress == false) {
            this.requestInProgress = true
            this.binaryTag = binaryTag
            // Request the binary url
            requestBinaryDataUrl(binaryTag)
        } else {
            requestInProgress = true
        }
    }

    if (requestInProgress) {
        // We have an active request - out of here!
        Log.debug("requestBinary(): Request is already in progress")
    }
}

/**
 * Takes the list itself and removes entries from it as it goes. When nothing needs downloading it
 * returns false, and onBinaryBatchDownnloadComplete is not called.
 */
fun requestBinaryBatchDownload(binaryTags: MutableList<BinaryTag>): Boolean {
    var requestInitiated = false
    Log.debug("requestBinaryBatchDownload() - starting")
    this.binaryTags = binaryTags
    requestInitiated = requestNextBinaryBatchDownload()
    if (requestInitiated == false) {
        Log.debug("requestBinaryBatchDownload() - nothing to download")
    }

    return  requestInitiated
}

companion object {
    @JvmStatic
    private val Log = LoggerFactory.getLogger(CabApiBinaryDownloader::class.java)
}
}
