/*
 * Builds reader command byte arrays from hex-string arguments and renders them as readable text
 * for logs. Each builder allocates an array of fixed or computed size, writes constant class and
 * instruction bytes, then places operands decoded with HexUtil.fromHex. For a block number or
 * length, only the first decoded byte is used. formatCommand uses the same type numbers that
 * CardReader passes when logging, so the two must stay aligned. One shared instance is created
 * lazily through getInstance.
 */
package app.card;

import app.reader.HexUtil;

public class CommandBuilder {

    /**
     * Array sizes: load key is five header bytes plus six key bytes (11), authenticate is five
     * header bytes plus five data bytes (10), and read, write header and get-UID are five bytes
     * each.
     */
    private static int loadKeyLength     = 11;
    private static int authenticateLength= 10;
    private static int readLength        = 5;
    private static int writeHeaderLength = 5;
    private static int getUidLength      = 5;
    private static CommandBuilder instance = null;

    /**
     * Command to load a 6-byte key into the reader's volatile memory.
     *
     *  CLA    INS     P1      P2     Lc    Data In(6 bytes)
     *  FF     82      00      20     06    D0 D1 D2 D3 D4 D5
     *
     *  Returns 2 Byte SW1 SW2
     */
    public byte[]   buildLoadKey(String key)   {

        // The key hex must decode to at least six bytes: only the first six are copied, and fewer
        // throw ArrayIndexOutOfBoundsException. For example, "A1A1A1A1A1A1" yields FF 82 00 20 06
        // followed by six A1 bytes.
        byte[] command = new byte[loadKeyLength];
        byte[] mkey    = HexUtil.fromHex(key);

        command[0] = (byte) 0xFF;
        command[1] = (byte) 0x82;
        command[2] = (byte) 0x00;   // Key structure
        command[3] = (byte) 0x20;   // Key Number
        command[4] = (byte) 0x06;   // Key Length
        command[5] = mkey[0];
        command[6] = mkey[1];
        command[7] = mkey[2];
        command[8] = mkey[3];
        command[9] = mkey[4];
        command[10]= mkey[5];

        return command;
    }

    /**
     * Builds the authenticate command for a memory block.
     *
     * @param blkno block number as hex
     * @param keytype "00" for key A, anything else for key B
     * @return array of bytes
     */
    public byte[] buildAuthenticate(String blkno, String keytype) {
        byte[] command = new byte[authenticateLength];
        byte[] tmp     = HexUtil.fromHex(blkno);
        // Only the first decoded byte becomes the block number, so "0C" addresses block 12 and any
        // further hex digits are ignored.
        byte blkNbr    = tmp[0];

        /*
          CLA INS P1(00)   P2(00) LC(05) Version(01) 00(reserved) BlkNum keytype KeyNum
          FF  86   00        00      05      01         00          0C    60/61   20
        */
        command[0] = (byte) 0xFF;
        command[1] = (byte) 0x86;
        command[2] = (byte) 0x00;

        command[3] = (byte) 0x00;
        command[4] = (byte) 0x05;
        command[5] = (byte) 0x01;
        command[6] = (byte) 0x00;
        command[7] = blkNbr;

        // Keytype "00" = 0x60 = A, otherwise 0x61 = B
        if(keytype.equalsIgnoreCase("00"))
            command[8] = (byte) 0x60;
        else
            command[8] = (byte) 0x61;
        command[9] = (byte) 0x20;

        return command;
    }

    /**
     * Only the first byte of each decoded string is used: blkno "0C" with bytelen "30" gives FF B0
     * 00 0C 30, a 48-byte read. CardReader.transmitCommand reads command[4] to size the reply.
     */
    public byte[] buildReadBlock( String blkno, String bytelen) {

        byte[] command = new byte[ readLength ];
        byte[] tmp     = HexUtil.fromHex(blkno);
        byte blkNbr    = tmp[0];
        tmp            = HexUtil.fromHex(bytelen);
        byte blkLen    = tmp[0];

        /*  CLA     INS     P1           P2   Le
            FF      B0     00      Block Number  Number of Bytes to Read
        */
        command[0] = (byte) 0xFF;
        command[1] = (byte) 0xB0;
        command[2] = (byte) 0x00;
        command[3] = blkNbr;
        command[4] = blkLen;

        return command;
    }


