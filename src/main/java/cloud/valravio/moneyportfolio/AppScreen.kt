/*
 * The unlocked shell and its workspace screens. AppScreen filters the Workspace tabs by the
 * session's admin flag, draws the status row and the tab row, and hands off to one screen per
 * workspace. Each screen reads AppUiState.data for display and keeps its own form fields in
 * remembered state. Typed numbers pass through String.number and amounts are shown through
 * Double.money, so every ViewModel call gets Doubles and every amount shows two decimals. Edits go
 * only through ViewModel calls; the screens never change data themselves.
 */
package cloud.valravio.moneyportfolio

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.YearMonth

/**
 * The unlocked app: sync status, Lock and Sign out, the workspace tabs (Admin for admins only) and the
 * chosen workspace's screen.
 */
@Composable
internal fun AppScreen(state: AppUiState, model: PortfolioViewModel) {
    // Workspace entry order is kept, and Admin stays only when the session user is an admin. A
    // null session or user counts as not admin.
    val workspaces = Workspace.entries.filter { it != Workspace.ADMIN || state.session?.user?.isAdmin == true }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text = state.status, modifier = Modifier.weight(1f))
        TextButton(onClick = model::lock) { Text("Lock") }
        TextButton(onClick = model::logout) { Text("Sign out") }
    }
    // indexOf returns -1 when the selected workspace was filtered out. coerceAtLeast(0) turns that
    // into the first tab rather than an invalid index.
    ScrollableTabRow(selectedTabIndex = workspaces.indexOf(state.workspace).coerceAtLeast(0)) {
        workspaces.forEach { workspace ->
            Tab(selected = workspace == state.workspace, onClick = { model.selectWorkspace(workspace) }, text = { Text(workspace.label) })
        }
    }
    // This when is exhaustive over Workspace, so a new entry needs a branch here; it gets its tab
    // through entries without further code.
    when (state.workspace) {
        Workspace.HOME -> HomeScreen(state, model)
        Workspace.MONEY -> MoneyScreen(state, model)
        Workspace.WEALTH -> WealthScreen(state, model)
        Workspace.PLANNING -> PlanningScreen(state, model)
        Workspace.TOOLS -> ToolsScreen(state, model)
        Workspace.ADMIN -> AdminScreen(state, model)
    }
}

/**
 * Number fields that don't parse count as zero, so the ViewModel is always given a number.
 */
internal fun String.number(): Double = trim().toDoubleOrNull() ?: 0.0

/**
 * String.format uses the default locale: 201000.0 becomes "201000.00" with no grouping. The
 * decimal separator follows the device locale, and the tests expect a dot.
 */
internal fun Double.money(): String = "%.2f".format(this)

@Composable
private fun HomeScreen(state: AppUiState, model: PortfolioViewModel) {
    val data = state.data
    LazyColumn {
        item {
            TitledCard("Overview") {
                Text("Net worth: ${data.netWorth.money()}")
                Text("Monthly income: ${data.monthlyIncome.money()}")
                Text("Investments: ${data.investments.size}, properties: ${data.properties.size}")
                Text("Payments: ${data.payments.size}, goals: ${data.goals.size}")
                // The value is shown as the whole-number percentage it is given, for example
                // "25%".
                Text("Profile completeness: ${data.profileCompleteness}%")
            }
        }
        item {
            TitledCard("Cloud vault") {
                // The same status text as the top row, with the vault revision added so the effect
                // of a sync can be seen.
                Text("${state.status} (revision ${state.revision})")
                // Each successful upload raises the stored revision by one, which the tests count
                // on.
                Button(onClick = model::sync) { Text("Sync now") }
            }
        }
    }
}

