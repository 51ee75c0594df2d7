/*
 * Turns raw reply bytes into CardResult values. parseResponse hex-encodes the bytes, uses a type
 * code to decide whether and where to split a trailing two-byte status word from the data, and
 * maps that status to a message through statusMessage. CardReader picks the parse type per
 * operation, separately from the type it gives transmitCommand. Replies that fail a length check
 * come back with null data and either a failure code or the whole reply as the return code.
 * concatBuffers and reverseBytes are static byte helpers.
 */
package app.card;

import com.lormeza.cisa.card.CardReaderService;

import app.reader.HexUtil;

/**
 * This class parses the response received from the chip
 * card reader and sends data to CardReader.
 */

public class ResponseParser {

    /**
     * Minimum reply sizes include the two status bytes: 6 allows a 4-byte UID and 18 a single
     * 16-byte block. CardReader.transmitCommand also uses versionMinLength as the reply length for
     * type 9.
     */
    public static int  uidMinLength    = 6;
    public static int  readMinLength   = 18; 
    public static int  writeResponseLength = 2;
    public static int  versionMinLength    = 9;
    public static int  spare;
    public static int  spareCounter;

    /**
     * statusMessage compares these ignoring case, so the letter case HexUtil produces does not
     * matter.
     */
    public static String  SW_OK               = "9000";
    public static String  SW_FAILED           = "6300";
    public static String  SW_NOT_SUPPORTED    = "6A81";
    
    public static ResponseParser instance = null;

    /**
     * Each constant is 48 hex characters (24 bytes); type 6 compares a reply's data against the
     * first two and substitutes the third.
     */
    public static String KEY_ALL_FF    = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
    public static String KEY_ALL_ZERO  = "000000000000000000000000000000000000000000000000";
    public static String KEY_ASCII_ZERO= "303030303030303030303030303030303030303030303030";

    /**
     * Creates the instance on the first call and returns it afterwards.
     */
    public static ResponseParser getInstance() {
        if ( instance == null )
            instance = new ResponseParser();

        return instance;
    }

    private ResponseParser() {
    }

    /**
     * returns  a string message that can be shown to user
     */
    private String statusMessage(String returnCode) {
        // Returns one of four fixed messages. Any code other than the three known status words,
        // including "-1", "-2" or a full reply hex, gives "Unknown".
        String status = null;

        if ( returnCode.equalsIgnoreCase( SW_OK ) )
            status = "Operation Successful";
        else if( returnCode.equalsIgnoreCase( SW_FAILED ) )
            status = "Operation Failed";
        else if( returnCode.equalsIgnoreCase( SW_NOT_SUPPORTED ) )
            status = "Function Not Supported";
        else
            status = "Unknown";
        return status;
    }

