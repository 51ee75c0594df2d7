/*
 * Holds a card's 4-byte UID, a sector count from 1 to 40 and an array of Sector objects numbered
 * from 0. Block reads and writes first pass isValidLocation, which admits data blocks only, then
 * go to the matching Sector; readData streams bytes across consecutive data blocks and sectors. A
 * card made with the no-argument constructor has no sectors until setSectorCount succeeds.
 */
package app.card.stream;

import app.reader.HexUtil;

public class MifareCard 
{
	private byte[] uid;
	private byte sectorCount;
	private Sector[] sectors;

	public static final int UID_LENGTH = 4;
	public static final int MIN_SECTORS = 1;
	
	public static final int FIRST_LARGE_SECTOR = 32;
	public static final int MAX_SMALL_SECTORS = 8;
	
	public MifareCard()
	{
		uid = new byte[UID_LENGTH];
		// -1 marks "no count yet"; calling initSectors in this state makes a negative-size array
		// and throws.
		this.sectorCount = -1;		
		this.sectors = null;
	}
	
	public MifareCard(byte sectorCount)
	{
		uid = new byte[UID_LENGTH];
		setSectorCount(sectorCount);
	}
	
	
	public void initSectors()
	{
		sectors = new Sector[sectorCount];
		for (byte i=0; i< sectorCount; i++)
		{
			sectors[i] = new Sector(i);			
		}
	}
	
	public boolean setUid(byte[] uid)
	{
		// Copies only the first UID_LENGTH bytes; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < UID_LENGTH ; i++)
		{
			this.uid[i] = uid[i];			
		}
		
		return true;
	}
	
	public String getUid()
	{
		byte[] buffer = new byte[UID_LENGTH];
		
		for (int i = 0; i < UID_LENGTH ; i++)
		{
			buffer[i] = uid[i];
		}
		return HexUtil.toHex(buffer);		
	}
	
	/**
	 * Accepts 1 to 40; any other value prints an error and leaves count and sectors as they were.
	 */
	public boolean setSectorCount(byte sectorCount)
	{
		if (sectorCount >= MIN_SECTORS && sectorCount <= 40)
		{			
			this.sectorCount = sectorCount;
			// The array only grows: old Sector objects are copied over the fresh ones so their
			// data survives, and a smaller count keeps the longer array.
			if (sectors == null || sectors.length < sectorCount)
			{
				Sector[] allocated = sectors;
				initSectors();
				if (allocated != null)
				{
					System.arraycopy(allocated, 0, sectors, 0, allocated.length);
				}
			}
			return true;
		}
		
		System.err.println("Invalid Number of Sectors!");
		return false;
	}
	
	public byte getSectorCount()
	{
		return sectorCount;		
	}
	
	/**
	 * Sectors 0..31 allow blocks 0..2 and sectors 32..39 allow 0..14; e.g. (5, 3) and (33, 15) are
	 * rejected while (33, 14) passes.
	 */
	public boolean isValidLocation(int sectorNumber, int blockNumber)
	{
		boolean isValid = true;
		
		if (sectorNumber < 0 || sectorNumber > Sector.LAST_SECTOR)
		{
			isValid = false;
		}
		
		if (blockNumber < 0 || blockNumber > 15)
		{
			isValid = false;
		}
		
		// the trailer (block 3 or 15) is kept as keys and access bits, not as a block
		if (sectorNumber >= 0 && sectorNumber <= Sector.LAST_SMALL_SECTOR && blockNumber > 2)
		{
			isValid = false;
		}
		
		if (sectorNumber >= FIRST_LARGE_SECTOR && sectorNumber <= Sector.LAST_SECTOR && blockNumber > 14)
		{
			isValid = false;
		}
		
		return isValid;
	}
	
	public boolean writeBlock(int sectorNumber, int blockNumber, byte[] blockData)
	{
		// The sector must also lie below the current count, because sectors is indexed directly by
		// number.
		if (!isValidLocation(sectorNumber, blockNumber) || sectorNumber >= sectorCount)
		{
			System.err.println("Invalid SecNumber or BlockNumber!");
			return false;
		}
		
		return sectors[sectorNumber].writeBlockData(blockData, (byte)blockNumber,0,0);
	}
	
