/*
 * Forwards each clinics call straight to the service. The return types are inferred from the
 * service and must match the interface, so a changed service signature breaks compilation here.
 */
package uae.unilabs.data.repository.clinics

import uae.unilabs.data.model.ExamBody
import uae.unilabs.data.remote.clinics.ClinicsService

class ClinicsRepository(
    private val clinicsService: ClinicsService
) : ClinicsRepositoryInterface {

    override fun getSpecialties() = clinicsService.getSpecialties()

    override fun getUnits() = clinicsService.getUnits()

    override fun getUnit(id: Int) = clinicsService.getUnit(id)

    override fun getExamTypes(unitId: Int) =
        clinicsService.getExamTypes(unitId)

    override fun requestExam(exam: ExamBody) =
        clinicsService.requestExam(exam)

    override fun cancelExam(qrCode: String) =
        clinicsService.cancelExam(qrCode)
}
