/*
 * Models one card sector: 3 data blocks for sectors 0 to 31 or 15 for 32 to 39, each 16 bytes,
 * with key A, 4 access-bit bytes and key B kept beside the blocks instead of as a trailer block.
 * Static helpers turn a sector number into absolute block numbers. toBytes and fromBytes move a
 * sector to and from a flat dump, while parseTrailer and buildTrailer split and rebuild a 16-byte
 * trailer. The sector number must be set before allocateBlocks, which sizes the blocks from it.
 */
package app.card.stream;

import app.reader.HexUtil;

public class Sector
{
	private byte sectorNumber;
	private byte[] keyA;
	private byte[] keyB;
	
	private byte[] accessBits;	
	private byte blockCount;
	
	private byte[][] blocks;
	
	public static final int BLOCKS_OFFSET_SMALL = 2;
	
	public static final int BLOCK_SIZE = 16; // 16 bytes
	public static final int SMALL_SECTOR_DUMP_SIZE = 66; // 1+1+16*3+6+4+6
	public static final int LARGE_SECTOR_DUMP_SIZE = 258; // 1+1+16*15+6+4+6
	
	public static final int FIRST_SECTOR = 0;
	public static final int LAST_SMALL_SECTOR = 31;
	public static final int LAST_SECTOR = 39;
	
	public static final int BLOCKS_PER_LARGE_SECTOR = 16;
	public static final int KEY_LENGTH = 6;
	public static final int KEY_BYTES = 6;
	public static final int ACCESS_BITS_LENGTH = 4;
	public static final int BLOCKS_PER_SMALL_SECTOR = 3;
	public static final int LARGE_TRAILER_INDEX = 15;
	
	/**
	 * Small sectors start at sector*4, e.g. sector 5 at block 20.
	 */
	public static byte getFirstBlock(int sector)
	{
		if (isSmallSector(sector)) 
		{
			return (byte) ((sector * 3) + sector);
		} 
		else 
		if (isLargeSector(sector))
		{
			// For large sectors the sum passes 127 and comes back as a negative byte to be read
			// unsigned: for sector 33, getLastBlock(31)+1 = 127, plus (33-32)*16 = 16, plus 1
			// gives 144, held as 0x90. Numbers outside 0..39 give 0.
			byte lastSmallBlock = (byte) (getLastBlock(LAST_SMALL_SECTOR) + 1);
			byte blocks = (byte) ((byte) (sector - LAST_SMALL_SECTOR - 1) * BLOCKS_PER_LARGE_SECTOR);

			byte retValue = (byte) (lastSmallBlock + blocks);
			return (byte) (retValue + 1);
		}
		
		return FIRST_SECTOR;
	}
	
	/**
	 * Gives the last data block before the trailer: sector 1 yields 4+2 = 6, sector 32 yields
	 * 128+14 = 142 (0x8E).
	 */
	public static byte getLastBlock(int sector)
	{
		if (isSmallSector(sector)) 
		{
			return (byte) (BLOCKS_OFFSET_SMALL + getFirstBlock(sector));
		} 
		else 
		if (isLargeSector(sector)) 
		{
			return (byte) (LARGE_TRAILER_INDEX + getFirstBlock(sector) - 1);
		}
		
		return FIRST_SECTOR;
	}
	
	/**
	 * Uses the small-sector formula for every input, so from sector 33 on it differs from
	 * getFirstBlock, e.g. 132 against 144.
	 */
	public static byte getStartBlock(int sector) 
	{
		return (byte) ((sector * 3) + sector);
	}
	
	public static byte getSecondBlock(int sector) 
	{
		return (byte) ((sector * 3) + sector + 1);
	}

	public static byte getThirdBlock(int sector) 
	{
		return (byte) ((sector * 3) + sector + 2);
	}
	
	/**
	 * One past the last data block, i.e. the trailer's block, e.g. 7 for sector 1.
	 */
	public static byte getEndBlock(int sector)
	{
		return (byte) (getLastBlock(sector) + 1);
	}
	
