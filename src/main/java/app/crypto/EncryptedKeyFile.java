/*
 * Writes a private key to a file as PEM-encoded, password-encrypted PKCS#8 under AES-256-CBC, and
 * reads such a file back into a PrivateKey, both through Bouncy Castle's OpenSSL helpers and the
 * JCA provider named at construction. A file written by writeEncryptedKey can be read by
 * readEncryptedKey given the same password and provider. Checked exceptions in both directions
 * reach the caller unchanged through sneakyThrow, without a throws clause.
 */
package app.crypto;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.security.PrivateKey;
import java.security.SecureRandom;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import app.reader.AppLogger;

public class EncryptedKeyFile {
    /**
     * JCA provider name given to every builder and converter below; it must be registered with
     * java.security.Security, or building fails.
     */
    private final String provider;

    public EncryptedKeyFile(String provider) {
        this.provider = provider;
    }

    public void writeEncryptedKey(PrivateKey privateKey, String password, String filePath) {
        OutputEncryptor encryptor;
        try {
            // The fresh SecureRandom supplies the salt and IV, so writing the same key twice with
            // one password gives different files.
            encryptor = new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC)
                    .setProvider(provider)
                    .setRandom(new SecureRandom())
                    .setPassword(password.toCharArray())
                    .build();
        } catch (OperatorCreationException e) {
            throw sneakyThrow(e);
        }
        // FileWriter truncates any existing file at filePath, and try-with-resources closes the
        // PEM writer first, flushing it into the file writer before that closes.
        try (Writer writer = new FileWriter(filePath);
             JcaPEMWriter jcaPEMWriter = new JcaPEMWriter(writer)) {
            jcaPEMWriter.writeObject(new JcaPKCS8Generator(privateKey, encryptor));
        } catch (IOException e) {
            AppLogger.logError("An error occurred while writing Private key. " + e.getMessage());
            throw sneakyThrow(e);
        }
    }

    public PrivateKey readEncryptedKey(String password, String filePath) {
        try (Reader keyReader = new FileReader(filePath);
             PEMParser parser = new PEMParser(keyReader)) {
            // The cast assumes the first PEM object is an encrypted PKCS#8 block; another type
            // throws ClassCastException, and a file with no PEM object yields null and a
            // NullPointerException at decryption.
            PKCS8EncryptedPrivateKeyInfo info = (PKCS8EncryptedPrivateKeyInfo) parser.readObject();
            InputDecryptorProvider decryptor = new JceOpenSSLPKCS8DecryptorProviderBuilder()
                    .setProvider(provider)
                    .build(password.toCharArray());
            return new JcaPEMKeyConverter()
                    .setProvider(provider)
                    .getPrivateKey(info.decryptPrivateKeyInfo(decryptor));
        } catch (Throwable e) {
            // Every failure is rethrown as is, including the PKCSException that decryption raises
            // for a wrong password, which callers can test with instanceof.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes the cast a no-op, so the original exception is thrown; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e) to end a path.
        throw (T) thrown;
    }
}
