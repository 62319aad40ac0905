/*
 * Holds one holding's id, name, owner, category, current value, yearly amount, rate and optional
 * maturity year.
 */
package cloud.valravio.moneyportfolio

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be omitted, and maturityYear stays null unless given.
 */
@Serializable
data class Investment(
    val id: String,
    val name: String,
    val owner: String = "Self",
    val category: String,
    val current: Double,
    val yearly: Double = 0.0,
    val rate: Double = 7.0,
    val maturityYear: Int? = null,
)
