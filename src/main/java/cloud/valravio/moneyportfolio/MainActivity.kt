/*
 * The entry point and the root layout. MainActivity gets a PortfolioViewModel through
 * viewModels(), which outlives configuration changes, and collects its state so that every new
 * AppUiState recomposes PortfolioApp. PortfolioApp picks the root screen from state.screen and
 * stacks the loading, message and error lines above it. TitledCard is the card every screen builds
 * on.
 */
package cloud.valravio.moneyportfolio

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {
    /**
     * Scoped to this activity; the tests read the same instance through
     * ViewModelProvider(activity).
     */
    private val model: PortfolioViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // collectAsState turns the ViewModel's state flow into Compose state, so each new
                // value recomposes the whole tree below.
                val state by model.state.collectAsState()
                PortfolioApp(state, model)
            }
        }
    }
}

/**
 * Shows the screen for state.screen, with the current message and error above it.
 */
@Composable
internal fun PortfolioApp(state: AppUiState, model: PortfolioViewModel) {
    Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
        // The loading line shows above the current screen, not in its place.
        if (state.loading) Text("Loading…")
        // Message and error can both show at once; both Dismiss buttons call the same
        // clearMessage.
        state.message?.let { Notice(it, Color(0xFF166534), model) }
        state.error?.let { Notice(it, Color(0xFFB91C1C), model) }
        // This when is exhaustive over RootScreen, so a new entry needs a screen here.
        when (state.screen) {
            RootScreen.LOGIN -> LoginScreen(model)
            RootScreen.PIN_SETUP -> PinSetupScreen(model)
            RootScreen.PIN_UNLOCK -> PinUnlockScreen(model)
            RootScreen.APP -> AppScreen(state, model)
        }
    }
}

@Composable
private fun Notice(text: String, color: Color, model: PortfolioViewModel) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text = text, color = color, modifier = Modifier.weight(1f))
        TextButton(onClick = model::clearMessage) { Text("Dismiss") }
    }
}

/**
 * A titled Card whose content is a Column, as ToolsScreenCard lays out its own.
 */
@Composable
internal fun TitledCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Vertical padding separates stacked cards in the LazyColumns.
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            content()
        }
    }
}
