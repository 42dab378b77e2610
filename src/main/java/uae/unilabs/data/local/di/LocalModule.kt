/*
 * Registers one shared instance each of the notification channel helper, preferences manager and
 * session manager, each built from the injected context.
 */
package uae.unilabs.data.local.di

import org.koin.dsl.module
import uae.unilabs.data.local.notifications.NotificationsChannelHelper
import uae.unilabs.data.local.user.PreferencesManager
import uae.unilabs.data.local.user.SessionManager

val localModule = module {

    single { NotificationsChannelHelper(context = get()) }
    single { PreferencesManager(context = get()) }
    single { SessionManager(context = get()) }
}
