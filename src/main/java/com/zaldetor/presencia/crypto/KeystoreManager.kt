package com.zaldetor.presencia.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec

/** The phone's device key: an EC P-256 signing pair kept in the AndroidKeyStore under one alias. */
object KeystoreManager {
    private const val PROVIDER = "AndroidKeyStore"
    private const val ALIAS = "presencia_device_key"

    private fun keyStore(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    /** True once this phone holds its device key. */
    fun hasKey(): Boolean = keyStore().containsAlias(ALIAS)

    /** Makes the device key pair (replacing any earlier one); the private key never leaves the keystore. */
    fun generateKeyPair() {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER)
        generator.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
        )
        generator.generateKeyPair()
    }

    /** The stored public key as PEM (X.509 SubjectPublicKeyInfo, 64-char lines), or null without a key. */
    fun getPublicKeyPem(): String? {
        val publicKey = keyStore().getCertificate(ALIAS)?.publicKey ?: return null
        val body = Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP).chunked(64).joinToString("\n")
        return "-----BEGIN PUBLIC KEY-----\n$body\n-----END PUBLIC KEY-----"
    }
}
