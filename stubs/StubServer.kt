// Stand-in for the app's own server, which can't be had here (see README): a small working HTTP server on
// 127.0.0.1 for every route that ApiClient calls. Mail and the AI provider can't be had either: reset tokens go
// to its log, and the AI answer is a plain stand-in computed from the question and the context sent.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class StubServer(
    val adminEmail: String = System.getProperty("stub.adminEmail", "admin@moneyportfolio.test"),
    val adminPassword: String = System.getProperty("stub.adminPassword", "admin-password"),
    private val aiConfigured: Boolean = System.getProperty("stub.ai", "on") != "off",
    port: Int = Integer.getInteger("stub.port", 0),
) {
    private class Account(val id: String, val email: String, val displayName: String, val isAdmin: Boolean, val createdAt: String) {
        var isActive = true
        var salt = ByteArray(0)
        var hash = ""
        var lastSeenAt: String? = null
    }
    private class Session(val userId: String, val csrf: String)
    class Vault(var payload: JsonObject = JsonObject(emptyMap()), var revision: Int = 0, var updatedAt: String? = null)
    private class Failure(val status: Int, val detail: String) : Exception(detail)

    private val accounts = mutableListOf<Account>()
    private val sessions = mutableMapOf<String, Session>()
    private val resetTokens = mutableMapOf<String, String>()
    private val audit = mutableListOf<JsonObject>()
    /** Vaults by user id. */
    val vaults = mutableMapOf<String, Vault>()
    /** What the server printed, newest last (reset tokens among them, as mail can't be had). */
    val log = mutableListOf<String>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        setPassword(addAccount(adminEmail, "Administrator", true), adminPassword)
        http.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start() = apply { http.start(); logLine("Stub server on $url, admin $adminEmail") }
    fun stop() = http.stop(0)
    fun userId(email: String) = accounts.first { it.email == email }.id

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            200 to route(exchange)
        } catch (failure: Failure) {
            failure.status to buildJsonObject { put("detail", failure.detail) }
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JsonElement {
        val call = "${exchange.requestMethod} ${exchange.requestURI.path}"
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        fun field(name: String) = body[name]?.jsonPrimitive?.content ?: fail(400, "Missing $name.")
        when (call) {
            "POST /api/auth/login" -> return login(exchange, field("email"), field("password"))
            "POST /api/auth/forgot-password" -> {
                accounts.firstOrNull { it.email == field("email") }?.let {
                    val token = newToken()
                    resetTokens[token] = it.id
                    logLine("Password reset token for ${it.email}: $token")
                }
                return message("If the account exists, a reset token has been sent.")
            }
            "POST /api/auth/reset-password" -> {
                val account = resetTokens.remove(field("token"))?.let(::account) ?: fail(400, "Invalid or expired reset token.")
                setPassword(account, field("newPassword"))
                record("password_reset", "success", account.id, account.id)
                return message("Your password has been reset. Sign in with the new password.")
            }
        }
        val token = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("portfolio_session=") }?.substringAfter("=")
        val session = sessions[token]?.takeIf { account(it.userId).isActive } ?: fail(401, "Not signed in.")
        val user = account(session.userId).apply { lastSeenAt = now() }
        if (exchange.requestMethod != "GET" && exchange.requestHeaders.getFirst("X-CSRF-Token") != session.csrf) {
            fail(403, "Invalid CSRF token.")
        }
        when (call) {
            "GET /api/auth/me" -> return sessionJson(user, session)
            "POST /api/auth/logout" -> { sessions.remove(token); return message("Signed out.") }
            "GET /api/vault" -> return vaultJson(vaults[user.id] ?: Vault())
            "PUT /api/vault" -> {
                val vault = vaults.getOrPut(user.id) { Vault() }
                if (body["expectedRevision"]?.jsonPrimitive?.int != vault.revision) fail(409, "The vault has a newer revision.")
                vault.payload = body["payload"]?.jsonObject ?: fail(400, "Missing payload.")
                vault.revision++
                vault.updatedAt = now()
                return vaultJson(vault)
            }
            "GET /api/ai/config" -> return buildJsonObject { put("providers", providers()) }
            "POST /api/ai/chat" -> return chat(field("provider"), field("question"), body["context"]?.jsonObject)
        }
        if (!user.isAdmin) fail(403, "Admin access required.")
        if (call == "GET /api/admin/overview") return overview(user)
        if (call == "POST /api/admin/users") {
            if (accounts.any { it.email == field("email") }) fail(409, "A user with this email already exists.")
            val account = addAccount(field("email"), field("displayName"), body["isAdmin"]?.jsonPrimitive?.boolean == true)
            val password = newToken().take(12)
            setPassword(account, password)
            record("user_created", "success", user.id, account.id)
            return buildJsonObject { put("user", userJson(account)); put("temporaryPassword", password) }
        }
        val match = Regex("/api/admin/users/([^/]+)/([a-z-]+)").matchEntire(exchange.requestURI.path) ?: fail(404, "Not found.")
        val subject = accounts.firstOrNull { it.id == match.groupValues[1] } ?: fail(404, "User not found.")
        when ("${exchange.requestMethod} ${match.groupValues[2]}") {
            "PATCH status" -> {
                subject.isActive = body["isActive"]?.jsonPrimitive?.boolean ?: fail(400, "Missing isActive.")
                if (!subject.isActive) sessions.values.removeAll { it.userId == subject.id }
                record(if (subject.isActive) "user_activated" else "user_deactivated", "success", user.id, subject.id)
                return buildJsonObject { put("user", userJson(subject)) }
            }
            "POST reset-password" -> {
                val password = newToken().take(12)
                setPassword(subject, password)
                record("password_reset_by_admin", "success", user.id, subject.id)
                return buildJsonObject { put("temporaryPassword", password) }
            }
            "POST revoke-sessions" -> {
                val count = sessions.values.count { it.userId == subject.id }
                sessions.values.removeAll { it.userId == subject.id }
                record("sessions_revoked", "success", user.id, subject.id, "$count sessions")
                return buildJsonObject { put("revoked", count) }
            }
        }
        fail(404, "Not found.")
    }

    private fun login(exchange: HttpExchange, email: String, password: String): JsonElement {
        val account = accounts.firstOrNull { it.email == email }
        if (account == null || hash(password, account.salt) != account.hash) {
            record("login", "failure", null, account?.id, email)
            fail(401, "Invalid email or password.")
        }
        if (!account.isActive) {
            record("login", "denied", null, account.id, "inactive")
            fail(403, "This account has been deactivated.")
        }
        val token = newToken()
        val session = Session(account.id, newToken())
        sessions[token] = session
        account.lastSeenAt = now()
        record("login", "success", account.id, account.id)
        exchange.responseHeaders.add("Set-Cookie", "portfolio_session=$token; Path=/; HttpOnly; SameSite=Strict")
        return sessionJson(account, session)
    }

    private fun chat(providerId: String, question: String, context: JsonObject?): JsonElement {
        if (providerId != PROVIDER || !aiConfigured) fail(400, "That AI provider is not configured.")
        fun number(name: String) = context?.get(name)?.jsonPrimitive?.content ?: "0"
        return buildJsonObject {
            put("answer", "Stand-in answer to \"${question.trim()}\": net worth ${number("netWorth")} across " +
                "${number("investmentCount")} investments and ${number("propertyCount")} properties, monthly income " +
                "${number("monthlyIncome")}, ${number("goalCount")} goals.")
        }
    }

    private fun overview(admin: Account) = buildJsonObject {
        put("summary", buildJsonObject {
            put("users", accounts.size)
            put("activeUsers", accounts.count { it.isActive })
            put("activeSessions", sessions.size)
            put("vaults", vaults.size)
        })
        put("providers", providers())
        put("users", buildJsonArray {
            accounts.forEach { account ->
                add(buildJsonObject {
                    userJson(account).forEach { (key, value) -> put(key, value) }
                    put("isActive", account.isActive)
                    put("createdAt", account.createdAt)
                    put("lastSeenAt", account.lastSeenAt)
                    put("activeSessions", sessions.values.count { it.userId == account.id })
                    put("vaultRevision", vaults[account.id]?.revision ?: 0)
                    put("vaultUpdatedAt", vaults[account.id]?.updatedAt)
                })
            }
        })
        put("audit", buildJsonArray { audit.asReversed().forEach { add(it) } })
        put("privacy", "Portfolio data is encrypted on the device under the user's PIN; the server keeps only ciphertext.")
        put("currentAdminId", admin.id)
    }

    private fun providers() = buildJsonArray {
        add(buildJsonObject {
            put("id", PROVIDER)
            put("label", "Stand-in assistant")
            put("model", "stand-in-1")
            put("configured", aiConfigured)
        })
    }

    private fun addAccount(email: String, displayName: String, isAdmin: Boolean) =
        Account(newToken(), email, displayName, isAdmin, now()).also { accounts += it }

    private fun setPassword(account: Account, password: String) {
        account.salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        account.hash = hash(password, account.salt)
    }

    private fun record(event: String, outcome: String, actor: String?, subject: String?, detail: String? = null) {
        audit += buildJsonObject {
            put("id", newToken()); put("event", event); put("outcome", outcome)
            put("actorUserId", actor); put("subjectUserId", subject); put("detail", detail); put("createdAt", now())
        }
    }

    private fun sessionJson(account: Account, session: Session) =
        buildJsonObject { put("user", userJson(account)); put("csrfToken", session.csrf) }

    private fun userJson(account: Account) = buildJsonObject {
        put("id", account.id); put("email", account.email); put("displayName", account.displayName); put("isAdmin", account.isAdmin)
    }

    private fun vaultJson(vault: Vault) = buildJsonObject {
        put("payload", vault.payload); put("revision", vault.revision); put("updatedAt", vault.updatedAt)
    }

    private fun message(text: String) = buildJsonObject { put("message", JsonPrimitive(text)) }
    private fun account(id: String) = accounts.first { it.id == id }
    private fun logLine(line: String) { log += line; println("[stub] $line") }
    private fun fail(status: Int, detail: String): Nothing = throw Failure(status, detail)
    private fun now() = Instant.now().toString()
    private companion object { const val PROVIDER = "stand-in" }
    private fun newToken() = ByteArray(18).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun hash(password: String, salt: ByteArray) = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded.joinToString("") { "%02x".format(it) }
}
