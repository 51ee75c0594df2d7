/*
 * Data-only holder: a label string, four int fields and a key byte array, with no behaviour.
 */
package app.card;

class CardInfo {
    String label;
    int  sectorCount;
    int  sectorSize;
    int  blockCount;
    int  blockSize;

    byte[] keyData;

    public CardInfo() {}
}