    public byte[] buildWriteBlock(String blkno, String data)
    {
        byte[]  tmp    =  HexUtil.fromHex(blkno);
        byte    blkNbr =  tmp[0];
        byte[]  dataBytes = HexUtil.fromHex(data);
        // Header plus decoded data: 16 data bytes give a 21-byte command with length 0x10, and 32
        // bytes give 37 bytes with 0x20.
        byte[]  command=  new byte[ writeHeaderLength + dataBytes.length];

        /* CLA----INS---P1(00)----Block_No--Length---Data(passed as args)
            FF      D6    00          04      10h
        */
        command[0] = (byte) 0xFF;
        command[1] = (byte) 0xD6;
        command[2] = (byte) 0x00;
        command[3] = blkNbr;
        // The cast keeps only the low 8 bits, so the length byte matches the data only for lengths
        // up to 255 bytes.
        command[4] = (byte) dataBytes.length;
        for(int ii=0;ii<dataBytes.length;ii++) {
            command[5+ii] = dataBytes[ii];
        }

        return command;
    }

    /**
     * Five fixed bytes with no operands; readUid and readUidExtended both send this command.
     */
    public byte[] buildGetUid()
    {
        byte[] command = new byte[ getUidLength ];

        /* FF CA P1(00) P2(00) Le(00=max. length)
            FF  CA  00   00      00
        */
        command[0] = (byte) 0xFF;
        command[1] = (byte) 0xCA;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x00;
        command[4] = (byte) 0x00;

        return command;
    }

    /**
     * Fixed five-byte command with class 0x90 and no operands; CardReader.getVersion sends it
     * first and cuts its reply to ResponseParser.versionMinLength bytes.
     */
    public byte[] buildGetVersion() {
        byte[] command = new byte[5];

        command[0] = (byte)0x90;
        command[1] = (byte)0x60;
        command[2] = (byte)0x00;
        command[3] = (byte)0x00;
        command[4] = (byte)0x00;
        return command;
    }

    /**
     * Fixed five-byte command that CardReader.getVersion sends twice after the version command;
     * each reply is kept only as a 2-byte status.
     */
    public byte[] buildAdditionalFrame() {
        byte[] command = new byte[5];
        command[0] = (byte)0x90;
        command[1] = (byte)0xAF;
        command[2] = (byte)0x00;
        command[3] = (byte)0x00;
        command[4] = (byte)0x00;
        return command;
    }



    /**
     * Lazily creates the single instance on first use; the private constructor makes this the only
     * way to obtain one.
     */
    public static CommandBuilder getInstance()
    {
        if ( instance == null )
            instance = new CommandBuilder();
        return instance;
    }


