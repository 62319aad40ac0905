/*
 * The base for the UI tests: each test gets a fresh stub server and a fake keystore, launches
 * MainActivity with Robolectric, and drives its Compose root by label. Helpers cover sign-in,
 * unlock, PIN setup, and saving a change while waiting for the upload. Elsewhere is a second HTTP
 * client that keeps its own cookie and CSRF token, for acting on the server outside the app.
 */
package cloud.valravio.moneyportfolio

import androidx.compose.ui.platform.ViewRootForTest
import androidx.lifecycle.ViewModelProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.FakeAndroidKeyStore
import stubs.StubServer

/**
 * The PIN used by openApp and unlock, so tests that reopen the app match without repeating it.
 */
const val PIN = "2468"

/**
 * Runs MainActivity as a user starts it, against a fresh stub server; a tall screen keeps every card composed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
abstract class AppTest {
    lateinit var server: StubServer
    lateinit var activity: MainActivity

    /**
     * A new StubServer for every test, so users, vaults and logs never carry over.
     */
    @Before fun startServer() = startServer(StubServer())

    @After fun stopServer() = server.stop()

    fun startServer(stub: StubServer) {
        // Installed before anything reaches the keystore through SecureStore.
        FakeAndroidKeyStore.install()
        // lifecycle keeps the first Application in a static factory, and each test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        server = stub.start()
        System.setProperty("moneyportfolio.baseUrl", server.url)
    }

    /**
     * Looked up again on each access, so it always follows the most recently launched activity.
     */
    val model get() = ViewModelProvider(activity)[PortfolioViewModel::class.java]

    fun launch(): ViewRootForTest {
        // setup() takes the activity through create, start and resume, as a user's launch does.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity.composeRoot()
    }

    /** A second device: this one's secure storage wiped, the app started again. */
    fun newDevice(): ViewRootForTest {
        // Server state is kept, so the account and its vault remain for the next sign-in.
        SecureStore(activity).clearAll()
        return launch()
    }

    fun ViewRootForTest.signIn(email: String = server.adminEmail, password: String = server.adminPassword) {
        // Waits for the login screen before typing, so the fields exist.
        waitForText("Forgot password")
        typeInto("Email", email)
        typeInto("Password", password)
        click("Sign in")
    }

    fun ViewRootForTest.unlock(pin: String = PIN) {
        waitForText("Unlock with your PIN")
        typeInto("PIN", pin)
        click("Unlock")
    }

    /** Signs in on a new account and sets up the PIN: the app opens on Home. */
    fun openApp(email: String = server.adminEmail, password: String = server.adminPassword, root: ViewRootForTest = launch()) = root.apply {
        signIn(email, password)
        waitForText("Confirm PIN")
        typeInto("PIN", PIN)
        typeInto("Confirm PIN", PIN)
        click("Save PIN")
        waitForText("Saved securely")
    }

    fun ViewRootForTest.submit(button: String, vararg fields: Pair<String, String>) {
        fields.forEach { (label, value) -> typeInto(label, value) }
        click(button)
    }

    /** Submits a change and waits until its upload has come back. */
    fun ViewRootForTest.save(button: String, vararg fields: Pair<String, String>) {
        // The revision is read before submitting, so the wait passes only once a later upload has
        // been applied.
        val before = model.state.value.revision
        submit(button, *fields)
        waitUntil { model.state.value.revision > before }
    }

    fun ViewRootForTest.addInvestmentAndProperty() {
        click("Wealth")
        save("Add investment", "Investment name" to "Index fund", "Investment category" to "Equity", "Current value" to "1000")
        save("Add property", "Property name" to "Flat", "Property type" to "Residential", "Property value" to "200000")
    }

    /**
     * 0 when the user has no vault on the server yet.
     */
    fun revision(email: String = server.adminEmail) = server.vaults[server.userId(email)]?.revision ?: 0
}

/** Another client of the stub server, for what a test does outside the app. */
class Elsewhere(private val url: String) {
    /**
     * Session cookie from the last Set-Cookie, as name=value only; sent with every call.
     */
    private var cookie = ""
    /**
     * CSRF token from the last response that carried csrfToken; sent as X-CSRF-Token.
     */
    private var csrf = ""

    fun call(method: String, path: String, body: String? = null): Pair<Int, JsonObject> {
        val request = Request.Builder().url(url + path).header("Cookie", cookie).header("X-CSRF-Token", csrf)
            .method(method, body?.toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { response ->
            response.header("Set-Cookie")?.let { cookie = it.substringBefore(";") }
            // Every stub response has to be a JSON object body; anything else throws here.
            val json = Json.parseToJsonElement(response.body!!.string()).jsonObject
            json["csrfToken"]?.let { csrf = it.jsonPrimitive.content }
            return response.code to json
        }
    }

    /**
     * Returns only the HTTP status code, keeping the session cookie for later calls.
     */
    fun signIn(email: String, password: String) =
        call("POST", "/api/auth/login", """{"email":"$email","password":"$password"}""").first

    /** As an admin: creates a user and returns the temporary password. */
    fun createUser(email: String, admin: Boolean = false) =
        call("POST", "/api/admin/users", """{"email":"$email","displayName":"Test user","isAdmin":$admin}""")
            .second.getValue("temporaryPassword").jsonPrimitive.content
}
