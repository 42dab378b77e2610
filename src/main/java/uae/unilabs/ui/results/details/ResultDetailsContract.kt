/*
 * Defines the calls the result details screen makes on its presenter, and the callbacks through
 * which the presenter returns the downloaded report body and the images report.
 */
package uae.unilabs.ui.results.details

import okhttp3.ResponseBody
import uae.unilabs.base.BaseContract
import uae.unilabs.data.model.ExamResultModel
import uae.unilabs.data.model.ImagesReportModel

interface ResultDetailsContract {

    interface View : BaseContract.View {

        fun onReportReceived(report: ResponseBody)

        fun onImagesReportReceived(imagesReport: ImagesReportModel)
    }

    interface Presenter : BaseContract.Presenter<View> {

        fun loadResultDetails(resultId: String)

        fun getImagesReport(studyId: Int)

        fun updateExamName(examResult : ExamResultModel, customName : String)
    }
}
