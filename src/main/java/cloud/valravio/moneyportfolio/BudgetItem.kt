/*
 * Serializable budget entry pairing a planned amount with an actual amount, which defaults to
 * zero.
 */
package cloud.valravio.moneyportfolio

import kotlinx.serialization.Serializable

@Serializable
data class BudgetItem(val id: String, val name: String, val category: String, val planned: Double, val actual: Double = 0.0)
