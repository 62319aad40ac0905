/*
 * The single wrapper over Material3's OutlinedTextField used by every form, so label, one-line
 * input and masking are set in one place.
 */
package cloud.valravio.moneyportfolio

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * The app's text field: Material3's with a plain text label; a hidden one masks what is typed.
 */
@Composable
internal fun TextField(value: String, onValueChange: (String) -> Unit, label: String, hidden: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
    )
}
