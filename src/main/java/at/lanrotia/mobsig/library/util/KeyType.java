/*
 * Key algorithms the keystore helpers can generate: elliptic curve or RSA.
 */
package at.lanrotia.mobsig.library.util;

public enum KeyType {
    EC,
    RSA;

    private KeyType() {
    }
}
