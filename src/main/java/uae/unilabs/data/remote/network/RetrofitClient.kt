/*
 * Builds the app's single Retrofit instance and the OkHttp chain that every request passes
 * through. Each request first gets a bearer token from the stored session, is then refused with
 * NetworkError when the device has no Wi-Fi, cellular or ethernet transport, and then passes
 * through NetworkLoggerInterceptor. Errors from Observable, Single and Completable calls are
 * turned into RetrofitException by the wrapping call adapter factory, which also publishes
 * SessionExpiredEvent on a 401. getRetrofitClient builds all of this once and caches it, and below
 * Android 6.0 it also installs trust in a CA bundled in the assets.
 */
package uae.unilabs.data.remote.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import cr.legend.internal.networklogger.network.NetworkLoggerInterceptor
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Type
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import uae.unilabs.BuildConfig
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.SessionExpiredEvent
import uae.unilabs.data.local.user.SessionManager
import uae.unilabs.data.model.network.ApiErrorModel
import uae.unilabs.utils.BuildUtils

class RetrofitClient {
    
    /**
     * Adds the current session's access token to each outgoing request. getSession is called on
     * every request rather than once. With token "abc" the header is "Authorization: Bearer abc";
     * a null session, a null token or an empty token sends the request unchanged.
     */
    class AuthInterceptor(context: Context) : Interceptor {
        private val sessionManager = SessionManager(context)
        
        override fun intercept(chain: Interceptor.Chain): Response {
            val requestBuilder = chain.request().newBuilder()
            val session = sessionManager.getSession()
            val accessToken = session?.accessToken
            
            if (!accessToken.isNullOrEmpty()) {
                requestBuilder.addHeader("Authorization", "Bearer $accessToken")
            }
            
            return chain.proceed(requestBuilder.build())
        }
        
    }
    
    /**
     * Fails the request before it reaches the network when the device reports no usable transport;
     * the NetworkError it throws is the type asRetrofitException maps to a NETWORK
     * RetrofitException.
     */
    class NetworkInterceptor(val context: Context) : Interceptor {
        private fun hasInternetConnection(): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            
            // From Android 6.0 the active Network and its capabilities are checked; older versions
            // use the legacy NetworkInfo type. In both cases only the kind of transport is tested:
            // Wi-Fi, cellular or ethernet returns true, while any other kind or no active network
            // returns false.
            return if (BuildUtils.isMarshmallowMinVersion()) {
                val networkInfo = cm.activeNetwork ?: return false
                val networkCapabilities = cm.getNetworkCapabilities(networkInfo) ?: return false
                return networkCapabilities.let {
                    (it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                }
            } else {
                val activeNetworkInfo = cm.activeNetworkInfo ?: return false
                return activeNetworkInfo.let {
                    it.type == ConnectivityManager.TYPE_WIFI ||
                            it.type == ConnectivityManager.TYPE_MOBILE ||
                            it.type == ConnectivityManager.TYPE_ETHERNET
                }
            }
        }
        
        override fun intercept(chain: Interceptor.Chain): Response {
            if (hasInternetConnection()) {
                val requestBuilder = chain.request().newBuilder()
                return chain.proceed(requestBuilder.build())
            }
            
            // Throwing here means the interceptors added after this one and the HTTP exchange
            // itself never run.
            throw NetworkError()
        }
        
    }
    
    /**
     * Wraps RxJava2CallAdapterFactory so that Rx-returning service methods emit RetrofitException
     * instead of raw HTTP, I/O or interceptor errors.
     */
    class RxErrorHandlingCallAdapterFactory : CallAdapter.Factory() {
        
        /**
         * create() gives synchronous adapters, which execute the call on the subscribing thread.
         */
        private val originalCallAdapter: RxJava2CallAdapterFactory = RxJava2CallAdapterFactory.create()
        
        override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
            val callAdapter: CallAdapter<Any, Any>? =
                originalCallAdapter.get(returnType, annotations, retrofit) as CallAdapter<Any, Any>?
            if (callAdapter == null) {
                // Null tells Retrofit that this factory cannot handle the return type, so Retrofit
                // tries its other adapter factories.
                return null
            }
            
            return RxCallAdapterWrapper(callAdapter)
        }
        
