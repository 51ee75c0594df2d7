/*
 * Loads the CRA private key once, on the first getInstance, using double-checked locking on a
 * volatile field, then returns the same key to every caller; a failed load leaves instance null,
 * so the next call tries again.
 */
package app.crypto;

import java.security.PrivateKey;

public class PrivateKeyHolder {

    private static volatile PrivateKeyHolder instance = null;
    private final PrivateKey privateKey = loadPrivateKey();

    private PrivateKeyHolder() {
    }

    public static PrivateKeyHolder getInstance() {
        if (instance == null) {
            synchronized (PrivateKeyHolder.class) {
                if (instance == null) {
                    instance = new PrivateKeyHolder();
                }
            }
        }
        return instance;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    private PrivateKey loadPrivateKey() {
        return KeyManager.loadCraPrivateKey();
    }
}
