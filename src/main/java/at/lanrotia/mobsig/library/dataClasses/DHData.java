/*
 * Pairs a BouncyCastle KeyParameter holding a shared key with a public key in string form. Both
 * are set in the constructor, and the class has no setters to change them.
 */
package at.lanrotia.mobsig.library.dataClasses;

import org.bouncycastle.crypto.params.KeyParameter;

public class DHData {
    private KeyParameter sharedKey;
    private String publicKey;

    public DHData(KeyParameter sharedKey, String publicKey) {
        this.sharedKey = sharedKey;
        this.publicKey = publicKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public KeyParameter getSharedKey() {
        return sharedKey;
    }
}
