/*
 * Holds one exam booking record that Gson reads and writes, with SerializedName mapping JSON keys
 * onto differently named properties. The header fields hold booking state and the body fields hold
 * the person's details. The computed properties read the integer status against three private
 * codes in the companion and turn it into flags, a label resource and a list section. A null or
 * unknown status takes a different fallback in the label and in the section.
 */
package uae.unilabs.data.model

import com.google.gson.annotations.SerializedName
import java.util.Locale
import uae.unilabs.R

/**
 * Data class represents a register body to Unilabs service.
 */
data class ExamBody(
        ////// Header data
        val id: Int? = null,
        @SerializedName("exam")
        val examName: String? = null,
        val examDate: String? = null,
        val status: Int? = null,
        val createdDate: String? = null,
        @SerializedName("examId")
        val examTypeId: String?,
        val unitId: Int,
        val unitName: String? = null,
        val preparations: String? = null,
        val prefDate: String,
        val snsPin: Int? = null,
        val snsCode: String? = null,
        @SerializedName("preBookingQRCode")
        val qrCode: String? = null,
        @SerializedName("expoStaffMember")
        val isExpoStaff: String? = null,
        val phone: String? = null,
        ////// Body data
        val name: String? = null,
        val surname: String? = null,
        @SerializedName("dateOfBirth")
        val birthdate: String? = null,
        @SerializedName("eid")
        val emiratesId: String? = null,
        @SerializedName("passportNumber")
        val passport: String? = null,
        val nationality: String? = null,
        val mobileNumber: String? = null,
        val emailAddress: String? = null,
        val jobTitle: String? = null,
        val homeAddress: String? = null,
        val workAddress: String? = null,
        val companyName: String? = null,
        val riskPriority: String? = null,
        val mainOccupation: String? = null,
        @SerializedName("laborerCampName")
        val campName: String? = null,
        @SerializedName("laborerCampLocation")
        val campLocation: String? = null,
        @SerializedName("laborerCampZone")
        val campZone: String? = null,
        @SerializedName("laborerSupervisorName")
        val supervisorName: String? = null,
        @SerializedName("laborerSupervisorId")
        val supervisorId: String? = null,
        @SerializedName("mainOccupationLiveLaborCamp")
        val liveInLaborCamp: String? = null,
        val occupation: String? = null,
        val studentSchoolName: String? = null,
        val studentGrade: String? = null,
        val studentLearningMode: String? = null,
        val addressCountry: String? = null,
        val addressCity: String? = null,
        val residency: String? = null,
        @SerializedName("travelHistory")
        val travelledLately: String? = null,
        @SerializedName("travelHistoryCountry")
        val travelledCountry: String? = null,
        @SerializedName("travelHistoryDateTravelled")
        val travelBeginDate: String? = null,
        @SerializedName("travelHistoryDateArrived")
        val travelEndDate: String? = null,
        @SerializedName("expo2020VisitedInLastDays")
        val visitedExpo: String? = null,
        @SerializedName("livingInExpoVillage")
        val livingInExpo: String? = null,
        @SerializedName("purposeOfTesting")
        val testingPurpose: String? = null,
        @SerializedName("purposeOfTestingTicketType")
        val ticketType: String? = null,
        @SerializedName("purposeOfTestingTicketNumber")
        val ticketNumber: String? = null,
        @SerializedName("sex")
        val gender: String? = null
) {

    // Section under which an exam is grouped in a list; headerOfExam picks one from status.
    enum class ExamListOrder {
        SCHEDULED,
        WAITING_FOR_RESULT,
        COMPLETED
    }

    // Each of these three flags compares the nullable status with one code, so a null or unknown
    // status makes all three false.
    val isExamScheduled: Boolean
        get() = this.status == EXAM_STATUS_SCHEDULED

    val isExamWaitingForResult: Boolean
        get() = this.status == EXAM_STATUS_WAITING_FOR_RESULT

    val isExamCompleted: Boolean
        get() = this.status == EXAM_STATUS_COMPLETED

    // Lowercasing with Locale.ROOT makes "Y" and "y" both count; null, or any other value such as
    // "yes", gives false.
    val isExpoStaffMember: Boolean
        get() = this.isExpoStaff?.lowercase(Locale.ROOT) == EXPO_STAFF_MEMBER_YES

    // Maps status to a label resource; null or any unlisted code, say 0 or 4, gets the completed
    // label even though isExamCompleted is false for it.
    val statusStringResId: Int
        get() = when (this.status) {
            EXAM_STATUS_COMPLETED -> R.string.exams_item_status_completed
            EXAM_STATUS_SCHEDULED -> R.string.exams_item_status_scheduled_label
            EXAM_STATUS_WAITING_FOR_RESULT -> R.string.exams_item_status_waiting_for_result
            else -> R.string.exams_item_status_completed
        }

    // Unlike statusStringResId, the fallback here is SCHEDULED, so a status of 4 is labelled
    // completed yet grouped under scheduled.
    val headerOfExam: ExamListOrder
        get() = when (this.status) {
            EXAM_STATUS_COMPLETED -> ExamListOrder.COMPLETED
            EXAM_STATUS_SCHEDULED -> ExamListOrder.SCHEDULED
            EXAM_STATUS_WAITING_FOR_RESULT -> ExamListOrder.WAITING_FOR_RESULT
            else -> ExamListOrder.SCHEDULED
        }

    companion object {
        /**
         * Compared with the lowercased isExpoStaff value, so it must stay lowercase to match at
         * all.
         */
        private const val EXPO_STAFF_MEMBER_YES = "y"

        /**
         * Every status property switches on these three values, so changing one moves its flag,
         * label and section together; the codes must stay distinct for the when branches to tell
         * them apart.
         */
        private const val EXAM_STATUS_COMPLETED = 3
        private const val EXAM_STATUS_SCHEDULED = 1
        private const val EXAM_STATUS_WAITING_FOR_RESULT = 2
    }
}
