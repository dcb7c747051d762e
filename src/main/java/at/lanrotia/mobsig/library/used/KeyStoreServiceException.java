/*
 * Checked exception built from either a string body or a Throwable cause.
 */
package at.lanrotia.mobsig.library.used;

public class KeyStoreServiceException extends Exception {

    public KeyStoreServiceException(String body) {
    }

    public KeyStoreServiceException(Throwable cause) {
    }
}
