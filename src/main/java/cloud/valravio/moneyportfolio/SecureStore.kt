/*
 * Keeps the PIN verifier, session cookie and portfolio data in encrypted shared preferences, and
 * turns portfolio data into a cloud payload map and back. One random salt feeds two separate
 * PBKDF2 runs on the PIN: one gives a hex verifier that is stored, the other gives an AES key that
 * is never stored and is handed to the caller. setPin or unlock must run first, since save, load,
 * buildCloudPayload and loadCloudData all need that key. Each stored or sent value is sealed with
 * AES-GCM as base64 IV, a colon and base64 ciphertext.
 */
package cloud.valravio.moneyportfolio

import android.content.Context
import android.util.Base64
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class SecureStore(context: Context) {
    /**
     * ignoreUnknownKeys lets stored or cloud JSON with extra fields still decode, and
     * encodeDefaults writes default-valued properties so the saved form is complete.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Names and values are both encrypted under a keystore master key, and every entry this class
     * reads or writes lives in this one preferences file.
     */
    private val preferences = EncryptedSharedPreferences.create(
        context,
        "moneyportfolio_secure",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * unlock returns null unless both entries are present, so this checks both.
     */
    fun hasPin(): Boolean = preferences.contains(PIN_HASH) && preferences.contains(PIN_SALT)

    /**
     * Assigning null removes the entry rather than storing a null string.
     */
    var cookie: String?
        get() = preferences.getString(SESSION_COOKIE, null)
        set(value) = preferences.edit {
            if (value == null) remove(SESSION_COOKIE) else putString(SESSION_COOKIE, value)
        }

    /**
     * A fresh salt on each call yields a new key, and data saved under the previous key is not
     * re-encrypted here.
     */
    fun setPin(pin: String): SecretKey {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val key = deriveKey(pin, salt)
        // Same salt but a suffixed PIN, so the stored verifier differs from the encryption key.
        val verifyHash = pinHash(pin, salt)
        preferences.edit()
            .putString(PIN_SALT, salt.toHex())
            .putString(PIN_HASH, verifyHash)
            .apply()
        return key
    }

    /**
     * Returns null when no PIN is stored or the PIN is wrong; otherwise the same PIN and stored
     * salt reproduce the key setPin returned.
     */
    fun unlock(pin: String): SecretKey? {
        val salt = preferences.getString(PIN_SALT, null)?.hexToBytes() ?: return null
        val expected = preferences.getString(PIN_HASH, null) ?: return null
        return if (MessageDigest.isEqual(expected.toByteArray(), pinHash(pin, salt).toByteArray())) {
            deriveKey(pin, salt)
        } else {
            null
        }
    }

    /**
     * Copies the verifier and salt only when both are present; if either is missing, nothing
     * changes.
     */
    fun importWebPinState(payload: Map<String, String>) {
        val hash = payload[PIN_HASH] ?: return
        val salt = payload[PIN_SALT] ?: return
        preferences.edit().putString(PIN_HASH, hash).putString(PIN_SALT, salt).apply()
    }

    /**
     * Replaces the whole stored dataset; each call encrypts with a new IV.
     */
    fun save(data: PortfolioData, key: SecretKey) {
        preferences.edit().putString(DATA, encrypt(json.encodeToString(data), key)).apply()
    }

    /**
     * With no stored data this returns a default PortfolioData; a wrong key fails GCM
     * authentication in decrypt and throws.
     */
    fun load(key: SecretKey): PortfolioData {
        val encrypted = preferences.getString(DATA, null) ?: return PortfolioData()
        return json.decodeFromString(decrypt(encrypted, key))
    }

    fun clearSession() = preferences.edit().remove(SESSION_COOKIE).apply()
    /**
     * Also removes the PIN entries, so hasPin becomes false afterwards.
     */
    fun clearAll() = preferences.edit().clear().apply()

    /**
     * Entries built here overwrite same-named keys in existing, because map plus keeps the
     * right-hand values.
     */
    fun buildCloudPayload(
        data: PortfolioData,
        key: SecretKey,
        existing: Map<String, String> = emptyMap(),
    ): Map<String, String> {
        val salt = preferences.getString(PIN_SALT, "") ?: ""
        val hash = preferences.getString(PIN_HASH, "") ?: ""
        val portfolio = buildJsonArray {
            data.investments.forEach { item ->
                add(
                    buildJsonObject {
                        put("id", item.id)
                        put("type", item.name)
                        put("owner", item.owner)
                        put("category", item.category)
                        put("value", item.current)
                        // A null year is sent as "Ongoing"; the legacy loader keeps only a 20xx
                        // year, so this reads back as null.
                        put("maturity", item.maturityYear?.toString() ?: "Ongoing")
                        // Fixed status and type values are written here; the legacy loader never
                        // reads them back.
                        put("status", "Active")
                    },
                )
            }
        }
        val payments = buildJsonArray {
            data.payments.forEach { item ->
                add(
                    buildJsonObject {
                        put("id", item.id)
                        put("type", item.name)
                        put("category", item.category)
                        put("amount", item.amount)
                        put("frequency", item.frequency)
                        put("status", "Pending")
                        // Sent as integers; on load, entries that are not integers are dropped.
                        put("months_paid", buildJsonArray { item.paidMonths.forEach { add(JsonPrimitive(it)) } })
                    },
                )
            }
        }
        val budgets = buildJsonObject {
            data.budgets.forEach { (month, items) ->
                put(
                    month,
                    buildJsonArray {
                        items.forEach { item ->
                            add(
                                buildJsonObject {
                                    put("id", item.id)
                                    put("name", item.name)
                                    put("category", item.category)
                                    put("type", "Need")
                                    put("planned", item.planned)
                                    put("actual", item.actual)
                                },
                            )
                        }
                    },
                )
            }
        }
        // Each section is encrypted separately with its own IV; the native field holds the full
        // dataset.
        return existing + mapOf(
            PIN_SALT to salt,
            PIN_HASH to hash,
            "native_format_version" to "1",
            DATA to encrypt(json.encodeToString(data), key),
            "sf_encrypted_portfolio" to encrypt(portfolio.toString(), key),
            "sf_encrypted_yearly" to encrypt(payments.toString(), key),
            "sf_encrypted_budget" to encrypt(budgets.toString(), key),
            "sf_encrypted_onboarding" to encrypt(buildJsonObject {
                // The legacy loader does not read this onboarding section, so properties, goals
                // and income come back only through the native field.
                put("data", buildJsonObject {
                    put("properties", json.encodeToJsonElement(data.properties))
                    put("goals", json.encodeToJsonElement(data.goals))
                    put("monthlyIncome", data.monthlyIncome)
                })
                put("completeness", data.profileCompleteness)
            }.toString(), key),
        )
    }

    /**
     * The native field wins when it decrypts and parses. A missing field, wrong key or bad format
     * silently falls back to the per-section fields, and the result is null if those yield nothing
     * too.
     */
    fun loadCloudData(payload: Map<String, String>, key: SecretKey): PortfolioData? {
        val native = payload[DATA]?.let { encrypted ->
            runCatching { json.decodeFromString<PortfolioData>(decrypt(encrypted, key)) }.getOrNull()
        }
        if (native != null) return native
        return loadLegacyCloudData(payload, key)
    }

    /**
     * A missing section or any decrypt or parse failure gives null, so one bad section does not
     * stop the others.
     */
    private fun loadLegacyDecoded(payload: Map<String, String>, key: SecretKey, name: String): JsonElement? {
        val encrypted = payload[name] ?: return null
        return runCatching { json.parseToJsonElement(decrypt(encrypted, key)) }.getOrNull()
    }

    // Rebuilds data from the older per-section encrypted fields.
    private fun loadLegacyCloudData(payload: Map<String, String>, key: SecretKey): PortfolioData? {
        // Entries without "type" are dropped and id falls back to the name; maturity takes the
        // first 20xx match, so "Matures 2031" gives 2031.
        val investments = loadLegacyDecoded(payload, key, "sf_encrypted_portfolio")?.jsonArray?.mapNotNull { item ->
            val obj = item.jsonObject
            val name = obj["type"]?.jsonPrimitive?.content ?: return@mapNotNull null
            Investment(
                id = obj["id"]?.jsonPrimitive?.content ?: name,
                name = name,
                owner = obj["owner"]?.jsonPrimitive?.content ?: "Self",
                category = obj["category"]?.jsonPrimitive?.content ?: "Other",
                current = obj["value"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                maturityYear = obj["maturity"]?.jsonPrimitive?.content?.let { Regex("20\\d{2}").find(it)?.value?.toIntOrNull() },
            )
        }.orEmpty()
        val payments = loadLegacyDecoded(payload, key, "sf_encrypted_yearly")?.jsonArray?.mapNotNull { item ->
            val obj = item.jsonObject
            val name = obj["type"]?.jsonPrimitive?.content ?: return@mapNotNull null
            Payment(
                id = obj["id"]?.jsonPrimitive?.content ?: name,
                name = name,
                category = obj["category"]?.jsonPrimitive?.content ?: "Investment",
                amount = obj["amount"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                frequency = obj["frequency"]?.jsonPrimitive?.content ?: "yearly",
                paidMonths = obj["months_paid"]?.jsonArray?.mapNotNull { it.jsonPrimitive.intOrNull }.orEmpty(),
            )
        }.orEmpty()
        val budgets = loadLegacyDecoded(payload, key, "sf_encrypted_budget")?.jsonObject?.mapValues { (_, items) ->
            items.jsonArray.mapNotNull { raw ->
                val obj = raw.jsonObject
                val name = obj["name"]?.jsonPrimitive?.content ?: return@mapNotNull null
                BudgetItem(
                    id = obj["id"]?.jsonPrimitive?.content ?: name,
                    name = name,
                    category = obj["category"]?.jsonPrimitive?.content ?: "Other",
                    planned = obj["planned"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    actual = obj["actual"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                )
            }
        }.orEmpty()
        // Example: investments and budgets present, payments empty, gives parts 2 and completeness
        // 50; at most 75.
        if (investments.isEmpty() && payments.isEmpty() && budgets.isEmpty()) return null
        val parts = listOf(investments.isNotEmpty(), payments.isNotEmpty(), budgets.isNotEmpty()).count { it }
        return PortfolioData(
            investments = investments,
            payments = payments,
            budgets = budgets,
            profileCompleteness = parts * 25,
        )
    }

    private fun deriveKey(pin: String, salt: ByteArray): SecretKey {
        // 100,000 PBKDF2-HMAC-SHA256 iterations with a 256-bit output give an AES-256 key;
        // clearPassword wipes the spec's copy of the PIN characters.
        val spec = PBEKeySpec(pin.toCharArray(), salt, 100_000, 256)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        spec.clearPassword()
        return SecretKeySpec(bytes, "AES")
    }

    private fun pinHash(pin: String, salt: ByteArray): String {
        // Same cost and length as deriveKey but with a different input string, so the hex result
        // can be stored without revealing the key.
        val spec = PBEKeySpec("${pin}_verify".toCharArray(), salt, 100_000, 256)
        val bits = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        spec.clearPassword()
        return bits.toHex()
    }

    private fun encrypt(value: String, key: SecretKey): String {
        // A new 12-byte random IV on each call; the same IV must never be reused with one key
        // under GCM.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // NO_WRAP keeps the output on one line, and a colon cannot appear in base64, so decrypt
        // can split on it.
        return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" +
            Base64.encodeToString(cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
    }

    private fun decrypt(value: String, key: SecretKey): String {
        // limit 2 splits on the first colon only; a value with no colon fails the require with
        // IllegalArgumentException.
        val parts = value.split(":", limit = 2)
        require(parts.size == 2) { "Invalid encrypted value" }
        // DEFAULT decoding accepts the NO_WRAP text that encrypt produced.
        val iv = Base64.decode(parts[0], Base64.DEFAULT)
        val encrypted = Base64.decode(parts[1], Base64.DEFAULT)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        return String(cipher.doFinal(encrypted))
    }

    companion object {
        /**
         * These strings serve as both preference keys and cloud payload keys, so renaming them
         * breaks reading data already stored or uploaded.
         */
        const val DATA = "native_encrypted_data"
        const val PIN_SALT = "sf_pin_salt"
        const val PIN_HASH = "sf_pin_hash"
        const val SESSION_COOKIE = "session_cookie"
    }
}

/**
 * The mask maps negative bytes into 0 to 255, so byte -1 becomes "ff", and padding makes 10 into
 * "0a".
 */
internal fun ByteArray.toHex(): String = joinToString("") { byte ->
    byte.toInt().and(0xff).toString(16).padStart(2, '0')
}

/**
 * Reverses toHex: "0aff" splits into "0a" and "ff", giving 10 and 255, and toByte wraps 255 to -1.
 */
internal fun String.hexToBytes(): ByteArray = chunked(2)
    .map { it.toInt(16).toByte() }
    .toByteArray()
