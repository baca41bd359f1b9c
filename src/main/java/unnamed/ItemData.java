package unnamed;

/**
 * Named data entry with a type code.
 */
public final class ItemData {

	public String name = null;
	
	/**
	 * Type code stays 103 unless set.
	 */
	public int typeCode = 103;
	
	public byte[] data = null;
	
	public boolean selected = false;
	
	public ItemData(String filename) {
		name = filename;
	}
	}
