/*
 * Uploads one image file as a multipart POST to the URL of an opened session and reports the
 * result to a BrisariaTransferListener. The body joins the session's signed form fields with the
 * image's position, compass angle and capture time. The request runs on the IO scheduler and its
 * result arrives on the main thread. Each subscription goes into one CompositeDisposable, so
 * cancel drops all pending requests together; clear, unlike dispose, leaves the container open for
 * later uploads.
 */
package com.brisaria.sdk.internal.upload.v2

import com.brisaria.sdk.internal.BrisariaLogger
import com.brisaria.sdk.internal.upload.BrisariaTransferListener
import com.brisaria.sdk.internal.upload.v2.pojo.ImageFields
import com.brisaria.sdk.internal.upload.v2.pojo.Session

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

class FileTransfer(
            private val webservice: UploadRxService,
            private val uploadListener: BrisariaTransferListener) {
    private val TAG = FileTransfer::class.java.name
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()

    fun upload(file: File?, imageFields: ImageFields, sessionData: Session) {

        // A null file returns silently; neither onFileUpload nor onError fires, so a caller
        // counting results gets no event for it.
        if(file == null){
            return
        }

        BrisariaLogger.d(TAG, "Upload URL: ${sessionData.url}" )
        // A null session url, or any null form field read while building the body, throws here on
        // the caller's thread before anything is sent.
        compositeDisposable.add(
                webservice.uploadFile(sessionData.url!!, getFileUploadRequestBody(sessionData, file, imageFields))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({ response ->
                            if (response.isSuccessful) {
                                // isSuccessful means a 2xx status, so only those count as
                                // uploaded.
                                uploadListener.onFileUpload(file)
                            } else {
                                BrisariaLogger.d("Error uploading file ", "HTTP ${response.code()}")
                                // A non-2xx status such as 403 gets the same onError as a network
                                // exception.
                                uploadListener.onError(file)
                            }
                        }, { e ->
                            BrisariaLogger.d("Error uploading file ", e.localizedMessage)
                            uploadListener.onError(file)
                        }))
    }

    /**
     * The key is keyPrefix followed by the file name, so prefix "abc/" and file "img1.jpg" give
     * "abc/img1.jpg". The image metadata values are sent as their toString text.
     */
    private fun getFileUploadRequestBody(sessionData: Session, file: File, imageFields: ImageFields): RequestBody {
        val formFields = sessionData.fields

        return MultipartBody.Builder()
                .addFormDataPart("key", "${sessionData.keyPrefix!!}${file.name}")
                .addFormDataPart("acl", formFields!!.acl!!)
                .addFormDataPart("bucket", formFields.bucket!!)
                .addFormDataPart("X-Amz-Algorithm", formFields.xAmzAlgorithm!!)
                .addFormDataPart("X-Amz-Credential", formFields.xAmzCredential!!)
                .addFormDataPart("X-Amz-Date", formFields.xAmzDate!!)
                .addFormDataPart("Policy", formFields.policy!!)
                .addFormDataPart("X-Amz-Signature", formFields.xAmzSignature!!)
                .addFormDataPart("X-Amz-Meta-Latitude", imageFields.xAmzMetaLatitude.toString())
                .addFormDataPart("X-Amz-Meta-Longitude", imageFields.xAmzMetaLongitude.toString())
                .addFormDataPart("X-Amz-Meta-Compass-Angle", imageFields.xAmzMetaCompassAngle.toString())
                .addFormDataPart("X-Amz-Meta-Captured-At", imageFields.xAmzMetaCapturedAt.toString())
                .addPart(getFilePart("file", file))
                .setType(MultipartBody.FORM)
                .build()
    }


    private fun getFilePart(partName: String, file: File): MultipartBody.Part {
        // asRequestBody reads the file only when OkHttp writes the request, so the file must still
        // exist when the upload runs.
        val requestFile: RequestBody = file.asRequestBody("image/jpg".toMediaTypeOrNull())
        return MultipartBody.Part.createFormData(partName, file.name, requestFile)
    }

    /**
     * After clearing, callbacks for requests still in flight no longer reach the listener.
     */
    fun cancel() {
        compositeDisposable.clear()
    }
}
