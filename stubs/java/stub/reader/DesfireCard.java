/*
 * Emulates one DESFire card in memory from its card-file JSON. transmit parses each APDU and
 * routes it by class and instruction. Between calls it keeps the selection, a pending additional
 * frame and the EV2 session (TI, session keys, command counter) until reset, a new selection or
 * authentication, or a failed secured command ends them.
 */
package stub.reader;

// Stand-in, not the real card: an emulated MIFARE DESFire EV3 (2K/4K/8K) or DESFire Light
// with one application, AES keys 0 and 2 and standard data files in full mode, answering the
// native APDUs with EV2 secure messaging (NXP AN12343, public datasheets), so the
// program's own DESFire code can run against it. Written from the specification.

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONObject;

public class DesfireCard extends EmulatedCard {

	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static final byte[] ATR = HEX.parseHex("3B8180018080");
	private static final SecureRandom RANDOM = new SecureRandom();

	// DESFire status codes (SW2 after 91)
	private static final int OK = 0x00, ILLEGAL_COMMAND = 0x1C, INTEGRITY_ERROR = 0x1E, NO_SUCH_KEY = 0x40,
			LENGTH_ERROR = 0x7E, APPLICATION_NOT_FOUND = 0xA0, AUTHENTICATION_ERROR = 0xAE, ADDITIONAL_FRAME = 0xAF,
			BOUNDARY_ERROR = 0xBE, FILE_NOT_FOUND = 0xF0;

	// what a following 90 AF continues
	private enum Pending { NONE, VERSION_2, VERSION_3, AUTH_PART2 }

	private final String type;
	private final boolean light;
	private final byte[] uid;
	private final byte[] application; // 3-byte AID (EV3) or 2-byte ISO file id (Light)
	private final Map<Integer, byte[]> keys = new TreeMap<>();
	private final Map<Integer, byte[]> files = new TreeMap<>();
	private final byte storageSize;

	// volatile state, cleared by reset()
	private boolean appSelected;
	private Pending pending = Pending.NONE;
	private int authKeyNo = -1; // authenticated key, -1: none
	private int challengeKeyNo;
	private byte[] rndB;
	private byte[] ti, sesEnc, sesMac;
	private int cmdCtr;

	public DesfireCard(JSONObject json) {
		type = json.getString("type");
		switch (type) {
			case "DESFIRE_EV3_2K": storageSize = 0x16; break;
			case "DESFIRE_EV3_4K": storageSize = 0x18; break;
			case "DESFIRE_EV3_8K": storageSize = 0x1A; break;
			case "DESFIRE_LIGHT": storageSize = 0x13; break;
			default: throw new IllegalArgumentException("Unknown DESFire card type: " + type);
		}
		light = type.equals("DESFIRE_LIGHT");
		uid = HEX.parseHex(json.getString("uid"));
		if (uid.length != 7)
			throw new IllegalArgumentException("uid must be 7 bytes");
		application = HEX.parseHex(json.getString("application"));
		if (application.length != (light ? 2 : 3))
			throw new IllegalArgumentException("application must be " + (light ? "a 2-byte file id" : "a 3-byte AID"));
		JSONObject k = json.getJSONObject("keys");
		for (String no : k.keySet()) {
			byte[] key = HEX.parseHex(k.getString(no));
			if (key.length != 16)
				throw new IllegalArgumentException("key " + no + " must be 16 bytes");
			keys.put(Integer.parseInt(no), key);
		}
		JSONObject f = json.getJSONObject("files");
		for (String no : f.keySet())
			files.put(Integer.parseInt(no, 16), HEX.parseHex(f.getString(no)));
	}

	@Override
	public byte[] atr() {
		return ATR.clone();
	}

	@Override
	public void reset() {
		appSelected = false;
		pending = Pending.NONE;
		endSession();
	}

	@Override
	public JSONObject toJson() {
		JSONObject k = new JSONObject();
		keys.forEach((no, key) -> k.put(Integer.toString(no), HEX.formatHex(key)));
		JSONObject f = new JSONObject();
		files.forEach((no, data) -> f.put(String.format("%02X", no), HEX.formatHex(data)));
		return new JSONObject().put("type", type).put("uid", HEX.formatHex(uid))
				.put("application", HEX.formatHex(application)).put("keys", k).put("files", f);
	}

