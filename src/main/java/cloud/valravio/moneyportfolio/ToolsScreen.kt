/*
 * The Tools workspace: the assistant card drawn by ToolsScreenItem and a card for import and
 * export. Both file actions use activity-result launchers registered during composition. The
 * import callback parses the picked document with XlsxCodec.read and hands the whole result to
 * model.replaceData; export writes the current state.data to the chosen document.
 */
package cloud.valravio.moneyportfolio

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * The AI assistant card, with the provider (first configured one) and question state owned here, then
 * .xlsx import and Excel export through the system document picker.
 */
@Composable
internal fun ToolsScreen(state: AppUiState, model: PortfolioViewModel) {
    val resolver = LocalContext.current.contentResolver
    // Keyed on the provider list, so a new list resets the choice to the first configured
    // provider's id, or to an empty string when none is configured.
    val providerState = remember(state.providers) { mutableStateOf(state.providers.firstOrNull { it.configured }?.id.orEmpty()) }
    val questionState = remember { mutableStateOf("") }
    var importError by remember { mutableStateOf<String?>(null) }
    // A null uri means the picker was cancelled, and then nothing changes.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Any exception from parsing is caught and its message shown in red below the button.
            // A successful import clears the old error before the data is replaced.
            runCatching { XlsxCodec.read(resolver, uri) }
                .onSuccess { importError = null; model.replaceData(it) }
                .onFailure { importError = it.message }
        }
    }
    // openOutputStream may return null, and then nothing is written. use closes the stream after
    // writing.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/vnd.ms-excel")) { uri ->
        if (uri != null) resolver.openOutputStream(uri)?.use { XlsxCodec.writeXmlExcel(state.data, it) }
    }
    LazyColumn {
        item { ToolsScreenItem(state, model, providerState, questionState) }
        item {
            TitledCard("Quick Start template") {
                Button(onClick = { importer.launch(arrayOf("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) }) { Text("Import .xlsx") }
                importError?.let { Text(text = it, color = Color(0xFFB91C1C)) }
                // A suggested name only; the system picker lets the user change it.
                Button(onClick = { exporter.launch("money-portfolio.xls") }) { Text("Export to Excel") }
            }
        }
    }
}
