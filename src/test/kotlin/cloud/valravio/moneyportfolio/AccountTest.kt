/*
 * Robolectric tests of the account flow through the real UI against the stub server. They cover
 * starting with and without a usable session, sign-in errors, password reset with the token the
 * server logs, PIN validation, unlocking on a second device and reading vault payloads without the
 * DATA entry. Each test drives fields and buttons by label through the AppTest helpers. Each then
 * checks the visible text or the revision stored by the stub.
 */
package cloud.valravio.moneyportfolio

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

class AccountTest : AppTest() {
    @Test fun startWithoutSessionShowsLogin() {
        val root = launch()
        root.waitForText("Forgot password")
        // Waiting for loading to end makes sure the login screen is where the app settles, not
        // just where it starts.
        waitUntil { root.nodeWithText("Loading…") == null }
        assertNull(root.nodeWithText("PIN"))
    }

    @Test fun startWithSessionButUnreadableVaultShowsLogin() {
        openApp()
        // The stored vault is replaced with a payload holding only empty settings, so the saved
        // session's data cannot be read and the app has to fall back to login.
        server.vaults.getValue(server.userId(server.adminEmail)).payload = JsonObject(mapOf("settings" to JsonObject(emptyMap())))
        val root = launch()
        root.waitForText("Forgot password")
        waitUntil { root.nodeWithText("Loading…") == null }
    }

    @Test fun signInReachesPinSetupAndWrongPasswordShowsDetail() {
        val root = launch()
        root.signIn(password = "wrong")
        root.waitForText("Invalid email or password.")
        // Dismissing has to remove the error text before the correct sign-in is tried.
        root.click("Dismiss")
        waitUntil { root.nodeWithText("Invalid email or password.") == null }
        root.signIn()
        root.waitForText("Confirm PIN")
    }

    @Test fun forgotThenResetPasswordAndSignInWithIt() {
        val root = launch()
        root.waitForText("Forgot password")
        root.submit("Forgot password", "Email" to server.adminEmail)
        root.waitForText("If the account exists, a reset token has been sent.")
        // The stub writes the reset token at the end of its last log line, after ": ".
        val token = server.log.last().substringAfterLast(": ")
        root.submit("Reset password", "Reset token" to token, "New password" to "new-secret-7")
        root.waitForText("Your password has been reset.")
        // The old password must fail once it has been reset.
        root.signIn(password = server.adminPassword)
        root.waitForText("Invalid email or password.")
        root.signIn(password = "new-secret-7")
        root.waitForText("Confirm PIN")
    }

    @Test fun pinSetupNeedsMatchingPinsAndPutsDataToVault() {
        val root = launch()
        root.signIn()
        root.waitForText("Confirm PIN")
        // The first attempt is mismatched and the next is non-digit; only the matching digit pair
        // gets past PIN setup.
        root.submit("Save PIN", "PIN" to PIN, "Confirm PIN" to "2469")
        root.waitForText("Use matching 4–6 digit PINs.")
        root.submit("Save PIN", "PIN" to "12a4", "Confirm PIN" to "12a4")
        root.waitForText("Use matching 4–6 digit PINs.")
        root.submit("Save PIN", "PIN" to PIN, "Confirm PIN" to PIN)
        root.waitForText("Saved securely")
        // Setting up the PIN makes the first upload, giving revision 1.
        assertEquals(1, revision())
    }

    @Test fun unlockChecksPinAndOpensVaultDataOnSecondDevice() {
        val first = openApp()
        first.click("Money")
        first.submit("Set income", "Monthly income" to "5200")
        // Revision 2 is PIN setup plus the income change, so the second device reads the updated
        // data.
        waitUntil { revision() == 2 }
        val second = newDevice()
        second.signIn()
        // A wrong PIN on the new device must be refused before the right one opens the data.
        second.unlock("1111")
        second.waitForText("Incorrect PIN.")
        second.unlock()
        second.waitForText("Monthly income: 5200.00")
    }

    @Test fun unlockReadsLegacySectionsOfTheWebVersion() {
        val store = SecureStore(RuntimeEnvironment.getApplication())
        val data = PortfolioData(investments = listOf(Investment("fund", "Index fund", category = "Equity", current = 1500.0)))
        // The payload is built as usual, then the DATA entry and the format marker are removed,
        // leaving only the other sections for unlock to read.
        val legacy = store.buildCloudPayload(data, store.setPin(PIN)) - SecureStore.DATA - "native_format_version"
        store.clearAll()
        // Each value is wrapped as a JSON string, and the vault is stored at revision 3.
        server.vaults[server.userId(server.adminEmail)] = StubServer.Vault(JsonObject(legacy.mapValues { JsonPrimitive(it.value) }), 3)
        val root = launch()
        root.signIn()
        root.unlock()
        root.waitForText("Net worth: 1500.00")
        root.waitForText("Profile completeness: 25%")
    }
}
