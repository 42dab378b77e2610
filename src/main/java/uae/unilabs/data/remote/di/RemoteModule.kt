/*
 * Builds the Koin wiring for networking: one Retrofit client is made from the Android Context, and
 * each service interface is created from that client.
 */
package uae.unilabs.data.remote.di

import android.content.Context
import org.koin.dsl.module
import retrofit2.Retrofit
import uae.unilabs.data.remote.auth.AuthService
import uae.unilabs.data.remote.clinics.ClinicsService
import uae.unilabs.data.remote.contents.ContentsService
import uae.unilabs.data.remote.network.RetrofitClient
import uae.unilabs.data.remote.user.UserService

val remoteModule = module {
    // Created once per Koin container; a Context definition must be resolvable elsewhere.
    single { RetrofitClient.getRetrofitClient(get<Context>()) }

    // A factory gives a new service proxy on each injection, but all of them share the single
    // Retrofit client.
    factory { get<Retrofit>().create(AuthService::class.java) }
    factory { get<Retrofit>().create(UserService::class.java) }
    factory { get<Retrofit>().create(ClinicsService::class.java) }
    factory { get<Retrofit>().create(ContentsService::class.java) }
}
