/*
 * Server replacement for tests and the start. The app's real server can't be had, so this small
 * HTTP server (okhttp's MockWebServer with its own Dispatcher) answers every endpoint that
 * AuthService, UserService, ClinicsService and ContentsService declare, with the JSON that the
 * models parse. Its state lives in memory and is seeded from stubs/server/seed.json on every
 * start(). It listens on 127.0.0.1 at the port and path of BuildConfig.API_URL (the build setting
 * api.url, e.g. -Dapi.url=http://127.0.0.1:18089/ulgo/v1/).
 *
 * Tests: StubServer.start() ... stop(); lastOtp(phone), lastRecoveryToken, lastRefreshToken,
 * feedback and expireSessions() stand for the SMS, the e-mails and the passing of time.
 * The start: after `mvn test-compile -Dapi.url=...` run main() below with
 *   java -cp "target/test-classes:target/classes:$(cat target/classpath-test.txt)" stubs.server.StubServerKt
 * (an emulator reaches it at 10.0.2.2 with the same port, or at 127.0.0.1 after `adb reverse`).
 *
 * What would go out by SMS or e-mail is printed in the log instead: the one-time code, and the
 * links unilabs_uae://app/recovery/<token> (set a new PIN) and unilabs_uae://app/refresh/<token>
 * (sign in again with the PIN after the session expired; sent on the first call made with an
 * expired access token).
 */
package stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.security.SecureRandom
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import uae.unilabs.BuildConfig

class StubServer private constructor(seed: JsonObject) {

    data class Feedback(val patientId: Long, val rating: String, val comment: String)

    private class ApiError(val status: Int, val code: Int, message: String) : Exception(message)

    private class Otp(val code: String, val sentAt: Long)

    private class Grant(val patient: JsonObject, var expiresAt: Long)

    private val server = MockWebServer()
    private val basePath: String
    private val random = SecureRandom()

    private val specialties = seed.getAsJsonArray("specialties").objects()
    private val examTypes = seed.getAsJsonArray("examTypes").objects()
    private val units = seed.getAsJsonArray("units").objects()
    private val countries = seed.getAsJsonArray("countries")
    private val agreements = seed.getAsJsonArray("agreements").objects()
    private val settings = seed.getAsJsonObject("settings")
    private val patients = seed.getAsJsonArray("patients").objects().toMutableList()

    private val otps = HashMap<String, Otp>()
    private val smsCodes = HashMap<String, String>()
    private val sessions = HashMap<String, Grant>()
    private val recoveryTokens = HashMap<String, Grant>()
    private val refreshTokens = HashMap<String, Grant>()
    private val receivedFeedback = ArrayList<Feedback>()

    /** Token of the last recovery link e-mailed (unilabs_uae://app/recovery/<token>). */
    @get:Synchronized
    var lastRecoveryToken: String? = null
        private set

    /** Token of the last refresh link e-mailed (unilabs_uae://app/refresh/<token>). */
    @get:Synchronized
    var lastRefreshToken: String? = null
        private set

    /** Feedback stored so far, oldest first. */
    val feedback: List<Feedback>
        @Synchronized get() = receivedFeedback.toList()

    /** The last one-time code sent by SMS to this phone (any formatting), even once used. */
    @Synchronized
    fun lastOtp(phone: String): String? = smsCodes[phone.filter(Char::isDigit)]

    /** Lets every access token issued so far expire, as if their lifetime had passed. */
    @Synchronized
    fun expireSessions() {
        sessions.values.forEach { it.expiresAt = 0 }
    }

    fun stop() {
        server.shutdown()
        log("stopped")
    }

    init {
        val uri = URI(BuildConfig.API_URL)
        require(uri.scheme == "http" && uri.port > 0) {
            "BuildConfig.API_URL is ${BuildConfig.API_URL}; build with -Dapi.url=http://127.0.0.1:<port>/<path>/"
        }
        basePath = uri.path.trimEnd('/') + "/"
        // Each request is answered by handle from the in-memory state, in place of MockWebServer's
        // default dispatcher, which only hands back responses queued in advance with enqueue.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), uri.port)
        log("listening on http://127.0.0.1:${uri.port}$basePath")
    }

