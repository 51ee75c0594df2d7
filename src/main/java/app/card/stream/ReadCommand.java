/*
 * Describes a request to read one sector: its number, a 6-byte key (zero until setKey) with key
 * type 0, and the sector's first absolute block taken from Sector.getFirstBlock.
 */
package app.card.stream;

public class ReadCommand 
{
	private int sector;
	private byte firstBlock;	
	private byte secondBlock;	
	private byte thirdBlock;
	private byte[] key;
	private byte keyType;
	

	public ReadCommand(int sectorNumber) 
	{
		this.setSector(sectorNumber);
		key = new byte[6];
		keyType = 0;
		// Sector Start Block: 4 blocks a small sector, 16 a large one
		this.firstBlock = Sector.getFirstBlock(sectorNumber);
		this.secondBlock = (byte) (this.firstBlock+1);
		this.thirdBlock = (byte) (this.secondBlock+1);
	}

	public byte getFirstBlock() {
		return firstBlock;
	}

	public byte[] getKey() {
		return key;
	}
	
	public void setKey(byte[] key)
	{
		// Copies the first six bytes into the existing key array; a shorter argument throws.
		for (int i =0; i< 6; i++)
		{
			this.key[i] = key[i];
		}
	}

	public byte getKeyType() {
		return keyType;
	}

	public void setKeyType(byte keyType) {
		this.keyType = keyType;
	}

	public int getSector() {
		return sector;
	}

	public void setSector(int sector) {
		this.sector = sector;
	}
}
