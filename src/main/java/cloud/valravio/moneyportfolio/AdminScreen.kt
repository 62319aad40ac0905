/*
 * The admin workspace. On entering composition it asks the ViewModel to load the admin overview,
 * then draws from state.admin: summary counts and AI provider status, a create-user form, one card
 * per user, the audit log and a privacy note. Every user action is sent to PortfolioViewModel by
 * user id, and its result comes back through AppUiState. The screen itself keeps only the three
 * create-form fields.
 */
package cloud.valravio.moneyportfolio

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment

/**
 * The admin overview, loaded afresh each time it is shown, and user actions; the signed-in admin's own row has
 * no actions.
 */
@Composable
internal fun AdminScreen(state: AppUiState, model: PortfolioViewModel) {
    // A Unit key runs this once each time the screen enters composition. Switching to another tab
    // and back therefore reloads, which the admin tests use to refresh session counts.
    LaunchedEffect(Unit) { model.loadAdmin() }
    // Until the overview has arrived nothing is drawn, and the form state below is not created.
    val admin = state.admin ?: return
    var email by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var isAdmin by remember { mutableStateOf(false) }
    LazyColumn {
        item {
            TitledCard("Summary") {
                Text("Users: ${admin.summary.users}, active: ${admin.summary.activeUsers}")
                Text("Active sessions: ${admin.summary.activeSessions}, vaults: ${admin.summary.vaults}")
                admin.providers.forEach { Text("${it.label} (${it.model}): ${if (it.configured) "configured" else "not configured"}") }
            }
        }
        item {
            TitledCard("Create a user") {
                TextField(email, { email = it }, "User email")
                TextField(name, { name = it }, "Display name")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = isAdmin, onCheckedChange = { isAdmin = it })
                    Text("Admin")
                }
                // The fields keep their values after the click, so pressing again sends the same
                // user again.
                Button(onClick = { model.adminCreateUser(email, name, isAdmin) }) { Text("Create user") }
            }
        }
        items(admin.users) { user ->
            TitledCard(user.email) {
                Text("${user.displayName}${if (user.isAdmin) ", admin" else ""}, ${if (user.isActive) "active" else "inactive"}")
                Text("Sessions: ${user.activeSessions}, vault revision: ${user.vaultRevision}")
                // Comparing ids keeps admins from deactivating, resetting or revoking their own
                // account here.
                if (user.id != admin.currentAdminId) {
                    // The negated flag makes this a toggle: an active user is sent false and an
                    // inactive one true.
                    TextButton(onClick = { model.adminSetActive(user.id, !user.isActive) }) { Text(if (user.isActive) "Deactivate" else "Activate") }
                    TextButton(onClick = { model.adminResetPassword(user.id, user.email) }) { Text("Reset password") }
                    TextButton(onClick = { model.adminRevokeSessions(user.id) }) { Text("Revoke sessions") }
                }
            }
        }
        item {
            TitledCard("Audit") {
                // When detail is null, let yields null and orEmpty drops the parenthesis, giving
                // lines that end like "login: success".
                admin.audit.forEach { Text("${it.createdAt} ${it.event}: ${it.outcome}${it.detail?.let { detail -> " ($detail)" }.orEmpty()}") }
            }
        }
        item { TitledCard("Privacy") { Text(admin.privacy) } }
    }
}