    /**
     * Locked on the same instance as the synchronized test getters, so requests are served one at
     * a time and a test never reads a half-made change.
     */
    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val method = request.method.orEmpty()
        return try {
            if (!url.encodedPath.startsWith(basePath)) fail(404, NOT_FOUND, "No such endpoint.")
            route(method, url.encodedPath.removePrefix(basePath).trimEnd('/'), url, request)
        } catch (e: ApiError) {
            error(e.status, e.code, e.message.orEmpty())
        } catch (e: RuntimeException) {
            // A body of the wrong shape (not JSON, an object where a string belongs, ...).
            error(400, INVALID_REQUEST, "Malformed request: ${e.message}")
        }
    }

    private fun route(method: String, path: String, url: HttpUrl, request: RecordedRequest): MockResponse =
        when ("$method $path") {
            "POST otp" -> otp(body(request))
            "POST auth/signin" -> signIn(body(request))
            "POST auth/signup" -> signUp(body(request))
            "POST auth/forgot" -> forgotPin(body(request))
            "POST auth/disremembered" -> forgotPinSignedIn(patient(request), body(request))
            "POST auth/recovery" -> recoverPin(body(request))
            "POST auth/refresh" -> refresh(body(request))
            "GET units" -> url.queryParameter("id")?.let { json(unit(it.toIntOrNull())) } ?: json(JsonArray().addAll(units))
            "GET exams" -> json(JsonArray().addAll(examTypesOf(unit(url.queryParameter("unitId")?.toIntOrNull())).map(::examType)))
            "GET specialty" -> json(JsonArray().addAll(specialties.map(::specialty)))
            "GET countries" -> json(countries)
            "GET settings" -> json(settings.get(url.queryParameter("platform") ?: fail(400, INVALID_REQUEST, "The platform is missing."))
                ?: fail(404, NOT_FOUND, "No settings for this platform."))
            "GET patient/profile" -> json(profile(patient(request)))
            "PUT patient/profile" -> updateProfile(patient(request), body(request))
            "GET patient/agreements" -> json(agreementsOf(patient(request)))
            "PUT patient/agreements" -> updateAgreements(patient(request), body(request))
            "GET schedules" -> json(page(patient(request).getAsJsonArray("schedules").objects(), url))
            "POST schedules" -> schedule(patient(request), body(request))
            "DELETE schedules" -> cancel(patient(request), url.queryParameter("code"))
            "GET reports" -> reports(patient(request), url)
            "GET notifications" -> json(notifications(patient(request)))
            "PUT notifications" -> markNotificationsRead(patient(request), body(request))
            "POST feedback" -> storeFeedback(patient(request), body(request))
            else -> if (method == "GET" && path.startsWith("reports/study/")) {
                study(patient(request), path.removePrefix("reports/study/").toIntOrNull())
            } else fail(404, NOT_FOUND, "No such endpoint: $method /$path.")
        }

    // ---- auth ---------------------------------------------------------------------------------

    /** With a phone only, sends a new code; with a phone and a code, checks it and tells whether a PIN exists. */
    private fun otp(body: JsonObject): MockResponse {
        val phone = phoneKey(body.str("phone"))
        val code = body.str("code")
        if (code == null) {
            val newCode = (1..6).joinToString("") { random.nextInt(10).toString() }
            otps[phone] = Otp(newCode, now())
            smsCodes[phone] = newCode
            log("SMS to +$phone: $newCode is your verification code. It expires in 10 minutes.")
            return empty(204)
        }
        checkOtp(phone, code)
        val patient = patientByPhone(phone) ?: fail(404, USER_NOT_FOUND, "No patient is registered with this phone number.")
        return json(JsonObject().apply { addProperty("pinDefined", !patient.str("pin").isNullOrEmpty()) })
    }

    private fun signIn(body: JsonObject): MockResponse {
        val phone = phoneKey(body.str("mobile") ?: body.str("phone"))
        checkOtp(phone, body.str("code"))
        val patient = patientByPhone(phone) ?: fail(404, USER_NOT_FOUND, "No patient is registered with this phone number.")
        if (patient.str("pin").isNullOrEmpty()) fail(403, WRONG_PIN, "No PIN is set for this account yet; use Forgot PIN.")
        if (patient.str("pin") != body.str("pin")) fail(403, WRONG_PIN, "Wrong PIN.")
        otps.remove(phone)
        return accessToken(patient)
    }

    private fun signUp(body: JsonObject): MockResponse {
        val phone = phoneKey(body.str("mobile") ?: body.str("phone"))
        checkOtp(phone, body.str("code"))
        if (patientByPhone(phone) != null) fail(409, ALREADY_REGISTERED, "This phone number is already registered; sign in instead.")
        val pin = validPin(body.str("pin"))
        val name = body.str("name")?.trim().orEmpty()
        val surname = body.str("surname")?.trim().orEmpty()
        val email = body.str("email")?.trim().orEmpty()
        if (name.isEmpty() || surname.isEmpty()) fail(400, INVALID_REQUEST, "Enter your name and surname.")
        if (!EMAIL.matches(email)) fail(400, INVALID_REQUEST, "Enter a valid e-mail address.")
        body.str("birthDate")?.takeIf { it.isNotEmpty() }?.let { parseDay(it) ?: fail(400, INVALID_REQUEST, "The birth date is not valid.") }
        if (body.str("emiratesId").isNullOrBlank() && body.str("passportNumber").isNullOrBlank()) {
            fail(400, INVALID_REQUEST, "Enter your Emirates ID or passport number.")
        }
        val given = body.get("agreements")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val patient = JsonObject().apply {
            addProperty("id", (patients.maxOfOrNull { it.get("id").asLong } ?: 1000L) + 1)
            addProperty("name", name)
            addProperty("surname", surname)
            addProperty("email", email)
            listOf("birthDate", "sex", "emiratesId", "passportNumber", "address", "zipcode", "locality").forEach {
                addProperty(it, body.str(it).orEmpty())
            }
            addProperty("mobile", "+$phone")
            addProperty("phone", body.str("phone") ?: "+$phone")
            listOf("sns", "qrcodeToken", "avatar").forEach { addProperty(it, "") }
            addProperty("verified", true)
            addProperty("pin", pin)
            add("agreements", JsonObject().also { a -> agreements.forEach { a.addProperty(it.str("key"), given.bool(it.str("key")!!)) } })
            listOf("schedules", "reports", "notifications").forEach { add(it, JsonArray()) }
        }
        patients.add(patient)
        otps.remove(phone)
        log("registered patient ${patient.get("id")} with phone +$phone")
        return accessToken(patient)
    }

    /** Forgot PIN before signing in: the one-time code proves the phone; the answer is the e-mail address written to. */
    private fun forgotPin(body: JsonObject): MockResponse {
        val phone = phoneKey(body.str("phone"))
        checkOtp(phone, body.str("code"))
        val patient = patientByPhone(phone) ?: fail(404, USER_NOT_FOUND, "No patient is registered with this phone number.")
        otps.remove(phone)
        return recoveryEmail(patient)
    }

    /** Forgot PIN while signed in (the unlock screen): the bearer proves who asks. */
    private fun forgotPinSignedIn(patient: JsonObject, body: JsonObject): MockResponse {
        if (phoneKey(body.str("phone")) != patient.str("mobile")!!.filter(Char::isDigit)) {
            fail(400, INVALID_REQUEST, "This phone number does not belong to the signed-in patient.")
        }
        return recoveryEmail(patient)
    }

    private fun recoverPin(body: JsonObject): MockResponse {
        val pin = validPin(body.str("pin"))
        val token = body.str("token").orEmpty()
        val patient = linkGrant(recoveryTokens, token)
        recoveryTokens.remove(token)
        patient.addProperty("pin", pin)
        log("new PIN set for patient ${patient.get("id")}")
        return accessToken(patient)
    }

    private fun refresh(body: JsonObject): MockResponse {
        val token = body.str("token").orEmpty()
        val patient = linkGrant(refreshTokens, token)
        if (patient.str("pin") != body.str("pin")) fail(403, WRONG_PIN, "Wrong PIN.")
        refreshTokens.remove(token)
        return accessToken(patient)
    }

    private fun recoveryEmail(patient: JsonObject): MockResponse {
        val token = newToken()
        recoveryTokens[token] = Grant(patient, now() + LINK_LIFETIME)
        lastRecoveryToken = token
        log("e-mail to ${patient.str("email")}: set a new PIN at unilabs_uae://app/recovery/$token")
        return json(JsonObject().apply { addProperty("email", patient.str("email")) })
    }

    private fun checkOtp(phone: String, code: String?) {
        val otp = otps[phone]
        if (otp == null || otp.code != code || now() - otp.sentAt > OTP_LIFETIME) {
            fail(403, INVALID_OTP, "The code is wrong or has expired; ask for a new one.")
        }
    }

    private fun linkGrant(tokens: Map<String, Grant>, token: String): JsonObject {
        val grant = tokens[token]
        if (grant == null || grant.expiresAt < now()) fail(403, INVALID_LINK, "This link is no longer valid; ask for a new e-mail.")
        return grant.patient
    }

    private fun accessToken(patient: JsonObject): MockResponse {
        val token = newToken()
        sessions[token] = Grant(patient, now() + SESSION_LIFETIME)
        return json(JsonObject().apply { addProperty("token", token) })
    }

    /** The patient of the bearer token; 401 when it is missing or unknown, and when it expired (which e-mails a refresh link once). */
    private fun patient(request: RecordedRequest): JsonObject {
        val token = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim().orEmpty()
        val grant = sessions[token] ?: fail(401, UNAUTHORIZED, "Sign in to continue.")
        if (grant.expiresAt < now()) {
            sessions.remove(token)
            val refreshToken = newToken()
            refreshTokens[refreshToken] = Grant(grant.patient, now() + LINK_LIFETIME)
            lastRefreshToken = refreshToken
            log("e-mail to ${grant.patient.str("email")}: sign in again at unilabs_uae://app/refresh/$refreshToken")
            fail(401, UNAUTHORIZED, "Your session has expired; we sent you an e-mail to sign in again.")
        }
        return grant.patient
    }

    // ---- patient ------------------------------------------------------------------------------

    private fun profile(patient: JsonObject) = JsonObject().also { profile ->
        PROFILE_KEYS.forEach { key -> patient.get(key)?.let { profile.add(key, it.deepCopy()) } }
    }

    /** The app edits the address, zip code, city and photo; identity fields stay as registered. */
    private fun updateProfile(patient: JsonObject, body: JsonObject): MockResponse {
        listOf("address", "zipcode", "locality").forEach { key -> body.str(key)?.let { patient.addProperty(key, it.trim()) } }
        body.str("avatar")?.takeIf { it.isNotEmpty() }?.let { patient.addProperty("avatar", it) }
        return empty(204)
    }

    private fun agreementsOf(patient: JsonObject) = JsonArray().addAll(agreements.map {
        JsonObject().apply {
            addProperty("title", it.str("title"))
            addProperty("agreement", it.str("agreement"))
            addProperty("status", patient.getAsJsonObject("agreements").bool(it.str("key")!!))
        }
    })

    private fun updateAgreements(patient: JsonObject, body: JsonObject): MockResponse {
        val statuses = patient.getAsJsonObject("agreements")
        agreements.map { it.str("key")!! }.filter { body.has(it) }.forEach { statuses.addProperty(it, body.get(it).asBoolean) }
        return empty(204)
    }

    private fun schedule(patient: JsonObject, body: JsonObject): MockResponse {
        val unit = unit(body.get("unitId")?.asInt)
        if (!unit.get("canSchedule").asBoolean) fail(400, INVALID_REQUEST, "${unit.str("name")} does not take bookings in the app.")
        val type = examTypesOf(unit).firstOrNull { it.str("id") == body.str("examId") }
            ?: fail(400, INVALID_REQUEST, "This exam is not offered at ${unit.str("name")}.")
        val day = body.str("prefDate")?.let(::parseDay) ?: fail(400, INVALID_REQUEST, "The date is not valid.")
        if (day.before(parseDay(format(SHORT_DATE, Date(now())))!!)) fail(400, INVALID_REQUEST, "Pick a date from today on.")
        // Slots of 15 minutes from 08:00, one after the other per unit and day.
        val prefDate = format(SHORT_DATE, day)
        val taken = patients.flatMap { it.getAsJsonArray("schedules").objects() }
            .count { it.get("unitId").asInt == unit.get("id").asInt && it.str("prefDate") == prefDate }
        // The booking time is made up from a count alone: a unit's bookings on one day go 08:00,
        // 08:15 and so on, so with two already taken the new one is 08:30. No closing hour ends
        // the sequence.
        val slot = Date(day.time + (8 * 60 + 15 * taken) * 60_000L)
        var qrCode: String
        do {
            qrCode = "UL" + format("yyMMdd", day) + (1000 + random.nextInt(9000))
        } while (patients.any { p -> p.getAsJsonArray("schedules").objects().any { it.str("preBookingQRCode") == qrCode } })
        val schedules = patient.getAsJsonArray("schedules")
        val schedule = body.deepCopy().apply {
            addProperty("id", (patients.flatMap { it.getAsJsonArray("schedules").objects() }.maxOfOrNull { it.get("id").asInt } ?: 5000) + 1)
            addProperty("exam", type.str("name"))
            addProperty("examDate", format(API_DATE, slot))
            addProperty("status", STATUS_SCHEDULED)
            addProperty("createdDate", format(API_DATE, Date(now())))
            addProperty("unitName", unit.str("name"))
            addProperty("preparations", type.str("preparations"))
            addProperty("prefDate", prefDate)
            addProperty("preBookingQRCode", qrCode)
            if (str("phone").isNullOrEmpty()) addProperty("phone", patient.str("phone"))
        }
        schedules.add(schedule)
        log("booked ${type.str("name")} at ${unit.str("name")} on ${schedule.str("examDate")} for patient ${patient.get("id")}, QR code $qrCode")
        return json(schedule).setResponseCode(201)
    }

    private fun cancel(patient: JsonObject, code: String?): MockResponse {
        val schedules = patient.getAsJsonArray("schedules")
        val schedule = schedules.objects().firstOrNull { it.str("preBookingQRCode") == code && code != null }
            ?: fail(404, NOT_FOUND, "No booking with this code.")
        if (schedule.get("status").asInt != STATUS_SCHEDULED) fail(409, CANNOT_CANCEL, "This booking can no longer be cancelled.")
        schedules.remove(schedule)
        log("cancelled booking $code")
        return empty(204)
    }

    private fun reports(patient: JsonObject, url: HttpUrl): MockResponse {
        val reports = patient.getAsJsonArray("reports").objects()
        if (url.queryParameter("pdf") != "true") {
            return json(page(reports.map { r -> JsonObject().also { o -> RESULT_KEYS.forEach { k -> r.get(k)?.let { o.add(k, it) } } } }, url))
        }
        val report = reports.firstOrNull { it.str("id") == url.queryParameter("id") } ?: fail(404, NOT_FOUND, "No such report.")
        if (!report.get("downloadable").asBoolean) fail(409, REPORT_NOT_READY, "This report is not released yet.")
        return MockResponse().setResponseCode(200)
            .setHeader("Content-Type", "application/pdf")
            .setHeader("Content-Disposition", "attachment; filename=\"${report.str("id")}.pdf\"")
            .setBody(Buffer().write(reportPdf(patient, report)))
    }

    private fun study(patient: JsonObject, studyId: Int?): MockResponse {
        if (studyId == null) fail(400, INVALID_REQUEST, "The study id must be a number.")
        patient.getAsJsonArray("reports").objects().firstOrNull { it.get("studyId")?.asInt == studyId }
            ?: fail(404, NOT_FOUND, "No such study.")
        return json(JsonObject().apply {
            addProperty("id", studyId)
            // The viewer link is under the reserved .example name and carries a random token that
            // nothing stores or checks, so it opens no study viewer.
            addProperty("url", "https://pacs.example/viewer?study=$studyId&token=${newToken()}")
            addProperty("expireDate", format(API_DATE, Date(now() + LINK_LIFETIME)))
        })
    }

    private fun notifications(patient: JsonObject): JsonObject {
        val list = patient.getAsJsonArray("notifications").objects().sortedByDescending { it.str("date") }
        return JsonObject().apply {
            addProperty("total", list.size)
            addProperty("read", list.count { it.get("status").asInt == 1 })
            addProperty("unread", list.count { it.get("status").asInt == 0 })
            addProperty("archived", list.count { it.get("status").asInt == 2 })
            add("notifications", JsonArray().addAll(list))
        }
    }

    /** The body is NotificationModel{status: 1}: every unread notification becomes read. */
    private fun markNotificationsRead(patient: JsonObject, body: JsonObject): MockResponse {
        if (body.get("status")?.asInt != 1) fail(400, INVALID_REQUEST, "Only marking as read (status 1) is possible.")
        patient.getAsJsonArray("notifications").objects().filter { it.get("status").asInt == 0 }.forEach { it.addProperty("status", 1) }
        return empty(204)
    }

    private fun storeFeedback(patient: JsonObject, body: JsonObject): MockResponse {
        val rating = body.str("rating")
        if (rating !in listOf("BAD", "OK", "GOOD")) fail(400, INVALID_REQUEST, "The rating must be BAD, OK or GOOD.")
        receivedFeedback.add(Feedback(patient.get("id").asLong, rating!!, body.str("comment").orEmpty()))
        log("feedback from patient ${patient.get("id")}: $rating")
        return empty(204)
    }

    // ---- catalogue ----------------------------------------------------------------------------

    private fun unit(id: Int?): JsonObject =
        units.firstOrNull { it.get("id").asInt == id } ?: fail(404, NOT_FOUND, "No such unit.")

    /** A unit offers the exam types of its specialties. */
    private fun examTypesOf(unit: JsonObject): List<JsonObject> {
        val ids = unit.getAsJsonArray("specialties").map { it.asString }
        return examTypes.filter { it.str("specialtyId") in ids }
    }

    private fun examType(type: JsonObject) = JsonObject().apply {
        addProperty("id", type.str("id"))
        addProperty("name", type.str("name"))
    }

    private fun specialty(specialty: JsonObject) = specialty.deepCopy().apply {
        add("types", JsonArray().addAll(examTypes.filter { it.str("specialtyId") == specialty.str("id") }.map(::examType)))
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Newest first, then the page asked for (pages count from 1). */
    private fun page(items: List<JsonObject>, url: HttpUrl): JsonArray {
        val page = url.queryParameter("page")?.toIntOrNull() ?: fail(400, INVALID_REQUEST, "The page is missing.")
        val size = url.queryParameter("pageSize")?.toIntOrNull() ?: fail(400, INVALID_REQUEST, "The page size is missing.")
        if (page < 1 || size < 1) fail(400, INVALID_REQUEST, "Pages and page sizes start at 1.")
        return JsonArray().addAll(items.sortedByDescending { it.str("createdDate") }.drop((page - 1) * size).take(size))
    }

    private fun patientByPhone(phone: String) = patients.firstOrNull { it.str("mobile")?.filter(Char::isDigit) == phone }

    /** The phone as digits with the country prefix, the key under which codes and patients are found. */
    private fun phoneKey(phone: String?): String {
        val digits = phone?.filter(Char::isDigit).orEmpty()
        if (digits.length !in 8..15) fail(400, INVALID_REQUEST, "Enter a valid phone number.")
        return digits
    }

    private fun validPin(pin: String?): String =
        pin?.takeIf { PIN.matches(it) } ?: fail(400, INVALID_REQUEST, "The PIN must have 4 digits.")

    private fun newToken() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun now() = System.currentTimeMillis()

    private fun body(request: RecordedRequest): JsonObject {
        val text = request.body.readUtf8()
        return if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
    }

    private fun json(element: JsonElement) = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(GSON.toJson(element))

    private fun empty(status: Int) = MockResponse().setResponseCode(status)

    private fun error(status: Int, code: Int, message: String): MockResponse {
        log("error $status, code $code: $message")
        return json(JsonObject().apply {
            addProperty("code", code)
            addProperty("message", message)
        }).setResponseCode(status)
    }

    /** The report's data as a one-page PDF written by hand (Courier, WinAnsi text). */
    private fun reportPdf(patient: JsonObject, report: JsonObject): ByteArray {
        val rows = listOf(
            "Patient:       ${patient.str("name")} ${patient.str("surname")}",
            "Date of birth: ${patient.str("birthDate")?.let(::parseDay)?.let { format("dd/MM/yyyy", it) }.orEmpty()}",
            "Report:        ${report.str("id")}",
            "Exam:          ${report.str("name")}",
            "Date:          ${report.str("createdDate")}",
            "",
            "%-24s %-30s %-9s %s".format("Test", "Result", "Unit", "Reference range"),
            "-".repeat(80)
        ) + report.getAsJsonArray("lines").map { line ->
            val (test, value, unit, range) = line.asJsonArray.map { it.asString }
            "%-24s %-30s %-9s %s".format(test, value, unit, range)
        } + listOf("", "Validated by: ${report.str("validatedBy")}")
        // All rows go on one page: they start 755 points up and move down 14 points each, so only
        // about 54 rows fit above the bottom of the page, and further result lines fall off it.
        val text = StringBuilder("BT /F1 16 Tf 50 790 Td (${pdfText("Laboratory report")}) Tj ET\n")
            .append("BT /F1 10 Tf 14 TL 50 755 Td\n")
        rows.forEach { text.append("(").append(pdfText(it)).append(") Tj T*\n") }
        val content = text.append("ET").toString().toByteArray(Charsets.ISO_8859_1)
        val pdfObjects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>",
            "<< /Length ${content.size} >>\nstream\n${String(content, Charsets.ISO_8859_1)}\nendstream"
        )
        val out = ByteArrayOutputStream()
        fun write(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        write("%PDF-1.4\n")
        val offsets = pdfObjects.mapIndexed { i, body ->
            out.size().also { write("${i + 1} 0 obj\n$body\nendobj\n") }
        }
        val xref = out.size()
        write("xref\n0 ${pdfObjects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { write("%010d 00000 n \n".format(it)) }
        write("trailer\n<< /Size ${pdfObjects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    /**
     * Characters beyond Latin-1 become '?', so names written in, for example, Arabic script print
     * as question marks in the report.
     */
    private fun pdfText(s: String) = s.map { if (it.code > 255) '?' else it }.joinToString("")
        .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")

    companion object {
        // ApiErrorModel codes; USER_NOT_FOUND is the one RetrofitException checks.
        const val INVALID_REQUEST = 1
        const val INVALID_OTP = 2
        const val WRONG_PIN = 3
        const val INVALID_LINK = 4
        const val ALREADY_REGISTERED = 5
        const val NOT_FOUND = 6
        const val UNAUTHORIZED = 7
        const val USER_NOT_FOUND = 8
        const val CANNOT_CANCEL = 9
        const val REPORT_NOT_READY = 10

        private const val STATUS_SCHEDULED = 1
        private const val OTP_LIFETIME = 10 * 60_000L
        private const val SESSION_LIFETIME = 12 * 3_600_000L
        private const val LINK_LIFETIME = 24 * 3_600_000L
        private const val API_DATE = "yyyy-MM-dd HH:mm"
        private const val SHORT_DATE = "yyyyMMdd"
        private val PIN = Regex("\\d{4}")
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val PROFILE_KEYS = listOf(
            "id", "name", "surname", "email", "birthDate", "sex", "mobile", "phone", "emiratesId", "passportNumber",
            "address", "zipcode", "sns", "qrcodeToken", "locality", "avatar", "agreements", "verified"
        )
        private val RESULT_KEYS = listOf("id", "name", "createdDate", "studyId", "downloadable", "specialtyId")
        private val GSON = GsonBuilder().disableHtmlEscaping().create()

        /** Starts a server with a fresh state, the seed read again from stubs/server/seed.json. */
        fun start(): StubServer {
            val file = File("stubs/server/seed.json").takeIf { it.isFile }
                ?: File(System.getProperty("basedir", "."), "stubs/server/seed.json")
            return StubServer(JsonParser.parseString(file.readText()).asJsonObject)
        }

        private fun log(message: String) = println("[stub server] $message")

        private fun fail(status: Int, code: Int, message: String): Nothing = throw ApiError(status, code, message)

        private fun format(pattern: String, date: Date): String =
            SimpleDateFormat(pattern, Locale.ENGLISH).apply { timeZone = DUBAI }.format(date)

        /** A yyyyMMdd day at 00:00 in Dubai, or null when it is not a real date. */
        private fun parseDay(day: String): Date? = try {
            if (day.length != 8) null else SimpleDateFormat(SHORT_DATE, Locale.ENGLISH).apply {
                timeZone = DUBAI
                isLenient = false
            }.parse(day)
        } catch (e: ParseException) {
            null
        }

        private val DUBAI = TimeZone.getTimeZone("Asia/Dubai")

        private fun JsonArray.objects(): List<JsonObject> = map { it.asJsonObject }

        private fun JsonArray.addAll(items: List<JsonElement>) = apply { items.forEach(::add) }

        private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

        private fun JsonObject.bool(key: String): Boolean = get(key)?.takeUnless { it.isJsonNull }?.asBoolean ?: false
    }
}

/** The start: runs the server replacement until the process is stopped. */
fun main() {
    StubServer.start()
    Thread.currentThread().join()
}
