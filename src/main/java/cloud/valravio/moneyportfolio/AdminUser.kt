/*
 * Serializable account record for admin views, with session count and vault revision.
 */
package cloud.valravio.moneyportfolio

import kotlinx.serialization.Serializable

@Serializable
data class AdminUser(
    val id: String,
    val email: String,
    val displayName: String,
    val isAdmin: Boolean,
    val isActive: Boolean,
    val createdAt: String,
    val lastSeenAt: String? = null,
    val activeSessions: Int,
    val vaultRevision: Int,
    val vaultUpdatedAt: String? = null,
)
