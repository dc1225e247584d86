package com.brinedex.brinedex_did

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/**
 * Plain vals, not const, so Java callers use BrinedexSignupKt getters.
 */
val VERIFICATION_API_KEY = "YOUR_VERIFICATION_API_KEY"
val FAILED_REQUEST = "failed"

class BrinedexSignup {
    /**
     * Opens the DID sign-in page at url for did (api_key, did and redirect_uri in its query) in a
     * browser, on the UI thread; the sign-in comes back to redirectUri. onError when there is no did
     * or nothing can open the page.
     */
    fun asyncExecute(activity: Activity, apiKey: String, did: String, redirectUri: String, url: String, onError: () -> Unit) {
        val page = Uri.parse(url).buildUpon()
            .appendQueryParameter("api_key", apiKey)
            .appendQueryParameter("did", did)
            .appendQueryParameter("redirect_uri", redirectUri)
            .build()
        activity.runOnUiThread {
            if (did.isBlank()) {
                onError()
            } else {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, page))
                } catch (e: ActivityNotFoundException) {
                    onError()
                }
            }
        }
    }
}
