/*
 * Manages the keys of an RSA/AES exchange: a locally generated 4096-bit RSA pair whose private
 * half is stored encrypted and public half as PEM, a peer GW public key received as Base64 and
 * saved, RSA-OAEP wrapping and unwrapping of AES session keys, and AES-CBC encryption of UTF-8
 * strings to Base64. Each file location is picked by localPaths, either a fixed absolute directory
 * or a bare name resolved against the working directory. The CRA pair must exist before
 * decryptSessionKey runs, and the GW key must be saved before encryptSessionKey. AES-CMAC and
 * backup of the CRA files are also offered here.
 */
package app.crypto;

import com.lormeza.cisa.card.Start;

import app.reader.HexUtil;

import app.reader.AppLogger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.util.io.pem.PemReader;

public class KeyManager {

    private static final String RSA_ALGORITHM = "RSA";
    private static final String AES_ALGORITHM = "AES";
    private static final String AES_CBC_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String RSA_OAEP_TRANSFORMATION = "RSA/ECB/OAEPPadding";
    private static final String PROVIDER_NAME = "BC";
    private static final String CRA_PUB_KEY_FILE = "cra_pub_key.pem";
    private static final String CRA_PRIV_KEY_FILE = "cra_priv_key.pem";
    private static final String GW_PUB_KEY_FILE = "gw_pub_key.pem";
    /**
     * Absolute locations used when localPaths is true; otherwise the bare *_FILE names are used,
     * so both modes share the same three file names.
     */
    private static final String CRA_PUB_KEY_PATH = "/Applications/ReaderApp.app/Contents/app/" + CRA_PUB_KEY_FILE;
    private static final String CRA_PRIV_KEY_PATH = "/Applications/ReaderApp.app/Contents/app/" + CRA_PRIV_KEY_FILE;
    private static final String GW_PUB_KEY_PATH = "/Applications/ReaderApp.app/Contents/app/" + GW_PUB_KEY_FILE;

    /**
     * Copied from Start.isMac once at class initialization; it is not final, so code in this
     * package can change it, and every path choice reads it at call time.
     */
    static boolean localPaths = Start.isMac;

    /**
     * Overwrites any existing CRA files, so backupKeyFiles must run first if the old pair is to be
     * kept. The private key is encrypted with getKeyPassword(), so loading later needs the same
     * password.
     */
    public static void generateCraKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(RSA_ALGORITHM, PROVIDER_NAME);
        // Session keys wrapped for this pair arrive as one 512-byte RSA block, which is 684 Base64
        // characters.
        keyPairGen.initialize(4096);
        KeyPair keyPair = keyPairGen.generateKeyPair();
        PrivateKey privKey = keyPair.getPrivate();
        PublicKey pubKey = keyPair.getPublic();
        EncryptedKeyFile encryptedKeyFile = new EncryptedKeyFile(PROVIDER_NAME);
        PemKeyFile pemKeyFile = new PemKeyFile(pubKey, "PUBLIC KEY");
        if (localPaths) {
            encryptedKeyFile.writeEncryptedKey(privKey, getKeyPassword(), CRA_PRIV_KEY_PATH);
            pemKeyFile.writePemFile(CRA_PUB_KEY_PATH);
        } else {
            encryptedKeyFile.writeEncryptedKey(privKey, getKeyPassword(), CRA_PRIV_KEY_FILE);
            pemKeyFile.writePemFile(CRA_PUB_KEY_FILE);
        }

