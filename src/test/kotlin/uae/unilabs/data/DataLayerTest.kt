/*
 * Drives the repositories from the Koin graph directly against the stub server, with no screens:
 * sign-in with code and PIN, how failures become RetrofitException, booking and cancelling an
 * exam, stored session encryption and the push notification factory. setUp starts the server;
 * tearDown deletes the session, stops Koin and then stops the server, in that order because the
 * session repository comes from Koin. signIn runs the whole request-code, check-code and PIN login
 * chain and stores only the token, which is what the other calls then send.
 */
package uae.unilabs.data

import android.content.Context
import com.pushwoosh.notification.PushMessage
import com.pushwoosh.notification.PushwooshNotificationFactory
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StubServer
import uae.unilabs.BuildConfig
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.SessionExpiredEvent
import uae.unilabs.data.local.user.SessionManager
import uae.unilabs.data.model.ExamBody
import uae.unilabs.data.model.SessionModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.data.repository.auth.AuthRepository
import uae.unilabs.data.repository.clinics.ClinicsRepository
import uae.unilabs.data.repository.session.SessionRepository
import uae.unilabs.data.repository.user.UserRepository
import java.net.InetAddress
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    /**
     * Replaced inside the expiry test after a plain gateway has used its port, so tearDown always
     * stops the server that is running.
     */
    private lateinit var server: StubServer
    private val app: Context = RuntimeEnvironment.getApplication()
    private val koin get() = GlobalContext.get()
    /**
     * Resolved on each read because every test's application starts a new Koin context.
     */
    private val session get() = koin.get<SessionRepository>()

    @Before
    fun setUp() {
        server = StubServer.start()
    }

    @After
    fun tearDown() {
        session.deleteSession()
        stopKoin()
        server.stop()
    }

    private fun signIn(phone: String = PHONE): String {
        val auth = koin.get<AuthRepository>()
        auth.requestOtpCode(phone).blockingAwait()
        val code = server.lastOtp(phone)!!
        // The code check must report that this phone already has a PIN before the PIN login is
        // tried.
        assertTrue(auth.sendOtpCode(phone, code).blockingGet().pinDefined)
        val token = auth.loginUser(UserModel(mobile = phone, code = code, pin = "1234")).blockingGet().token
        // Only the token is stored, with no user, which is enough for the authorised calls in
        // these tests.
        session.saveSession(SessionModel(token, null))
        return token
    }

    @Test
    fun signsInWithCodeAndPinThenReadsTheProfileWithTheToken() {
        signIn()
        val profile = koin.get<UserRepository>().getUserProfile().blockingGet()
        assertEquals("Layla", profile.name)
    }

    @Test
    fun wrongPinIsAServerErrorAndMissingTokenExpiresTheSession() {
        val auth = koin.get<AuthRepository>()
        auth.requestOtpCode(PHONE).blockingAwait()
        val wrongPin = auth.loginUser(UserModel(mobile = PHONE, code = server.lastOtp(PHONE), pin = "9999"))
            .test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS).errors().single() as RetrofitException
        // A refused PIN counts as a server error, but not as an expired session.
        assertTrue(wrongPin.isServerError && !wrongPin.isSessionExpiredError)
        assertFalse(wrongPin.serverErrorMessage.isNullOrEmpty())

        // Subscribed before the call so the expiry event it publishes is counted.
        val expired = RxBus.listen(SessionExpiredEvent::class.java).test()
        // No session was saved in this test, so the profile request goes out without a token and
        // must fail as an expired session.
        val error = koin.get<UserRepository>().getUserProfile()
            .test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS).errors().single() as RetrofitException
        assertTrue(error.isSessionExpiredError)
        expired.assertValueCount(1)

        // A gateway before the server may answer with plain text: still a server error, and a 401
        // still expires the session.
        server.stop()
        val gateway = MockWebServer().apply {
            enqueue(MockResponse().setResponseCode(401).setBody("Unauthorized"))
            // Bound to the same loopback port as BuildConfig.API_URL, so the app's client reaches
            // it without any change.
            start(InetAddress.getByName("127.0.0.1"), URI(BuildConfig.API_URL).port)
        }
        val gatewayError = koin.get<UserRepository>().getUserProfile()
            .test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS).errors().single() as RetrofitException
        assertTrue(gatewayError.isSessionExpiredError)
        // The count is cumulative: one event from the missing token, one from the gateway's 401.
        expired.assertValueCount(2)
        gateway.shutdown()
        // Started again so tearDown has a running server to stop.
        server = StubServer.start()
    }

    @Test
    fun schedulesAnExamListsItAndCancelsIt() {
        signIn()
        val clinics = koin.get<ClinicsRepository>()
        val user = koin.get<UserRepository>()
        val type = clinics.getExamTypes(252).blockingGet().first()
        // Today's date as eight digits, year then month then day, in the form the exam request
        // takes.
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        clinics.requestExam(ExamBody(examTypeId = type.id, unitId = 252, prefDate = today)).blockingAwait()

        // The booking is found by the exam type's name and must carry a QR code, which is what
        // cancelling takes.
        val booked = user.getUserExams(1, 10).blockingGet().first { it.examName == type.name }
        assertNotNull(booked.qrCode)
        clinics.cancelExam(booked.qrCode!!).blockingAwait()
        // After the cancel, no listed exam keeps the booking's QR code.
        assertTrue(user.getUserExams(1, 10).blockingGet().none { it.qrCode == booked.qrCode })
    }

    @Test
    fun sessionIsStoredEncryptedAndReadBack() {
        val token = signIn()
        // Every stored value joined into one string; the token must not appear in it as plain
        // text.
        val raw = app.getSharedPreferences("teal_narwall", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(raw.contains(token))
        // A separately made SessionManager reads the same preferences and returns the token as it
        // was.
        assertEquals(token, SessionManager(app).getSession()!!.accessToken)
        session.deleteSession()
        // Deleting through the repository also empties what SessionManager reads.
        assertFalse(SessionManager(app).isUserLoggedIn())
    }

    @Test
    fun pushWithoutLinkGetsTheNotificationsDeepLink() {
        val push = PushMessage(android.os.Bundle().apply { putString("header", "Results ready"); putString("title", "Open the app") })
        // The push's header becomes the notification title.
        val notification = PushwooshNotificationFactory.fromManifest(app).onGenerateNotification(push)!!
        assertEquals("Results ready", notification.extras.getString("android.title"))
        // Generating the notification writes the notifications link into the message's bundle
        // under "l".
        assertEquals("unilabs_uae://app/notifications", push.toBundle().getString("l"))
    }

    companion object {
        private const val PHONE = "+971501234567"
    }
}
