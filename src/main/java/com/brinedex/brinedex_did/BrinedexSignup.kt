package com.brinedex.brinedex_did

import android.app.Activity

/**
 * Plain vals, not const, so Java callers use BrinedexSignupKt getters.
 */
val VERIFICATION_API_KEY = "YOUR_VERIFICATION_API_KEY"
val FAILED_REQUEST = "failed"

class BrinedexSignup {
    fun asyncExecute(activity: Activity, apiKey: String, did: String, redirectUri: String, url: String, onError: () -> Unit) {
        TODO()
    }
}