    /**
     * Parse data depending on the type of data
     *
     * cmdType =1 Read Command
     * cmdType =2 Write Command
     * cmdType =3 Get Card Unique ID
     * cmdType =4/5 Authenticate/Load Key
     */
    public CardResult parseResponse( byte[] recvBuffer, int cmdType) {
        // Every branch fills returnCode and description, and data is null whenever a length check
        // fails. Types 2, 4 and 5 share one branch, and unknown types get "-2".
        CardResult  result =  new CardResult();
        byte        stwrd [], activeBuf[];
        int         len = 0;
        String      resultValue;

        switch( cmdType )
        {
            case 1:
                // Accepts 18, 34, 50 and so on: multiples of 16 data bytes plus the status word.
                // The 6-byte reply in main fails this check, so its full hex "2C4BBCC86300"
                // becomes the return code with the description "Unknown".
                if ( recvBuffer.length < readMinLength  || (recvBuffer.length-2)%16 != 0) {
                    result.data = null;
                    result.returnCode= HexUtil.toHex(recvBuffer);
                    result.description = statusMessage( result.returnCode);
                    break;
                }
                resultValue = HexUtil.toHex(recvBuffer);
                // The last four hex characters are taken as the status word and the rest as data.
                // For example, 32 DE bytes followed by 90 00 give 64 characters of DE and the code
                // "9000", "Operation Successful".
                result.data = resultValue.substring(0,resultValue.length() - 4);
                result.returnCode = resultValue.substring(resultValue.length() - 4, resultValue.length() ) ;
                result.description = statusMessage( result.returnCode);
                break;
                
            case 2:
            case 5:
            case 4: // Response is the 2-byte status word.
                // These types expect only the status word: exactly two bytes give a code such as
                // "9000" or "6300", and any other length gives "-1" and "Unknown".
                if ( recvBuffer.length != writeResponseLength ) {
                    result.data = null;
                    result.returnCode= "-1";
                    result.description = statusMessage( result.returnCode);
                    break;
                }
                result.data = null;
                result.returnCode= HexUtil.toHex(recvBuffer);
                result.description = statusMessage( result.returnCode);
                break;

            case 3:
                // Needs at least six bytes, four of data plus the status word; a shorter reply
                // keeps its full hex as the return code.
                if ( recvBuffer.length < uidMinLength) {
                    result.data = null;
                    result.returnCode= HexUtil.toHex(recvBuffer);
                    result.description = statusMessage( result.returnCode);
                    break;
                }
                                
                // Splits by byte count: with 2C 4B BC C8 90 00, the data is "2C4BBCC8" and the
                // code is "9000"; with 63 00 at the end, the code is "6300", "Operation Failed".
                len         = recvBuffer.length-2;
                activeBuf   = new byte[len];

                stwrd       = new byte[2];
                System.arraycopy(recvBuffer, 0, activeBuf,  0, activeBuf.length);    
                System.arraycopy(recvBuffer, activeBuf.length, stwrd, 0, stwrd.length);
                result.data = HexUtil.toHex( activeBuf );
                result.returnCode= HexUtil.toHex(stwrd);
                result.description = statusMessage( result.returnCode);
                break;

            case 6:
                // There is no length check here: the reply must hold at least two bytes for the
                // substring, and the last two are always treated as the status word.
                resultValue = HexUtil.toHex(recvBuffer);
                result.data = resultValue.substring(0,resultValue.length() - 4);
                // Only data equal to one of the two constants is replaced; anything else,
                // including data of any other length, passes through unchanged.
                if ( result.data.equals( KEY_ALL_FF) || result.data.equals( KEY_ALL_ZERO) ) {
                    result.data = KEY_ASCII_ZERO;
                }
                result.returnCode = resultValue.substring(resultValue.length() - 4, resultValue.length() ) ;
                result.description = statusMessage( result.returnCode);
                break;

            case 7:
                byte b0, b1, b2, b3;
                b0 = recvBuffer[0];
                b1 = recvBuffer[1];
                b2 = recvBuffer[2];
                b3 = recvBuffer[3];
                // Reads the first four bytes as 32 bits split from the high end into fields of 6,
                // 4, 5, 5, 6 and 6 bits, and needs at least four bytes. The first field is added
                // to CardReaderService.baseYear; for example, b0 = 0x50 gives offset 20.
                int yearOffset = b0 >> 2 & 0x3F;
                System.out.println(  yearOffset  + CardReaderService.baseYear + "/" + ((b0 << 2 | b1 >> 6) & 0xF) + "/" + ((b1 >> 1) & 0x1f) + " " + ((b1 << 4 | b2 >> 4) & 0x1f) + ":" + ((b2 << 2 | b3 >> 6) & 0x3f) + ":" + (b3 & 0x3f));
                // The decoded fields are only printed: data is the raw reply hex, and the return
                // code is 9000 whatever the bytes are.
                result.data = HexUtil.toHex(recvBuffer);
                result.returnCode= SW_OK; //ALL ok
                result.description = statusMessage( result.returnCode);
                break;
                
            case 8:
                // Only an empty reply is rejected. Reversal happens in the caller's array, so the
                // buffer passed in is changed.
                if ( recvBuffer.length < 1 ) {
                    result.data = null;
                    result.returnCode= HexUtil.toHex(recvBuffer);
                    result.description = statusMessage( result.returnCode);
                    break;
                }
                //Little Endian to Big Endian
                reverseBytes( recvBuffer );
                resultValue = HexUtil.toHex(recvBuffer);
                result.returnCode = SW_OK ;
                // After reversal, dropping four hex characters removes the first two bytes, which
                // were the last two received; a 10-byte reply leaves 16 hex characters. The return
                // code is set to 9000 without examining those bytes.
                result.data = resultValue.substring(4);
                result.description = statusMessage( result.returnCode);
                break;
            case 9:
            	// Needs at least 9 bytes, and data is everything except the last two. A reply that
            	// does not end with 91AF puts its whole hex in returnCode, and with nine or more
            	// bytes statusMessage reports that as "Unknown".
            	if ( recvBuffer.length < versionMinLength ) {
                    result.data = null;
                    result.returnCode= HexUtil.toHex(recvBuffer);
                    result.description = statusMessage( result.returnCode);
                    break;
                }

            	resultValue = HexUtil.toHex(recvBuffer);	            	
                //check if response ends with 91AF
                result.data = resultValue.substring(0,resultValue.length() - 4);
                if (resultValue.endsWith("91AF")){
                	result.returnCode = SW_OK;
                }else{
                	result.returnCode = HexUtil.toHex(recvBuffer);
                	}
                result.description = statusMessage( result.returnCode);
                break;
            	
            default:
                result.data = null;
                result.returnCode= "-2";
                result.description = "Unknown Command Type";
                break;
        }
        return result;
    }


