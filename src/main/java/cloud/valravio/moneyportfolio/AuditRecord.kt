/*
 * One kotlinx-serializable audit entry: an event, its outcome and creation time, plus optional
 * actor and subject user ids and detail.
 */
package cloud.valravio.moneyportfolio

import kotlinx.serialization.Serializable

@Serializable
data class AuditRecord(
    val id: String,
    val event: String,
    val outcome: String,
    val actorUserId: String? = null,
    val subjectUserId: String? = null,
    val detail: String? = null,
    val createdAt: String
)
