/*
 * verifyPurchase decodes the Base64 X.509 RSA public key and checks the UTF-8 bytes of signedData
 * with SHA1withRSA against the Base64-decoded signature. It returns true only when that check
 * passes.
 */
package mobi.talsavia.flutter.sqba.internal;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed with the app's Play licence key.
 */
public final class Security {
    private static final String TAG = Security.class.getSimpleName();

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Null or empty inputs fail here, before any Base64 or key parsing is tried.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data");
            return false;
        }
        try {
            byte[] key = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Purchase verification failed", e);
            return false;
        }
    }
}
