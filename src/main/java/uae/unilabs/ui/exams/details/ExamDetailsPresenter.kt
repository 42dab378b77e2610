package uae.unilabs.ui.exams.details

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import uae.unilabs.base.BasePresenter
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.ReloadExamsEvent
import uae.unilabs.data.local.rx.events.SelectedExamEvent
import uae.unilabs.data.repository.clinics.ClinicsRepository

/**
 * Presents the selected exam with its QR code, loads unit details and cancels exams; every
 * subscription goes into disposables so it ends with the presenter.
 */
class ExamDetailsPresenter(
    private val clinicsRepository: ClinicsRepository
) : BasePresenter<ExamDetailsContract.View>(), ExamDetailsContract.Presenter {

    companion object {
        /**
         * Width and height in pixels of the square QR bitmap.
         */
        private const val QR_CODE_SIZE = 720
    }

    /**
     * Listening starts at construction, so a SelectedExamEvent published before a view attaches is
     * handled with view null and its result is dropped.
     */
    init {
        RxBus.listen(SelectedExamEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { handleSelectedExamEvent(it) }
            .addTo(disposables)
    }

    /**
     * A null id is reported through onErrorLoadingUnit without any request; a failed request goes
     * through onErrorReceived instead.
     */
    override fun loadUnitInformation(id: Int?) {
        // start loading
        view?.changeLoadingVisibility(true)

        // check unit id
        if (id == null) {
            // stop loading
            view?.changeLoadingVisibility(false)

            // notify on error received
            view?.onErrorLoadingUnit()
            // The loading indicator was shown at the top, so it is hidden before this early
            // return.
            return
        }

        // get unit
        clinicsRepository.getUnit(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    // stop loading
                    view?.changeLoadingVisibility(false)

                    // notify on error received
                    view?.onErrorReceived(it)
                },
                onSuccess = {
                    // stop loading
                    view?.changeLoadingVisibility(false)

                    // check result un not null
                    if (it != null) {
                        // notify unit successfully loaded
                        view?.onUnitSuccessfullyLoaded(it)
                    } else {
                        // notify on error loading unit
                        view?.onErrorLoadingUnit()
                    }
                }
            ).addTo(disposables)
    }

    /**
     * On success ReloadExamsEvent is published before the view is told, so exam lists refresh even
     * if this view is gone.
     */
    override fun cancelExam(qrCode: String) {
        // start loading
        view?.changeLoadingVisibility(true)

        // cancel exam by QR code
        clinicsRepository.cancelExam(qrCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    // stop loading
                    view?.changeLoadingVisibility(false)

                    // notify on error received
                    view?.onErrorReceived(it)
                },
                onComplete = {
                    // reload exams
                    RxBus.publish(ReloadExamsEvent())

                    // stop loading
                    view?.changeLoadingVisibility(false)

                    // notify exam cancellation is successfully done
                    view?.onExamSuccessfullyCanceled()
                }
            ).addTo(disposables)
    }

    private fun handleSelectedExamEvent(event: SelectedExamEvent) {
        // send selected exam
        val exam = event.exam
        // The exam reaches the view at once; the QR bitmap follows later, after background
        // encoding.
        view?.onSelectedExamRetrieved(exam)

        // generate qr code
        generateQrCode(exam.qrCode)
    }

    /**
     * A null or empty code shows no image rather than encoding an empty string.
     */
    private fun generateQrCode(qrCode: String?) {
        // values check
        if (qrCode.isNullOrEmpty()) {
            // Null clears any image left from a previously selected exam.
            view?.showQrCode(null)
            return
        }

        // Encoding a 720 by 720 bitmap runs on the io scheduler so the main thread is not blocked;
        // the view is updated on the main thread.
        Single.just(qrCode)
            // create bit-map from string
            .flatMap { encodeQrCode(qrCode, it) }
            // encode in background
            .subscribeOn(Schedulers.io())
            // post result on main thread
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.showQrCode(null)
                    view?.logError(it)
                },
                onSuccess = {
                    view?.showQrCode(it)
                }
            ).addTo(disposables)
    }

    // region 'Helpers'
    @Throws(Throwable::class)
    private fun encodeQrCode(qrCode: String, it: String): SingleSource<Bitmap> {
        // Both encoder failures are rethrown as a bare Throwable, which reaches onError in
        // generateQrCode and shows no image.
        try {
            // init multi-format writer
            val multiFormatWriter = MultiFormatWriter()
            // generate image with code
            val bitMatrix = multiFormatWriter.encode(
                qrCode,
                BarcodeFormat.QR_CODE,
                QR_CODE_SIZE,
                QR_CODE_SIZE
            )
            // init barcode encoder
            val barcodeEncoder = BarcodeEncoder()
            // create bit-map from bit-matrix
            return Single.just(barcodeEncoder.createBitmap(bitMatrix))
            // generation failed
        } catch (invalidArg: IllegalArgumentException) {
            throw Throwable()
            // can't create barcode
        } catch (writer: WriterException) {
            throw Throwable()
        }
    }
    // endregion

}
