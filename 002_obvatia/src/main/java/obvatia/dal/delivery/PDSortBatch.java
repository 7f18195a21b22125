package obvatia.dal.delivery;

import obvatia.bl.delivery.SortBatch;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;

import java.awt.Color;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the sort batches (table SORTBATCH): the numbered batches of garments of a
 * plant that are sorted together, with their colour (RGB), date, status (0 open, 1 prepared for
 * sorting, 2 closed and exported), export time and number of garments scanned in. A batch made for
 * a route stop and sort batch definition carries both (ROUTESTOP_ID, SORTBATCHDEFINITION_ID).
 */
@Repository
public class PDSortBatch extends AbsDeliveryPD<SortBatch> implements IPDSortBatch {

	public PDSortBatch() {
		// The column order is the order of values() and of row[1] to row[7] in fill(); fill never
		// reads row[0].
		super("SORTBATCH", "PLANT_ID", "COLOR", "BATCHNUMBER", "BATCHDATE", "STATUS", "EXPORTTIME", "NUMBEROFGARMENTSINSCAN");
	}

	@Override
	protected SortBatch newObject() {
		return new SortBatch();
	}

	@Override
	protected Object[] values(SortBatch sb) {
		// Only the 24 RGB bits are stored, without alpha. For example, opaque red gives getRGB()
		// 0xFFFF0000, stored as 0xFF0000 (16711680). new Color(int) in fill() reads this back as
		// opaque.
		return new Object[] { ref(sb.getPlant()), sb.getColor() == null ? null : Integer.valueOf(sb.getColor().getRGB() & 0xFFFFFF),
				Long.valueOf(sb.getBatchNumber()), sb.getBatchDate(), Integer.valueOf(sb.getStatus()), sb.getExportTime(),
				Long.valueOf(sb.getNumberOfGarmentsInscan()) };
	}

	@Override
	protected void fill(Object[] row, SortBatch sb) {
		sb.setPlant(row[1] == null ? null : new Plant(asLong(row[1])));
		sb.setColor(row[2] == null ? null : new Color(asInt(row[2])));
		sb.setBatchNumber(asLong(row[3]));
		sb.setBatchDate(asDate(row[4]));
		sb.setStatus(asInt(row[5]));
		sb.setExportTime(asTimestamp(row[6]));
		sb.setNumberOfGarmentsInscan(asLong(row[7]));
	}

	/** Clears the export time of the batches (ids) and sets them back to prepared, so they are exported again. */
	@Override
	public void resetSortBatchExportFlag(ArrayList sortBatchIDs) throws ServerArchipelException {
		for (Object id : sortBatchIDs) {
			// Only closed batches (status 2) change; batches with another status keep theirs. Each
			// id must be a Number. An empty list runs no statement.
			update("update SORTBATCH set EXPORTTIME = null, STATUS = 1, TIMESTAMP = CURRENT_TIMESTAMP where SORTBATCH_ID = ? and STATUS = 2",
					Long.valueOf(((Number) id).longValue()));
		}
	}

	/** True when a batch of the route stop and sort batch definition is closed (status 2). */
	@Override
	public boolean isSortBatchSorted(long routeStopID, long sortBatchDefinitionID) throws ServerArchipelException {
		return exists("select 1 from SORTBATCH where ROUTESTOP_ID = ? and SORTBATCHDEFINITION_ID = ? and STATUS = 2", routeStopID,
				sortBatchDefinitionID);
	}

	/** Number of wearers per position of the batch: rows of Object[] {position, number of wearers}. */
	@Override
	public ArrayList getWearerCountPerSortBatch(long sortBatchID) throws ServerArchipelException {
		// count(distinct) skips null WEARER_ID, so a position whose rows have no wearer counts 0.
		return new ArrayList(rows("select POSITION, count(distinct WEARER_ID) from SORTBATCHCONTENTS where SORTBATCH_ID = ? "
				+ "group by POSITION order by POSITION", sortBatchID));
	}

	/** Open batches of the plant dated before today become prepared, with their number of garments. */
	@Override
	public void runSortBatchPreparation(long plantID) throws ServerArchipelException {
		// The garment count is taken from SORTBATCHCONTENTS at the moment of the update. Batches
		// dated today or later stay open (status 0).
		update("update SORTBATCH B set STATUS = 1, NUMBEROFGARMENTSINSCAN = (select count(*) from SORTBATCHCONTENTS C where C.SORTBATCH_ID = B.SORTBATCH_ID), "
				+ "TIMESTAMP = CURRENT_TIMESTAMP where B.PLANT_ID = ? and B.STATUS = 0 and B.BATCHDATE < CURRENT_DATE", plantID);
	}
}
