/*
 * Serializable provider status with its model, an optional fallback model defaulting to null, and
 * a configured flag.
 */
package cloud.valravio.moneyportfolio

import kotlinx.serialization.Serializable

@Serializable
data class ProviderStatus(
    val id: String,
    val label: String,
    val model: String,
    val fallbackModel: String? = null,
    val configured: Boolean
)
