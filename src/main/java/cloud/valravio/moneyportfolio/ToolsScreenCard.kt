/*
 * Renders the AI assistant card: a heading, then either an error line when no provider is
 * configured, or a provider label, a question field and an ask button. Provider and question text
 * live in caller-owned MutableState holders, so they outlive recomposition of this card. The
 * button passes both to model.askAi, and any non-blank aiResponse from state appears below.
 */
package cloud.valravio.moneyportfolio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ToolsScreenCard(
    state: AppUiState,
    model: PortfolioViewModel,
    providerState: MutableState<String>,
    questionState: MutableState<String>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = "AI portfolio assistant",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        if (!state.providers.any { it.configured }) {
            Text(
                text = "No AI provider is configured on the server.",
                color = Color(0xFFB91C1C)
            )
            // Returns only from the Column lambda, so the heading stays while the input controls
            // are skipped.
            return@Column
        }
        var provider by providerState
        var question by questionState
        // Falls back to the raw id when no provider matches; id "x" with no match shows "Provider:
        // x".
        Text(text = "Provider: ${state.providers.firstOrNull { it.id == provider }?.label ?: provider}")
        TextField(
            value = question,
            onValueChange = { question = it },
            label = "Ask about your portfolio"
        )
        Button(onClick = { model.askAi(provider, question) }) {
            Text("Ask AI")
        }
        if (state.aiResponse.isNotBlank()) {
            Text(
                text = state.aiResponse,
                modifier = Modifier.padding(top = 12.dp)
            )
        }
    }
}
