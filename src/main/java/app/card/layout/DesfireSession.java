package app.card.layout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import app.crypto.KeyManager;
import app.reader.HexUtil;
import desfire.ApplicationNotFoundException;
import desfire.AuthenticationException;
import lombok.SneakyThrows;

/**
 * DESFire EV2 secure messaging over a CardChannel. Every file command carries a MAC over the
 * command counter and transaction id, and each checked response advances the counter. All calls
 * other than select and authenticate need authenticate first, because transactionId and the
 * session keys are null until then.
 */
public class DesfireSession {

	// Log into system, select required DESFire application before executing
	// non-authentication commands, e.g. ReadData
	// Log into application using authenticate. All file-specific DESFire
	// commands in the
	// authenticated sections use AES encryption

	private final CardChannel channel;

	// APDU constants
	private static final byte SELECT_APPLICATION_CMD = (byte) 0x5A;
	private static final byte ISO_SELECT_CMD = (byte) 0xA4;
	private static final byte AUTHENTICATE_FIRST_CMD = (byte) 0x71;
	private static final byte AUTHENTICATE_PART2_CMD = (byte) 0xAF;
	private static final byte READ_DATA_CMD = (byte) 0xAD;
	private static final byte WRITE_DATA_CMD = (byte) 0x8D;
	private static final byte CHANGE_KEY_CMD = (byte) 0xC4;
	private static final byte GET_FILE_SETTINGS_CMD = (byte) 0xF5;

	private static final byte PERMISSION_DENIED_SW2 = (byte) 0xA0;
	private static final int FILE_NOT_FOUND_SW = 0x6A82;
	private static final byte AUTHENTICATION_ERROR_SW2 = (byte) 0xAE;

	private static final byte PADDING_MARKER = (byte) 0x80;

	// Status bytes
	private static final int OK_SW = 0x9100;

	// CLAs
	private static final byte NATIVE_CLA = (byte) 0x90;

	// P1,P2 instruction parameters
	private static final byte DEFAULT_VALUE = 0x00;

	// Max data length per ReadData / WriteData chunk
	private static final int MAX_CHUNK_LENGTH = 239;

	private static final int UNUSED_ZERO = 0;

	// card session fields
	private byte[] key;
	private byte[] cardRandom;
	private byte[] readerRandom;
	private byte[] transactionId;
	private byte[] sessionEncKey;
	private byte[] sessionMacKey;
	private int cmdCounter;

