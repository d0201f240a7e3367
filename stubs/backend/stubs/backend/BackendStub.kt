// Stand-in for the app's backend (api/v1/...), which can't be had here. A small HTTP server on
// 127.0.0.1 that does the backend's work from its own data files (stubs/backend/data, or another
// folder with the same files): OTPs generated, expiring and limited; sessions issued and checked;
// children looked up by guardian phone, with fee and trial state worked out from their dates;
// devices stored and removed; accounts deleted; cities and reverse geocoding from a small list;
// the app config served with its version as ETag. State other than the files lives in memory.
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class BackendStub(private val dataDir: File) {
    private class Otp(val code: String, val expiresAt: Long, var wrongTries: Int = 0)
    private class Reply(val status: Int, val body: Any? = null, val headers: Map<String, String> = emptyMap())

    private val gson = Gson()
    private val random = SecureRandom()
    private val rules = read("auth.json").asJsonObject
    private val children = read("children.json").asJsonArray.map { it.asJsonObject }
    private val places = read("places.json").asJsonArray.map { it.asJsonObject }
    private val otps = HashMap<String, Otp>()
    private val sends = HashMap<String, MutableList<Long>>()
    private val sessions = HashMap<String, String>()
    private val devices = HashMap<String, String>()
    private lateinit var server: HttpServer

    /** FCM tokens registered now, each with its parent's phone. */
    fun devices(): Map<String, String> = synchronized(this) { HashMap(devices) }

    /** Serves on 127.0.0.1:[port] (0 picks a free port); returns the port. */
    fun start(port: Int): Int {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> exchange.use { respond(it, synchronized(this) { route(it) }) } }
        server.start()
        return server.address.port
    }

    fun stop() = server.stop(0)

    private fun read(name: String): JsonElement = JsonParser.parseString(File(dataDir, name).readText())

    private fun rule(name: String) = rules.get(name).asInt

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path.trimEnd('/')
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val body = ex.requestBody.readBytes().decodeToString()
        val json = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return when {
            ex.requestMethod == "POST" && path == "/api/v1/parent/otp/send" -> sendOtp(json.str("phone").orEmpty())
            ex.requestMethod == "POST" && path == "/api/v1/parent/otp/verify" -> verifyOtp(json)
            ex.requestMethod == "GET" && path == "/api/v1/parent/children" -> withSession(bearer) { childrenOf(it) }
            ex.requestMethod == "POST" && path == "/api/v1/parent/devices" -> withSession(bearer) { phone ->
                val token = json.str("token") ?: return@withSession error(400, "token is required")
                devices[token] = phone
                Reply(200, mapOf("registered" to true))
            }
            ex.requestMethod == "DELETE" && path.startsWith("/api/v1/parent/devices/") ->
                if (devices.remove(path.substringAfterLast('/')) != null) Reply(200, mapOf("removed" to true))
                else error(404, "Unknown device")
            ex.requestMethod == "DELETE" && path == "/api/v1/parent/account" -> withSession(bearer) { deleteAccount(it, json) }
            ex.requestMethod == "GET" && path == "/api/v1/places/cities" -> cities(query["q"].orEmpty())
            ex.requestMethod == "GET" && path == "/api/v1/places/reverse" -> reverse(query["lat"], query["lng"])
            ex.requestMethod == "GET" && path == "/api/v1/app/config" -> config(ex.requestHeaders.getFirst("If-None-Match"))
            else -> error(404, "Not found")
        }
    }

    private fun sendOtp(phone: String): Reply {
        if (!phone.matches(Regex("[6-9][0-9]{9}"))) return error(400, "Invalid phone number")
        if (rules.getAsJsonArray("firebase_phones").any { it.asString == phone }) {
            return Reply(200, mapOf("sent" to false, "allowed" to true, "provider" to "firebase"))
        }
        val now = System.currentTimeMillis()
        val today = sends.getOrPut(phone) { mutableListOf() }.apply { removeAll { now - it > DAY_MS } }
        if (today.size >= rule("daily_limit")) return error(429, "Daily OTP limit reached. Try again tomorrow.")
        val waitMs = (today.lastOrNull() ?: 0L) + rule("resend_wait_seconds") * 1000L - now
        if (waitMs > 0) return error(429, "Please wait ${(waitMs + 999) / 1000} s before asking again")
        val code = "%06d".format(random.nextInt(1_000_000))
        otps[phone] = Otp(code, now + rule("otp_ttl_seconds") * 1000L)
        today += now
        return Reply(200, mapOf(
            "sent" to true, "allowed" to true, "provider" to "backend",
            "expires_in" to rule("otp_ttl_seconds"), "resend_in" to rule("resend_wait_seconds"), "dev_code" to code,
        ))
    }

    /** Checks an OTP or a Firebase ID token for [phone]; null when it holds, else the error. */
    private fun confirm(phone: String, code: String?, firebaseToken: String?): Reply? {
        if (firebaseToken != null) {
            return if (firebaseToken == "stub-id-token:+91$phone") null else error(401, "Firebase token invalid")
        }
        val otp = otps[phone] ?: return error(400, "No OTP requested for this number")
        if (System.currentTimeMillis() > otp.expiresAt) {
            otps.remove(phone)
            return error(400, "OTP expired")
        }
        if (code != otp.code) {
            otp.wrongTries++
            if (otp.wrongTries < rule("max_tries")) return error(400, "Wrong code")
            otps.remove(phone)
            return error(429, "Too many wrong attempts")
        }
        otps.remove(phone)
        return null
    }

    private fun verifyOtp(json: JsonObject): Reply {
        val phone = json.str("phone").orEmpty()
        confirm(phone, json.str("code"), json.str("firebase_token"))?.let { return it }
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        sessions[token] = phone
        return Reply(200, mapOf("token" to token))
    }

    private fun withSession(bearer: String?, action: (phone: String) -> Reply): Reply =
        sessions[bearer]?.let(action) ?: error(401, "Session expired. Please log in again.")

    private fun childrenOf(phone: String): Reply {
        val today = LocalDate.now()
        val list = children.filter { it.str("guardian_phone") == phone }.map { c ->
            val start = LocalDate.parse(c.str("start_date"))
            val paidTill = c.str("paid_till")?.let(LocalDate::parse)
            val trialUntil = c.str("trial_until")?.let(LocalDate::parse)
            val onTrial = trialUntil != null && !today.isAfter(trialUntil)
            // Paid-for time ends at paid_till, else at the trial's end, else the day before start.
            val coveredTill = paidTill ?: trialUntil ?: start.minusDays(1)
            val isDue = !onTrial && coveredTill.isBefore(today)
            val monthsDue = if (isDue) ChronoUnit.MONTHS.between(coveredTill, today) + 1 else 0
            val fee = c.get("monthly_fee").asDouble
            JsonObject().apply {
                listOf("id", "student_name", "monthly_fee", "start_date", "paid_till", "trial_until",
                    "library_name", "library_address", "library_city", "library_phone", "shift_name",
                    "shift_start", "shift_end", "seat_number", "room_name").forEach { add(it, c.get(it) ?: JsonNull.INSTANCE) }
                addProperty("is_due", isDue)
                addProperty("on_trial", onTrial)
                addProperty("due_amount", fee * monthsDue)
                add("recent_attendance", JsonArray().apply {
                    c.getAsJsonArray("attendance").map { LocalDate.parse(it.asString) }
                        .filter { !it.isAfter(today) && it.isAfter(today.minusDays(14)) }
                        .sorted().forEach { add(it.toString()) }
                })
            }
        }
        return Reply(200, list)
    }

    private fun deleteAccount(phone: String, json: JsonObject): Reply {
        if (json.str("confirm") != "DELETE") return error(400, "confirm must be DELETE")
        confirm(phone, json.str("code"), json.str("firebase_token"))?.let { return it }
        children.filter { it.str("guardian_phone") == phone }.forEach { it.add("guardian_phone", JsonNull.INSTANCE) }
        sessions.values.removeAll { it == phone }
        devices.values.removeAll { it == phone }
        sends.remove(phone)
        return Reply(200, mapOf("deleted" to true))
    }

    private fun cities(q: String): Reply {
        if (q.isBlank()) return error(400, "q is required")
        return Reply(200, places.filter { it.str("name")!!.contains(q.trim(), ignoreCase = true) }
            .map { mapOf("name" to it.str("name"), "state" to it.str("state"), "placeId" to it.str("place_id")) })
    }

    private fun reverse(lat: String?, lng: String?): Reply {
        val la = lat?.toDoubleOrNull() ?: return error(400, "lat and lng are required")
        val ln = lng?.toDoubleOrNull() ?: return error(400, "lat and lng are required")
        val nearest = places.minBy { distanceKm(la, ln, it.get("lat").asDouble, it.get("lng").asDouble) }
        return Reply(200, mapOf("city" to nearest.str("name"), "state" to nearest.str("state")))
    }

    private fun config(ifNoneMatch: String?): Reply {
        val text = File(dataDir, "config.json").readText()
        val etag = "\"v${JsonParser.parseString(text).asJsonObject.get("version").asInt}\""
        if (ifNoneMatch == etag) return Reply(304, headers = mapOf("ETag" to etag))
        return Reply(200, JsonParser.parseString(text), mapOf("ETag" to etag))
    }

    private fun error(status: Int, message: String) = Reply(status, mapOf("message" to message))

    private fun respond(ex: HttpExchange, reply: Reply) {
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        val bytes = reply.body?.let { gson.toJson(it).toByteArray() }
        if (bytes == null) {
            ex.sendResponseHeaders(reply.status, -1)
            return
        }
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = Math.PI / 180
        val h = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
        return 2 * 6371 * asin(sqrt(h))
    }

    private companion object {
        const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}
