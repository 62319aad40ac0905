/*
 * The screens before unlock: signing in, asking for or using a password reset token, creating a
 * PIN and unlocking with it. Each screen keeps what the user types in remembered Compose state and
 * passes it unchanged to PortfolioViewModel when a button is pressed. None of them check their
 * input, so rules such as matching PINs are enforced by the ViewModel calls, which report failures
 * through the app's error line.
 */
package cloud.valravio.moneyportfolio

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
internal fun LoginScreen(model: PortfolioViewModel) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    LazyColumn {
        item {
            TitledCard("Sign in") {
                TextField(email, { email = it }, "Email")
                TextField(password, { password = it }, "Password", hidden = true)
                Button(onClick = { model.login(email, password) }) { Text("Sign in") }
                // The reset request takes its address from the sign-in Email field, so the user
                // has to type it there first.
                TextButton(onClick = { model.forgotPassword(email) }) { Text("Forgot password") }
            }
        }
        item {
            TitledCard("Reset password") {
                TextField(token, { token = it }, "Reset token")
                TextField(newPassword, { newPassword = it }, "New password", hidden = true)
                // The reset card works on its own, apart from the sign-in card; the tests still
                // sign in afterwards, with the new password.
                Button(onClick = { model.resetPassword(token, newPassword) }) { Text("Reset password") }
            }
        }
    }
}

@Composable
internal fun PinSetupScreen(model: PortfolioViewModel) {
    var pin by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    LazyColumn {
        item {
            TitledCard("Set up your PIN") {
                TextField(pin, { pin = it }, "PIN", hidden = true)
                TextField(confirmation, { confirmation = it }, "Confirm PIN", hidden = true)
                // Both entries are sent as typed; mismatched or non-digit PINs come back as an
                // error, as the account tests show.
                Button(onClick = { model.setupPin(pin, confirmation) }) { Text("Save PIN") }
            }
        }
    }
}

@Composable
internal fun PinUnlockScreen(model: PortfolioViewModel) {
    var pin by remember { mutableStateOf("") }
    LazyColumn {
        item {
            TitledCard("Unlock with your PIN") {
                TextField(pin, { pin = it }, "PIN", hidden = true)
                // Only the typed PIN is sent; a wrong one is answered with an error while this
                // screen stays up.
                Button(onClick = { model.unlock(pin) }) { Text("Unlock") }
            }
        }
    }
}