	public DesfireSession(CardChannel channel, byte[] key) {
		this.channel = channel;
		this.key = key;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public void selectApplication(byte[] aid) throws Exception {
		// A native AID is exactly 3 bytes; anything else, null included, is rejected before
		// sending.
		if (aid != null && aid.length == 3) {
			ResponseAPDU apdu = transmit(buildApduPayload(NATIVE_CLA, SELECT_APPLICATION_CMD, aid));
			// Only SW2 is tested here, so 0xA0 with any SW1 becomes ApplicationNotFoundException.
			if ((byte) apdu.getSW2() == PERMISSION_DENIED_SW2) {
				throw new ApplicationNotFoundException();
			} else if (apdu.getSW() != OK_SW) {
				throw new Exception("Select application command failed with error code: "
						+ String.format("%04X", apdu.getSW()));
			}
		} else {
			throw new IllegalArgumentException("AID must be a 3-byte array");
		}
	}

	// Select an application using an ISO SELECT APDU
	public void isoSelectApplication(byte[] aid) throws Exception {
		ResponseAPDU apdu = transmit(buildApduPayload(DEFAULT_VALUE, ISO_SELECT_CMD, aid));
		// ISO select succeeds on 9000, while native commands succeed on 9100.
		if (apdu.getSW() == FILE_NOT_FOUND_SW) {
			throw new ApplicationNotFoundException();
		} else if (apdu.getSW() != 0x9000) {
			throw new Exception("Select application command failed with error code: "
					+ String.format("%04X", apdu.getSW()));
		}
	}

	public void authenticate(final byte keyNo) throws Exception {
		final byte[] rndB = requestChallenge(keyNo);
		// The challenge is decrypted with the long-term key and a zero IV.
		cardRandom = aesDecrypt(rndB, key, new byte[16]);
		authenticatePart2();
		deriveSessionKeys();
		// a new session counts its commands from zero
		cmdCounter = 0;
	}

	public void changeKey(byte currentKeyNo, final byte keyNo, final byte[] oldKey, final byte[] newKey)
			throws Exception {

		final byte[] keyNumber = new byte[] { keyNo };

		byte[] encData, cmac;

		// This command requires the command counter, TI
		// and the key number to be part of the cmac
		// Construct data to encrypt " [KeyData] [00] [CRC32] " (CRC32 only when
		// another key is changed)
		byte[] keyData;

		// For a 16-byte key, keyData is 16 + 1 + 4 = 21 bytes padded to 32, or 17 bytes padded to
		// 32 when the authenticated key itself is changed. oldKey must be at least as long as
		// newKey.
		if (currentKeyNo != keyNo) {
			// CRC32 of new key
			final byte[] newKeyCrc = Crc32.crc32(newKey);

			// new keyData: xor of oldKey and newKey + 00 + CRC32(newKey)
			keyData = new byte[newKey.length + 1 + 4];

			for (int i = 0; i < newKey.length; i++) {
				keyData[i] = (byte) (oldKey[i] ^ newKey[i]);
			}
			keyData[newKey.length] = 0;
			System.arraycopy(newKeyCrc, 0, keyData, newKey.length + 1, 4);
		} else {
			keyData = new byte[newKey.length + 1];
			System.arraycopy(newKey, 0, keyData, 0, newKey.length);
			keyData[newKey.length] = 0;
		}

		// pad new keyData added with 80...00
		final byte[] paddedKeyData = padData(keyData);

		// The IV and the MAC below both use the counter as it stands before this command.
		final byte[] iv = buildIv(true);

		encData = aesEncrypt(paddedKeyData, this.sessionEncKey, iv);

		cmac = computeMac(CHANGE_KEY_CMD, keyNumber, encData);

		final byte[] payload = new byte[encData.length + cmac.length];

		System.arraycopy(encData, 0, payload, 0, encData.length);
		System.arraycopy(cmac, 0, payload, encData.length, cmac.length);

		final ByteArrayOutputStream finalData = new ByteArrayOutputStream(keyNumber.length + payload.length);

		finalData.write(keyNumber);
		finalData.write(payload);

		final ResponseAPDU apdu = transmit(buildApduPayload(NATIVE_CLA, CHANGE_KEY_CMD, finalData.toByteArray()));
		// A failed status throws before the counter changes.
		if (apdu.getSW() != OK_SW) {
			throw new Exception(
					"ChangeKeyEV2 failed with error code: " + String.format("%04X", apdu.getSW()));
		}
		// another key than the authenticated one: the session goes on and counts this command
		if (currentKeyNo != keyNo) {
			incrementCounter();
		}
	}

	@SneakyThrows
	public int getFileSize(byte fileNo_) {

		final byte[] fileNo = new byte[] { fileNo_ };

		final byte[] cmac = computeMac(GET_FILE_SETTINGS_CMD, fileNo, null);

		final ByteArrayOutputStream data = new ByteArrayOutputStream(fileNo.length + cmac.length);

		data.write(fileNo);
		data.write(cmac);

		final ResponseAPDU apdu = transmit(buildApduPayload(NATIVE_CLA, GET_FILE_SETTINGS_CMD, data.toByteArray()));
		if (apdu.getSW() != OK_SW) {
			throw new Exception(
					"GetFileSettings failed with error code: " + String.format("%04X", apdu.getSW()));
		}

		final byte[] response = apdu.getData();

		// This advances the counter and checks the MAC against SW2 and the response data.
		verifyResponseMac((byte) apdu.getSW2(), apdu.getData());

		if (response.length < 5) {
			throw new Exception("Invalid response for GetFileSettings");
		}

		// The file size is 3 little-endian bytes at response offsets 4-6. For example, 20 01 00 is
		// reversed to 00 01 20 = 288.
		byte[] fileSizeBytes = Arrays.copyOfRange(response, 4, 7);

		// reverse the byte array
		final byte[] swapedBytes = new byte[3];

		for (int i = 0, j = fileSizeBytes.length - 1; i < fileSizeBytes.length; i++, j--) {
			swapedBytes[i] = fileSizeBytes[j];
		}

		return bytesToInt(swapedBytes);
	}

	@SneakyThrows
	public byte[] readData(byte fileNo_, int noBytes) {

		final byte[] fileNo = new byte[] { fileNo_ };

		int fileOffsetInt = 0; // start reading at [offset]
		// A count of zero or less sends no command and returns an empty array.
		int i = noBytes; // no of bytes left to read
		final ByteArrayOutputStream totalData = new ByteArrayOutputStream();
		while (i > 0) {

			final int chunkLength = Math.min(MAX_CHUNK_LENGTH, i);

			// Offset as 3 little-endian bytes; the second chunk starts at 239, sent as EF 00 00.
			final byte[] fileOffset = { (byte) (fileOffsetInt & 0xFF), (byte) (fileOffsetInt >> 8 & 0xFF),
					(byte) (fileOffsetInt >> 16 & 0xFF) };

			// Only the low byte carries the length, which is enough because a chunk never exceeds
			// 239.
			final byte[] chunkLengthBytes = { (byte) (chunkLength & 0xFF), (byte) (UNUSED_ZERO & 0xFF),
					(byte) (UNUSED_ZERO & 0xFF) };

			final byte[] apduHeader = new byte[] { fileNo[0], fileOffset[0], fileOffset[1], fileOffset[2],
					chunkLengthBytes[0], chunkLengthBytes[1], chunkLengthBytes[2] };

			final byte[] cmac = computeMac(READ_DATA_CMD, apduHeader, null);

			final ByteArrayOutputStream data = new ByteArrayOutputStream(apduHeader.length + cmac.length);

			data.write(apduHeader);
			data.write(cmac);

			final ResponseAPDU apdu = transmit(
					buildApduPayload(NATIVE_CLA, READ_DATA_CMD, data.toByteArray()));

			final ByteArrayOutputStream responseData = new ByteArrayOutputStream();

			if (apdu.getSW() != OK_SW) {
				throw new Exception("ReadData failed with error code: " + String.format("%04X", apdu.getSW()));
			}

			responseData.write(apdu.getData());
			// The counter advances here, so the next chunk's MAC and IV use the new value.
			verifyResponseMac((byte) apdu.getSW2(), apdu.getData());

			final byte[] decryptedData = decryptSessionData(responseData.toByteArray());

			// Each chunk is unpadded on its own, so no padding ends up between chunks.
			totalData.write(unpadData(decryptedData));

			i -= chunkLength;
			fileOffsetInt += chunkLength;
		}

		return totalData.toByteArray();
	}

	/**
	 * Write data to file
	 */
	@SneakyThrows
	public void writeData(byte fileNo_, byte[] data) {
		int offset = 0; // start writing at [offset]
		int remainingBytes = data.length; // no of bytes left to write
		while (remainingBytes > 0) {

			// 239 data bytes pad to 240, and adding 7 header bytes and 8 MAC bytes gives 255, the
			// most the single Lc byte in buildApduPayload holds.
			final int chunkLength = Math.min(MAX_CHUNK_LENGTH, remainingBytes);

			final byte[] fileNo = { fileNo_ };
			final byte[] fileOffset = { (byte) (offset & 0xFF), (byte) (offset >> 8 & 0xFF),
					(byte) (offset >> 16 & 0xFF) };

			final byte[] chunkLengthBytes = { (byte) (chunkLength & 0xFF), (byte) (UNUSED_ZERO & 0xFF),
					(byte) (UNUSED_ZERO & 0xFF) };

			final byte[] apduHeader = new byte[] { fileNo[0], fileOffset[0], fileOffset[1], fileOffset[2],
					chunkLengthBytes[0], chunkLengthBytes[1], chunkLengthBytes[2] };

			// create the data

			final byte[] payload = Arrays.copyOfRange(data, offset, offset + chunkLength);
			byte[] paddedData = padData(payload);

			// The IV uses the counter before this command; verifyResponseMac below raises it for
			// the next chunk.
			byte[] iv = buildIv(true);

			byte[] encData = aesEncrypt(paddedData, this.sessionEncKey, iv);

			final byte[] cmac = computeMac(WRITE_DATA_CMD, apduHeader, encData);

			final byte[] finalData = new byte[encData.length + cmac.length];

			System.arraycopy(encData, 0, finalData, 0, encData.length);
			System.arraycopy(cmac, 0, finalData, encData.length, cmac.length);

			// write data to output
			final ByteArrayOutputStream output = new ByteArrayOutputStream(apduHeader.length + finalData.length);
			output.write(apduHeader);
			output.write(finalData);

			final ResponseAPDU apdu = transmit(buildApduPayload(NATIVE_CLA, WRITE_DATA_CMD, output.toByteArray()));

			if (apdu.getSW() != OK_SW) {
				throw new Exception("WriteData failed with error code: " + String.format("%04X", apdu.getSW()));
			}

			// Offsets advance before the MAC check, so a MAC mismatch throws after the card has
			// already taken this chunk.
			offset += chunkLength;
			remainingBytes -= chunkLength;

			verifyResponseMac((byte) apdu.getSW2(), apdu.getData());
		}
	}

	private byte[] requestChallenge(byte keyNo) throws Exception {
		final ResponseAPDU apdu = transmit(buildApduPayload(NATIVE_CLA, AUTHENTICATE_FIRST_CMD,
				new byte[] { keyNo, DEFAULT_VALUE }));
		// 91AF means the card expects the second authentication step.
		if (apdu.getSW() == 0x91AF) {
			return apdu.getData(); // encrypted RndB
		}
		throw new Exception(
				"AuthenticateEV2First failed with error code: " + String.format("%04X", apdu.getSW()));
	}

	private void authenticatePart2() throws Exception {

		// Generate random bytes (16 bytes) so that the response can be verified.
		readerRandom = HexUtil.randomBytes(16);

		// Rotate the CardRandom bytes
		final byte[] rotatedCardRandom = HexUtil.rotateLeft(cardRandom);

		// Concatenate the ReaderRandom and CardRandom bytes
		final ByteArrayOutputStream output = new ByteArrayOutputStream();

		// RndA followed by the rotated RndB gives 32 bytes, encrypted with the long-term key and a
		// zero IV.
		output.write(readerRandom);
		output.write(rotatedCardRandom);

		final byte[] iv = new byte[16];

		final ResponseAPDU apdu = transmit(buildApduPayload(NATIVE_CLA, AUTHENTICATE_PART2_CMD,
				aesEncrypt(output.toByteArray(), this.key, iv)));

		// Only SW2 is tested; any other failure shows up as a mismatch below.
		if ((byte) apdu.getSW2() == AUTHENTICATION_ERROR_SW2) {
			throw new AuthenticationException();
		}

		final byte[] decryptedData = aesDecrypt(apdu.getData(), this.key, new byte[16]);

		// The decrypted response holds TI in bytes 0-3 and the rotated RndA in bytes 4-19.
		transactionId = Arrays.copyOfRange(decryptedData, 0, 4);

		final byte[] respReaderRandom = Arrays.copyOfRange(decryptedData, 4, 20);

		// Verify that the card returns the reader's random number correctly
		// rotated
		final byte[] rotatedReaderRandom = HexUtil.rotateLeft(this.readerRandom);
		if (!Arrays.equals(respReaderRandom, rotatedReaderRandom)) {
			throw new Exception("AuthenticateEV2FirstPart2 failed");
		}
	}

	private void deriveSessionKeys() {
		final byte[] sessionVector1 = buildSessionVector(readerRandom, cardRandom, true);
		final byte[] sessionVector2 = buildSessionVector(readerRandom, cardRandom, false);

		// Both session keys are CMACs under the long-term key; authenticate resets the counter
		// only after this.
		this.sessionEncKey = KeyManager.cmac(key, sessionVector1);
		this.sessionMacKey = KeyManager.cmac(key, sessionVector2);
	}

	/**
	 * Builds the session vector from which a session key is derived. It is
	 * made of the random numbers exchanged in mutual authentication
	 * ({@code readerRandom} and {@code cardRandom}) and a constant prefix
	 * depending on the function of the session key.
	 *
	 * @param readerRandom
	 *            a 16 bytes array which is sent from reader to tag
	 * @param cardRandom
	 *            a 16 bytes array respond from tag
	 * @param keyfunction
	 *            the session key. A {@code Encryption Key} corresponds with
	 *            {@code true} and {@code Encryption MAC} corresponds with
	 *            {@code false}.
	 * @return the 32 bytes session vector
	 */
	private static byte[] buildSessionVector(final byte[] readerRandom, final byte[] cardRandom,
			final boolean keyfunction) {
		/*
		 * Encryption Key ("sesAuthEncKey"): SesAuthENCKey: [A5h] [5Ah] [00h]
		 * [01h] [00h] [80h] [RndA[15:14]] {[RndA[13:8] [+
		 * [RndB[15:10]}(6)] [RndB[9:0]] [RndA[7:0]]
		 */
		/*
		 * Encryption MAC ("sesAuthMACKey"): SesAuthMACKey: [5Ah] [A5h] [00h]
		 * [01h] [00h] [80h] [RndA[15:14]] {[RndA[13:8] [+ [RndB[15:10]}(6)]
		 * [RndB[9:0]] [RndA[7:0]]
		 */
		final byte[] sessionVector = new byte[32];

		// The prefix is A5 5A for the encryption key and 5A A5 for the MAC key, then 00 01 00 80.
		sessionVector[0] = keyfunction ? (byte) 0xa5 : (byte) 0x5a;
		sessionVector[1] = keyfunction ? (byte) 0x5a : (byte) 0xa5;
		sessionVector[2] = 0x00;
		sessionVector[3] = 0x01;
		sessionVector[4] = 0x00;
		sessionVector[5] = (byte) 0x80;

		// Array index i holds byte 15-i of the notation above. readerRandom[0..1] goes to 6-7,
		// readerRandom[2..7] XOR cardRandom[0..5] to 8-13, cardRandom[6..15] to 14-23, and
		// readerRandom[8..15] to 24-31.
		System.arraycopy(readerRandom, 0, sessionVector, 6, 2);

		for (int i = 0, j = 2; i < 6; i++, j++) {
			sessionVector[8 + i] = (byte) (readerRandom[j] ^ cardRandom[i]);
		}

		System.arraycopy(cardRandom, 6, sessionVector, 14, 10);

		System.arraycopy(readerRandom, 8, sessionVector, 24, 8);

		return sessionVector;
	}

	/**
	 * MAC calculation for a command APDU
	 * <p>
	 * MACt = CMAC(KSesAuthMAC, Ins ||Cmd Ctr ||TI ||CmdHeader
	 * ||EncryptedCmdData)
	 *
	 * @param cmd
	 *            the command byte
	 * @param cmdHeader
	 *            the command header
	 * @param encCmdData
	 *            the encrypted command data, or null if there is none
	 * @return the 8 bytes MAC
	 */
	private byte[] computeMac(final byte cmd, final byte[] cmdHeader, final byte[] encCmdData) {

		// the MAC is made of the odd-indexed bytes of the cmac of command header and data
		byte[] mac = new byte[8];

		byte[] macInput;

		// Layout is cmd (1), counter little-endian (2), TI (4), header, then optional data. For
		// ReadData that is 1 + 2 + 4 + 7 = 14 bytes.
		if (encCmdData == null) {

			macInput = new byte[1 + 2 + transactionId.length + cmdHeader.length];

		} else {

			macInput = new byte[1 + 2 + transactionId.length + cmdHeader.length + encCmdData.length];
		}

		macInput[0] = cmd;
		macInput[1] = (byte) (cmdCounter & 0xFF);
		macInput[2] = (byte) (cmdCounter >> 8 & 0xFF);

		System.arraycopy(transactionId, 0, macInput, 3, transactionId.length);

		System.arraycopy(cmdHeader, 0, macInput, 1 + 2 + transactionId.length, cmdHeader.length);

		if (encCmdData != null) {

			System.arraycopy(encCmdData, 0, macInput, 1 + 2 + transactionId.length + cmdHeader.length,
					encCmdData.length);
		}

		final byte[] cmacT = KeyManager.cmac(sessionMacKey, macInput);

		// Truncation keeps the odd indexes 1, 3, ..., 15 of the 16-byte CMAC.
		int n = 1;

		for (int i = 0; i < 8; i++) {
			mac[i] = cmacT[n];
			n += 2;
		}

		return mac;
	}

	private void verifyResponseMac(final byte status, final byte[] data) throws Exception {

		final byte[] responseMac = new byte[8];
		// data must hold at least the 8 MAC bytes; shorter input makes the array calls below
		// throw.
		final int macPositionStart = data.length - 8;

		// The counter rises before the check, so the response MAC is computed with the counter of
		// the next command.
		incrementCounter();

		final byte[] temp = new byte[1 + 2 + transactionId.length + macPositionStart];

		// the first element of the array is the status word
		temp[0] = status;

		temp[1] = (byte) (cmdCounter & 0xFF);
		temp[2] = (byte) (cmdCounter >> 8 & 0xFF);

		System.arraycopy(transactionId, 0, temp, 3, transactionId.length);
		// Offset 7 is 1 + 2 + 4 and holds only for a 4-byte TI.
		System.arraycopy(data, 0, temp, 7, macPositionStart);
		System.arraycopy(data, macPositionStart, responseMac, 0, 8);

		final byte[] cmacT = KeyManager.cmac(sessionMacKey, temp);

		int n = 1;
		final byte[] mact = new byte[8];
		for (int i = 0; i < 8; i++) {
			mact[i] = cmacT[n];
			n += 2;
		}

		if (!Arrays.equals(mact, responseMac)) {
			throw new Exception("MAC data does not match.");
		}
	}

	/**
	 * Decrypts the data of a response from the PICC, leaving out its trailing
	 * 8 bytes MAC.
	 *
	 * @param dataIn
	 *            the response data including the MAC
	 * @return the decrypted data, still padded
	 */
	private byte[] decryptSessionData(final byte[] dataIn)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// pad the data unless the data length is already padded to a 16 boundary

		boolean pad = false;

		// A 29-byte response gives 21 data bytes, rounded up to 32 with 0x80 at index 21. A
		// 40-byte response gives 32 bytes and is left unchanged.
		int remains = dataIn.length - 8;

		if (remains % 16 != 0) {
			remains = remains + (16 - (remains % 16));
			pad = true;
		}

		final byte[] paddedData = new byte[remains];

		System.arraycopy(dataIn, 0, paddedData, 0, dataIn.length - 8);

		if (pad) {
			paddedData[dataIn.length - 8] = PADDING_MARKER;
		}

		byte[] iv = buildIv(false);

		return aesDecrypt(paddedData, this.sessionEncKey, iv);
	}

