package com.brinedex.brinedex_did

/**
 * Plain vals, not const, so Java callers use BrinedexSignupKt getters.
 */
val VERIFICATION_API_KEY = "YOUR_VERIFICATION_API_KEY"
val FAILED_REQUEST = "failed"
