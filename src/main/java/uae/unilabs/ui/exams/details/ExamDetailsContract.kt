/*
 * Pairs the exam details screen's callbacks with its presenter requests. The presenter loads a
 * unit by an optional id and cancels by QR code. The View receives the exam, the unit or its
 * failure, a nullable QR bitmap, and cancel success.
 */
package uae.unilabs.ui.exams.details

import android.graphics.Bitmap
import uae.unilabs.base.BaseContract
import uae.unilabs.data.model.ExamBody
import uae.unilabs.data.model.UnitModel

interface ExamDetailsContract {
    interface View : BaseContract.View {
        fun onSelectedExamRetrieved(exam: ExamBody)
        fun onUnitSuccessfullyLoaded(unit: UnitModel)
        fun onErrorLoadingUnit()
        fun showQrCode(qrCodeImage: Bitmap?)
        fun onExamSuccessfullyCanceled()
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun loadUnitInformation(id: Int?)
        fun cancelExam(qrCode: String)
    }
}