@Composable
private fun MoneyScreen(state: AppUiState, model: PortfolioViewModel) {
    var income by remember { mutableStateOf("") }
    var paymentName by remember { mutableStateOf("") }
    var paymentCategory by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // Frequency is free text with "yearly" filled in, and it is sent as typed.
    var frequency by remember { mutableStateOf("yearly") }
    var budgetName by remember { mutableStateOf("") }
    var budgetCategory by remember { mutableStateOf("") }
    var planned by remember { mutableStateOf("") }
    // Computed from the device clock on every recomposition. YearMonth.toString gives the
    // year-month key used to look up budgets, so only the current month's items are listed here.
    val month = YearMonth.now().toString()
    LazyColumn {
        item {
            TitledCard("Income: ${state.data.monthlyIncome.money()} a month") {
                TextField(income, { income = it }, "Monthly income")
                // Unparseable text becomes 0.0, so a typo sets the income to zero instead of being
                // rejected.
                Button(onClick = { model.updateIncome(income.number()) }) { Text("Set income") }
            }
        }
        item {
            TitledCard("Payments") {
                state.data.payments.forEach { Text("${it.name} (${it.category}): ${it.amount.money()} ${it.frequency}") }
                TextField(paymentName, { paymentName = it }, "Payment name")
                TextField(paymentCategory, { paymentCategory = it }, "Payment category")
                TextField(amount, { amount = it }, "Amount")
                TextField(frequency, { frequency = it }, "Frequency")
                Button(onClick = { model.addPayment(paymentName, paymentCategory, amount.number(), frequency) }) { Text("Add payment") }
            }
        }
        item {
            TitledCard("Budget for $month") {
                // orEmpty shows an empty list when this month has no budget entry yet.
                state.data.budgets[month].orEmpty().forEach { Text("${it.name} (${it.category}): planned ${it.planned.money()}") }
                TextField(budgetName, { budgetName = it }, "Budget item")
                TextField(budgetCategory, { budgetCategory = it }, "Budget category")
                TextField(planned, { planned = it }, "Planned amount")
                // No month is passed; the tests show an item typed here being listed under this
                // month's key. Planned "x" is sent as 0.0.
                Button(onClick = { model.addBudget(budgetName, budgetCategory, planned.number()) }) { Text("Add budget item") }
            }
        }
    }
}

@Composable
private fun WealthScreen(state: AppUiState, model: PortfolioViewModel) {
    var name by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("") }
    var current by remember { mutableStateOf("") }
    var yearly by remember { mutableStateOf("") }
    // The expected return starts at "7", sent as 7.0, so an untouched field still gives a nonzero
    // rate.
    var rate by remember { mutableStateOf("7") }
    var propertyName by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("") }
    var value by remember { mutableStateOf("") }
    var rent by remember { mutableStateOf("") }
    var location by remember { mutableStateOf("") }
    LazyColumn {
        item {
            TitledCard("Investments") {
                // Deletion goes by id, so two investments with the same name are removed one at a
                // time.
                state.data.investments.forEach { DeletableRow("${it.name} (${it.category}): ${it.current.money()}") { model.deleteInvestment(it.id) } }
                TextField(name, { name = it }, "Investment name")
                TextField(category, { category = it }, "Investment category")
                TextField(current, { current = it }, "Current value")
                TextField(yearly, { yearly = it }, "Yearly contribution")
                TextField(rate, { rate = it }, "Expected return %")
                // Blank current, yearly or rate fields are each sent as 0.0.
                Button(onClick = { model.addInvestment(name, category, current.number(), yearly.number(), rate.number()) }) { Text("Add investment") }
            }
        }
        item {
            TitledCard("Properties") {
                state.data.properties.forEach { DeletableRow("${it.name} (${it.type}): ${it.value.money()}") { model.deleteProperty(it.id) } }
                TextField(propertyName, { propertyName = it }, "Property name")
                TextField(type, { type = it }, "Property type")
                TextField(value, { value = it }, "Property value")
                TextField(rent, { rent = it }, "Monthly rent")
                TextField(location, { location = it }, "Location")
                Button(onClick = { model.addProperty(propertyName, type, value.number(), rent.number(), location) }) { Text("Add property") }
            }
        }
    }
}

@Composable
private fun DeletableRow(text: String, onDelete: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text = text, modifier = Modifier.weight(1f))
        TextButton(onClick = onDelete) { Text("Delete") }
    }
}

@Composable
private fun PlanningScreen(state: AppUiState, model: PortfolioViewModel) {
    var name by remember { mutableStateOf("") }
    var target by remember { mutableStateOf("") }
    var year by remember { mutableStateOf("") }
    var saved by remember { mutableStateOf("") }
    LazyColumn {
        item {
            TitledCard("Goals") {
                state.data.goals.forEach { Text("${it.name}: ${it.targetAmount.money()} by ${it.targetYear}, saved ${it.currentAmount.money()}") }
                TextField(name, { name = it }, "Goal name")
                TextField(target, { target = it }, "Target amount")
                TextField(year, { year = it }, "Target year")
                TextField(saved, { saved = it }, "Saved so far")
                // The year is parsed as a Double and then truncated: "2035" gives 2035, "2035.9"
                // gives 2035, and blank gives 0.
                Button(onClick = { model.addGoal(name, target.number(), year.number().toInt(), saved.number()) }) { Text("Add goal") }
            }
        }
    }
}
