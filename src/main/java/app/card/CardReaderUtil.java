package app.card;

import java.util.Locale;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import lombok.SneakyThrows;

/**
 * Utility class for interacting with the card reader hardware.
 */
public class CardReaderUtil {
	
	  public static byte WRITE_DONE_MODE = 0x02;

	    public static byte VALUE_ONE = 0x01;

	    public static byte DIRECT_MODE = 0x00;

	    public static byte WRITE_DONE_CONFIG = 0x0A;

	    public static byte WRITE_FAILED_CONFIG = (byte) 0xA0;

	    public static byte CLA_C0 = (byte) 0xC0;

	    public static byte CLA_D0 = (byte) 0xD0;

	    public static byte CLA_E0 = (byte) 0xE0;

	    public static byte CLA_F0 = (byte) 0xF0;

	    public static byte CLA_FE = (byte) 0xFE;

	    public static byte CARD_ERROR_CONFIG = 0x32;
	    
	  /** Flag to indicate whether the program is running on macOS */
	  static boolean isMac = System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("mac");

	  /**
	   * Transmits the given APDU command to the terminal or card.<br>
	   * Opens, connects, sends the command and disconnects.
	   *
	   * @param apduCommand             the APDU command to send
	   *
	   * @return the bytes of the response APDU
	   */
	  @SneakyThrows
	  public byte[] transmitApdu(int[] cardHandle, TransmitParams transmitParams, byte[] apduCommand,
	      int commandLength, TransmitParams transmit_response_params, byte[] responseBuffer,
	      int[] responseLength) {

	    // Obtain the TerminalFactory
	    TerminalFactory factory = TerminalFactory.getDefault();

	    // Retrieve all available terminals (card readers)
	    CardTerminals cardTerminals = factory.terminals();
	    CardTerminal cardTerminal = null;
	    // Create a Card object for the connection
	    Card card = null;

	    // Connect to the card using the T=1 protocol
	    try {
	      cardTerminal = findTerminal(cardTerminals);
	      card = cardTerminal.connect("T=1");
	    } catch (CardException ex) {
	      // Rethrown unchanged; @SneakyThrows lets the checked CardException leave without a
	      // throws clause.
	      throw ex;
	    }
	    // Get the basic channel for the card
	    CardChannel channel = card.getBasicChannel();

	    // Prepare the APDU command
	    CommandAPDU commandAPDU = new CommandAPDU(apduCommand);
	    ResponseAPDU response = null;
	      try {
	        // Transmit the APDU command to the card and receive the response
	        response = channel.transmit(commandAPDU);
	      } catch (CardException ex) {
	        ex.printStackTrace();
	        throw ex;
	      }
	      // A failure here is only printed; the response already received is still returned.
	      try {
	        // Reconnect and disconnect from the card without resetting it
	        cardTerminal.connect("T=1").disconnect(false);
	      } catch (CardException ex) {
	        ex.printStackTrace();
	      }
	      // Return the response data from the card
	      return response.getBytes();
	  }
	  /**
	   * Sending a control command to the card reader
	   */
	  public static void sendConfig(byte config) {
	    // Control bytes to send
	    byte[] controlBytes = new byte[]{(byte) 0xE0, 0x00, 0x00, 0x28, 0x01, config};

	    // Get the default TerminalFactory instance
	    TerminalFactory factory = TerminalFactory.getDefault();

	    // Retrieve all available card terminals
	    CardTerminals terminals = factory.terminals();

	    // Connect to the reader using the T=1 protocol
	    Card card = null;
	    try {
	      // If connecting fails, nothing is sent. Send and disconnect failures are only printed,
	      // so callers get no sign of failure.
	      card = findTerminal(terminals).connect("T=1");
	    } catch (CardException e) {
	      e.printStackTrace();
	      // no connection: nothing to send, as when the command itself fails
	      return;
	    }

	    // The disconnect runs in its own try, so it is attempted even after the command has
	    // failed.
	    try {
	      // Send the control command to the card reader
	      card.transmitControlCommand(ioControlCode(3500), controlBytes);
	    } catch (CardException e) {
	      e.printStackTrace();
	    }
	    try {
	      // Disconnect from the card without resetting it
	      card.disconnect(false);
	    } catch (CardException e) {
	      e.printStackTrace();
	    }

	  }

