package com.zaldetor.presencia.ui.screens

import androidx.compose.runtime.MutableState

import com.zaldetor.presencia.crypto.KeystoreManager

/** Generates the key pair and stores its public key as PEM, or "" when unavailable. */
internal suspend fun generatePublicKeyPem(publicKeyPem: MutableState<String>) {
    // Generate first, because the PEM read below comes from the stored key.
    KeystoreManager.generateKeyPair()
    publicKeyPem.value = KeystoreManager.getPublicKeyPem() ?: ""
}
