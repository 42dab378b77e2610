/*
 * Registers the repositories with Koin so they can be injected. Each dependency passed through
 * get() must come from another module loaded alongside this one.
 */
package uae.unilabs.data.repository.di

import org.koin.dsl.module
import uae.unilabs.data.repository.auth.AuthRepository
import uae.unilabs.data.repository.clinics.ClinicsRepository
import uae.unilabs.data.repository.contents.ContentsRepository
import uae.unilabs.data.repository.session.SessionRepository
import uae.unilabs.data.repository.user.UserRepository

/**
 * A factory builds a new repository on every injection, and each entry is keyed by its concrete
 * class type. The JvmField annotation and getRepositoryModule expose the module to Java callers.
 */
@JvmField val repositoryModule = module {
    factory { AuthRepository(authService = get()) }
    factory { UserRepository(userService = get(), preferencesManager = get()) }
    factory { SessionRepository(sessionManager = get()) }
    factory { ClinicsRepository(clinicsService = get()) }
    factory { ContentsRepository(contentsService = get()) }
}

fun getRepositoryModule() = repositoryModule
