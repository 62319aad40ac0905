/*
 * Serializable record of one property holding; rent, location and heritage have defaults, so
 * serialized input may omit them.
 */
package cloud.valravio.moneyportfolio

import kotlinx.serialization.Serializable

@Serializable
data class PropertyAsset(
    val id: String,
    val name: String,
    val type: String,
    val value: Double,
    val rentMonthly: Double = 0.0,
    val location: String = "",
    val heritage: Boolean = false
)
