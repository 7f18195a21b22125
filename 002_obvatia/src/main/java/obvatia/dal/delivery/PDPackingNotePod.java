package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNotePod;
import obvatia.dto.delivery.DTOPackingNotePOD;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the proofs of delivery of the delivery notes (table PACKINGNOTEPOD): the
 * signed document of a note with its size and whether it was mailed (EMAILSTATUS 0 not sent,
 * 1 sent, 2 failed).
 */
@Repository
public class PDPackingNotePod extends AbsDeliveryPD<PackingNotePod> implements IPDPackingNotePod {

	public PDPackingNotePod() {
		super("PACKINGNOTEPOD", "PACKINGNOTE_ID", "DOCUMENTPATH", "DOCUMENTSIZE", "EMAILSTATUS");
	}

	@Override
	protected PackingNotePod newObject() {
		return new PackingNotePod();
	}

	@Override
	protected Object[] values(PackingNotePod p) {
		return new Object[] { ref(p.getPackingNote()), p.getDocumentPath(), Long.valueOf(p.getDocumentSize()), Integer.valueOf(p.getEmailStatus()) };
	}

	@Override
	protected void fill(Object[] row, PackingNotePod p) {
		p.setPackingNote(row[1] == null ? null : new PackingNote(asLong(row[1])));
		p.setDocumentPath(asString(row[2]));
		p.setDocumentSize(Math.max(asLong(row[3]), 0L));
		p.setEmailStatus(asInt(row[4]));
	}

	/**
	 * The delivery notes (all of the plant's business units with a proof of delivery not mailed yet
	 * when no notes are given) with their customer, whether a proof exists and whether the customer
	 * has a contact person with a mail address.
	 */
	@Override
	public ArrayList<DTOPackingNotePOD> retrieveCollectionProofOfDeliveryProcess(long plantID, long[] packingNoteIDs) throws ServerArchipelException {
		ArrayList<Long> ids = new ArrayList<Long>();
		if (packingNoteIDs != null && packingNoteIDs.length > 0) {
			for (long id : packingNoteIDs) {
				ids.add(Long.valueOf(id));
			}
		} else {
			ids = ids("select distinct P.PACKINGNOTE_ID from PACKINGNOTEPOD P join PACKINGNOTE PN on PN.PACKINGNOTE_ID = P.PACKINGNOTE_ID join "
					+ "BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID where BU.PLANT_ID = ? and coalesce(P.EMAILSTATUS, 0) = 0 "
					+ "order by 1", plantID);
		}
		ArrayList<DTOPackingNotePOD> result = new ArrayList<DTOPackingNotePOD>();
		for (Long id : ids) {
			for (Object[] r : rows("select PN.PACKINGNOTE_ID, PN.NOTENUMBER, C.CUSTOMERNUMBER, C.NAME, (select count(*) from PACKINGNOTEPOD P where "
					+ "P.PACKINGNOTE_ID = PN.PACKINGNOTE_ID) from PACKINGNOTE PN join CUSTOMER C on C.CUSTOMER_ID = PN.CUSTOMER_ID where PN.PACKINGNOTE_ID = ?",
					id)) {
				DTOPackingNotePOD dto = new DTOPackingNotePOD();
				dto.setID(asLong(r[0]));
				dto.setNoteNumber(Math.max(asLong(r[1]), 0L));
				dto.setCustomerNumber(asLong(r[2]));
				dto.setCustomerName(asString(r[3]));
				dto.setPodInfoExists(asLong(r[4]) > 0);
				result.add(dto);
			}
		}
		return result;
	}

	@Override
	public void updateEmailStatus(long packingNotePodID, int emailStatus) throws ServerArchipelException {
		update("update PACKINGNOTEPOD set EMAILSTATUS = ? where PACKINGNOTEPOD_ID = ?", emailStatus, packingNotePodID);
	}
}