	private byte[] spareKey;
	private byte spareByte;
	
	public byte[] getSpareKey()
	{
		return spareKey;
	}
	
	public void setSpareKey(byte[] spareKey)
	{
		for (int i = 0; i < spareKey.length; i++)
		{
			this.spareKey[i] = spareKey[i];
		}
	}
	
	public byte getSpareByte()
	{
		return spareByte;
	}
	
	public void setSpareByte(byte spareByte)
	{
		this.spareByte = spareByte;
	}
	
	/**
	 * Leaves blocks unallocated with blockCount -1, so block access needs allocateBlocks or
	 * fromBytes first.
	 */
	public Sector()
	{			
		this.sectorNumber = FIRST_SECTOR;
		this.keyA = new byte[KEY_LENGTH];
		this.keyB = new byte[KEY_LENGTH];
		this.accessBits = new byte[ACCESS_BITS_LENGTH];
		this.blocks = null;
		this.blockCount = -1;
		
		spareKey = new byte[KEY_LENGTH];
		spareByte = 0;
	}
	
	public Sector(byte sectorNumber)
	{		
		// An out-of-range number is reported and the field keeps its default 0, so the blocks are
		// then sized for sector 0.
		boolean valid = setSectorNumber(sectorNumber);
		
		if(!valid)
			System.out.println("Invalid Sector Number!!!");
		
		this.keyA = new byte[KEY_LENGTH];
		this.keyB = new byte[KEY_LENGTH];
		this.accessBits = new byte[ACCESS_BITS_LENGTH];
		spareKey = new byte[KEY_LENGTH];
		
		allocateBlocks();
	}
	
	public static boolean isSmallSector(int sectorNumber)
	{
		if (sectorNumber >= FIRST_SECTOR && sectorNumber <=LAST_SMALL_SECTOR)
		{
			return true;
		}
		return false;
	}
	
	public static boolean isLargeSector(int sectorNumber)
	{
		if (sectorNumber > LAST_SMALL_SECTOR && sectorNumber <=LAST_SECTOR)
		{
			return true;			
		}
		return false;
	}
	
	public void allocateBlocks()
	{		
		// The trailer is held in the key and access-bit fields, so small sectors get 3 blocks and
		// large ones 15.
		this.blockCount = sectorNumber < 32 ? (byte)BLOCKS_PER_SMALL_SECTOR : (byte)15;
		blocks= new byte[blockCount][];
		
		for (int i = 0; i< blockCount; i++)
		{
			blocks[i] = new byte[BLOCK_SIZE];
		}
	}
	
	public boolean setSectorNumber(byte sectorNumber)
	{
		if ((sectorNumber >= FIRST_SECTOR && sectorNumber <= LAST_SECTOR))
		{
			this.sectorNumber = sectorNumber;
			return true;
		}
		
		System.err.println("Invalid Sector Number");
		return false;
	}
	
	public byte getSectorNumber()
	{
		return sectorNumber;
	}

	/**
	 * A key of any length other than six is refused with false and the old key is kept.
	 */
	public boolean setKeyA(byte[] keyA)
	{
		if (keyA.length != KEY_BYTES)
		{
			return false;
		}

		for (int i = 0; i < KEY_BYTES ; i++)
		{
			this.keyA[i] = keyA[i];
		}

		return true;
	}
	
	public byte[] getKeyA()
	{		
		return keyA;
	}
	
	public boolean setKeyB(byte[] keyB)
	{
		if (keyB.length != KEY_BYTES)
		{
			return false;
		}

		for (int i = 0; i < KEY_BYTES ; i++)
		{
			this.keyB[i] = keyB[i];
		}

		return true;
	}
	
	public byte[] getKeyB()
	{		
		return keyB;
	}
	
