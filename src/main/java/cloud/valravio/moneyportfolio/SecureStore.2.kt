package cloud.valravio.moneyportfolio

/**
 * Masking with 0xff keeps negative bytes two-digit: -1 becomes "ff", never "-1".
 */
internal fun ByteArray.toHex(): String = joinToString("") { byte ->
    byte.toInt().and(0xff).toString(16).padStart(2, '0')
}

/**
 * Non-hex characters throw NumberFormatException; odd length parses its last digit alone.
 */
internal fun String.hexToBytes(): ByteArray = chunked(2)
    .map { it.toInt(16).toByte() }
    .toByteArray()