	  /**
	   * Same layout as sendConfig except the fourth byte, 0x29 instead of 0x28.
	   */
	  public static void sendModeConfig(byte modeConfig) {

	    byte[] controlCode = new byte[]{(byte) 0xE0, 0x00, 0x00, 0x29, 0x01, modeConfig};

	    TerminalFactory factory = TerminalFactory.getDefault();
	    CardTerminals cardTerminals = factory.terminals();
	    CardTerminal cardTerminal = null;
	    Card card = null;

	    try {

	      cardTerminal = findTerminal(cardTerminals);
	      // A DIRECT connection reaches the reader even with no card present; the other modes use
	      // T=1.
	      if (modeConfig == DIRECT_MODE) {
	        card = cardTerminal.connect("DIRECT");
	      } else {
	        card = cardTerminal.connect("T=1");
	      }

	    } catch (CardException exception) {
	      // card stays null; the fallback below retries the command
	    }

	    try {

	      // If connecting failed, card is null and the resulting exception lands in the catch
	      // below, which runs the fallback.
	      card.transmitControlCommand(ioControlCode(3500), controlCode);
	      card.disconnect(false);

	    } catch (Exception e) {
	      // The fallback takes and releases exclusive access around a resend over a "direct"
	      // connection; its CardException is only printed.
	      try {
	        // Take and release exclusive access, then resend the command over a DIRECT connection.
	        Card ExclusiveAccess = cardTerminal.connect("*");
	        ExclusiveAccess.disconnect(false);

	        Card CardDirect = cardTerminal.connect("direct");
	        CardDirect.transmitControlCommand(ioControlCode(3500), controlCode);
	        ExclusiveAccess = cardTerminal.connect("*");
	        ExclusiveAccess.disconnect(false);

	      } catch (CardException ce) {
	        ce.printStackTrace();
	      }
	    }
	  }

	  /**
	   * Always connects with DIRECT, so no card needs to be present; failures are printed, and
	   * disconnect is still attempted.
	   */
	  public static void transmitControl(byte[] controlBytes) {

	    TerminalFactory factory = TerminalFactory.getDefault();
	    CardTerminals cardTerminals = factory.terminals();

	    Card card = null;

	    try {

	      card = findTerminal(cardTerminals).connect("DIRECT");
	    } catch (CardException e) {
	      e.printStackTrace();
	      return;
	    }

	    //Sending the control code here 
	    try {
	      card.transmitControlCommand(ioControlCode(3500), controlBytes);
	    } catch (CardException e) {
	      e.printStackTrace();

	    }
	    try {
	      card.disconnect(false);
	    } catch (CardException e) {
	      e.printStackTrace();
	    }
	  }
	  
	  /**
	   * Converts the given control code to the platform's IOCTL code.<br>
	   * On Windows the smart card device type is combined with the shifted code,
	   * elsewhere the code is combined with the 0x42 IOCTL base.
	   *
	   * @param controlCode the control code to convert
	   *
	   * @return converted control code
	   */
	  public static final int ioControlCode(final int controlCode) {

	    final int returnCode;

	    if (System.getProperty("os.name").startsWith("Windows")) {
	      // Example for 3500: 0x310000 | (0xDAC << 2 = 0x36B0) gives 0x3136B0.
	      returnCode = (0x31 << 16) | (controlCode << 2);
	    } else {
	      final int IOCTL_BASE = 0x42;
	      // Example for 3500: 0x42000000 | 0xDAC gives 0x42000DAC.
	      returnCode = (IOCTL_BASE << 24) | controlCode;
	    }
	    return returnCode;
	  }
	  
	  /**
	   * Returns null when no terminal matches; CardTerminals.getTerminal yields null for an
	   * unknown name.
	   */
	  private static CardTerminal findTerminal(CardTerminals cardTerminals) throws CardException {
	    CardTerminal ctmp;
	    if (isMac) {
	      ctmp = findFirstPresentTerminal(cardTerminals);
	    } else {
	      ctmp = cardTerminals.getTerminal("ACS ACR128U PICC Interface 0");
	      if (ctmp == null) {
	        ctmp = cardTerminals.getTerminal("ACS ACR1281 1S Dual Reader PICC 0");
	      }
	    }
	    return ctmp;
	  }

	  private static CardTerminal findFirstPresentTerminal(CardTerminals cardTerminals) throws CardException {
	    for (CardTerminal cardTerminal : cardTerminals.list()) {
	      if (cardTerminal.isCardPresent()) {
	        return cardTerminal;
	      }
	    }
	    // Used only when no listed terminal holds a card; it may also be null.
	    return cardTerminals.getTerminal("ACS ACR1281 1S Dual Reader(2)");
	  }
	  
}
