/*
 * Builds in-memory cards with a known byte pattern and checks AbstractStreamBuilder's JSON and
 * binary output: which blocks land in HOTELFILE, VALIDATION, KEYPLAN, HISTORYFILE and SERVICEFILE,
 * how single changed bytes switch the shape of the output, and how serialize lays out sector
 * numbers and data blocks. AppLogger is initialised once, before any test runs.
 */
package app.card.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.reader.AppLogger;
import app.reader.HexUtil;

class AbstractStreamBuilderTest {

	final AbstractStreamBuilder builder = new AbstractStreamBuilder();

	@BeforeAll
	static void initLogger() {
		AppLogger.initLogger("reader-app.log");
	}

	// a read card of the given sectors, each data byte = sector index * 16 + block
	static MifareCard card(String readCommands) throws Exception {
		// The hex is decoded into read commands, and buildCard then allocates one sector per
		// command.
		ReadCommand[] commands = new ReadCommandCodec().decodeCommands(HexUtil.fromHex(readCommands));
		MifareCard card = HexUtil.buildCard(commands);
		for (int i = 0; i < commands.length; i++) {
			// Small sectors are filled in their 3 data blocks and the rest in 15; the value is
			// cast to a byte, so it wraps: index 6 gives 96 = 0x60, and index 38 gives 608, also
			// 0x60.
			int blocks = Sector.isSmallSector(commands[i].getSector()) ? 3 : 15;
			for (int b = 0; b < blocks; b++) {
				byte[] data = new byte[16];
				java.util.Arrays.fill(data, (byte) (i * 16 + b));
				card.getSector(i).writeBlockData(data, (byte) b, 0, 0);
			}
		}
		return card;
	}

	// CardReaderService.readCommand4K: the 40 sectors of a 4K card
	static final String READ_4K = "28" + java.util.stream.IntStream.range(0, 40).mapToObj(i -> String.format("%02X", i)).collect(java.util.stream.Collectors.joining());

	@Test
	void hotelJsonWithAndWithoutKeyplan() throws Exception {
		// Count 06, then sectors 00 to 05, so the index equals the sector number and each byte
		// equals sector*16+block.
		MifareCard card = card("06000102030405");
		JSONObject plain = new JSONObject(builder.buildHotelJson(card));
		// HOTELFILE is all 16 bytes of sector 1 block 0 followed by 12 bytes of block 1;
		// VALIDATION is 8 bytes of block 2.
		assertEquals("10".repeat(16) + "11".repeat(12), plain.getString("HOTELFILE"));
		assertEquals("12".repeat(8), plain.getString("VALIDATION"));
		assertFalse(plain.has("KEYPLAN"));
		assertEquals(0, plain.getInt("ISUNIKA"));

		// Setting byte 1 of sector 1 block 0 to 02, and the last two bytes of sector 0 block 2 to
		// FF, makes the JSON add RECODING, FREE, TIMESHIFTEXT and a KEYPLAN from sectors 2 to 5,
		// and sets ISUNIKA to 1.
		card.getSector(1).getBlockRef((byte) 0)[1] = 0x02;
		card.getSector(0).getBlockRef((byte) 2)[14] = (byte) 0xFF;
		card.getSector(0).getBlockRef((byte) 2)[15] = (byte) 0xFF;
		JSONObject keyplan = new JSONObject(builder.buildHotelJson(card));
		assertEquals("20".repeat(8), keyplan.getString("RECODING"));
		assertEquals("20".repeat(8), keyplan.getString("FREE"));
		assertEquals("21".repeat(16), keyplan.getString("TIMESHIFTEXT"));
		assertEquals("22".repeat(16) + "30".repeat(16) + "31".repeat(16) + "32".repeat(16)
				+ "40".repeat(16) + "41".repeat(16) + "42".repeat(16)
				+ "50".repeat(16) + "51".repeat(16) + "52".repeat(16), keyplan.getString("KEYPLAN"));
		assertEquals(1, keyplan.getInt("ISUNIKA"));
	}

	@Test
	void historyCardStream() throws Exception {
		MifareCard card = card(READ_4K);
		card.getSector(1).getBlockRef((byte) 0)[1] = 0x0C;
		JSONObject history = new JSONObject(builder.buildAbstractStream(card, false));
		String file = history.getString("HISTORYFILE");
		// The expected byte count is 16 + 26 small sectors of 48 + 8 large ones of 240 - 32 =
		// 3152, so 6304 hex characters.
		assertEquals(2 * (16 + 26 * 48 + 8 * 240 - 32), file.length());
		assertEquals("60".repeat(8) + "61".repeat(8) + "62".repeat(16), file.substring(0, 64));
		// The changed 0C shows as the second byte of HOTELFILE.
		assertEquals("100C" + "10".repeat(14), history.getString("HOTELFILE").substring(0, 32));
	}

	@Test
	void blockCardOn4KGivesHotelJson() throws Exception {
		MifareCard card = card(READ_4K);
		// With no byte changed, a 4K card built with false still yields the hotel JSON.
		assertEquals("12".repeat(8), new JSONObject(builder.buildAbstractStream(card, false)).getString("VALIDATION"));
	}

	@Test
	void serviceCardStreamAndUnknownServiceType() throws Exception {
		MifareCard card = card(READ_4K);
		card.getSector(0).getBlockRef((byte) 2)[8] = 0x01; // byte 24 of the hotel file: door init
		JSONObject service = new JSONObject(builder.buildAbstractStream(card, true));
		// Here HOTELFILE is 28 bytes from sector 0: block 1, then the first 12 bytes of block 2,
		// with 01 at its byte 8.
		assertEquals("01".repeat(16) + "02".repeat(8) + "01" + "02".repeat(3), service.getString("HOTELFILE"));
		assertEquals(2 * ServiceCardType.INIT.getTotalBytes(), service.getString("SERVICEFILE").length());
		// SERVICEFILE is sized by ServiceCardType.INIT and begins with sector 1 block 0.
		assertEquals("10".repeat(16), service.getString("SERVICEFILE").substring(0, 32));

		card.getSector(0).getBlockRef((byte) 2)[8] = 0x7F;
		// An unrecognised service type byte such as 7F makes the builder return an empty string.
		assertEquals("", builder.buildAbstractStream(card, true));
	}

	@Test
	void serializedDumpHoldsEachSectorNumberAndItsDataBlocks() throws Exception {
		MifareCard card = card("020120");
		String dump = HexUtil.toHex(builder.serialize(card));
		// Sectors 01 and 20: the dump opens with count 02, number 01, its three data blocks 00, 01
		// and 02, then number 20, for a total of 1 + (1+48) + (1+240) = 291 bytes.
		assertEquals("02" + "01" + "00".repeat(16) + "01".repeat(16) + "02".repeat(16) + "20", dump.substring(0, 2 + 2 + 96 + 2));
		assertEquals(2 * (1 + 49 + 241), dump.length());
	}
}
