package com.zaldetor.presencia.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

/**
 * The host's stand-in for the phone's "AndroidKeyStore" JCA provider, which Robolectric lacks.
 * The device's keystore is not rebuilt here: key pairs are made by the JDK (EC secp256r1) and kept
 * in memory by alias, enough for the app's calls (generate, containsAlias, getCertificate).
 * Installed by the tests and the start example, never by main code.
 */
object AndroidKeyStoreStub {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, KeyPair>()

    /** Replaces any registered "AndroidKeyStore" provider by a fresh, empty one. */
    fun install() {
        Security.removeProvider(NAME)
        keys.clear()
        Security.addProvider(StubProvider())
    }

    class StubProvider : Provider(NAME, "1.0", "Host stand-in for the AndroidKeyStore") {
        init {
            put("KeyStore.$NAME", StoreSpi::class.java.name)
            put("KeyPairGenerator.EC", GeneratorSpi::class.java.name)
        }
    }

    /** Makes the pair with the JDK and stores it under the spec's keystore alias. */
    class GeneratorSpi : KeyPairGeneratorSpi() {
        private var alias: String? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        override fun generateKeyPair(): KeyPair {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            keys[checkNotNull(alias) { "not initialized" }] = pair
            return pair
        }
    }

    /** The public key only, as the device returns it in its self-signed certificate. */
    class StubCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) = Unit
        override fun verify(key: PublicKey?, sigProvider: String?) = Unit
        override fun toString() = "AndroidKeyStore stand-in certificate"
        override fun getPublicKey(): PublicKey = key
    }

    /** Read-only view of the generated pairs; entries come only from [GeneratorSpi]. */
    class StoreSpi : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineSize() = keys.size
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { StubCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException("keys are made by KeyPairGenerator only")
    }
}
