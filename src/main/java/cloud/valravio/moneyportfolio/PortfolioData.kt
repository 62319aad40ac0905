/*
 * Holds a serializable portfolio snapshot; every property has a default, so fields missing from
 * input decode as empty or zero.
 */
package cloud.valravio.moneyportfolio

import kotlinx.serialization.Serializable

@Serializable
data class PortfolioData(
    val investments: List<Investment> = emptyList(),
    val properties: List<PropertyAsset> = emptyList(),
    val payments: List<Payment> = emptyList(),
    val budgets: Map<String, List<BudgetItem>> = emptyMap(),
    val goals: List<Goal> = emptyList(),
    val monthlyIncome: Double = 0.0,
    val profileCompleteness: Int = 0
) {
    /**
     * Recomputed on each read and not serialized: investments' current values plus property
     * values, ignoring payments, budgets and goals; both lists empty gives 0.0.
     */
    val netWorth: Double get() = investments.sumOf { it.current } + properties.sumOf { it.value }
}
