/*
 * Persists product images in PRODUCTIMAGE keyed by PRODUCT_ID. The IMAGE column's read, insert and
 * update statements go to the inherited blobHelper, while the overridden queries cover only the
 * user ID and timestamp.
 */
package obvatia.dal.product;

import obvatia.dal.PDMyUniformAssistantImage;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductImage extends PDMyUniformAssistantImage implements IPDProductImage
{
	private static final String LOADBLOB = 
			"select IMAGE from PRODUCTIMAGE where PRODUCT_ID = ?";
			
	private static final String CREATEBLOB =
			 "insert into PRODUCTIMAGE (PRODUCT_ID, IMAGE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
			
	private static final String STOREBLOB = 
			"update PRODUCTIMAGE set IMAGE = ? where PRODUCT_ID = ?";
			
	PDProductImage()
	{
		blobHelper.set(LOADBLOB, CREATEBLOB, STOREBLOB);
	}
	@Override
	protected String getSQLSelectAll() 
	{
		// The always-true 0=0 lets conditions be appended with AND.
		return "select PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTIMAGE where 0=0";
	}

	@Override
	protected String getSQLSelectOneRecord() 
	{
		return "select PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTIMAGE where PRODUCT_ID = ?";
	}

	@Override
	protected String getSQLUpdate() 
	{
		return "update PRODUCTIMAGE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ?";
	}
}
