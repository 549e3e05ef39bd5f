package mark.via.app;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.dialog.SignatureChecker;

/**
 * Robolectric gives the app no signature: the tests begin behind the check.
 */
@Implements(SignatureChecker.class)
public class ShadowSignatureChecker {
    /**
     * An empty body lets the check pass for every context.
     */
    @Implementation
    public static void verifySignature(Context context) {
    }
}
