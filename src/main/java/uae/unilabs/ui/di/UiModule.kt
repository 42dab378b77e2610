/*
 * Registers the screen presenters with Koin as factories, so each injection builds a new presenter
 * instead of sharing one. Each get() call fills one constructor argument by its parameter type,
 * using definitions from the other Koin modules loaded with this one.
 */
package uae.unilabs.ui.di

import org.koin.dsl.module
import uae.unilabs.ui.exams.ExamsPresenter
import uae.unilabs.ui.exams.details.ExamDetailsPresenter
import uae.unilabs.ui.exams.request.RequestExamPresenter
import uae.unilabs.ui.exams.request.expo.RequestExamExpoDetailsPresenter
import uae.unilabs.ui.exams.request.info.job.RequestExamJobInfoPresenter
import uae.unilabs.ui.exams.request.info.personal.RequestExamPersonalInfoPresenter
import uae.unilabs.ui.exams.request.location.RequestExamChooseLocationPresenter
import uae.unilabs.ui.home.HomePresenter
import uae.unilabs.ui.login.LoginPresenter
import uae.unilabs.ui.login.otp.OtpCodePresenter
import uae.unilabs.ui.main.MainPresenter
import uae.unilabs.ui.notifications.NotificationsPresenter
import uae.unilabs.ui.pin.PinPresenter
import uae.unilabs.ui.profile.ProfilePresenter
import uae.unilabs.ui.profile.personal.PersonalInfoPresenter
import uae.unilabs.ui.register.RegisterPresenter
import uae.unilabs.ui.results.ResultsPresenter
import uae.unilabs.ui.results.details.ResultDetailsPresenter
import uae.unilabs.ui.units.UnitsPresenter
import uae.unilabs.ui.units.details.UnitDetailsPresenter

/**
 * If a type asked for by get() has no definition in the loaded modules, Koin fails only when that
 * presenter is requested, not when this module is declared.
 */
val uiModule = module {
    // Activity
    factory { MainPresenter(get(), get(), get(), get()) }

    // Auth
    factory { LoginPresenter(get()) }
    factory { OtpCodePresenter(get()) }
    // There must be one get() for each constructor parameter, so adding a parameter to a presenter
    // means adding a get() here and registering its type in a loaded module.
    factory { RegisterPresenter(get(), get()) }

    // Main
    factory { HomePresenter(get(), get()) }
    factory { NotificationsPresenter(get()) }
    factory { ExamsPresenter(get(), get()) }
    factory { ResultsPresenter( get(), get(),) }
    factory { ResultDetailsPresenter( get()) }
    factory { ProfilePresenter(get(), get()) }
    factory { PinPresenter( get(), get(), get()) }
    factory { UnitsPresenter(get()) }
    factory { UnitDetailsPresenter(get(), get(), get()) }
    factory { PersonalInfoPresenter(get(), get()) }

    // Exams
    factory { RequestExamPresenter() }
    factory { RequestExamChooseLocationPresenter(get(), get()) }
    factory { RequestExamPersonalInfoPresenter(get(), get()) }
    factory { RequestExamJobInfoPresenter(get()) }
    factory { RequestExamExpoDetailsPresenter( get()) }
    factory { ExamDetailsPresenter( get()) }

}
