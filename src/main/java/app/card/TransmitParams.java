/*
 * Two ints that CardReader.transmitCommand sets before each transmit.
 */
package app.card;

class TransmitParams {

  int protocolFlags;

  int bitCount;
}