        AppLogger.logInfo("CRA key pair successfully generated and saved");
    }

    public static boolean craKeyFilesExist() {

        File pubKeyFile;
        File privKeyFile;

        if (localPaths) {
            pubKeyFile = new File(CRA_PUB_KEY_PATH);
            privKeyFile = new File(CRA_PRIV_KEY_PATH);
        } else {
            pubKeyFile = new File(CRA_PUB_KEY_FILE);
            privKeyFile = new File(CRA_PRIV_KEY_FILE);
        }
        // True only when both files exist; either one missing gives false.
        return pubKeyFile.exists() && privKeyFile.exists();
    }

    public static boolean gwKeyFileExists() {
        File gwPubKeyFile;

        if (localPaths) {
            gwPubKeyFile = new File(GW_PUB_KEY_PATH);
        } else {
            gwPubKeyFile = new File(GW_PUB_KEY_FILE);
        }
        return gwPubKeyFile.exists();
    }

    /**
     * Returns the entire PEM file, header lines included, Base64-encoded again rather than the DER
     * key bytes; saveGwPublicKey expects the peer's key in this same form.
     */
    public static String readCraPublicKeyBase64() throws IOException {
        String pathToKeyFile;
        pathToKeyFile = localPaths ? CRA_PUB_KEY_PATH : CRA_PUB_KEY_FILE;
        try (InputStream inputStream = Files.newInputStream(Paths.get(pathToKeyFile))) {
            byte[] pubKeyBytes = inputStream.readAllBytes();
            return Base64.getEncoder().encodeToString(pubKeyBytes);
        }
    }

    /**
     * Reread from disk on each call, so encryptSessionKey uses the most recently saved GW key; a
     * missing file is rethrown, and a file with no PEM object gives a NullPointerException at
     * getContent.
     */
    public static RSAPublicKey loadGwPublicKey() {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
            String pathToKeyFile = localPaths ? GW_PUB_KEY_PATH : GW_PUB_KEY_FILE;
            try (FileReader fileReader = new FileReader(pathToKeyFile);
                 PemReader pemReader = new PemReader(fileReader)) {
                byte[] keyBytes = pemReader.readPemObject().getContent();
                return (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static String encryptSessionKey(Key aesSessionKey) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The transformation names no digest, so OAEP uses the selected provider's default
        // parameters, and both ends must agree on them.
        Cipher cipher = Cipher.getInstance(RSA_OAEP_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, loadGwPublicKey());
        // A 128-bit key from generateAesKey encodes to 16 bytes, well inside one RSA-OAEP block.
        byte[] encryptedSessionKey = cipher.doFinal(aesSessionKey.getEncoded());
        return Base64.getEncoder().encodeToString(encryptedSessionKey);
    }

    public static Key decryptSessionKey(String encodedEncryptedBytes) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, PKCSException {
        Cipher cipher = Cipher.getInstance(RSA_OAEP_TRANSFORMATION);
        // PrivateKeyHolder loads and decrypts the CRA private key on first use and returns the
        // cached key afterwards.
        cipher.init(Cipher.DECRYPT_MODE, PrivateKeyHolder.getInstance().getPrivateKey());
        byte[] decryptedSessionKey = cipher.doFinal(Base64.getDecoder().decode(encodedEncryptedBytes));
        return new SecretKeySpec(decryptedSessionKey, AES_CBC_TRANSFORMATION);
    }

    /**
     * The argument is Base64 of a whole PEM text, as readCraPublicKeyBase64 produces; invalid
     * Base64 throws IllegalArgumentException before any file is touched, and a valid one replaces
     * the earlier GW key file byte for byte.
     */
    public static void saveGwPublicKey(String gwKeyPemBase64) {

        byte[] gwKeyBytes = Base64.getDecoder().decode(gwKeyPemBase64.getBytes(StandardCharsets.UTF_8));
        String pathToKeyFile = localPaths ? GW_PUB_KEY_PATH : GW_PUB_KEY_FILE;
        try {
            Files.write(Paths.get(pathToKeyFile), gwKeyBytes);
            AppLogger.logInfo("GW public key saved");
        } catch (IOException e) {
            AppLogger.logError("An error occurred while saving GW public key." + e.getMessage());
            throw sneakyThrow(e);
        }
    }


    /**
     * PKCS#5 padding extends the UTF-8 bytes to the next multiple of 16: the 5-byte "hello"
     * becomes 16 ciphertext bytes, which Base64 renders as 24 characters.
     */
    public static String encryptAes(Key key, String dataToEncrypt) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(AES_CBC_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, createZeroIv());
        byte[] encryptedBytes = cipher.doFinal(dataToEncrypt.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encryptedBytes);
    }

    /**
     * Inverse of encryptAes with the same key and createZeroIv; input whose decoded length is not
     * a multiple of 16 throws IllegalBlockSizeException, and a wrong key usually ends in
     * BadPaddingException.
     */
    public static String decryptAes(Key key, String encoded) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(AES_CBC_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, createZeroIv());
        byte[] decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encoded));
        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }

    // All-zero IV shared by both sides of the AES exchange
    public static IvParameterSpec createZeroIv() {
        // 16 bytes matches the AES block size, which CBC requires for its IV length.
        byte[] iv = new byte[16];
        return new IvParameterSpec(iv);
    }

    public static Key generateAesKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // 128-bit keys, so encryptSessionKey wraps exactly 16 bytes.
        keyGenerator.init(128);
        return keyGenerator.generateKey();
    }

    public static void backupKeyFiles() {
        // Does nothing unless both CRA files exist; then the private file, then the public one, is
        // each copied and rotated through HexUtil.
        if (craKeyFilesExist()) {
            AppLogger.logInfo("Creating a backup of key files");
            String pathToKeyFile;
            pathToKeyFile = localPaths ? CRA_PRIV_KEY_PATH : CRA_PRIV_KEY_FILE;
            HexUtil.copyToBackup(pathToKeyFile);
            HexUtil.rotateBackup(pathToKeyFile);
            pathToKeyFile = localPaths ? CRA_PUB_KEY_PATH : CRA_PUB_KEY_FILE;
            HexUtil.copyToBackup(pathToKeyFile);
            HexUtil.rotateBackup(pathToKeyFile);
        }
    }

    public static byte[] cmac(byte[] key, byte[] input) {
        // The 128-bit tag gives getMacSize() of 16, so the result is always 16 bytes; the key must
        // be 16, 24 or 32 bytes long or init throws.
        Mac cmac = new CMac(AESEngine.newInstance(), 128);
        cmac.init(new KeyParameter(key));
        cmac.update(input, 0, input.length);

        byte[] out = new byte[cmac.getMacSize()];
        cmac.doFinal(out, 0);
        return out;
    }

    /**
     * Reached from PrivateKeyHolder, so the file is read only until one load succeeds.
     */
    protected static PrivateKey loadCraPrivateKey() {
        try {
            String pathToKeyFile = localPaths ? CRA_PRIV_KEY_PATH : CRA_PRIV_KEY_FILE;
            EncryptedKeyFile encryptedKeyFile = new EncryptedKeyFile(PROVIDER_NAME);
            return encryptedKeyFile.readEncryptedKey(getKeyPassword(), pathToKeyFile);
        } catch (Exception e) {
            // readEncryptedKey throws PKCSException undeclared
            if (e instanceof PKCSException) {
                AppLogger.logError("Unable to decrypt private key - " + e.getMessage());
            }
            // Other failures, such as a missing file, propagate unchanged without being logged.
            throw sneakyThrow(e);
        }
    }

    /**
     * Rebuilt on every call from Start.passwordPrefix and HexUtil's suffix; generation and loading
     * both use it, so a change to either part leaves existing private key files unreadable.
     */
    private static String getKeyPassword() {
        return Start.passwordPrefix + HexUtil.getKeyPasswordSuffix();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
