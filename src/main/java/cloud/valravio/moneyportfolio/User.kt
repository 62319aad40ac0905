/*
 * Serializable user record; isAdmin decodes as false when absent from input.
 */
package cloud.valravio.moneyportfolio

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: String,
    val email: String,
    val displayName: String,
    val isAdmin: Boolean = false,
)
