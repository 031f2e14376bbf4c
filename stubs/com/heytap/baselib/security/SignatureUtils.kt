// Stand-in for the outside security library's signature check.
package com.heytap.baselib.security

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

class SignatureUtils private constructor() {

    object Holder {
        val instance = SignatureUtils()
    }

    /**
     * Checks a SHA256withRSA signature over data with a Base64 X.509 public key. Any failure is
     * false.
     */
    fun verify(data: ByteArray, sign: ByteArray, publicKey: String): Boolean = try {
        val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)))
        Signature.getInstance("SHA256withRSA").run {
            initVerify(key)
            update(data)
            verify(sign)
        }
    } catch (e: Exception) {
        false
    }
}
