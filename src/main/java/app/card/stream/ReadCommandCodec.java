/*
 * Converts between ReadCommand arrays and a byte stream holding a count byte followed by one
 * sector byte per command. decodeCommands checks the stream length against the count before
 * building commands, and runDemo round-trips 40 sectors, then builds a card from the commands and
 * serializes it.
 */
package app.card.stream;

import app.reader.HexUtil;
import cardexception.TransmitException;

public class ReadCommandCodec
{
	// <No.Of.commands><sector#1>...<sector#n>
	private static int HEADER_LENGTH = 1;		//1 For No of Commands Command
	private static int ENTRY_LENGTH = 1;
	
	public byte[] encodeCommands(ReadCommand[] commands)
	{

		// The count travels as one signed byte, so more than 127 commands turn negative and the
		// computed buffer length goes negative.
		byte numberOfCommands = (byte) commands.length;

		int length = HEADER_LENGTH + (ENTRY_LENGTH *numberOfCommands);
		
		byte[] streamBuffer = new byte[length];
		
		// byte Pointers 
		int buffIndex=0, i=0;

		// No Of Commands 
		streamBuffer[buffIndex++] = numberOfCommands;
		for (i=0; i< commands.length; i++)
		{
			ReadCommand command = commands[i];
				
			streamBuffer[buffIndex++] = (byte)command.getSector();			
		}
		return streamBuffer;
	}

	public ReadCommand[] decodeCommands(byte[] commandStream) throws TransmitException
	{
		//No Of Commands [<No.Of.commands1>] 
		byte numberOfCommands = commandStream[0];
		
		// E.g. a count of 0x28 (40) requires exactly 41 bytes; any other length throws
		// TransmitException 106, and an empty array already fails on reading index 0.
		int validLength = (HEADER_LENGTH) + (ENTRY_LENGTH *numberOfCommands);
		if (commandStream.length != validLength)
		{
			throw new TransmitException(106, "Invalid ReadCommandStream");
		}
		
		// Output Commands 
		ReadCommand[] commands = new ReadCommand[numberOfCommands];
		
		// byte Pointers for stream buffer
		int buffindex=0, bufftop=0;
		
		for(buffindex=1; buffindex < commandStream.length; )
		{			
			// Bytes are sign-extended, so 0x80 and above become negative sector numbers, for which
			// getFirstBlock returns 0.
			int sectorAddress = commandStream[buffindex++];
			// Single Block
			ReadCommand command = new ReadCommand(sectorAddress);			
			commands[bufftop++] = command;			
		}
		
		return commands;
	}
	
	public static void runDemo(String[] args) throws TransmitException
	{
		// 0x28 (40) sector numbers 0x00 to 0x27
		String sourceCommands = "28" +
				"00" +
				"01" +
				"02" +
				"03" +
				"04" +
				"05" +
				"06" +
				"07" +
				"08" +
				"09" +
				"0A" +
				"0B" +
				"0C" +
				"0D" +
				"0E" +
				"0F" +
				"10" +
				"11" +
				"12" +
				"13" +
				"14" +
				"15" +
				"16" +
				"17" +
				"18" +
				"19" +
				"1A" +
				"1B" +
				"1C" +
				"1D" +
				"1E" +
				"1F" +
				"20" +
				"21" +
				"22" +
				"23" +
				"24" +
				"25" +
				"26" +
				"27";
		
		byte[] sourceCommandsStream = HexUtil.fromHex(sourceCommands);

		ReadCommandCodec commandCodec = new ReadCommandCodec();
		
		System.out.println("Input       Stream : "+sourceCommands);
		ReadCommand[] commands = commandCodec.decodeCommands(sourceCommandsStream);		
		// Re-encoding writes the same count and sector bytes back, so both printed lines match.
		byte[] translatedStream = commandCodec.encodeCommands(commands);
		System.out.println("Translated   Stream : "+HexUtil.toHex(translatedStream));

		MifareCard card = HexUtil.buildCard(commands) ;
		// Byte Array of Response
		AbstractStreamBuilder streamBuilder = new AbstractStreamBuilder();
		byte[] commandResponseStream = streamBuilder.serialize(card);
		System.out.println("Response : "+HexUtil.toHex(commandResponseStream));
	}	
}