	public byte[] readBlock(int sectorNumber, int blockNumber, int offset, int blockSize)
	{
		if (!isValidLocation(sectorNumber, blockNumber))
		{
			System.err.println("Invalid SecNumber or BlockNumber!");
			return null;
		}
		
		int position = -1;
		// Finds the sector by its stored number rather than by index, and returns null when none
		// matches.
		for (int i=0; i < sectors.length; i++)
		{
			if (sectors[i].getSectorNumber() == sectorNumber)
			{
				position = i;
				break;
			}
				
		}
		
		if (position == -1)
		{
			System.err.println("Sector number "+HexUtil.toHex((byte)sectorNumber) +" not found!");
			return null;			
		}		
		
		return sectors[position].readBlockData((byte)blockNumber, offset, blockSize);		
	}
	
	/**
	 * Copies noOfBytes from data blocks only, never trailers, restarting at block 0 after the
	 * first sector. E.g. 40 bytes from sector 1 block 1 take 16 from block 1, 16 from block 2 and
	 * 8 from sector 2 block 0. If the sectors run out first, the remaining bytes stay zero.
	 */
	public byte[] readData(int startSector, int startBlock, int noOfBytes)
	{
		byte[] data = new byte[noOfBytes];
		int dataSize = noOfBytes;
		int offset = 0;
		
		for (int sec = startSector; sec < sectorCount; sec++)
		{
			Sector sector = sectors[sec];
			int lastBlock = Sector.isSmallSector(sector.getSectorNumber())? 3: 15;
			for (int blk = startBlock; blk < lastBlock; blk++)
			{
				byte[] block = sector.getBlockRef((byte) blk);
				int len = Math.min(dataSize, block.length);
				System.arraycopy(block, 0, data, offset, len);
				dataSize = dataSize - len;
				offset = offset + len;
				if (dataSize <= 0)
				{
					return data;
				}
			}
			startBlock = 0;
		}
		return data;
	}
	
	public Sector getSector(int i)
	{
		// Reference
		return sectors[i];		
	}
	
	public Sector[] getSectors()
	{
		// Reference
		return sectors;		
	}
	
	/**
	 * Lists each sector's keys, access bits and first three blocks, labelled Block 1 to Block 3
	 * for block indices 0 to 2.
	 */
	public String describe()
	{
		StringBuffer sb = new StringBuffer();
		final String format = "\t";
		
		sb.append("Card SUID : ");
		sb.append(getUid());
		sb.append("\n");
		
		sb.append("Number of Sectors : ");
		sb.append(HexUtil.toHex(sectorCount));
		sb.append("\n");		
		
		for (int i = 0; i < sectorCount; i++)
		{
			sb.append(format+"---------------\n");
			sb.append(format);
			sb.append("Sector Number : ");
			sb.append(HexUtil.toHex(sectors[i].getSectorNumber()));
			sb.append("\n");
			sb.append(format);
			sb.append("Key A : ");
			sb.append(HexUtil.toHex(sectors[i].getKeyA()));
			sb.append("\n");
			sb.append(format);
			sb.append("ACB   : ");
			sb.append(HexUtil.toHex(sectors[i].getAccessBits()));
			sb.append("\n");
			sb.append(format);
			sb.append("Key B : ");
			sb.append(HexUtil.toHex(sectors[i].getKeyB()));
			sb.append("\n");
			sb.append(format);
			sb.append("Block 1 : ");
			sb.append(HexUtil.toHex(sectors[i].readBlockData((byte)0, 0, Sector.BLOCK_SIZE)));
			sb.append("\n");
			sb.append(format);
			sb.append("Block 2 : ");
			sb.append(HexUtil.toHex(sectors[i].readBlockData((byte)1, 0, Sector.BLOCK_SIZE)));
			sb.append("\n");
			sb.append(format);
			sb.append("Block 3 : ");
			sb.append(HexUtil.toHex(sectors[i].readBlockData((byte)2, 0, Sector.BLOCK_SIZE)));
			sb.append("\n");
			sb.append(format+"---------------\n");
		}		
		
		return sb.toString();
	}
	
	/**
	 * Takes an absolute block number: block 0 and the trailers 3, 7, ... 59 of sectors 0 to 14
	 * return false; any other number, including those above 59, returns true.
	 */
	public static boolean isDataBlock(int blockNumber)
	{
		switch(blockNumber)
		{
		  case 0:
		  case 3:
		  case 7:
		  case 11:
		  case 15:
		  case 19:		    
		  case 23:		       
		  case 27:
		  case 31:
		  case 35:
		  case 39:
		  case 43:
		  case 47:
		  case 51:		    
		  case 55:		
		  case 59:	return false;
		  default: return true;
		}
	}
	
}
