/*
 * Serializable holder of four counts: users, active users, active sessions and vaults.
 */
package cloud.valravio.moneyportfolio

import kotlinx.serialization.Serializable

@Serializable
data class AdminSummary(
    val users: Int,
    val activeUsers: Int,
    val activeSessions: Int,
    val vaults: Int
)