	public boolean setAccessBits(byte[] accessBits)
	{
		if (accessBits.length != ACCESS_BITS_LENGTH)
		{
			return false;
		}

		for (int i = 0; i < ACCESS_BITS_LENGTH ; i++)
		{
			this.accessBits[i] = accessBits[i];
		}

		return true;
	}
	
	public byte[] getAccessBits()
	{		
		return accessBits;
	}		
	
	/**
	 * Copies data[start..] into the block from offset from; only data longer than 16 bytes is
	 * refused, so (data.length - start) + from must stay at or below 16, e.g. 8 bytes written from
	 * offset 8 fill the block's second half.
	 */
	public boolean writeBlockData(byte[] data, byte blockNumber, int start, int from)
	{
		if (data.length > BLOCK_SIZE)
		{
			return false;
		}
		int startFrom = from;
		for (int i = start; i < data.length ; i++)
		{
			blocks[blockNumber][startFrom++] = data[i];
		}

		return true;
	}
	
	public byte[] readBlockData(byte blockNumber, int offset, int noOfbytes)
	{
		// A full-block read returns the stored array itself, so changes to it alter the sector;
		// other ranges are copies, e.g. offset 4 with 8 bytes copies bytes 4 to 11.
		if (offset == 0 && noOfbytes == BLOCK_SIZE)
		{
			return blocks[blockNumber];
		}
		byte[] dataBuffer = new byte[noOfbytes];
		int i = 0, j=offset;
		
		while( i < noOfbytes)
		{
			dataBuffer[i++] = blocks[blockNumber][j++];
		}
		
		return dataBuffer;		
	}
	
	public byte[] getBlockRef(byte blockNumber)
	{
		return blocks[blockNumber];
	}
	
	/*<SecrorNumber><BlockCount><Block Data 16. . bytes>*.<Keys.6 bytes>*<AcessBits.4 bytes><NewKeyB.6 bytes>*/
	public byte[] toBytes()
	{
		/***
		 ** Allocating Output bytes
		 ***/
		byte[] out = null;
		
		// Layout is number, block count, block data, key A, access bits, key B: a small sector
		// gives 2+48+16 = 66 bytes, a large one 2+240+16 = 258.
		if (sectorNumber < 32)
		{
			// For each Sector Area allocated for Keys and Block Counts
			out = new byte[SMALL_SECTOR_DUMP_SIZE];
		}
		else
		if (sectorNumber >= 32)
		{
			// For each Sector Area allocated for Keys and Block Counts
			out = new byte[16*BLOCK_SIZE+2];
		}		
		
		int position = 0;
		
		// Add SecNumber & No of Blocks
		out[position++] = sectorNumber;
		// The count includes the trailer, so 4 is written for small sectors and 16 for large ones.
		out[position++] = (byte)(blockCount+1);
		
		for (int i = 0; i < blockCount; i++)
		{
			for(int j=0; j<BLOCK_SIZE; j++)
			{
				out[position++] = blocks[i][j];
			}
		}
		
		for (int i = 0; i< KEY_BYTES; i++)
		{
			out[position++] = keyA[i];
		}
		
		for (int i = 0; i< ACCESS_BITS_LENGTH; i++)
		{
			out[position++] = accessBits[i];
		}
		
		for (int i = 0; i< KEY_BYTES; i++)
		{
			out[position++] = keyB[i];
		}
		
		return out;
	}
	
	public boolean fromBytes(byte[] data)
	{
		
		int position = 0;
		
		setSectorNumber(data[position++]);
		// If the array length differs, allocateBlocks resets blockCount from the sector number
		// just read, so the loop then follows byte 0 rather than byte 1. Input shorter than the
		// layout throws ArrayIndexOutOfBoundsException.
		this.blockCount = (byte) (data[position++] - 1);
		
		if (blocks == null || blocks.length != blockCount)
		{
			allocateBlocks();				
		}
		// Block data
		for (int i = 0; i < blockCount; i++)
		{
			for (int j=0; j<BLOCK_SIZE; j++)
			{
				blocks[i][j] = data[position++];
			}
		}
		
		for (int i = 0; i< KEY_BYTES; i++)
		{
			keyA[i] = data[position++];
		}
		
		for (int i = 0; i< ACCESS_BITS_LENGTH; i++)
		{
			accessBits[i] = data[position++];
		}
		
		for (int i = 0; i< KEY_BYTES; i++)
		{
			keyB[i] = data[position++];
		}
		
		return true;
	}
	