        inner class RxCallAdapterWrapper<T>(private val wrapped: CallAdapter<T, *>) : CallAdapter<T, Any> {
            
            /**
             * The wrapped adapter's type is passed through unchanged so the Gson converter still
             * decodes the body into the declared type.
             */
            override fun responseType(): Type {
                return wrapped.responseType()
            }
            
            override fun adapt(call: Call<T>): Any {
                // Only Observable, Completable and Single get the error mapping; any other stream
                // type the wrapped adapter returns, such as Flowable or Maybe, is returned as is
                // and keeps its original errors.
                return when (val rx = wrapped.adapt(call)) {
                    is Observable<*> -> rx.onErrorResumeNext(io.reactivex.functions.Function { throwable -> Observable.error(asRetrofitException(throwable)) })
                    is Completable -> rx.onErrorResumeNext { throwable -> Completable.error(asRetrofitException(throwable)) }
                    is Single<*> -> rx.onErrorResumeNext(io.reactivex.functions.Function { throwable -> Single.error(asRetrofitException(throwable)) })
                    else -> rx
                }
            }

            /*
              Given an exception thrown during the request, do its best to provide a cleaner exception that describes what went
              wrong.
             */
            private fun asRetrofitException(throwable: Throwable): RetrofitException {
                // A server error happened
                if (throwable is HttpException) {
                    // errorBody().string() consumes the body, so it can be read only once; the
                    // parsed model is the only copy kept.
                    val response = throwable.response()
                    val errorModelType = object : TypeToken<ApiErrorModel>() {}.type
                    // An empty or missing error body makes Gson return null rather than throw, and a
                    // body that is not an error model (a gateway's text or HTML page) gives null
                    // too, so model may be null here.
                    val model = try {
                        Gson().fromJson<ApiErrorModel>(response?.errorBody()?.string().orEmpty(), errorModelType)
                    } catch (e: JsonParseException) {
                        null
                    }
                    // The status code is kept even when the model is null, so a 401 with an HTML
                    // body still counts as session expired.
                    val error = RetrofitException.getServerError(response?.code(), model, throwable)
                    if (error.isSessionExpiredError) {
                        // Published before the error is returned, so listeners on the bus react to
                        // a 401 even when this call's subscriber handles the error itself; a 403
                        // publishes nothing.
                        RxBus.publish(SessionExpiredEvent())
                    }
                    return error
                }
                
                // A network error happened; otherwise we don't know what happened and simply convert to an unknown error
                return if (throwable is NetworkError) {
                    // Any other Throwable, for example a timeout or a failure to convert a
                    // successful body, becomes UNEXPECTED.
                    RetrofitException.getNetworkError(throwable)
                } else RetrofitException.getGenericError(throwable)
            }
        }
        
    }
    
    companion object {
        private const val TAG = "RetrofitClient"
        /**
         * The call, read and write timeouts are each 10 * 1000 = 10,000 ms, that is 10 s; the call
         * timeout bounds the whole call from start to finish.
         */
        private const val CONNECTION_TIME_OUT_CALL: Long = 10 * 1000
        private const val CONNECTION_TIME_OUT_READ: Long = 10 * 1000
        private const val CONNECTION_TIME_OUT_WRITE: Long = 10 * 1000
        /**
         * Holds the built instance for all later callers; nothing resets it.
         */
        private var retrofitClient: Retrofit? = null
        
        fun getRetrofitClient(context: Context): Retrofit {
            // Only the first call builds the client, so the Context passed then is the one the
            // interceptors keep; contexts passed later are ignored.
            if (retrofitClient == null) {
                // Interceptors run in the order they are added, so the Authorization header is set
                // before the connectivity check and NetworkLoggerInterceptor receives the request
                // with that header.
                val client: OkHttpClient.Builder = OkHttpClient.Builder()
                    .callTimeout(CONNECTION_TIME_OUT_CALL, TimeUnit.MILLISECONDS)
                    .readTimeout(CONNECTION_TIME_OUT_READ, TimeUnit.MILLISECONDS)
                    .writeTimeout(CONNECTION_TIME_OUT_WRITE, TimeUnit.MILLISECONDS)
                    .addInterceptor(AuthInterceptor(context))
                    .addInterceptor(NetworkInterceptor(context))
                    .addInterceptor(NetworkLoggerInterceptor())
                
                // From 6.0 no socket factory is set, so the platform's default trust store
                // applies.
                if (!BuildUtils.isMarshmallowMinVersion()) {
                    // Below Android 6.0
                    loadCertificate(context, client)
                }
                
                // Besides Retrofit's built-in adapters, only the error-handling factory is
                // registered, so Rx return types get their errors mapped.
                retrofitClient = Retrofit.Builder()
                    .baseUrl(BuildConfig.API_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory())
                    .client(client.build())
                    .build()
            }
            
            return retrofitClient!!
        }
        
        /**
         * Makes the client trust only the CA certificate read from the app's assets: the key store
         * holds that single entry, so server chains that lead to other CAs are rejected on these
         * Android versions.
         */
        private fun loadCertificate(context: Context, client: OkHttpClient.Builder) {
            // Load the CA from the app assets
            val cf: CertificateFactory = CertificateFactory.getInstance("X.509")
            val inputStream: InputStream = BufferedInputStream(context.assets.open("sectigo_rsa_ca.crt"))
            try {
                val ca: Certificate = cf.generateCertificate(inputStream)
                
                // Create a KeyStore containing our trusted CAs
                val keyStoreType: String = KeyStore.getDefaultType()
                val keyStore: KeyStore = KeyStore.getInstance(keyStoreType)
                // Loading with a null stream creates an empty key store; without this step
                // setCertificateEntry throws KeyStoreException.
                keyStore.load(null, null)
                keyStore.setCertificateEntry("ca", ca)
                
                // Create a TrustManager that trusts the CAs in our KeyStore
                val tmfAlgorithm: String = TrustManagerFactory.getDefaultAlgorithm()
                val tmf: TrustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm)
                tmf.init(keyStore)
                
                // Create an SSLContext that uses our TrustManager
                val sslContext: SSLContext = SSLContext.getInstance("TLS")
                // Passing no key managers means no client certificate is sent, and the null random
                // source selects the default one.
                sslContext.init(null, tmf.trustManagers, null)
                
                // OkHttp takes the socket factory together with the trust manager behind it, so
                // both come from the same tmf.
                client.sslSocketFactory(sslContext.socketFactory, tmf.trustManagers.first() as X509TrustManager)
            } catch (e: IOException) {
                // Only IOException is caught here; the client then keeps default trust and only
                // the message is logged, while certificate and key-store exceptions propagate out
                // of getRetrofitClient.
                Log.d(TAG, "${e.message ?: ""}")
            }
        }
        
    }
    
}
