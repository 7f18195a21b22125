/*
 * Maps delivery terms onto DELIVERYTERM rows through the AbsDeliveryPD base and keeps their
 * per-language descriptions in step through a DescriptionObjectPDHelper bound to
 * DELIVERYTERM_DESC. Create, store and load first let the base handle the main row, then write or
 * read the descriptions under the same id. getCollection does the same for each listed term.
 */
package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the delivery terms agreed with customers (code, maximum net order value): table DELIVERYTERM, with the descriptions per language in DELIVERYTERM_DESC.
 */
@Repository
public class PDDeliveryTerm extends AbsDeliveryPD<DeliveryTerm> implements IPDDeliveryTerm {

	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDDeliveryTerm(DescriptionObjectPDHelper pdDescriptionObject) {
		// The column names after the table follow the order values() returns them in, and fill()
		// reads them back from row index 1.
		super("DELIVERYTERM", "CODE", "MAXNETORDERVALUE");
		this.pdDescriptionObject = pdDescriptionObject;
	}

	@PostConstruct
	public void initialize() {
		// Runs once after injection, so the helper knows its description table before any create,
		// store or load uses it.
		pdDescriptionObject.initialize("DELIVERYTERM_DESC");
	}

	@Override
	protected DeliveryTerm newObject() {
		return new DeliveryTerm();
	}

	@Override
	protected Object[] values(DeliveryTerm o) {
		return new Object[] { o.getCode(), Double.valueOf(o.getMaxNetOrderValue()) };
	}

	@Override
	protected void fill(Object[] row, DeliveryTerm o) {
		o.setCode(asString(row[1]));
		o.setMaxNetOrderValue(asDouble(row[2]));
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryTerm o, long sysUserID) throws Exception {
		// The base row is written first because the descriptions are stored under the id it
		// returns.
		long id = super.create(stmt, o, sysUserID);
		pdDescriptionObject.storeDescriptions(id, sysUserID, o.getAllDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryTerm o, long sysUserID) throws Exception {
		super.store(stmt, o, sysUserID);
		pdDescriptionObject.storeDescriptions(o.getID(), sysUserID, o.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryTerm o) throws Exception {
		super.loadInfo(stmt, o);
		o.setAllDescriptions((Collection<DescriptionObject>) pdDescriptionObject.loadDescriptions(o.getID()));
	}

	/** The objects of the selection (all when none) with their descriptions, in id order. */
	@Override
	public ArrayList<DeliveryTerm> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<DeliveryTerm> al = super.getCollection(sc);
		try {
			for (DeliveryTerm o : al) {
				o.setAllDescriptions((Collection<DescriptionObject>) pdDescriptionObject.loadDescriptions(o.getID()));
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the list is still returned, and terms
			// after the failing one have no descriptions.
			ExceptionHandlerServer.handle(e);
		}
		return al;
	}
}