    /**
     * Joins four arrays in argument order into one new array, with the offset advancing by each
     * length; lengths 2, 3, 0 and 1 give a 6-byte result, and every argument must be non-null.
     */
    public static byte[] concatBuffers( byte bufferA[], byte bufferB[], byte bufferC[], byte bufferD[]) {
        int  k=0;
        byte totalBuffer[] = new byte[bufferA.length+bufferB.length+bufferC.length+bufferD.length];

        System.arraycopy(bufferA,0,totalBuffer,k,bufferA.length); k+= bufferA.length;
        System.arraycopy(bufferB,0,totalBuffer,k,bufferB.length); k+= bufferB.length;
        System.arraycopy(bufferC,0,totalBuffer,k,bufferC.length); k+= bufferC.length;
        System.arraycopy(bufferD,0,totalBuffer,k,bufferD.length); k+= bufferD.length;
        return totalBuffer;
    }


    /**
     * Reverses in place by swapping from both ends toward the middle. null is ignored and an
     * odd-length array keeps its middle byte; for example, 01 02 03 becomes 03 02 01.
     */
    public static void reverseBytes( byte[] array ) {
        byte    c;
        if( array == null ) return;

        for (int jj =0, ik = array.length - 1; ik > jj; ik--, jj++) {
            c = array[ik];
            array[ik] = array[jj];
            array[jj] = c;
        }
    }

    /**
     * Runs sample replies through parseResponse and prints each CardResult, with no reader
     * involved.
     */
    public static void main( String argv[] ) 
    {
        byte   command[];
        CardResult command_value_res;
        ResponseParser  rspPsr;

        rspPsr = ResponseParser.getInstance();

        command = new byte[]{ 0x2C, (byte)0x4B, (byte)0xBC, (byte)0xC8, (byte)0x90, 0x00};
        System.out.println("UID Response Good : ");
        command_value_res = rspPsr.parseResponse( command, 3);
        System.out.println(command_value_res );

        command = new byte[]{ 0x2C, (byte)0x4B, (byte)0xBC, (byte)0xC8, (byte)0x63, 0x00};
        System.out.println("UID Response Bad : ");
        command_value_res = rspPsr.parseResponse( command, 3);
        System.out.println(command_value_res );

        command = new byte[]{ (byte)0x90 , 0x00 };
        System.out.println("Load/Write/Authenticate Good : ");
        command_value_res = rspPsr.parseResponse( command, 5);
        System.out.println(command_value_res );

        command = new byte[]{ (byte)0x63 , 0x00 };
        System.out.println("Load/Write/Authenticate Bad : ");
        command_value_res = rspPsr.parseResponse( command, 5);
        System.out.println(command_value_res );

        command = new byte[]{ 0x2C, (byte)0x4B, (byte)0xBC, (byte)0xC8, (byte)0x63, 0x00};
        System.out.println("Read Response Bad : ");
        command_value_res = rspPsr.parseResponse( command, 1);
        System.out.println(command_value_res );

        command= HexUtil.fromHex("DEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDE9000");
        System.out.println("Read Response Good : ");
        command_value_res = rspPsr.parseResponse( command, 1);
        System.out.println(command_value_res );
    }

}
