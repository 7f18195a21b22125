package obvatia.bl.plant;

/**
 * Column indexes of the cost price list detail table, as used by the dynamic selection. The
 * number of fields is the number of columns.
 */
public interface ICostPriceListDetailsColumns {

	int PRODUCT_CODE = 0;
	int PRODUCT_DESCRIPTION = 1;
	int SIZE_DESCRIPTION = 2;
	int FINISHING_METHOD_DESCRIPTION = 3;
	int PRICE = 4;
	int START_DATE = 5;
	int SYSTEM_USER = 6;
	/**
	 * The last index, so there are 8 columns; a new column takes index 8.
	 */
	int TIMESTAMP = 7;
}
