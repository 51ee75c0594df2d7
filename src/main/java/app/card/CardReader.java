/*
 * Exposes card operations through one lazily created instance: each operation builds a command
 * with CommandBuilder, logs it, sends it through transmitCommand and hands the reply bytes to
 * ResponseParser. A small integer type links the steps: transmitCommand uses it to choose how many
 * reply bytes to keep, and CardReader picks a separate parse type that decides how parseResponse
 * splits data from the trailing status word. Every transmit reads the shared static cardHandle and
 * protocolMode arrays and goes through the static transmitter. sendToTerminal is a separate path
 * that talks to a terminal directly through javax.smartcardio. Some operations depend on call
 * order, such as loading a key before authenticating with it.
 */
package app.card;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import app.reader.HexUtil;

public class CardReader {
    /**
     * Status of the last transmit; transmitCommand logs success or failure from it and copies it
     * into the caller's status slot, where writeBlock treats any non-zero value as an error.
     */
    int lastErrorCode;

    public static byte defaultClass       = (byte) 0x00;
    public static int  retryCount         = 3;
    public static int retryState[]  = new int[1];
    public static byte uidLength = (byte) 11;
    public static int  uidIndex  = 0;
    public static int[] uidIndexState = new int[1];

    public static byte blockLength = (byte) 10;
    public static int  blockIndex = 0;
    public static int[] blockIndexState = new int[1];

    public static byte keyLength    = (byte)  5;
    public static int keyCount = 2;
    public static int keyState[]  = new int[1];

    public static byte keyVersion  = (byte) 2;
    public static int versionCount= 2;
    public static int versionState[]  = new int[1];

    public static byte sendBuffer[] = new byte[262];
    public static byte recvBuffer[] = new byte[262];

    boolean busy;

    public static int lastSendState[]   = new int[1];
    public static int lastRecvState[]   = new int[1];
    /**
     * Passed as the first argument to transmitter.transmitApdu on every transmitCommand call.
     */
    public static int cardHandle[]  = new int[1];
    /**
     * Element 0 is copied into the protocolFlags of both TransmitParams built by transmitCommand,
     * so changing it affects every later transmit.
     */
    public static int protocolMode[] = new int[1];
    public static byte responseBuffer[] = new byte[1024];

    private static CardReader instance= null;
    private CommandBuilder commands = null;
    private ResponseParser parser   = null;

    /**
     * Static and reassigned by each constructor, so all callers share the transmitter created
     * last; getInstance builds only one instance.
     */
    static CardReaderUtil transmitter = null;

    private CardReader() {
        commands   = CommandBuilder.getInstance();
        parser     = ResponseParser.getInstance();
        transmitter= new CardReaderUtil();
    }

