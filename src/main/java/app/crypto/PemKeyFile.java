/*
 * Wraps one key's encoded bytes under a caller-given PEM label and writes them as a PEM file, as
 * KeyManager does for the CRA public key.
 */
package app.crypto;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.security.Key;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class PemKeyFile {
    private final PemObject pemObject;

    public PemKeyFile(Key key, String type) {
        this.pemObject = new PemObject(type, key.getEncoded());
    }

    public void writePemFile(String pemFilePath) {
        // Overwrites any existing file and encodes the text with the platform default charset;
        // closing the PemWriter closes the whole stream chain.
        try (PemWriter pemWriter = new PemWriter(new OutputStreamWriter(new FileOutputStream(pemFilePath)))) {
            pemWriter.writeObject(pemObject);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
