/*
 * Holds one payment record that kotlinx.serialization can encode and decode.
 */
package cloud.valravio.moneyportfolio

import kotlinx.serialization.Serializable

/**
 * Decoded input may leave out frequency and paidMonths, which then take their defaults.
 */
@Serializable
data class Payment(
    val id: String,
    val name: String,
    val category: String,
    val amount: Double,
    val frequency: String = "yearly",
    val paidMonths: List<Int> = emptyList()
)
