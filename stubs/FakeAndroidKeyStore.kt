// Stand-in for the device's AndroidKeyStore, which Robolectric lacks (see README): an in-memory JCA provider.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * In-memory stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks:
 * just enough for androidx.security MasterKey + EncryptedSharedPreferences (Tink).
 * Keys are plain AES SecretKeySpecs, so the JDK's own AES/GCM cipher can use them.
 */
class FakeAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "fake AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    /** Only load/containsAlias/getKey are called (MasterKey, Tink); the rest is never used. */
    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineIsKeyEntry(alias: String) = no()
        /**
         * Deleting entries, listing aliases and counting entries throw
         * UnsupportedOperationException here, whereas the real AndroidKeyStore supports them.
         */
        override fun engineDeleteEntry(alias: String) = no()
        override fun engineAliases() = no()
        override fun engineSize() = no()
        override fun engineIsCertificateEntry(alias: String) = no()
        override fun engineGetCertificate(alias: String) = no()
        override fun engineGetCertificateChain(alias: String) = no()
        override fun engineGetCertificateAlias(cert: Certificate) = no()
        override fun engineGetCreationDate(alias: String) = no()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = no()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = no()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = no()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = no()
    }

    class AesGenerator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(random: SecureRandom?) = no()
        override fun engineInit(keysize: Int, random: SecureRandom?) = no()
        /**
         * Keys are plain SecretKeySpecs with readable bytes that ignore the spec's purposes and
         * block modes; real AndroidKeyStore keys keep their key material hidden and enforce those
         * limits.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
                .also { keys[spec.keystoreAlias] = it }
    }

    companion object {
        val keys: MutableMap<String, SecretKey> = Collections.synchronizedMap(HashMap())
        private fun no(): Nothing = throw UnsupportedOperationException()

        /** Re-register on every test: each Robolectric sandbox has its own copy of this class and of KeyGenParameterSpec. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(FakeAndroidKeyStore())
        }
    }
}
