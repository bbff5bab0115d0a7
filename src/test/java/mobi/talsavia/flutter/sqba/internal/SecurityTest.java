/*
 * Signs a purchase-like JSON string with SHA1withRSA under a freshly generated RSA key pair. It
 * then checks that verifyPurchase accepts the genuine triple and rejects altered data or an empty
 * key.
 */
package mobi.talsavia.flutter.sqba.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    @Test
    public void onlyGenuineSignatureUnderKeyPasses() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // NO_WRAP keeps the Base64 on one line, and decoding with DEFAULT also accepts that form.
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"gems\",\"purchaseToken\":\"token-1\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(key, data, signature));
        // Swapping the product id keeps the signature but breaks its match to the data.
        assertFalse(Security.verifyPurchase(key, data.replace("gems", "coins"), signature));
        assertFalse(Security.verifyPurchase("", data, signature));
    }
}
