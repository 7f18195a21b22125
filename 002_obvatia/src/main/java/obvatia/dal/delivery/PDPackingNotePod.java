package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNotePod;
import obvatia.dto.delivery.DTOPackingNotePOD;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the proofs of delivery of the delivery notes (table PACKINGNOTEPOD): the
 * signed document of a note with its size and whether it was mailed (EMAILSTATUS 0 not sent,
 * 1 sent, 2 archived: mailed to a customer without proof-of-delivery contact, 3 failed).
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
		// A negative stored size is read as 0.
		p.setDocumentSize(Math.max(asLong(row[3]), 0L));
		p.setEmailStatus(asInt(row[4]));
	}

	/**
	 * The proofs of delivery to mail, one entry per document (its id is the PACKINGNOTEPOD_ID the sender loads
	 * and marks): those of the plant's business units not mailed yet when no notes are given, else those of the
	 * given notes, with an entry without id and without POD information for a given note that has none. The
	 * addresses are those of the customer's active proof-of-delivery contacts; a customer without such a contact
	 * gets the document at its own address.
	 */
	@Override
	public ArrayList<DTOPackingNotePOD> retrieveCollectionProofOfDeliveryProcess(long plantID, long[] packingNoteIDs) throws ServerArchipelException {
		ArrayList<DTOPackingNotePOD> result = new ArrayList<DTOPackingNotePOD>();
		// The left join keeps a note without proof of delivery, with a NULL PACKINGNOTEPOD_ID in
		// column 1.
		String select = "select P.PACKINGNOTEPOD_ID, PN.PACKINGNOTE_ID from PACKINGNOTE PN left join PACKINGNOTEPOD P on P.PACKINGNOTE_ID = PN.PACKINGNOTE_ID ";
		List<Object[]> pods = new ArrayList<Object[]>();
		if (packingNoteIDs != null && packingNoteIDs.length > 0) {
			// One query per given note; a repeated id or a note with several documents gives
			// several entries.
			for (long id : packingNoteIDs) {
				pods.addAll(rows(select + "where PN.PACKINGNOTE_ID = ? order by 1", id));
			}
		} else {
			// The is-not-null test drops notes without a document; a NULL EMAILSTATUS counts as
			// not sent.
			pods = rows(select + "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID where BU.PLANT_ID = ? "
					+ "and P.PACKINGNOTEPOD_ID is not null and coalesce(P.EMAILSTATUS, 0) = 0 order by 1", plantID);
		}
		for (Object[] pod : pods) {
			// The inner join to CUSTOMER means a note without an existing customer gives no entry
			// at all.
			for (Object[] r : rows("select PN.NOTENUMBER, C.CUSTOMERNUMBER, C.NAME, C.EMAIL, C.CUSTOMER_ID from PACKINGNOTE PN "
					+ "join CUSTOMER C on C.CUSTOMER_ID = PN.CUSTOMER_ID where PN.PACKINGNOTE_ID = ?", pod[1])) {
				DTOPackingNotePOD dto = new DTOPackingNotePOD();
				if (pod[0] != null) {
					dto.setID(asLong(pod[0]));
				}
				// A given note without document still gets an entry, with podInfoExists false and
				// no id set.
				dto.setPodInfoExists(pod[0] != null);
				dto.setNoteNumber(Math.max(asLong(r[0]), 0L));
				dto.setCustomerNumber(asLong(r[1]));
				dto.setCustomerName(asString(r[2]));
				StringBuilder contacts = new StringBuilder();
				for (Object[] c : rows("select EMAIL from CONTACTPERSON where CUSTOMER_ID = ? and PODCONTACT = 1 and ACTIVE = 'Y' "
						+ "and EMAIL is not null order by CONTACTPERSONNUMBER", r[4])) {
					// Addresses are joined with ";" in contact number order.
					contacts.append(contacts.length() > 0 ? ";" : "").append(asString(c[0]));
				}
				dto.setContanctPersonExists(contacts.length() > 0);
				// Without such contacts the customer's own EMAIL is used, which may be null.
				dto.setEmailAddresses(contacts.length() > 0 ? contacts.toString() : asString(r[3]));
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