	private byte[] buildIv(final boolean forEncryptSessionKey)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		final byte[] toEncrypt = new byte[16];
		// true gives the IV for command data, false for response data, each with the counter at
		// the time of the call.
		toEncrypt[0] = forEncryptSessionKey ? (byte) 0xa5 : (byte) 0x5a;
		toEncrypt[1] = forEncryptSessionKey ? (byte) 0x5a : (byte) 0xa5;
		System.arraycopy(transactionId, 0, toEncrypt, 2, transactionId.length);
		toEncrypt[6] = (byte) (cmdCounter & 0xFF);
		toEncrypt[7] = (byte) (cmdCounter >> 8 & 0xFF);

		final byte[] iv = new byte[16];

		return aesEncrypt(toEncrypt, this.sessionEncKey, iv);
	}

	// Encryption
	// Data field padding according to ISO/IEC 9797-1 Method 2 (Padding method
	// with 80h )
	// padData is used for ecnryption purposes

	private byte[] padData(final byte[] data) {

		// Padding always adds at least one byte: 0 becomes 16, 21 becomes 32, 16 becomes 32.
		final int size = data.length + (16 - (data.length % 16));

		final byte[] padded = new byte[size];

		System.arraycopy(data, 0, padded, 0, data.length);

		padded[data.length] = PADDING_MARKER;

		return padded;
	}

	private byte[] unpadData(final byte[] data) {
		int i = data.length - 1;
		// Trailing zeros are stripped and then an 0x80 marker is required; an all-zero block
		// throws.
		while (i >= 0 && data[i] == 0x00) {
			--i;
		}

		if (i >= 0 && data[i] == PADDING_MARKER) {
			final int padded = i;
			final byte[] unpaddedData = new byte[padded];
			System.arraycopy(data, 0, unpaddedData, 0, padded);
			return unpaddedData;
		} else {
			throw new IllegalArgumentException("Invalid padding");
		}
	}

	private void incrementCounter() {
		cmdCounter++;
	}

	/**
	 * Build ISO 7816 APDU payload.
	 */
	private byte[] buildApduPayload(final byte cla, final byte ins, final byte[] data) throws IOException {
		// track if data exists or not.
		final int dataLen = (data != null) ? data.length : 0;

		// Lc is one byte, so data must not exceed 255 bytes. Le is appended only when there is
		// data.
		final int PAYLOAD_SIZE = 5 + dataLen + 1;

		final byte[] header = { cla, ins, DEFAULT_VALUE, DEFAULT_VALUE, (byte) dataLen };

		final ByteArrayOutputStream payload = new ByteArrayOutputStream(PAYLOAD_SIZE);

		payload.write(header);
		if (dataLen > 0) {
			payload.write(data);
			payload.write(DEFAULT_VALUE); // le byte
		}

		return payload.toByteArray();

	}

	private byte[] aesEncrypt(final byte[] data, final byte[] keyBytes, final byte[] iv)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// With NoPadding the input must be a multiple of 16 bytes; callers pad first.
		final String cipherAlgorithm = "AES/CBC/NoPadding";
		Cipher cipher = Cipher.getInstance(cipherAlgorithm);
		final IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), ivSpec);
		return cipher.doFinal(data);
	}

	private byte[] aesDecrypt(final byte[] data, final byte[] keyBytes, final byte[] iv)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		final String cipherAlgorithm = "AES/CBC/NoPadding";
		Cipher cipher = Cipher.getInstance(cipherAlgorithm);
		final IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), ivSpec);
		return cipher.doFinal(data);
	}

	/*****************************************************************************************************************************************
	 *
	 * UTILS
	 *
	 *****************************************************************************************************************************************/

	@SneakyThrows
	public ResponseAPDU transmit(final byte[] bytesToSendToCard) {
		ResponseAPDU responseAPDU = null;
		CommandAPDU commandAPDU = new CommandAPDU(bytesToSendToCard);
		try {
			// CardException is printed and rethrown; SneakyThrows lets it out undeclared.
			responseAPDU = this.channel.transmit(commandAPDU);
		} catch (CardException e1) {
			e1.printStackTrace();
			throw e1;
		}

		return responseAPDU;
	}

	private static int bytesToInt(final byte[] rBytes) {

		byte[] bytes = new byte[rBytes.length];

		System.arraycopy(rBytes, 0, bytes, 0, bytes.length);

		// Shorter arrays are zero-filled on the left: 00 01 20 becomes 00 00 01 20 = 288.
		if (bytes.length != 4) {
			final byte[] temp = new byte[4];

			System.arraycopy(bytes, 0, temp, 4 - bytes.length, Math.min(bytes.length, 4));

			bytes = temp;
		}

		return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8
				| bytes[3] & 0xFF;
	}
}
