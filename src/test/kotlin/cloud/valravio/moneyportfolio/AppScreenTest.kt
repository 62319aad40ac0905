/*
 * Tests of the unlocked app: tab visibility by role, lock and sign-out, each workspace's forms,
 * and what happens to uploads when the server is gone or holds a newer copy. Changes are made with
 * save, which waits for the revision to rise, so later checks see the upload's result. Expected
 * revisions count uploads from PIN setup onward.
 */
package cloud.valravio.moneyportfolio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class AppScreenTest : AppTest() {
    @Test fun workspacesShowAdminOnlyToAdmins() {
        // Sam is created as a non-admin, to check the tab filter.
        val password = Elsewhere(server.url).run { signIn(server.adminEmail, server.adminPassword); createUser("sam@example.test") }
        val admin = openApp()
        listOf("Money" to "Payment name", "Wealth" to "Investment name", "Planning" to "Goal name",
            "Tools" to "AI portfolio assistant", "Admin" to "Create a user", "Home" to "Sync now")
            .forEach { (tab, text) -> admin.click(tab); admin.waitForText(text) }
        // A new device, so that Sam signs in and sets up a PIN with empty secure storage.
        val user = openApp("sam@example.test", password, newDevice())
        assertNotNull(user.nodeWithText("Tools"))
        assertNull(user.nodeWithText("Admin"))
    }

    @Test fun lockThenUnlockAgain() {
        val root = openApp()
        root.click("Lock")
        root.unlock()
        root.waitForText("Sync now")
    }

    @Test fun savedSessionOpensUnlockAndSignOutReachesLogin() {
        openApp()
        // A stored session makes the next launch open on the unlock screen.
        val next = launch()
        next.unlock()
        next.click("Sign out")
        next.waitForText("Forgot password")
        // After sign-out, a fresh launch has to land on login once loading ends.
        val last = launch()
        waitUntil { last.nodeWithText("Loading…") == null }
        assertNotNull(last.nodeWithText("Forgot password"))
    }

    @Test fun homeAddsUpTheDataAndSyncsNow() {
        val root = openApp()
        root.addInvestmentAndProperty()
        root.click("Money")
        root.save("Set income", "Monthly income" to "4000")
        root.click("Home")
        // Net worth is 1000 invested plus 200000 in property, which is 201000; income is not part
        // of it.
        root.waitForText("Net worth: 201000.00")
        root.waitForText("Monthly income: 4000.00")
        root.waitForText("Investments: 1, properties: 1")
        root.save("Sync now")
        // Revisions: PIN setup 1, investment 2, property 3, income 4, and this sync 5.
        root.waitForText("Saved securely (revision 5)")
    }

    @Test fun moneySetsIncomeAndAddsPaymentsAndBudgetItems() {
        val root = openApp()
        root.click("Money")
        root.save("Set income", "Monthly income" to "4500")
        root.waitForText("Income: 4500.00 a month")
        root.save("Add payment", "Payment name" to "Insurance", "Payment category" to "Protection", "Amount" to "1200", "Frequency" to "yearly")
        root.waitForText("Insurance (Protection): 1200.00 yearly")
        // "x" parses to 0.0 and is listed as planned 0.00.
        root.save("Add budget item", "Budget item" to "Groceries", "Budget category" to "Food", "Planned amount" to "x")
        root.waitForText("Groceries (Food): planned 0.00")
    }

    @Test fun wealthAddsAndDeletesInvestmentsAndProperties() {
        val root = openApp()
        root.addInvestmentAndProperty()
        root.waitForText("Index fund (Equity): 1000.00")
        root.waitForText("Flat (Residential): 200000.00")
        // Each Delete is an upload, so save waits for the next revision before checking.
        root.save("Delete")
        assertNull(root.nodeWithText("Index fund (Equity)"))
        root.save("Delete")
        assertNull(root.nodeWithText("Flat (Residential)"))
    }

    @Test fun planningGoalReachesTheVaultAndAnotherDevice() {
        val root = openApp()
        root.click("Planning")
        root.save("Add goal", "Goal name" to "House", "Target amount" to "5000000", "Target year" to "2035", "Saved so far" to "250000")
        root.waitForText("House: 5000000.00 by 2035, saved 250000.00")
        // PIN setup gives revision 1 and the goal upload gives 2.
        assertEquals(2, revision())
        val other = newDevice()
        other.signIn()
        other.unlock()
        other.waitForText("Sync now")
        other.click("Planning")
        other.waitForText("House: 5000000.00 by 2035")
    }

    @Test fun changeWithoutServerIsSavedOnTheDevice() {
        val root = openApp()
        // With the server stopped, the upload fails and the change is kept on the device.
        server.stop()
        root.click("Money")
        root.submit("Set income", "Monthly income" to "100")
        root.waitForText("Offline: saved on this device")
    }

    @Test fun staleRevisionReadsConflict() {
        val root = openApp()
        Elsewhere(server.url).run {
            signIn(server.adminEmail, server.adminPassword)
            // Another client raises the vault to revision 2, so the app's next upload, which still
            // expects 1, is stale.
            call("PUT", "/api/vault", """{"payload":{},"expectedRevision":1}""")
        }
        root.click("Money")
        root.submit("Set income", "Monthly income" to "100")
        root.waitForText("Conflict: newer cloud copy exists")
    }
}
