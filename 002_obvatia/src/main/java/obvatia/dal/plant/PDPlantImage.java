/*
 * Keeps one image per plant in PLANTIMAGE, keyed by PLANT_ID. The constructor registers the image
 * select, insert and update statements with blobHelper, while the overrides give the parent the
 * SQL for the plant ID and audit columns.
 */
package obvatia.dal.plant;

import obvatia.dal.PDMyUniformAssistantImage;

import org.springframework.stereotype.Repository;

@Repository
public class PDPlantImage extends PDMyUniformAssistantImage implements IPDPlantImage {

	private static final String LOADBLOB = "select IMAGE from PLANTIMAGE where PLANT_ID = ? ";
	private static final String CREATEBLOB = "insert into PLANTIMAGE (PLANT_ID, IMAGE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?) ";
	private static final String STOREBLOB = "update PLANTIMAGE set IMAGE = ? where PLANT_ID = ? ";

	PDPlantImage() {
		super();
		blobHelper.set(LOADBLOB, CREATEBLOB, STOREBLOB);
	}

	@Override
	protected String getSQLSelectAll() {
		return " select PLANT_ID, SYSTEMUSER_ID, TIMESTAMP from PLANTIMAGE where 0=0";
	}

	@Override
	protected String getSQLSelectOneRecord() {
		return " select PLANT_ID, SYSTEMUSER_ID, TIMESTAMP from PLANTIMAGE where PLANT_ID = ? ";
	}

	@Override
	protected String getSQLUpdate() {
		// STOREBLOB sets only IMAGE, so SYSTEMUSER_ID and TIMESTAMP change only through this
		// statement.
		return " update PLANTIMAGE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANT_ID = ? ";
	}
}
