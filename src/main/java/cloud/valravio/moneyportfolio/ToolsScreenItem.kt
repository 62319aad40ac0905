/*
 * Wraps ToolsScreenCard in a Material Card as a lazy list item, passing the caller-owned provider
 * and question state holders through unchanged.
 */
package cloud.valravio.moneyportfolio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.ToolsScreenItem(
    state: AppUiState,
    model: PortfolioViewModel,
    providerState: MutableState<String>,
    questionState: MutableState<String>
) {
    Card {
        ToolsScreenCard(state, model, providerState, questionState)
    }
}
