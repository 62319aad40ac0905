/*
 * Serializable reply whose absent fields decode as an empty payload, revision 0 and null
 * updatedAt.
 */
package cloud.valravio.moneyportfolio

import kotlinx.serialization.Serializable

@Serializable
data class VaultResponse(
    val payload: Map<String, String> = emptyMap(),
    val revision: Int = 0,
    val updatedAt: String? = null,
)
