/*
 * Serializable bundle of the admin summary, provider statuses, users, audit records, a privacy
 * string and the current admin's id.
 */
package cloud.valravio.moneyportfolio

import kotlinx.serialization.Serializable

@Serializable
data class AdminOverview(
    val summary: AdminSummary,
    val providers: List<ProviderStatus>,
    val users: List<AdminUser>,
    val audit: List<AuditRecord>,
    val privacy: String,
    val currentAdminId: String
)
