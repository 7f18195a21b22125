/*
 * Maps shipment types to the SHIPMENTTYPE table through the generic delivery base, whose row
 * arrays hold the id at index 0 and then the listed columns in order. The per-language
 * descriptions go to SHIPMENTTYPE_DESC through the shared description helper. Create, store,
 * single load and list each run the base step first and then the description step for the same id.
 */
package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.delivery.ShipmentType;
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
 * Persistence delegate of the shipment types of purchase and work orders (code): table SHIPMENTTYPE, with the descriptions per language in SHIPMENTTYPE_DESC.
 */
@Repository
public class PDShipmentType extends AbsDeliveryPD<ShipmentType> implements IPDShipmentType {

	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDShipmentType(DescriptionObjectPDHelper pdDescriptionObject) {
		// Only CODE is listed, so values returns one value and fill reads index 1, the id being
		// index 0.
		super("SHIPMENTTYPE", "CODE");
		this.pdDescriptionObject = pdDescriptionObject;
	}

	@PostConstruct
	public void initialize() {
		// Runs after injection, so the helper points at SHIPMENTTYPE_DESC before any description
		// is read or written.
		pdDescriptionObject.initialize("SHIPMENTTYPE_DESC");
	}

	@Override
	protected ShipmentType newObject() {
		return new ShipmentType();
	}

	@Override
	protected Object[] values(ShipmentType o) {
		return new Object[] { o.getCode() };
	}

	@Override
	protected void fill(Object[] row, ShipmentType o) {
		o.setCode(asString(row[1]));
	}

	@Override
	public long create(PreparedStatement stmt, ShipmentType o, long sysUserID) throws Exception {
		// The descriptions are keyed by the id that the base create returns, so they can only be
		// stored after it.
		long id = super.create(stmt, o, sysUserID);
		pdDescriptionObject.storeDescriptions(id, sysUserID, o.getAllDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ShipmentType o, long sysUserID) throws Exception {
		super.store(stmt, o, sysUserID);
		// The id is already on the object for an update, so it keys the descriptions directly.
		pdDescriptionObject.storeDescriptions(o.getID(), sysUserID, o.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ShipmentType o) throws Exception {
		super.loadInfo(stmt, o);
		o.setAllDescriptions((Collection<DescriptionObject>) pdDescriptionObject.loadDescriptions(o.getID()));
	}

	/** The objects of the selection (all when none) with their descriptions, in id order. */
	@Override
	public ArrayList<ShipmentType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<ShipmentType> al = super.getCollection(sc);
		try {
			for (ShipmentType o : al) {
				o.setAllDescriptions((Collection<DescriptionObject>) pdDescriptionObject.loadDescriptions(o.getID()));
			}
		} catch (Exception e) {
			// A failure while loading descriptions goes to the handler, and the list is returned
			// only if that call returns normally.
			ExceptionHandlerServer.handle(e);
		}
		return al;
	}
}
