/*
 * Plain holder for an APDU's header bytes, data and response arrays, plus an ExitListener set once
 * at construction.
 */
package app.card;

public class ApduFields {
    public byte      cla;
    public byte      ins;
    public byte      p1;
    public byte      p2;
    public byte      lc;
    public byte[]     data;
    public byte      response[];
    final ExitListener factory;

    public ApduFields( ExitListener factory)
    {
        this.factory = factory;
    }
}
