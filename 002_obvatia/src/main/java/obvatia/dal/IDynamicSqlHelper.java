package obvatia.dal;

public interface IDynamicSqlHelper {
	
	/**
	 * Column lookups used when building SQL for dynamic rows.
	 */
	String getDBColumnNameByIndex(int index);
	String getDBColumnByProperty(String property);
	
	/**
	 * The first level of elements corresponds to number of row
	 * each element on that level contains arrays of three elements
	 * (0) additional column definition (String)
	 * (1) value (Object). If it is null setNull will be called)
	 * (2) sql type (Integer) 
	 */
	Object[][] getAdditionalColumnsByRowNumOverride();
	
	/**
	 * The first level of elements corresponds to number of row
	 * each element on that level contains arrays of two elements
	 * (0) id of column to duplicate
	 * (1) id of column to duplicate to (for example duplicate from
	 * column with id 0 to column with id 30) 
	 */
	int[][] getDuplicateColumnsByRowNumOverride();
}
