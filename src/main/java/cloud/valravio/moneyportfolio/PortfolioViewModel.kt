/*
 * Drives sign-in, PIN setup and unlock, encrypted local storage and cloud vault sync for a
 * portfolio, and publishes all UI state through one StateFlow of AppUiState. Startup and login
 * fetch the vault, import PIN state from its payload, then route to PIN setup or unlock. A PIN
 * yields the SecretKey, and edits are dropped until one exists. Each edit goes through updateData,
 * which saves locally, publishes the data and calls sync, which uploads under a mutex with the
 * last known revision. Network calls run through action, which toggles loading and turns
 * exceptions into an error message.
 */
package cloud.valravio.moneyportfolio

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.security.GeneralSecurityException
import java.time.YearMonth
import java.util.UUID
import javax.crypto.SecretKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PortfolioViewModel @Throws(IOException::class, GeneralSecurityException::class) constructor(
    application: Application
) : AndroidViewModel(application) {
    private val api = ApiClient(application)
    private val secureStore = SecureStore(application)
    private val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()
    /**
     * Null while locked. It is set by setupPin and unlock, cleared by lock and logout, and
     * updateData and sync return early while it is null.
     */
    private var key: SecretKey? = null
    /**
     * Holds the last vault fetched, or the last one uploaded successfully; its payload seeds
     * unlock and is passed into buildCloudPayload on every sync.
     */
    private var pendingVault: VaultResponse = VaultResponse()
    /** One upload at a time, so each sends the revision that the one before it got back. */
    private val syncMutex = Mutex()

    /**
     * Restores an existing session; a failure in me, getVault or importWebPinState resets to a
     * fresh state on the login screen.
     */
    init {
        viewModelScope.launch {
            runCatching { api.me() }
                .mapCatching { session ->
                    pendingVault = api.getVault()
                    // PIN state is imported before hasPin is checked, so the screen choice
                    // reflects any PIN state carried in the vault payload.
                    secureStore.importWebPinState(pendingVault.payload)
                    _state.value = _state.value.copy(
                        session = session,
                        revision = pendingVault.revision,
                        screen = if (secureStore.hasPin()) RootScreen.PIN_UNLOCK else RootScreen.PIN_SETUP,
                        status = "Cloud connected",
                        loading = false,
                    )
                }
                .onFailure { _state.value = AppUiState(screen = RootScreen.LOGIN, loading = false) }
        }
    }

    /**
     * Repeats the startup steps inside action, so a failure shows as an error and leaves the
     * screen unchanged instead of resetting it.
     */
    fun login(email: String, password: String) = action {
        val session = api.login(email, password)
        pendingVault = api.getVault()
        secureStore.importWebPinState(pendingVault.payload)
        _state.value = _state.value.copy(
            session = session,
            revision = pendingVault.revision,
            screen = if (secureStore.hasPin()) RootScreen.PIN_UNLOCK else RootScreen.PIN_SETUP,
            status = "Cloud connected",
        )
    }

    fun setupPin(pin: String, confirmation: String) {
        // For example, "12345" with the same confirmation passes, "123" fails the length range,
        // and "12a4" fails the digit check.
        if (pin.length !in 4..6 || pin != confirmation || !pin.all { it.isDigit() }) {
            fail("Use matching 4–6 digit PINs.")
            return
        }
        key = secureStore.setPin(pin)
        val data = PortfolioData()
        // Setting a PIN starts from empty PortfolioData and overwrites the local copy with it.
        secureStore.save(data, checkNotNull(key))
        _state.value = _state.value.copy(data = data, screen = RootScreen.APP)
        // sync reads data from state, so the state update above must come first.
        sync()
        loadProviders()
    }

    fun unlock(pin: String) {
        // On a wrong PIN the return happens before the assignment, so key keeps whatever value it
        // had.
        key = secureStore.unlock(pin) ?: run { fail("Incorrect PIN."); return }
        // Prefers the cloud copy, then the local copy, then empty data if the local load throws;
        // the result is saved back so the device copy matches what is shown.
        val data = secureStore.loadCloudData(pendingVault.payload, checkNotNull(key))
            ?: runCatching { secureStore.load(checkNotNull(key)) }.getOrDefault(PortfolioData())
        secureStore.save(data, checkNotNull(key))
        _state.value = _state.value.copy(data = data, screen = RootScreen.APP, error = null)
        loadProviders()
        if (_state.value.session?.user?.isAdmin == true) loadAdmin()
    }

    /**
     * Only the key is dropped; the decrypted data stays in state until it is replaced.
     */
    fun lock() {
        key = null
        _state.value = _state.value.copy(screen = RootScreen.PIN_UNLOCK)
    }

    fun logout() = action {
        // The key is cleared only after api.logout succeeds; if it throws, action reports the
        // error and the user stays signed in.
        api.logout(); key = null
        _state.value = AppUiState(screen = RootScreen.LOGIN, loading = false)
    }
    fun forgotPassword(email: String) = action { notify(api.forgotPassword(email)) }
    fun resetPassword(token: String, password: String) = action { notify(api.resetPassword(token, password)) }
    fun selectWorkspace(workspace: Workspace) { _state.value = _state.value.copy(workspace = workspace) }

    fun updateIncome(value: Double) = updateData(_state.value.data.copy(monthlyIncome = value))
    fun addInvestment(name: String, category: String, current: Double, yearly: Double, rate: Double) {
        val data = _state.value.data
        updateData(data.copy(investments = data.investments + Investment(
            id = UUID.randomUUID().toString(), name = name, category = category,
            current = current, yearly = yearly, rate = rate
        )))
    }
    fun deleteInvestment(id: String) {
        val data = _state.value.data
        updateData(data.copy(investments = data.investments.filterNot { it.id == id }))
    }
    fun addProperty(name: String, type: String, value: Double, rent: Double, location: String) {
        val data = _state.value.data
        updateData(data.copy(properties = data.properties + PropertyAsset(
            UUID.randomUUID().toString(), name, type, value, rent, location
        )))
    }
    fun deleteProperty(id: String) {
        val data = _state.value.data
        updateData(data.copy(properties = data.properties.filterNot { it.id == id }))
    }
    fun addPayment(name: String, category: String, amount: Double, frequency: String) {
        val data = _state.value.data
        updateData(data.copy(payments = data.payments + Payment(UUID.randomUUID().toString(), name, category, amount, frequency)))
    }
    fun addBudget(name: String, category: String, planned: Double) {
        // Budgets are keyed by the current month's YearMonth string; the new item is appended to
        // that month's list, which is created when absent.
        val month = YearMonth.now().toString(); val data = _state.value.data
        val rows = data.budgets[month].orEmpty()
        updateData(data.copy(budgets = data.budgets + (month to rows + BudgetItem(UUID.randomUUID().toString(), name, category, planned))))
    }
    fun addGoal(name: String, amount: Double, year: Int, current: Double) {
        val data = _state.value.data
        updateData(data.copy(goals = data.goals + Goal(UUID.randomUUID().toString(), name, amount, year, current)))
    }
    fun replaceData(data: PortfolioData) = updateData(data)

    fun sync() {
        // The key is captured before launching, so a lock after this point does not cancel an
        // upload already queued.
        val currentKey = key ?: return
        viewModelScope.launch {
            syncMutex.withLock {
                _state.value = _state.value.copy(status = "Saving…")
                val result = runCatching {
                    // Data is read once the lock is held, so a queued sync uploads the newest
                    // edits rather than those current when it was called.
                    val cloudPayload = secureStore.buildCloudPayload(_state.value.data, currentKey, pendingVault.payload)
                    // The returned payload is replaced with the one sent, so pendingVault holds
                    // what was uploaded along with the new revision.
                    api.putVault(cloudPayload, _state.value.revision).copy(payload = cloudPayload)
                }
                result.onSuccess {
                    pendingVault = it
                    _state.value = _state.value.copy(revision = it.revision, status = "Saved securely")
                }.onFailure {
                    // HTTP 409 means the server revision moved on; any other failure is reported
                    // as offline. The revision stays unchanged, and the local copy was already
                    // saved by updateData.
                    val message = if (it is ApiException && it.status == 409) "Conflict: newer cloud copy exists" else "Offline: saved on this device"
                    _state.value = _state.value.copy(status = message, error = it.message)
                }
            }
        }
    }

    fun askAi(provider: String, question: String) = action {
        api.askAi(provider, question, _state.value.data).let { _state.value = _state.value.copy(aiResponse = it) }
    }
    fun loadAdmin() = action { api.adminOverview().let { _state.value = _state.value.copy(admin = it) } }
    fun adminCreateUser(email: String, name: String, isAdmin: Boolean) = action {
        val created = api.createUser(email, name, isAdmin)
        // first is the created user and second is its temporary password.
        notify("Temporary password for ${created.first.email}: ${created.second}")
        loadAdmin()
    }
    fun adminSetActive(id: String, active: Boolean) = action {
        api.setUserActive(id, active); loadAdmin()
    }
    fun adminResetPassword(id: String, email: String) = action {
        val password = api.resetUserPassword(id); notify("Temporary password for $email: $password"); loadAdmin()
    }
    fun adminRevokeSessions(id: String) = action { api.revokeSessions(id); loadAdmin() }
    fun clearMessage() { _state.value = _state.value.copy(message = null, error = null) }

    private fun loadProviders() = action { api.providerStatus().let { _state.value = _state.value.copy(providers = it) } }
    /**
     * Does nothing while locked, so edits made without a key are discarded rather than queued.
     */
    private fun updateData(data: PortfolioData) {
        val currentKey = key ?: return
        secureStore.save(data, currentKey)
        _state.value = _state.value.copy(data = data)
        sync()
    }
    private fun notify(message: String) { _state.value = _state.value.copy(message = message, error = null) }
    private fun fail(message: String) { _state.value = _state.value.copy(error = message) }
    /**
     * Clears the error when it starts and always clears loading at the end. Nested calls such as
     * loadAdmin launch their own coroutine, so their loading flag changes interleave with this
     * one.
     */
    private fun action(block: suspend () -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            runCatching { block() }.onFailure { fail(it.message ?: "Something went wrong.") }
            _state.value = _state.value.copy(loading = false)
        }
    }
}
