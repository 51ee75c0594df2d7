package stub.reader;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reader stand-in (not a real card): an ST MicroElectronics 4Kbit card (128 blocks of 4 bytes)
 * as the ACR128U shows it: get UID (8 bytes), read and write binary from a block on.
 * Card file: {"type": "ST_4K", "uid": "<16 hex, as the card sends it>", "blocks": {"<block>": "<8 hex>"}, "locked": [<block>, ...]};
 * blocks not listed are zeros; locked blocks (optional) refuse writes, as the card's lock bits do.
 */
public class St4kCard extends EmulatedCard {
	private final byte[] uid;
	private final byte[] memory = new byte[128 * 4];
	private final JSONArray locked;

	public St4kCard(JSONObject json) {
		uid = MifareClassicCard.HEX.parseHex(json.getString("uid"));
		if (uid.length != 8)
			throw new IllegalArgumentException("An ST 4Kbit UID is 8 bytes");
		locked = json.optJSONArray("locked", new JSONArray());
		JSONObject given = json.optJSONObject("blocks", new JSONObject());
		for (String k : given.keySet()) {
			byte[] block = MifareClassicCard.HEX.parseHex(given.getString(k));
			int b = Integer.parseInt(k);
			if (block.length != 4 || b < 0 || b >= 128)
				throw new IllegalArgumentException("Bad ST 4Kbit block " + k);
			System.arraycopy(block, 0, memory, 4 * b, 4);
		}
	}

	@Override
	public byte[] atr() {
		return MifareClassicCard.HEX.parseHex("3B8F8001804F0CA0000003060700070000000068");
	}

	@Override
	public byte[] transmit(byte[] a) {
		if (a.length < 5 || a[0] != (byte) 0xFF)
			return MifareClassicCard.NOT_SUPPORTED.clone();
		int start = 4 * ((a[2] & 0xFF) << 8 | a[3] & 0xFF), length = a[4] & 0xFF;
		switch (a[1] & 0xFF) {
		case 0xCA:	// get UID
			return a[2] == 0 ? MifareClassicCard.concat(uid, MifareClassicCard.OK) : MifareClassicCard.NOT_SUPPORTED.clone();
		case 0xB0:	// read binary: Le bytes from the block on
			if (a.length != 5 || length == 0 || start + length > memory.length)
				return MifareClassicCard.FAILED.clone();
			return MifareClassicCard.concat(Arrays.copyOfRange(memory, start, start + length), MifareClassicCard.OK);
		case 0xD6:	// update binary: Lc bytes from the block on
			if (a.length != 5 + length || length == 0 || start + length > memory.length)
				return MifareClassicCard.FAILED.clone();
			for (int b = start / 4; b < (start + length + 3) / 4; b++)
				if (locked.toList().contains(b))
					return MifareClassicCard.FAILED.clone();
			System.arraycopy(a, 5, memory, start, length);
			changed = true;
			return MifareClassicCard.OK.clone();
		default:
			return MifareClassicCard.NOT_SUPPORTED.clone();
		}
	}

	@Override
	public void reset() {
	}

	@Override
	public JSONObject toJson() {
		JSONObject written = new JSONObject();
		for (int b = 0; b < 128; b++)
			if (!Arrays.equals(memory, 4 * b, 4 * b + 4, new byte[4], 0, 4))
				written.put(String.valueOf(b), MifareClassicCard.HEX.formatHex(memory, 4 * b, 4 * b + 4));
		JSONObject card = new JSONObject().put("type", "ST_4K").put("uid", MifareClassicCard.HEX.formatHex(uid)).put("blocks", written);
		return locked.isEmpty() ? card : card.put("locked", locked);
	}
}