    private CardReader( String cardname) {
        commands   = CommandBuilder.getInstance();
        parser     = ResponseParser.getInstance();
        transmitter= new CardReaderUtil();
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, whatever
     * name is passed later.
     */
    public static CardReader getInstance(String cardname)
    {
        if(instance == null)
            instance = new CardReader( cardname);

        return instance;
    }

    /**
     * Sends the get-UID command with type 3, so transmitCommand keeps the whole buffer the
     * transmitter returns; parse type 3 then splits off the last two bytes as the status word and
     * needs at least six bytes.
     */
    public CardResult readUid() {
        int errorCode[] = new int[1];
        CardResult tmp;

        byte command[] = commands.buildGetUid();
        System.out.println("Reading UID using following command : \n" + commands.formatCommand(command,3) );
        byte[] uid = transmitCommand( 3, command, errorCode);
        System.out.println("UID Response : " + HexUtil.toHex(uid) );

        tmp = parser.parseResponse( uid, 3 );
        return tmp;
    }

    /**
     * Sends the same get-UID command but keeps exactly 10 reply bytes (type 8); parse type 8
     * reverses them and drops the first two after reversal, leaving 8 data bytes.
     */
    public CardResult readUidExtended() {
        int errorCode[] = new int[1];
        CardResult tmp;

        byte command[] = commands.buildGetUid();
        System.out.println("Reading UID using following command : \n" + commands.formatCommand(command,3) );
        byte[] uid = transmitCommand( 8, command, errorCode);
        System.out.println("UID Response : " + HexUtil.toHex(uid) );

        tmp = parser.parseResponse( uid, 8 );
        return tmp;
    }

    /**
     * Transmit type 1 expects Le plus two status bytes, so bytelen "10" gives 18 bytes; parse type
     * 6 then splits off the status word and replaces data equal to either blank-key constant with
     * the ASCII-zero constant.
     */
    public CardResult readBlock( String blkno, String bytelen)
    {
        CardResult  tmp;
        int         errorCode[] = new int[1];

        byte command[] = commands.buildReadBlock( blkno, bytelen );
        System.out.println("Reading UID using following command : \n" + commands.formatCommand( command,1) );
        byte[] response = transmitCommand( 1, command, errorCode);
        System.out.println("UID Response : " + HexUtil.toHex(response) );

        tmp = parser.parseResponse( response, 6 );
        return tmp;
    }

    /**
     * Transmit type 6 keeps exactly Le bytes with no status word, and parse type 7 reads the first
     * four bytes as packed bit fields, so Le must be at least 4.
     */
    public CardResult readBlockWithLength( String blkno, String bytelen)
    {
        CardResult  tmp;
        int         errorCode[] = new int[1];

        byte command[] = commands.buildReadBlock( blkno, bytelen );
        System.out.println("Reading UID using following command : \n" + commands.formatCommand( command,7) );
        byte[] response = transmitCommand( 6, command, errorCode);
        System.out.println("UID Response : " + HexUtil.toHex(response) );
        
        
        tmp = parser.parseResponse( response, 7 );
        return tmp;
    }

    /** Read Version and Secure Element Info**/
    public CardResult getVersion() {
        int errorCode[] = new int[1];
        CardResult command_value;

        byte command[] = commands.buildGetVersion();

        System.out.println("Reading version and storage size for DesFire card using following command : \n" + HexUtil.toHex(command) );

        // The first reply is cut to ResponseParser.versionMinLength (9 bytes) and is the only
        // reply parsed.
        byte[] secureElementControlInfo  = transmitCommand( 9, command, errorCode);       
                
        System.out.println("GetVersion command response : " + HexUtil.toHex( secureElementControlInfo) );
        
        byte additionalFrame[] = commands.buildAdditionalFrame(); //get additional frame 
        
        // Sends the additional-frame command twice with type 10, so each reply is cut to 2 bytes
        // and discarded; errorCode ends up holding the status of the last send.
        for(int ii =0;ii<2;ii++){
        	
        	transmitCommand( 10, additionalFrame, errorCode);
        }
      
 
        // Type 9 accepts this reply only if it has at least 9 bytes and ends with 91AF; otherwise
        // the whole reply hex becomes the return code.
        command_value = parser.parseResponse( secureElementControlInfo, 9);
                
        return command_value;
    }



    /**
     * Sends one command and returns a copy of the reply trimmed to a length chosen from cmdtyp;
     * status[0] receives lastErrorCode, so callers pass a one-element array.
     */
    public byte[] transmitCommand( int cmdtyp, byte[] command, int status[]) {
        int     recvLen[]=new int[1], ii;
        TransmitParams inParams =  new TransmitParams();
        TransmitParams outParams = new TransmitParams(); 
        inParams.protocolFlags = protocolMode[0];
        inParams.bitCount      = 8; 
        outParams.protocolFlags = protocolMode[0];
        outParams.bitCount      = 8;
        
        byte[] recvBuf, tmp;
        int length;
        // Expected reply length: type 1 is Le plus two status bytes (Le 0x10 gives 18), type 8 is
        // 10, type 6 is Le alone and type 9 is 9. Any other type, including 2, 4, 5 and 10, gets
        // 2; type 3 also gets 2 here, but that value is replaced after the call.
        if( cmdtyp == 1) {
            length = command[4];
            System.out.println("Bytes to be Read::"+length);
            recvLen[0] = length + 2;
        }
        else if (cmdtyp == 8 )  {
            recvLen[0]=10;
        }
        else if( cmdtyp==6 ) {
            recvLen[0] = command[4];//copy length from the command's Le byte.
        }
        else if (cmdtyp == 9 ) {
        	recvLen[0] = ResponseParser.versionMinLength;
        }else{
            recvLen[0]=2;
        }        
        // A 262-byte receive area is handed to transmitApdu and then replaced by whatever array it
        // returns.
        recvBuf = new byte[262];
        System.out.println("sendBuffer :: " + HexUtil.toHex(command) );
        System.out.println("recvLen in SendBuffer :: " + recvLen[0]);        
        // recvLen is passed as an array, so the copy below uses recvLen[0] as it stands after this
        // call.
        recvBuf = transmitter.transmitApdu(cardHandle, inParams, command, command.length, null, recvBuf, recvLen);        
        if (lastErrorCode != 0) {
            System.out.println("Error in jsCardTransmit!");
        } else {
            System.out.println("Successfully transacted with ACR Card reader");
        }
        
        //Set recv length for logic in handling of UID
        if (cmdtyp == 3) recvLen[0] = recvBuf.length;
        System.out.println("recvLen   :: " + recvLen[0]);
        System.out.println("recvBuffer:: " + HexUtil.toHex(recvBuf) ); 
        // Copies the first recvLen[0] bytes into an exact-size array, and the returned buffer must
        // be at least that long. For type 3 the length was just set to the full returned buffer,
        // so the whole reply is kept.
        tmp = new byte[recvLen[0]];
        for(ii=0;ii<recvLen[0];ii++) {
                tmp[ii] = recvBuf[ii];
        } 
    	status[0] = lastErrorCode;
        return tmp;
    }
    	

    /**
     * Builds a read-block command and sends it through javax.smartcardio instead of the
     * transmitter. It picks a terminal, connects with T=1, transmits on the basic channel,
     * disconnects and parses with type 1. A CardException from connect or transmit is printed and
     * rethrown.
     */
    public CardResult sendToTerminal( String blockno, String bytelen) throws CardException
    {
        List<CardTerminal>   terminals;
        CardTerminals        cardTerminals;
        Card                 card = null;
        CardTerminal         terminal = null;
        ResponseAPDU         responseAPDU = null;
        CommandAPDU          commandApdu;
        CardChannel          channel;

        byte command[]  = commands.buildReadBlock(blockno, bytelen );
        TerminalFactory factory = TerminalFactory.getDefault();
        cardTerminals   = factory.terminals();
        
        // When os.name contains "mac", the terminal is chosen by scanning all listed terminals;
        // otherwise it is looked up by fixed reader names.
        if ( System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("mac")  ) {
            try {
                terminals    = cardTerminals.list();
                // Use the last listed terminal that reports a card.
                Iterator<CardTerminal> iterator = terminals.iterator();
                while (iterator.hasNext()) {
                    CardTerminal cardTerminal = iterator.next();
                    if (cardTerminal.isCardPresent()) {
                        terminal = cardTerminal;
                    }
                }
                // Reached with terminal null when no listed terminal reports a card; getTerminal
                // returns null for an unknown name, so terminal can still be null afterwards.
                if (terminal == null) {
                    terminal = cardTerminals.getTerminal("ACS ACR1281 1S Dual Reader(2)");
                }
            }
            catch(Exception e1) {
                 // Errors while listing or checking presence are only logged, and execution
                 // continues with whatever terminal was found so far.
                 System.out.println("Error while retreiving active card terminal - " + e1.getMessage());
            }
        } else {
            // getTerminal returns null when no terminal has this name, which the check below
            // relies on.
            terminal = cardTerminals.getTerminal("ACS ACR128U PICC Interface 0");
            // Fall back to the second reader name.
            if (terminal == null) {
                terminal = cardTerminals.getTerminal("ACS ACR1281 1S Dual Reader PICC 0");
            }
        }


        try {
            // Needs a non-null terminal from the lookups above.
            card = terminal.connect("T=1");
        }
        catch (CardException e) {
            e.printStackTrace();
            throw e;
        }

        channel      = card.getBasicChannel() ;
        commandApdu  = new CommandAPDU( command );

        try {
            responseAPDU = channel.transmit(commandApdu);
        }
        catch (CardException e) {
                e.printStackTrace();
                throw e;
        }   
        // leave the card as it is, as every other command does
        card.disconnect(false);

        // Type 1 keeps all but the last two bytes as data only when the reply is at least 18 bytes
        // long and its length minus 2 is a multiple of 16. Other replies come back with null data
        // and the whole reply hex as the return code.
        return parser.parseResponse(responseAPDU.getBytes(), 1 );
    } 


    public CardResult writeBlock( String blkno, String data)
    {
        CardResult  tmp=null;
        int    errorCode[] = new int[1];

        byte command[] = commands.buildWriteBlock( blkno, data);
        System.out.println("Writing to Block using following command : \n" + commands.formatCommand(command,2) );

        byte[] response = transmitCommand( 2, command, errorCode);
        // A non-zero transmit status takes priority over the reply: the result holds the numeric
        // code as text, the text from ExitListener.describe and null data.
        if (errorCode[0] != 0) {
            tmp = new CardResult();
            tmp.returnCode = String.valueOf(errorCode[0]);
            tmp.data = null ;
            tmp.description = ExitListener.describe( errorCode[0] );
        } else {
        	// Type 2 yields "-1" unless the reply is exactly the two status bytes.
        	tmp = parser.parseResponse( response, 2 );
        }

        return tmp;
    }

    /**
     * keyStr is the key hex followed by two hex characters that select the key type. For example,
     * "A1A1A1A1A1A100" loads A1A1A1A1A1A1 and authenticates with type 00, which is key A (0x60).
     * Both commands use key number 0x20, so the load runs first, and a failed load returns before
     * any authentication is attempted.
     */
    public CardResult loadAndAuthenticate( String blkNo, String keyStr)
    {
        byte command_value[];
        CardResult command_value_res;

        byte command[];

        int     errorCode[]   = new int[1];

        // keyStr must have at least two characters, and the part before the last two must decode
        // to six or more bytes for buildLoadKey.
        command = commands.buildLoadKey( keyStr.substring(0,keyStr.length()-2) );
        command_value = transmitCommand( 5, command, errorCode);

        command_value_res = parser.parseResponse( command_value, 5);

        // Compares against "9000" ignoring case; any other code, including "-1" for a reply that
        // is not exactly two bytes, ends the method here.
        if( !command_value_res.returnCode.equalsIgnoreCase( ResponseParser.SW_OK) ){
            System.out.println("loadAndAuthenticate : Error loading key to volatile memory!");
            return command_value_res;
        }

        command = commands.buildAuthenticate( blkNo, keyStr.substring( keyStr.length()-2) );
        command_value = transmitCommand( 4, command, errorCode);

        // Type 5 is parsed the same way as type 4, so the authenticate reply gets the same
        // exact-two-byte check.
        command_value_res = parser.parseResponse( command_value, 5);

        if( !command_value_res.returnCode.equalsIgnoreCase(ResponseParser.SW_OK) ){
             System.out.println("loadAndAuthenticate : Error during authentication!");
        }
        return command_value_res;
    }



}   // end CardReader
