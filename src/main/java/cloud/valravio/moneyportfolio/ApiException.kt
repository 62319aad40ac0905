/*
 * Runtime error carrying a message plus a numeric status code.
 */
package cloud.valravio.moneyportfolio

class ApiException(
    message: String,
    val status: Int,
) : RuntimeException(message)
