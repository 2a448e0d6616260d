/*
 * Lists enrollment stages from credential entry to approval, plus an error state.
 */
package com.zaldetor.presencia.ui.screens

enum class EnrollStep {
    INPUT_CREDENTIALS,
    SCAN_QR_CAMERA,
    GENERATING_KEYSTORE,
    WAITING_RH_APPROVAL,
    APPROVED_SUCCESS,
    ERROR
}
