/*
 * Holds a key pair and a number, both public and writable, where null and -1 mean unset.
 * getPrivate and getPublic return null while keyPair is null instead of throwing.
 */
package at.lanrotia.mobsig.library.dataClasses;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

public final class SecondFactorKeyGenerationData {

    public KeyPair keyPair = null;
    public int generatedNumber = -1;

    public SecondFactorKeyGenerationData () {
    }

    public PrivateKey getPrivate() {
        if (this.keyPair == null)
            return null;
        return keyPair.getPrivate();
    }

    public PublicKey getPublic() {
        if (this.keyPair == null)
            return null;
        return this.keyPair.getPublic();
    }
}
