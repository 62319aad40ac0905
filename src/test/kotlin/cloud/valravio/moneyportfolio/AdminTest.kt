/*
 * Tests of the admin workspace against the stub server. Users are created, signed in and checked
 * through Elsewhere, a plain HTTP client, while the app's Admin tab performs the actions. HTTP
 * codes 200, 401 and 403 show the server's verdict on each sign-in, and UI text shows what the
 * overview reports.
 */
package cloud.valravio.moneyportfolio

import androidx.compose.ui.platform.ViewRootForTest
import org.junit.Assert.assertEquals
import org.junit.Test

private const val USER = "ann@example.test"

class AdminTest : AppTest() {
    /** The admin's app on the Admin workspace, after a user was created elsewhere; returns that user's password. */
    private fun adminWithUser(): Pair<ViewRootForTest, String> {
        // The user is created over HTTP before the app starts, so the app's first admin load
        // already lists it.
        val password = Elsewhere(server.url).run { signIn(server.adminEmail, server.adminPassword); createUser(USER) }
        val root = openApp()
        root.click("Admin")
        root.waitForText(USER)
        return root to password
    }

    /**
     * The temporary password is whatever follows the last ": " of that line.
     */
    private fun ViewRootForTest.temporaryPassword() = waitForText("Temporary password for $USER: ").text().substringAfterLast(": ")

    @Test fun overviewListsUsersAndAuditRecords() {
        val root = openApp()
        root.click("Admin")
        root.waitForText("Users: 1, active: 1")
        root.waitForText("Administrator, admin, active")
        root.waitForText("login: success")
        root.waitForText("the server keeps only ciphertext")
    }

    @Test fun createdUserSignsInWithTheTemporaryPassword() {
        val root = openApp()
        root.click("Admin")
        root.waitForText("Create a user")
        root.submit("Create user", "User email" to USER, "Display name" to "Ann")
        val password = root.temporaryPassword()
        root.waitForText("Users: 2, active: 2")
        // 200 means the server accepted the temporary password.
        assertEquals(200, Elsewhere(server.url).signIn(USER, password))
    }

    @Test fun deactivatedUserCannotSignInUntilActivated() {
        val (root, password) = adminWithUser()
        root.click("Deactivate")
        root.waitForText("Test user, inactive")
        // A deactivated account is refused with 403, which is distinct from the 401 for a wrong
        // password.
        assertEquals(403, Elsewhere(server.url).signIn(USER, password))
        root.click("Activate")
        root.waitForText("Test user, active")
        assertEquals(200, Elsewhere(server.url).signIn(USER, password))
    }

    @Test fun resetPasswordGivesANewTemporaryOne() {
        val (root, old) = adminWithUser()
        root.click("Reset password")
        val password = root.temporaryPassword()
        // After the reset, the earlier temporary password gets 401.
        assertEquals(401, Elsewhere(server.url).signIn(USER, old))
        assertEquals(200, Elsewhere(server.url).signIn(USER, password))
    }

    @Test fun revokedSessionsAreRefused() {
        val (root, password) = adminWithUser()
        val user = Elsewhere(server.url).apply { signIn(USER, password) }
        assertEquals(200, user.call("GET", "/api/auth/me").first)
        root.click("Home")
        // Leaving the tab and returning re-runs the admin load, so the new session shows up in the
        // count.
        root.click("Admin")
        root.waitForText("Sessions: 1, vault revision: 0")
        root.click("Revoke sessions")
        root.waitForText("Sessions: 0, vault revision: 0")
        // Revoking must invalidate the session the other client already holds.
        assertEquals(401, user.call("GET", "/api/auth/me").first)
    }
}
