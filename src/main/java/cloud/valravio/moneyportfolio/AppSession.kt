/*
 * Data holder pairing a User with a csrfToken string, both read-only.
 */
package cloud.valravio.moneyportfolio

data class AppSession(
    val user: User,
    val csrfToken: String,
)
