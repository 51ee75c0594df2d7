/*
 * Checks Crc32.crc32 on the nine-byte check input, expecting the 32-bit result written least
 * significant byte first.
 */
package app.card.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import app.reader.HexUtil;

class Crc32Test {

	@Test
	void jamCrcOfTheCheckStringLeastSignificantByteFirst() {
		// CRC-32/JAMCRC("123456789") = 0x340BC6D9
		assertEquals("D9C60B34", HexUtil.toHex(Crc32.crc32("123456789".getBytes())));
	}
}
