package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Stockrooms per reason code of the garment module, with the values its persistence delegate loads and stores.
 */
public class StockroomsPerReasonCode extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as a blank space character. The accessors store any char without checking it.
	 */
	private char dbFlag = ' ';

	public StockroomsPerReasonCode() {
		super();
	}

	public StockroomsPerReasonCode(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
