/*
 * Starts the Koin container with the application context and the UI, remote, repository and local
 * modules, then creates notification channels through a helper resolved from that container.
 */
package uae.unilabs

import android.app.Application
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import uae.unilabs.data.local.di.localModule
import uae.unilabs.data.local.notifications.NotificationsChannelHelper
import uae.unilabs.data.remote.di.remoteModule
import uae.unilabs.data.repository.di.repositoryModule
import uae.unilabs.ui.di.uiModule

class UnilabsApplication : Application() {

    /**
     * Resolved lazily with this application as its parameter, so it can only be read after
     * startKoin has run in onCreate.
     */
    private val notificationsChannelHelper: NotificationsChannelHelper by inject {
        parametersOf(this@UnilabsApplication)
    }

    override fun onCreate() {
        super.onCreate()
        GlobalContext.startKoin {
            androidContext(this@UnilabsApplication)
            modules(
                    uiModule,
                    remoteModule,
                    repositoryModule,
                    localModule)
        }
        notificationsChannelHelper.createNotificationChannels()
    }
}