    /**
     * Shows the formatted command. Used for debugging purpose.
     */
    public String formatCommand( byte[] cmd, int cmdtyp)
    {
        int  ik=0;
        StringBuffer str = new StringBuffer();
        byte[]  dataFld;

        // Type numbers 1 to 5 match CardReader.transmitCommand: 1 read, 2 write, 3 get UID, 4
        // authenticate and 5 load key. Any other number, such as 7, yields only the
        // not-implemented line.
        switch( cmdtyp )
        {
            case 1:
                str.append("Read Command\n------------\n");
                str.append("CLASS : " + HexUtil.toHex(cmd[0]) +"\n" );
                str.append("INS   : " + HexUtil.toHex(cmd[1]) +"\n" );
                str.append("P1    : " + HexUtil.toHex(cmd[2]) +"\n" );
                str.append("Blkno : " + HexUtil.toHex(cmd[3]) +"\n" );
                str.append("Length: " + HexUtil.toHex(cmd[4]) +"\n" );
                break;

            case 2:
                str.append("Write Command\n-------------\n");
                str.append("CLASS : " + HexUtil.toHex(cmd[0]) +"\n" );
                str.append("INS   : " + HexUtil.toHex(cmd[1]) +"\n" );
                str.append("P1    : " + HexUtil.toHex(cmd[2]) +"\n" );
                str.append("Blkno : " + HexUtil.toHex(cmd[3]) +"\n" );
                str.append("Length: " + HexUtil.toHex(cmd[4]) +"\n" );
                // The data field is sized from the length byte, not from the array. The loop stops
                // at whichever runs out first, so a command shorter than its length byte prints
                // trailing zero bytes.
                dataFld = new byte[cmd[4]];
                ik      = 0;
                for( int jj=5;jj< cmd.length && ik < dataFld.length; jj++) {
                    dataFld[ik++] = cmd[jj];
                }
                str.append("Data  : " + HexUtil.toHex(dataFld) +"\n");
                break;

            case 3:
                str.append("GET UID Command\n---------------\n");
                str.append("CLASS : " + HexUtil.toHex(cmd[0]) +"\n" );
                str.append("INS   : " + HexUtil.toHex(cmd[1]) +"\n" );
                str.append("P1    : " + HexUtil.toHex(cmd[2]) +"\n" );
                str.append("P2    : " + HexUtil.toHex(cmd[3]) +"\n" );
                str.append("Le    : " + HexUtil.toHex(cmd[4]) +"\n" );
                break;

            case 4: //authenticate
                str.append("Authenticate Command\n--------------------\n");
                str.append("CLASS : " + HexUtil.toHex(cmd[0]) +"\n" );
                str.append("INS   : " + HexUtil.toHex(cmd[1]) +"\n" );
                str.append("P1    : " + HexUtil.toHex(cmd[2]) +"\n" );
                str.append("P2    : " + HexUtil.toHex(cmd[3]) +"\n" );
                str.append("LC    : " + HexUtil.toHex(cmd[4]) +"\n" );

                str.append("Versn : " + HexUtil.toHex(cmd[5]) +"\n" );
                str.append("Byte2 : " + HexUtil.toHex(cmd[6]) +"\n" );
                str.append("BlkNo : " + HexUtil.toHex(cmd[7]) +"\n" );
                str.append("KeyTyp: " + HexUtil.toHex(cmd[8]) +"\n" );
                str.append("KeyNum: " + HexUtil.toHex(cmd[9]) +"\n" );

                break;

            case 5: // Load Key
                str.append("LoadKey Command\n---------------\n");
                str.append("CLASS : " + HexUtil.toHex(cmd[0]) +"\n" );
                str.append("INS   : " + HexUtil.toHex(cmd[1]) +"\n" );
                str.append("KeyStr: " + HexUtil.toHex(cmd[2]) +"\n" );
                str.append("KeyNum: " + HexUtil.toHex(cmd[3]) +"\n" );
                str.append("LC    : " + HexUtil.toHex(cmd[4]) +"\n" );

                // Fixed at six bytes to match the 11-byte array buildLoadKey produces, and filled
                // from offset 5 to the end.
                dataFld = new byte[6];
                ik      = 0;
                for( int jj=5;jj< cmd.length; jj++) {
                    dataFld[ik++] = cmd[jj];
                }
                str.append("Key   : " + HexUtil.toHex(dataFld) +"\n");
                break;

            default:
                str.append("Command Type not implemented!");

        }

        return str.toString();
    }


    private CommandBuilder() {}


	/**
	 * Prints each builder's output through formatCommand; no reader is involved.
	 */
	public static void main(String argv[]) 
	{
		CommandBuilder cmdBld = CommandBuilder.getInstance();

		System.out.println("Load A1A1A1A1A1A1 into Volatile Memory : ");
		byte[] cmd = cmdBld.buildLoadKey("A1A1A1A1A1A1");
		System.out.println(cmdBld.formatCommand(cmd,5));

		System.out.println("Authenticate to block number 12: ");
		// "01" is not "00", so this authenticate uses key type 0x61 (key B) for block 0x0C.
		cmd = cmdBld.buildAuthenticate("0C","01");
		System.out.println( cmdBld.formatCommand(cmd,4) );

		System.out.println("Read 48 bytes from block number 12: ");
		cmd = cmdBld.buildReadBlock("0C","30");
		System.out.println( cmdBld.formatCommand(cmd,1) );

		System.out.println("Write 16 bytes from block number 12: ");
		cmd = cmdBld.buildWriteBlock("0C","DEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDE");
		System.out.println( cmdBld.formatCommand(cmd,2) );

		System.out.println("Write 32 bytes from block number 12: ");
		cmd = cmdBld.buildWriteBlock("0C","DEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDE");
		System.out.println( cmdBld.formatCommand(cmd,2) );

		System.out.print("Get Card Unique ID : ");
		cmd = cmdBld.buildGetUid();
		System.out.println( cmdBld.formatCommand(cmd,3) );

	}

}