	@Override
	public String toString()
	{
		return HexUtil.toHex(toBytes());
	}
	
    public boolean setBlock(int blockNumber, byte[] data)
    {
      if (isSmallSector(getSectorNumber()))
      {
        // Small sectors accept blocks 0 to 2 and large ones 0 to 14, with FIRST_SECTOR serving as
        // the lower bound 0; data must be exactly 16 bytes.
        if ((blockNumber < FIRST_SECTOR) || (blockNumber > BLOCKS_OFFSET_SMALL)) {
          return false;
        }
      }
      else if ((blockNumber < FIRST_SECTOR) || (blockNumber > LARGE_TRAILER_INDEX - 1)) {
        return false;
      }
      if (data.length != BLOCK_SIZE) {
        return false;
      }
      for (int i = 0; i < data.length; i++) {
        this.blocks[blockNumber][i] = data[i];
      }
      return true;
	}
	
    public byte[] getBlock(int blockNumber)
    {
      if (isSmallSector(getSectorNumber()))
      {
    	if ((blockNumber < FIRST_SECTOR) || (blockNumber > BLOCKS_OFFSET_SMALL))
    		return null;
      }
      else
    	  if ((blockNumber < FIRST_SECTOR) || (blockNumber > LARGE_TRAILER_INDEX - 1))
    		  return null;
      	
      // Returns the stored array, not a copy; out-of-range numbers give null.
      return this.blocks[blockNumber];
   }
	
	
	public boolean parseTrailer(byte[] data)
	{
		// Trailer layout: bytes 0-5 key A, 6-9 access bits, 10-15 key B.
		if (data.length != BLOCK_SIZE)
		{
			return false;
		}

		int i = 0;
		int j = 0;
		byte[] keyArray = new byte[KEY_BYTES];
		byte[] acbArray = new byte[ACCESS_BITS_LENGTH];
		for (i = 0, j = 0; i< KEY_BYTES; i++, j++)
		{
			keyArray[j] = data[i];
		}

		setKeyA(keyArray);

		for (i = 0, j = 0; i< ACCESS_BITS_LENGTH; i++, j++)
		{
			acbArray[j] = data[KEY_BYTES + i];
		}

		setAccessBits(acbArray);

		// Reusing keyArray for key B works because setKeyA has already copied key A's bytes.
		for (i = 0, j = 0; i< KEY_BYTES; i++, j++)
		{
			keyArray[j] = data[KEY_BYTES + ACCESS_BITS_LENGTH + i];
		}

		setKeyB(keyArray);
				
		return true;
	}
		
	public byte[] buildTrailer()
	{
		byte[] block = new byte[BLOCK_SIZE];
		int i = 0;
		int j = 0;

		for (i = 0, j = 0; i< KEY_BYTES; i++, j++)
		{
			block[j] = keyA[i];
		}

		for (i = 0; i< ACCESS_BITS_LENGTH; i++,j++)
		{
			block[j] = accessBits[i];
		}

		for (i = 0; i< KEY_BYTES; i++,j++)
		{
			block[j] = keyB[i];
		}

		return block;
	}

	
	public static void printSectorTable(String[] args)
	{
		int i;
		// Prints each sector 0 to 39 with its first, last and end blocks in hex.
		for (i=0; i < 40; i++)
		{
			System.out.println(HexUtil.toHex((byte) i) +"\t"+HexUtil.toHex(getFirstBlock(i)) +"\t"+HexUtil.toHex(getLastBlock(i))+"\t"+ HexUtil.toHex(getEndBlock(i))+"\n");
		}
	}
}
