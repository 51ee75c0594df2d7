package stub.reader;

import java.util.Arrays;
import java.util.HexFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reader stand-in (not a real card): a MIFARE Classic 1K or 4K card as the ACR128U shows it
 * (pseudo-APDUs get UID, load key, authenticate with key A or B, read and write binary).
 * Card file: {"type": "MIFARE_1K" | "MIFARE_4K", "uid": "<8 hex>", "blocks": {"<block>": "<32 hex>"}, "locked": [<block>, ...]};
 * blocks not listed are zeros, trailers not listed the transport trailer; locked blocks (optional) refuse
 * writes, as a card's access conditions do (the stand-in does not compute them from the trailers).
 */
public class MifareClassicCard extends EmulatedCard {
	static final HexFormat HEX = HexFormat.of().withUpperCase();
	static final String TRANSPORT_TRAILER = "FFFFFFFFFFFFFF078069FFFFFFFFFFFF";
	static final byte[] OK = {(byte) 0x90, 0x00}, FAILED = {0x63, 0x00}, NOT_SUPPORTED = {0x6A, (byte) 0x81};

	private final String type;
	private final byte[] uid;
	private final byte[][] blocks;
	private final JSONArray locked;
	private final byte[][] keys = new byte[256][];	// the reader's key slots
	private int authSector = -1;

	public MifareClassicCard(JSONObject json) {
		type = json.getString("type");
		if (!type.equals("MIFARE_1K") && !type.equals("MIFARE_4K"))
			throw new IllegalArgumentException("Unknown MIFARE card type: " + type);
		uid = HEX.parseHex(json.getString("uid"));
		blocks = new byte[type.equals("MIFARE_4K") ? 256 : 64][];
		locked = json.optJSONArray("locked", new JSONArray());
		JSONObject given = json.optJSONObject("blocks", new JSONObject());
		for (String k : given.keySet())
			if (Integer.parseInt(k) >= blocks.length)
				throw new IllegalArgumentException("No block " + k + " on a " + type);
		for (int b = 0; b < blocks.length; b++) {
			String hex = given.optString(String.valueOf(b), trailer(b) ? TRANSPORT_TRAILER : "00".repeat(16));
			blocks[b] = HEX.parseHex(hex);
			if (blocks[b].length != 16)
				throw new IllegalArgumentException("Block " + b + " is not 16 bytes");
		}
	}

	static int sector(int block) {
		return block < 128 ? block / 4 : 32 + (block - 128) / 16;
	}

	static boolean trailer(int block) {
		return block < 128 ? block % 4 == 3 : block % 16 == 15;
	}

	static int trailerOf(int sector) {
		return sector < 32 ? 4 * sector + 3 : 128 + 16 * (sector - 32) + 15;
	}

	@Override
	public byte[] atr() {
		return HEX.parseHex(type.equals("MIFARE_4K") ? "3B8F8001804F0CA0000003060300020000000069"
				: "3B8F8001804F0CA000000306030001000000006A");
	}

	@Override
	public byte[] transmit(byte[] a) {
		if (a.length < 5 || a[0] != (byte) 0xFF)
			return NOT_SUPPORTED.clone();
		int block = (a[2] & 0xFF) << 8 | a[3] & 0xFF, p3 = a[4] & 0xFF;
		switch (a[1] & 0xFF) {
		case 0xCA:	// get UID
			return a[2] == 0 ? concat(uid, OK) : NOT_SUPPORTED.clone();
		case 0x82:	// load key into the slot P2
			if (p3 != 6 || a.length != 11)
				return FAILED.clone();
			keys[a[3] & 0xFF] = Arrays.copyOfRange(a, 5, 11);
			return OK.clone();
		case 0x86:	// authenticate: 01 MSB LSB keytype slot
			return a.length == 10 && p3 == 5 ? authenticate((a[6] & 0xFF) << 8 | a[7] & 0xFF, a[8], a[9] & 0xFF) : FAILED.clone();
		case 0xB0:	// read binary, Le bytes from block
			if (a.length != 5 || !allowed(block, p3))
				return FAILED.clone();
			byte[] data = new byte[p3];
			for (int i = 0; i < p3 / 16; i++) {
				System.arraycopy(blocks[block + i], 0, data, 16 * i, 16);
				if (trailer(block + i))
					Arrays.fill(data, 16 * i, 16 * i + 6, (byte) 0);	// key A never reads back
			}
			return concat(data, OK);
		case 0xD6:	// update binary, Lc bytes from block (block 0, the manufacturer block, is read-only)
			if (a.length != 5 + p3 || block == 0 || !allowed(block, p3))
				return FAILED.clone();
			for (int i = 0; i < p3 / 16; i++)
				if (locked.toList().contains(block + i))
					return FAILED.clone();
			for (int i = 0; i < p3 / 16; i++)
				blocks[block + i] = Arrays.copyOfRange(a, 5 + 16 * i, 5 + 16 * i + 16);
			changed = true;
			return OK.clone();
		// Value block operations end here as not supported, unlike the ACR128U, which offers them
		// as pseudo-APDUs.
		default:
			return NOT_SUPPORTED.clone();
		}
	}

	private byte[] authenticate(int block, byte keyType, int slot) {
		authSector = -1;
		if (block >= blocks.length || keys[slot] == null || keyType != 0x60 && keyType != 0x61)
			return FAILED.clone();
		byte[] t = blocks[trailerOf(sector(block))];
		byte[] key = keyType == 0x60 ? Arrays.copyOfRange(t, 0, 6) : Arrays.copyOfRange(t, 10, 16);
		if (!Arrays.equals(key, keys[slot]))
			return FAILED.clone();
		authSector = sector(block);
		return OK.clone();
	}

	/** whole blocks, all in the authenticated sector */
	private boolean allowed(int block, int length) {
		if (length == 0 || length % 16 != 0 || block + length / 16 > blocks.length)
			return false;
		return sector(block) == authSector && sector(block + length / 16 - 1) == authSector;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Override
	public void reset() {
		Arrays.fill(keys, null);
		authSector = -1;
	}

	@Override
	public JSONObject toJson() {
		JSONObject written = new JSONObject();
		for (int b = 0; b < blocks.length; b++)
			if (!Arrays.equals(blocks[b], new byte[16]))
				written.put(String.valueOf(b), HEX.formatHex(blocks[b]));
		JSONObject card = new JSONObject().put("type", type).put("uid", HEX.formatHex(uid)).put("blocks", written);
		return locked.isEmpty() ? card : card.put("locked", locked);
	}
}
