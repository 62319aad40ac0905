/*
 * Wraps the portfolio server's JSON API (authentication, encrypted vault, AI chat and admin user
 * management) behind suspend functions that all go through `request`. `request` runs each call on
 * the IO dispatcher and sends Accept and Origin headers, plus an X-CSRF-Token header when asked.
 * It turns any non-2xx reply into an `ApiException`. The `portfolio_session` cookie is kept in
 * `SecureStore` by the cookie jar, so it survives restarts. The CSRF token lives only in memory:
 * `login` or `me` must run before any csrf call on a new instance, and `logout` clears both the
 * cookie and the token.
 */
package cloud.valravio.moneyportfolio

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(context: Context) {
    private val json = Json { ignoreUnknownKeys = true }
    private val secureStore = SecureStore(context)
    private val base = System.getProperty("moneyportfolio.baseUrl", "https://api.example").trimEnd('/')
    private val mediaType = "application/json".toMediaType()
    /**
     * Written only by `parseSession` and `logout`, and read by `request` when `csrf` is true.
     */
    private var csrfToken = ""

    private val client = OkHttpClient.Builder()
        .cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                // Only the session cookie is persisted and any other cookies are dropped. A
                // response without it leaves the stored value untouched.
                cookies.firstOrNull { it.name == "portfolio_session" }?.let { secureStore.cookie = it.toString() }
            }

            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                val saved = secureStore.cookie ?: return emptyList()
                // The saved string is re-parsed against each request URL, and OkHttp returns null
                // when it does not match that URL, in which case no cookie is sent.
                return Cookie.parse(url, saved)?.let { listOf(it) } ?: emptyList()
            }
        })
        .build()

    suspend fun login(email: String, password: String): AppSession {
        val root = request("/api/auth/login", "POST", buildJsonObject {
            put("email", email); put("password", password)
        })
        return parseSession(root)
    }

    /**
     * After a restart this restores the in-memory CSRF token from the persisted cookie's session.
     */
    suspend fun me(): AppSession = parseSession(request("/api/auth/me"))

    suspend fun logout() {
        request("/api/auth/logout", "POST", body = null, csrf = true)
        // Local state is cleared only after the server call succeeds, so if `request` throws, the
        // cookie and token stay in place.
        secureStore.clearSession(); csrfToken = ""
    }

    suspend fun forgotPassword(email: String): String =
        request("/api/auth/forgot-password", "POST", buildJsonObject { put("email", email) })
            .jsonObject["message"]?.jsonPrimitive?.content ?: "Request accepted."

    suspend fun resetPassword(token: String, password: String): String =
        request("/api/auth/reset-password", "POST", buildJsonObject { put("token", token); put("newPassword", password) })
            .jsonObject["message"]?.jsonPrimitive?.content ?: "Password reset."

    suspend fun getVault(): VaultResponse {
        val root = request("/api/vault").jsonObject
        // A missing payload gives an empty map, but a nested object or array value makes
        // `jsonPrimitive` throw.
        val payload = root["payload"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content }.orEmpty()
        // Revision falls back to 0 when it is absent or not an integer.
        return VaultResponse(payload, root["revision"]?.jsonPrimitive?.intOrNull ?: 0, root["updatedAt"]?.jsonPrimitive?.contentOrNull)
    }

    suspend fun putVault(payload: Map<String, String>, revision: Int): VaultResponse {
        val root = request("/api/vault", "PUT", buildJsonObject {
            put("payload", buildJsonObject { payload.forEach { (k, v) -> put(k, v) } })
            // The server compares this with its current revision. If the response omits
            // `revision`, the caller's value is returned unchanged.
            put("expectedRevision", revision)
        }, csrf = true).jsonObject
        return VaultResponse(
            revision = root["revision"]?.jsonPrimitive?.intOrNull ?: revision,
            updatedAt = root["updatedAt"]?.jsonPrimitive?.contentOrNull,
        )
    }

    suspend fun providerStatus(): List<ProviderStatus> =
        json.decodeFromJsonElement(
            ListSerializer(ProviderStatus.serializer()),
            request("/api/ai/config").jsonObject["providers"] ?: JsonArray(emptyList()),
        )

    suspend fun askAi(provider: String, question: String, data: PortfolioData): String {
        // Only totals and counts are sent, not the individual records.
        val context = buildJsonObject {
            put("netWorth", data.netWorth)
            put("monthlyIncome", data.monthlyIncome)
            put("investmentCount", data.investments.size)
            put("propertyCount", data.properties.size)
            put("goalCount", data.goals.size)
        }
        val root = request("/api/ai/chat", "POST", buildJsonObject {
            put("provider", provider)
            put("question", question)
            put("context", context)
            // History is always empty, so each question reaches the provider without earlier
            // turns.
            put("history", buildJsonArray {})
        }, csrf = true).jsonObject
        // Prefers `answer`, then `response`, then a fixed text.
        return root["answer"]?.jsonPrimitive?.content ?: root["response"]?.jsonPrimitive?.content ?: "No response was returned."
    }

    suspend fun adminOverview(): AdminOverview = json.decodeFromJsonElement(AdminOverview.serializer(), request("/api/admin/overview"))

    suspend fun createUser(email: String, displayName: String, isAdmin: Boolean): Pair<User, String> {
        val root = request("/api/admin/users", "POST", buildJsonObject {
            put("email", email); put("displayName", displayName); put("isAdmin", isAdmin)
        }, csrf = true).jsonObject
        // `getValue` throws `NoSuchElementException` if `user` or `temporaryPassword` is missing.
        return json.decodeFromJsonElement(User.serializer(), root.getValue("user")) to root.getValue("temporaryPassword").jsonPrimitive.content
    }

    suspend fun setUserActive(id: String, active: Boolean) {
        request("/api/admin/users/$id/status", "PATCH", buildJsonObject { put("isActive", active) }, csrf = true)
    }

    suspend fun resetUserPassword(id: String): String = request("/api/admin/users/$id/reset-password", "POST", csrf = true)
        .jsonObject.getValue("temporaryPassword").jsonPrimitive.content

    suspend fun revokeSessions(id: String) {
        request("/api/admin/users/$id/revoke-sessions", "POST", csrf = true)
    }

    /**
     * Side effect: each parsed session replaces `csrfToken`, which later csrf calls send.
     */
    private fun parseSession(element: JsonElement): AppSession {
        val root = element.jsonObject
        val user = json.decodeFromJsonElement(User.serializer(), root.getValue("user"))
        csrfToken = root.getValue("csrfToken").jsonPrimitive.content
        return AppSession(user, csrfToken)
    }

    private suspend fun request(path: String, method: String = "GET", body: JsonElement? = null, csrf: Boolean = false): JsonElement =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder().url(base + path)
                .header("Accept", "application/json")
                .header("Origin", base)
            if (csrf) builder.header("X-CSRF-Token", csrfToken)
            val requestBody = body?.toString()?.toRequestBody(mediaType)
            when (method) {
                "GET" -> builder.get()
                "PUT" -> builder.put(requestBody ?: ByteArray(0).toRequestBody(mediaType))
                "POST" -> builder.post(requestBody ?: ByteArray(0).toRequestBody(mediaType))
                "PATCH" -> builder.patch(requestBody ?: ByteArray(0).toRequestBody(mediaType))
                else -> {}
            }
            // `execute` blocks, which is why the whole call runs on `Dispatchers.IO`, and `use`
            // closes the response.
            client.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // A body that is not valid JSON is treated as an empty object.
                val parsed = runCatching { json.parseToJsonElement(text) }.getOrDefault(JsonObject(emptyMap()))
                if (!response.isSuccessful) {
                    // For example, a 404 with no `detail` field raises "Request failed (404)". An
                    // error body that parses to a JSON array instead makes `jsonObject` throw
                    // `IllegalArgumentException`.
                    val detail = parsed.jsonObject["detail"]?.jsonPrimitive?.contentOrNull
                        ?: "Request failed (${response.code})"
                    throw ApiException(detail, response.code)
                }
                // An empty or non-JSON success body comes back as an empty object, so callers that
                // use `getValue` then throw.
                parsed
            }
        }
}