	@Override
	public byte[] transmit(byte[] apdu) {
		if (apdu == null || apdu.length < 4)
			return sw(0x67, 0x00);
		int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF;
		byte[] data = new byte[0];
		if (apdu.length > 5) {
			int lc = apdu[4] & 0xFF;
			if (apdu.length != 5 + lc && apdu.length != 6 + lc)
				return cla == 0x90 ? status(LENGTH_ERROR) : sw(0x67, 0x00);
			data = Arrays.copyOfRange(apdu, 5, 5 + lc);
		}
		Pending was = pending;
		pending = Pending.NONE;
		try {
			if (cla == 0xFF && ins == 0xCA)
				return apdu[2] == 0 ? concat(uid, sw(0x90, 0x00)) : sw(0x6A, 0x81);
			if (cla == 0x00 && ins == 0xA4)
				return isoSelect(apdu, data);
			if (cla != 0x90)
				return sw(0x6E, 0x00);
			switch (ins) {
				case 0x60: return getVersion(1);
				case 0xAF:
					if (was == Pending.VERSION_2) return getVersion(2);
					if (was == Pending.VERSION_3) return getVersion(3);
					if (was == Pending.AUTH_PART2) return authenticatePart2(data);
					return status(ILLEGAL_COMMAND);
				case 0x5A: return selectApplication(data);
				case 0x71: return authenticateFirst(data);
				case 0xF5: return getFileSettings(data);
				case 0xAD: return readData(data);
				case 0x8D: return writeData(data);
				case 0xC4: return changeKey(data);
				// Every other native command, such as GetApplicationIDs or CommitTransaction, gets
				// 91 1C here, while a real DESFire EV3 answers them.
				default: return status(ILLEGAL_COMMAND);
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES failed in the DESFire stand-in", e);
		}
	}

	// ---- plain commands ----

	private byte[] getVersion(int frame) {
		// The version bytes, batch number and production date are the same for every card of one
		// type in this stub, where a real card reports its own.
		byte[] hw = { 0x04, (byte) (light ? 0x08 : 0x01), 0x01, (byte) (light ? 0x30 : 0x33), 0x00, storageSize, 0x05 };
		if (frame == 1) {
			pending = Pending.VERSION_2;
			return concat(hw, status(ADDITIONAL_FRAME));
		}
		if (frame == 2) {
			pending = Pending.VERSION_3;
			byte[] sw = hw.clone();
			sw[3] = (byte) (light ? 0x30 : 0x03); // software major version
			return concat(sw, status(ADDITIONAL_FRAME));
		}
		// UID, batch number (5), production week and year (BCD)
		return concat(uid, new byte[] { 0x5B, 0x1A, 0x00, 0x42, 0x00, 0x12, 0x24 }, status(OK));
	}

	private byte[] selectApplication(byte[] data) {
		if (data.length != 3)
			return status(LENGTH_ERROR);
		endSession();
		if (Arrays.equals(data, new byte[3])) { // the PICC level
			appSelected = false;
			return status(OK);
		}
		appSelected = !light && Arrays.equals(data, application);
		return status(appSelected ? OK : APPLICATION_NOT_FOUND);
	}

	private byte[] isoSelect(byte[] apdu, byte[] data) {
		if (apdu[2] != 0 || data.length != 2)
			return sw(0x6A, 0x82);
		endSession();
		appSelected = light && Arrays.equals(data, application);
		if (appSelected || (data[0] == 0x3F && data[1] == 0x00))
			return sw(0x90, 0x00);
		return sw(0x6A, 0x82);
	}

	// ---- AuthenticateEV2First ----

	private byte[] authenticateFirst(byte[] data) throws GeneralSecurityException {
		if (data.length < 2 || data.length != 2 + (data[1] & 0xFF))
			return status(LENGTH_ERROR);
		endSession();
		int keyNo = data[0] & 0xFF;
		if (!appSelected || !keys.containsKey(keyNo))
			return status(NO_SUCH_KEY);
		challengeKeyNo = keyNo;
		rndB = random(16);
		pending = Pending.AUTH_PART2;
		return concat(aesCbc(Cipher.ENCRYPT_MODE, keys.get(keyNo), new byte[16], rndB), status(ADDITIONAL_FRAME));
	}

	private byte[] authenticatePart2(byte[] data) throws GeneralSecurityException {
		if (data.length != 32)
			return status(LENGTH_ERROR);
		byte[] key = keys.get(challengeKeyNo);
		byte[] plain = aesCbc(Cipher.DECRYPT_MODE, key, new byte[16], data);
		byte[] rndA = Arrays.copyOfRange(plain, 0, 16);
		if (!Arrays.equals(Arrays.copyOfRange(plain, 16, 32), rotateLeft(rndB)))
			return status(AUTHENTICATION_ERROR);
		// PDcap2 and PCDcap2 come back as zeros here, and any PCDcap2 bytes sent in the first part
		// are ignored; a real card returns its own capabilities there.
		ti = random(4);
		// TI || RndA' || PDcap2 (6) || PCDcap2 (6)
		byte[] reply = aesCbc(Cipher.ENCRYPT_MODE, key, new byte[16], concat(ti, rotateLeft(rndA), new byte[12]));
		// SV = label || 00 01 00 80 || RndA[15..14] || (RndA[13..8] xor RndB[15..10]) || RndB[9..0] || RndA[7..0]
		byte[] sv = new byte[32];
		sv[2] = 0x00; sv[3] = 0x01; sv[4] = 0x00; sv[5] = (byte) 0x80;
		System.arraycopy(rndA, 0, sv, 6, 2);
		for (int i = 0; i < 6; i++)
			sv[8 + i] = (byte) (rndA[2 + i] ^ rndB[i]);
		System.arraycopy(rndB, 6, sv, 14, 10);
		System.arraycopy(rndA, 8, sv, 24, 8);
		sv[0] = (byte) 0xA5; sv[1] = 0x5A;
		sesEnc = cmac(key, sv);
		sv[0] = 0x5A; sv[1] = (byte) 0xA5;
		sesMac = cmac(key, sv);
		cmdCtr = 0;
		authKeyNo = challengeKeyNo;
		return concat(reply, status(OK));
	}

	// ---- secured commands (full mode) ----

	private byte[] getFileSettings(byte[] data) throws GeneralSecurityException {
		if (authKeyNo < 0)
			return status(AUTHENTICATION_ERROR);
		if (data.length != 1 + 8)
			return fail(LENGTH_ERROR);
		if (!commandMacOk(0xF5, data))
			return fail(INTEGRITY_ERROR);
		// Every file reports the same fixed settings, and no command checks them: any
		// authenticated key may read and write any file here, where a real card enforces each
		// file's access rights.
		byte[] file = files.get(data[0] & 0xFF);
		if (file == null)
			return fail(FILE_NOT_FOUND);
		// standard data file, full mode, access rights (low byte first): RW 2 | change 0, read 2 | write 2
		byte[] settings = { 0x00, 0x03, 0x20, 0x22, (byte) file.length, (byte) (file.length >> 8), (byte) (file.length >> 16) };
		return securedReply(settings);
	}

	private byte[] readData(byte[] data) throws GeneralSecurityException {
		if (authKeyNo < 0)
			return status(AUTHENTICATION_ERROR);
		if (data.length != 7 + 8)
			return fail(LENGTH_ERROR);
		if (!commandMacOk(0xAD, data))
			return fail(INTEGRITY_ERROR);
		byte[] file = files.get(data[0] & 0xFF);
		if (file == null)
			return fail(FILE_NOT_FOUND);
		int offset = int24(data, 1), length = int24(data, 4);
		if (length == 0 && offset <= file.length)
			length = file.length - offset; // Len 0: up to the end of the file
		if (offset + length > file.length)
			return fail(BOUNDARY_ERROR);
		byte[] plain = Arrays.copyOfRange(file, offset, offset + length);
		byte[] iv = aesEcb(sesEnc, ivInput(0x5A, 0xA5, cmdCtr + 1));
		return securedReply(aesCbc(Cipher.ENCRYPT_MODE, sesEnc, iv, pad(plain)));
	}

	private byte[] writeData(byte[] data) throws GeneralSecurityException {
		if (authKeyNo < 0)
			return status(AUTHENTICATION_ERROR);
		if (data.length < 7 + 16 + 8 || (data.length - 7 - 8) % 16 != 0)
			return fail(LENGTH_ERROR);
		if (!commandMacOk(0x8D, data))
			return fail(INTEGRITY_ERROR);
		byte[] file = files.get(data[0] & 0xFF);
		if (file == null)
			return fail(FILE_NOT_FOUND);
		int offset = int24(data, 1), length = int24(data, 4);
		byte[] plain = unpad(decryptCommandData(Arrays.copyOfRange(data, 7, data.length - 8)));
		if (plain == null)
			return fail(INTEGRITY_ERROR);
		if (plain.length != length)
			return fail(LENGTH_ERROR);
		if (offset + length > file.length)
			return fail(BOUNDARY_ERROR);
		System.arraycopy(plain, 0, file, offset, length);
		changed = true;
		return securedReply(new byte[0]);
	}

	private byte[] changeKey(byte[] data) throws GeneralSecurityException {
		if (data.length != 1 + 32 + 8)
			return authKeyNo < 0 ? status(AUTHENTICATION_ERROR) : fail(LENGTH_ERROR);
		int keyNo = data[0] & 0xFF;
		// Only key 0 may change keys in this stub, and it cannot change itself; a real card
		// follows the application's key settings and can also change the key in use.
		if (authKeyNo != 0 || keyNo == authKeyNo)
			return fail(AUTHENTICATION_ERROR);
		if (!commandMacOk(0xC4, data))
			return fail(INTEGRITY_ERROR);
		byte[] oldKey = keys.get(keyNo);
		if (oldKey == null)
			return fail(NO_SUCH_KEY);
		// (new xor old) || key version || JAMCRC(new), little-endian || 80 00..
		byte[] plain = decryptCommandData(Arrays.copyOfRange(data, 1, 33));
		byte[] newKey = new byte[16];
		for (int i = 0; i < 16; i++)
			newKey[i] = (byte) (plain[i] ^ oldKey[i]);
		CRC32 crc = new CRC32();
		crc.update(newKey);
		long jam = ~crc.getValue() & 0xFFFFFFFFL;
		byte[] crcLe = { (byte) jam, (byte) (jam >> 8), (byte) (jam >> 16), (byte) (jam >> 24) };
		boolean padOk = plain[21] == (byte) 0x80 && Arrays.equals(Arrays.copyOfRange(plain, 22, 32), new byte[10]);
		if (!padOk || !Arrays.equals(Arrays.copyOfRange(plain, 17, 21), crcLe))
			return fail(INTEGRITY_ERROR);
		// The key version byte in plain[16] is dropped here, unlike a real card, which stores it
		// with the key.
		keys.put(keyNo, newKey);
		changed = true;
		return securedReply(new byte[0]);
	}

	// ---- EV2 secure messaging ----

	/** checks MACt over INS || CmdCtr || TI || data-without-MAC against the last 8 bytes of data */
	private boolean commandMacOk(int ins, byte[] data) {
		byte[] body = Arrays.copyOfRange(data, 0, data.length - 8);
		byte[] mac = Arrays.copyOfRange(data, data.length - 8, data.length);
		return Arrays.equals(mac, macT(concat(new byte[] { (byte) ins, (byte) cmdCtr, (byte) (cmdCtr >> 8) }, ti, body)));
	}

	/** reply data || MACt(00 || CmdCtr+1 || TI || data) || 91 00, and CmdCtr += 1 */
	private byte[] securedReply(byte[] data) {
		cmdCtr++;
		byte[] mac = macT(concat(new byte[] { 0x00, (byte) cmdCtr, (byte) (cmdCtr >> 8) }, ti, data));
		return concat(data, mac, status(OK));
	}

	private byte[] decryptCommandData(byte[] enc) throws GeneralSecurityException {
		byte[] iv = aesEcb(sesEnc, ivInput(0xA5, 0x5A, cmdCtr));
		return aesCbc(Cipher.DECRYPT_MODE, sesEnc, iv, enc);
	}

	private byte[] ivInput(int b0, int b1, int ctr) {
		byte[] in = new byte[16];
		in[0] = (byte) b0;
		in[1] = (byte) b1;
		System.arraycopy(ti, 0, in, 2, 4);
		in[6] = (byte) ctr;
		in[7] = (byte) (ctr >> 8);
		return in;
	}

	private byte[] macT(byte[] input) {
		byte[] full = cmac(sesMac, input);
		byte[] t = new byte[8];
		for (int i = 0; i < 8; i++)
			t[i] = full[2 * i + 1];
		return t;
	}

	/** an error on a secured command ends the authentication */
	private byte[] fail(int code) {
		endSession();
		return status(code);
	}

	private void endSession() {
		authKeyNo = -1;
		rndB = ti = sesEnc = sesMac = null;
		cmdCtr = 0;
	}

	// ---- helpers ----

	private static byte[] cmac(byte[] key, byte[] input) {
		CMac mac = new CMac(AESEngine.newInstance());
		mac.init(new KeyParameter(key));
		mac.update(input, 0, input.length);
		byte[] out = new byte[16];
		mac.doFinal(out, 0);
		return out;
	}

	private static byte[] aesCbc(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	private static byte[] aesEcb(byte[] key, byte[] block) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return c.doFinal(block);
	}

	/** ISO/IEC 9797-1 method 2: 80 00.., always added */
	private static byte[] pad(byte[] data) {
		byte[] p = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
		p[data.length] = (byte) 0x80;
		return p;
	}

	/** removes 80 00.. padding (at most one block of it); null when it is not there */
	private static byte[] unpad(byte[] data) {
		int i = data.length - 1;
		while (i >= 0 && data[i] == 0)
			i--;
		if (i < 0 || data[i] != (byte) 0x80 || data.length - i > 16)
			return null;
		return Arrays.copyOf(data, i);
	}

	private static byte[] rotateLeft(byte[] b) {
		byte[] r = new byte[b.length];
		System.arraycopy(b, 1, r, 0, b.length - 1);
		r[b.length - 1] = b[0];
		return r;
	}

	private static int int24(byte[] b, int at) {
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16;
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	private static byte[] status(int code) {
		return sw(0x91, code);
	}

	private static byte[] sw(int sw1, int sw2) {
		return new byte[] { (byte) sw1, (byte) sw2 };
	}

	private static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts)
			n += p.length;
		byte[] out = new byte[n];
		int at = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, out, at, p.length);
			at += p.length;
		}
		return out;
	}
}
