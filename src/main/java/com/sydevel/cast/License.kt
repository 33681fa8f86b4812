/*
 * Decides whether a proof byte string unlocks the pro tier. It must have the three-part dotted
 * shape, its middle part must decode to a product line, and its last part must be a valid
 * SHA256withRSA signature over that decoded payload. Bad base64, a bad key, or a missing or
 * malformed asset all yield false instead of throwing.
 */
package com.sydevel.cast

import android.content.Context
import android.util.Base64
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONException
import org.json.JSONObject

// A license is a payload and a signature over it, both base64, checked against
// the RSA public key bundled in the APK.
object License {
    private val pattern = Regex("""AIMFLOW1\.[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+""")
    private val product = Regex("""SydeVel Pro lifetime [0-9a-f-]{36}""")

    fun isPro(context: Context, proof: ByteArray): Boolean {
        val value = String(proof, Charsets.US_ASCII)
        // The shape check comes first because neither character class allows a dot, so split
        // always yields exactly three parts and parts[1] and parts[2] are always in range.
        if (!pattern.matches(value)) return false
        val parts = value.split('.')
        return try {
            val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP)
            // The payload must name the product before its signature is checked.
            if (!product.matches(String(payload, Charsets.US_ASCII))) return false
            val document = context.assets.open("sydevel-license-public.json").bufferedReader().use { it.readText() }
            // The key is rebuilt from the asset on every call. A malformed spki value fails in
            // Base64.decode or generatePublic, and both failures are caught below as false.
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(JSONObject(document).getString("spki"), Base64.DEFAULT)))
            Signature.getInstance("SHA256withRSA").run {
                initVerify(key)
                update(payload)
                // verify returns false for a signature that does not match, and that value becomes
                // the result of the try.
                verify(Base64.decode(parts[2], Base64.URL_SAFE or Base64.NO_WRAP))
            }
        } catch (_: GeneralSecurityException) {
            false
        } catch (_: IllegalArgumentException) {
            false
        } catch (_: IOException) {
            false
        } catch (_: JSONException) {
            false
        }
    }
}
