/*
 * Serializable goal holding a target amount and year, with the current amount defaulting to zero
 * and inflation to 6.0.
 */
package cloud.valravio.moneyportfolio

import kotlinx.serialization.Serializable

@Serializable
data class Goal(val id: String, val name: String, val targetAmount: Double, val targetYear: Int, val currentAmount: Double = 0.0, val inflation: Double = 6.0)
