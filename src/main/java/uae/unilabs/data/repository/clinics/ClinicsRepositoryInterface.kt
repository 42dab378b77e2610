/*
 * Contract for clinic data: specialties, units, the exam types a unit offers, and booking or
 * cancelling an exam.
 */
package uae.unilabs.data.repository.clinics

import io.reactivex.Completable
import io.reactivex.Single
import uae.unilabs.data.model.ExamBody
import uae.unilabs.data.model.ExamTypeModel
import uae.unilabs.data.model.SpecialtyModel
import uae.unilabs.data.model.UnitModel

interface ClinicsRepositoryInterface {
    fun getSpecialties(): Single<List<SpecialtyModel>>

    fun getUnits(): Single<List<UnitModel>>

    fun getUnit(id: Int): Single<UnitModel>

    fun getExamTypes(unitId: Int): Single<List<ExamTypeModel>>

    /**
     * Success carries no data, only completion or an error, as with cancelExam.
     */
    fun requestExam(exam: ExamBody): Completable

    fun cancelExam(qrCode: String): Completable
}
