package obvatia.dal.pwb;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ResidentialDeliveryNoteLine;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.pwb.DTOClientDeliveryNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SendReportsFromServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements IPDClientDeliveryNote {

	private IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;

	@Override
	public long duplicateClientDeliveryNote(long clientDeliveryNoteID, long batchID) throws ServerArchipelException {
		Connection con;
		PreparedStatement stmt;
		con = Transaction.getConnection();
		stmt = null;
		long newCDNID = -1;

		try {
			String sqlStatement = "insert into clientdeliverynote\n" +
			"  (CLIENTDELIVERYNOTE_ID,\n" +
			"   CLIENTDELIVERYNOTENUMBER,\n" +
			"   SEQUENCENUMBER,\n" +
			"   ADDITIONALTONOTE_ID,\n" +
			"   PROCESSBUSINESSUNIT_ID,\n" +
			"   INVOICEBUSINESSUNIT_ID,\n" +
			"   BATCH_ID,\n" +
			"   CUSTOMER_LINK_ID,\n" +
			"   CLIENT_LINK_ID,\n" +
			"   NAME,\n" +
			"   STREET,\n" +
			"   ZIPCODE,\n" +
			"   CITY,\n" +
			"   STATE,\n" +
			"   ROOMNUMBER,\n" +
			"   ROUTE_ID,\n" +
			"   STOPNUMBER,\n" +
			"   ORIGIN,\n" +
			"   WEIGHINGCATEGORY_LINK_ID,\n" +
			"   TAREWEIGHT,\n" +
			"   GROSSWEIGHT,\n" +
			"   WEIGHTDECIMALS,\n" +
			"   WEIGHINGSEQUENCENUMBER,\n" +
			"   WEIGHINGTIMESTAMP,\n" +
			"   STARTINSCAN,\n" +
			"   STARTOUTSCAN,\n" +
			"   DELIVERYDATE,\n" +
			"   CREATIONDATE,\n" +
			"   CREATIONUSER_ID,\n" +
			"   CLOSINGDATE,\n" +
			"   CLOSINGUSER_ID,\n" +
			"   BOXNUMBER,\n" +
			"   SYSTEMUSER_ID,\n" +
			"   TIMESTAMP,\n" +
			"   REMARK,\n" +
			"   INVOICELINE_ID,\n" +
			"   WEIGHTPRICE,\n" +
			"   INVOICEWEIGHT)\n" +
			"  select ?,\n" +
			"         ?,\n" +
			"         ?,\n" +
			"         ?,\n" +
			"         cdn.PROCESSBUSINESSUNIT_ID,\n" +
			"         cdn.INVOICEBUSINESSUNIT_ID,\n" +
			"         cdn.BATCH_ID,\n" +
			"         cdn.CUSTOMER_LINK_ID,\n" +
			"         cdn.CLIENT_LINK_ID,\n" +
			"         cdn.NAME,\n" +
			"         cdn.STREET,\n" +
			"         cdn.ZIPCODE,\n" +
			"         cdn.CITY,\n" +
			"         cdn.STATE,\n" +
			"         cdn.ROOMNUMBER,\n" +
			"         cdn.ROUTE_ID,\n" +
			"         cdn.STOPNUMBER,\n" +
			"         cdn.ORIGIN,\n" +
			"         cdn.WEIGHINGCATEGORY_LINK_ID,\n" +
			"         cdn.TAREWEIGHT,\n" +
			"         cdn.GROSSWEIGHT,\n" +
			"         cdn.WEIGHTDECIMALS,\n" +
			"         cdn.WEIGHINGSEQUENCENUMBER,\n" +
			"         cdn.WEIGHINGTIMESTAMP,\n" +
			"         cdn.STARTINSCAN,\n" +
			"         cdn.STARTOUTSCAN,\n" +
			"         cdn.DELIVERYDATE,\n" +
			"         cdn.CREATIONDATE,\n" +
			"         cdn.CREATIONUSER_ID,\n" +
			"         cdn.CLOSINGDATE,\n" +
			"         cdn.CLOSINGUSER_ID,\n" +
			"         cdn.BOXNUMBER,\n" +
			"         cdn.SYSTEMUSER_ID,\n" +
			"         cdn.TIMESTAMP,\n" +
			"         cdn.REMARK,\n" +
			"         cdn.INVOICELINE_ID,\n" +
			"         cdn.WEIGHTPRICE,\n" +
			"         cdn.INVOICEWEIGHT\n" +
			"    from clientdeliverynote cdn\n" +
			"   where cdn.clientdeliverynote_id = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			// The id is taken before the insert runs. If the source id matches no row, nothing is
			// inserted, but this id is still returned and is never -1.
			newCDNID = getTableNextID(Transaction.getConnection(), "CLIENTDELIVERYNOTE");

			stmt.setLong(1, newCDNID);
			// The note number comes from the current session's business unit, not from the source
			// note's process business unit.
			stmt.setLong(2, getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
			// Takes the highest sequence number already in the batch plus one. This is the batch
			// passed in, not necessarily the source note's batch, while BATCH_ID itself is copied
			// from the source row. Two calls on the same batch that run together can read the same
			// maximum and get the same sequence number.
			stmt.setLong(3, (getHighestSequenceNumberInBatch(batchID) + 1));
			// The source note id is bound twice. Parameter 4 stores it as ADDITIONALTONOTE_ID, so
			// the copy points back to its origin. Parameter 5 is the where clause that selects the
			// row to copy. If a column is added before the select list, both indexes have to move.
			stmt.setLong(4, clientDeliveryNoteID);
			stmt.setLong(5, clientDeliveryNoteID);

			stmt.executeUpdate();
		} catch (Exception exp) {
			ExceptionHandlerServer.handle(exp);
		} finally {
			DbUtils.close(stmt);
		}

		// Returns -1 only when an exception occurs before the id is fetched. If the failure comes
		// later, the method returns the fetched id even though no row was written, provided the
		// handler returns normally.
		return newCDNID;
	}

	@Override
	public void cancelClientDeliveryNote(long cdnID) throws ServerArchipelException {
		Connection con;
		PreparedStatement stmt;
		con = Transaction.getConnection();
		stmt = null;
		// The timestamp is taken once, before the early return, and written as the audit time of
		// the cancellation.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		try {
			// -1 is the "no note" value used elsewhere in this class, so the call does nothing and
			// is not an error.
			if (cdnID == -1) {
				return;
			}

			String sqlStatement = "update clientdeliverynote" +
					" set status = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?" +
					" where clientdeliverynote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// status 1 marks the note as cancelled
			stmt.setInt(1, 1);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, cdnID);
			stmt.executeUpdate();
		} catch (Exception exp) {
			ExceptionHandlerServer.handle(exp);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void exportToSaperionPDFArchiving(SendReportsFromServer sendReportsFromServer, long plantID, ProcessSaperionPDFArchiving process) throws ServerArchipelException {
		Connection con;
		PreparedStatement stmt;
		ResultSet rs;
		con = Transaction.getConnection();
		stmt = null;
		rs = null;

		String sqlStatement = "select cdn.clientdeliverynote_id, cdn.clientdeliverynotenumber,\n" +
				"       bu.businessunit_id,\n" +
				"       bu.code,\n" +
				"       ibu.code,\n" +
				"       c.customer_id,\n" +
				"       c.customernumber,\n" +
				"       cl.clientnumber,\n" +
				"       cdn.deliverydate\n" +
				"  from clientdeliverynote cdn left outer join businessunit ibu on cdn.invoicebusinessunit_id = ibu.businessunit_id,\n" +
				"       businessunit       bu,\n" +
				"       customer           c,\n" +
				"       client             cl\n" +
				" where cdn.processbusinessunit_id = bu.businessunit_id\n" +
				"   and cdn.customer_link_id = c.customer_id\n" +
				"   and cdn.client_link_id = cl.client_id\n" +
				"   and bu.plant_id = ?\n" +
				"   and cdn.closingdate is not null\n" +
				"   and cdn.pdfarchived = ?\n";

		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plantID);
			// "N" selects closed notes that are not yet archived. Line 238 sets the flag to "Y"
			// after export.
			stmt.setString(index++, "N");
			rs = stmt.executeQuery();

			ClientDeliveryNote cdn = null;
			while (rs.next()) {
				index = 1;
				cdn = new ClientDeliveryNote(rs.getLong(index++));
				cdn.setNoteNumber(rs.getLong(index++));
				BusinessUnit pbu = new BusinessUnit(rs.getLong(index++));
				pbu.setCode(rs.getString(index++));
				cdn.setProcessBU(pbu);
				// The invoice business unit is an outer join and may be null. wasNull must be
				// checked right after reading that column, before anything else is read. Because
				// the index is only moved on below, it is advanced whether or not a unit was
				// found.
				String ibuCode = rs.getString(index);
				if (!rs.wasNull()) {
					// Only the code is loaded for the invoice unit, so the object has no id.
					BusinessUnit ibu = new BusinessUnit();
					ibu.setCode(ibuCode);
					cdn.setInvoiceBU(ibu);
				}
				index++;
				Customer customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				cdn.setCustomer(customer);
				Client client = new Client();
				client.setClientNumber(rs.getLong(index++));
				cdn.setClient(client);
				cdn.setDeliveryDate(rs.getDate(index++));

				// Each note is exported, marked as archived and committed one at a time. A failure
				// partway through leaves the notes already done marked "Y", and they are not
				// exported again on the next run. The note that failed keeps "N" and is picked up
				// next time.
				process.exportClientDeliveryNote(sendReportsFromServer, cdn);
				updateColumn("clientdeliverynote", "pdfarchived", cdn.getID(), "Y");
				Transaction.commit();
			}
		} catch (Exception exp) {
			ExceptionHandlerServer.handle(exp);
		} finally {
			// Only the statement is closed here. The result set is not closed by name, unlike in
			// the other methods.
			DbUtils.close(stmt);
		}
	}

	@Override
	public ArrayList<DTOClientDeliveryNote> getClientDelNotesInBatch(long batchID) throws ServerArchipelException {
		Connection con;
		PreparedStatement stmt;
		ResultSet rs;
		con = Transaction.getConnection();
		stmt = null;
		rs = null;
		ArrayList<DTOClientDeliveryNote> list = null;

		try {
			String sqlStatement = "select cdn.clientdeliverynote_id,\n" +
					"       cdn.customer_link_id,\n" +
					"       cdn.client_link_id,\n" +
					"       cdn.deliverydate,\n" +
					"       cdn.closingdate,\n" +
					"       cdn.weighingcategory_link_id,\n" +
					"       cdn.grossweight,\n" +
					"       cdn.tareweight,\n" +
					"       cdn.processbusinessunit_id,\n" +
					"       cdn.invoicebusinessunit_id,\n" +
					"       (select b.batchdate from batch b where b.batch_id=?),\n" +
					"       cdn.packingnote_id\n" +
					"  from clientdeliverynote cdn\n" +
					" where cdn.batch_id = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			// The batch id is bound twice, once for the batch-date subquery and once for the
			// filter.
			stmt.setLong(1, batchID);
			stmt.setLong(2, batchID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				// The list is created only when there is a first row. An empty batch returns null,
				// not an empty list, and so does any exception. Callers must check for null.
				if (list == null) {
					list = new ArrayList<DTOClientDeliveryNote>();
				}
				DTOClientDeliveryNote d = new DTOClientDeliveryNote(rs.getLong(1));
				d.setCustomerID(rs.getLong(2));
				d.setClientID(rs.getLong(3));
				d.setDeliveryDate(rs.getDate(4));
				d.setClosingDate(rs.getDate(5));
				// getLong and getDouble return 0 for SQL NULL, so missing weights, categories or
				// business units come through as 0.
				d.setWeighingCategoryID(rs.getLong(6));
				d.setGrossWeight(rs.getDouble(7));
				d.setTareWeight(rs.getDouble(8));
				d.setProcessBussinesUnitID(rs.getLong(9));
				d.setInvoiceBussinesUnitID(rs.getLong(10));
				d.setBatchDate(rs.getDate(11));
				d.setPackingNoteID(rs.getLong(12));
				// Loads the lines of each note with its own query, so the number of round trips
				// grows with the number of notes.
				d.setNoteLines(pdClientDeliveryNoteLine.loadAll(d.getID(), false));
				list.add(d);
			}
		} catch (Exception exp) {
			ExceptionHandlerServer.handle(exp);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public ClientDeliveryNote getClientDelNoteForEmptyBox(long clientID, long batchID) throws ServerArchipelException {
		Connection con;
		PreparedStatement stmt;
		ResultSet rs;
		con = Transaction.getConnection();
		stmt = null;
		rs = null;

		try {
			String sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID, CDN.EMPTIED from CLIENTDELIVERYNOTE CDN" +
					"   where CDN.Client_Link_Id = ? and CDN.Batch_Id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			stmt.setLong(2, batchID);

			rs = stmt.executeQuery();

			// Only the first matching row is used. If a client has several notes in the batch,
			// which one is returned depends on database order.
			if(!rs.next())
				return null;

			ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
			cdn.setEmptied(rs.getInt(2));

			return cdn;

		} catch (Exception exp) {
			ExceptionHandlerServer.handle(exp);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public ArrayList<ResidentialDeliveryNoteLine> getClientDelNoteLinesNotCompletedPN(long batchID, int presortNumber) throws ServerArchipelException {
		Connection con;
		PreparedStatement stmt;
		ResultSet rs;
		con = Transaction.getConnection();
		stmt = null;
		rs = null;
		ArrayList<ResidentialDeliveryNoteLine> list = null;
		// status id of a processed packing note
		long statusPNProcessed = AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());

		try {
			// The nvl pairs take the resident path (room, distribution point, department) first
			// and fall back to the private-person path. Rows are summed per customer, location,
			// business units, product, size and finishing method. Rows whose scanned-out plus
			// counted-out total is 0 are dropped by the having clause.
			String sqlStatement = "select cdn.customer_link_id, " +
					"       nvl(d1.department_id, d2.department_id), " +
					"       nvl(d1.occupancy, d2.occupancy), " +
					"       nvl(dr.distributionpoint_id, cpp.distributionpoint_id), " +
					"       nvl(dp1.remarkonpackingnote, dp2.remarkonpackingnote), " +
					"       nvl(dp1.remarkondeliverynote, dp2.remarkondeliverynote), " +
					"       nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), " +
					"       cdn.processbusinessunit_id, " +
					"       (select bu.code from businessunit bu where bu.businessunit_id = cdn.processbusinessunit_id) processBuCode, " +
					"       (select bu.plant_id from businessunit bu where bu.businessunit_id = cdn.processbusinessunit_id) plantID, " +
					"       cdn.internalprocessingbu_id, " +
					"       coalesce(max(cdn.invoicebusinessunit_id), max(cdnl.invoicebusinessunit_id), cdn.processbusinessunit_id) invoicebusinessunit_id, " +
					"       max(cdn.packingnote_id), " +
					"       min(cdn.deliverydate), " +
					"       min(cdn.route_id), " +
					"       min(cdn.stopnumber), " +
					"       min(cdn.routecontrol_id), " +
					"       min(cdn.stop_id), " +
					"       cdnl.product_link_id, " +
					"       (select p.packingsequence from product p where p.product_id = cdnl.product_link_id) packingsequence, " +
					"       (select p.typeofmerchandise from product p where p.product_id = cdnl.product_link_id) tom, " +
					"       cdnl.sizedefinition_link_id, " +
					"       cdnl.finishingmethod_id, " +
					"       sum(cdnl.qtyscannedout + cdnl.qtycountedout) " +
					"  from clientdeliverynote cdn " +
					"  left outer join packingnote pn " +
					"    on cdn.packingnote_id = pn.packingnote_id, clientdeliverynoteline cdnl, " +
					" client c " +
					"  left outer join(clientresident cr " +
					"  join(departmentroom dr " +
					"  join(distributionpoint dp1 " +
					"  join department d1 " +
					"    on dp1.department_id = d1.department_id) on dr.distributionpoint_id = dp1.distributionpoint_id) on cr.departmentroom_id = dr.departmentroom_id) on c.client_id = cr.client_id " +
					"  left outer join(clientprivateperson cpp " +
					"  join(distributionpoint dp2 " +
					"  join department d2 " +
					"    on dp2.department_id = d2.department_id) on cpp.distributionpoint_id = dp2.distributionpoint_id) on c.client_id = cpp.client_id " +
					" where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id " +
					"   and cdn.client_link_id = c.client_id " +
					"   and cdn.batch_id = ? " +
					"   and (cdn.packingnote_id is null or " +
					"       (cdn.packingnote_id is not null and pn.status_id <> ?)) " +
					"   and (nvl((select pb.closed " +
					"          from presortbatch pb " +
					"         where pb.batch_id = cdn.batch_id " +
					"           and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y' " +
					"        or nvl((select pb.rdncreated " +
					"          from presortbatch pb " +
					"         where pb.batch_id = cdn.batch_id " +
					"           and pb.presortnumber = cdn.presortnumber), 1) = 1 " +
					"        or cdn.presortnumber = ?) " +
					" group by cdn.customer_link_id, " +
					"          nvl(d1.department_id, d2.department_id), " +
					"          nvl(d1.occupancy, d2.occupancy), " +
					"          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), " +
					"          nvl(dp1.remarkonpackingnote, dp2.remarkonpackingnote), " +
					"          nvl(dp1.remarkondeliverynote, dp2.remarkondeliverynote), " +
					"          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), " +
					"          cdn.processbusinessunit_id, " +
					"          cdn.internalprocessingbu_id, " +
					"          cdnl.product_link_id, " +
					"          cdnl.sizedefinition_link_id, " +
					"          cdnl.finishingmethod_id " +
					" having sum(cdnl.qtyscannedout + cdnl.qtycountedout) <> 0 " +
					" order by cdn.customer_link_id, " +
					"          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), " +
					"          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), " +
					"          cdn.processbusinessunit_id, " +
					"          cdn.internalprocessingbu_id, " +
					"          max(cdn.packingnote_id), " +
					"          min(cdn.deliverydate) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);
			stmt.setLong(2, statusPNProcessed);
			stmt.setInt(3, presortNumber);

			rs = stmt.executeQuery();
			ResidentialDeliveryNoteLine rdn;

			while (rs.next()) {
				if (list == null) {
					list = new ArrayList<ResidentialDeliveryNoteLine>();
				}
				int index = 1;
				rdn = new ResidentialDeliveryNoteLine();
				rdn.setCustomer(new Customer(rs.getLong(index++)));
				rdn.setDepartment(new Department(rs.getLong(index++)));
				rdn.getDepartment().setOccupancy(rs.getShort(index++));
				rdn.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
				rdn.getDistributionPoint().setRemarkOnPackingNote(rs.getString(index++));
				rdn.getDistributionPoint().setRemarkOnDeliveryNote(rs.getString(index++));
				rdn.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
				rdn.setProcessBU(new BusinessUnit(rs.getLong(index++)));
				rdn.getProcessBU().setCode(rs.getString(index++));
				rdn.getProcessBU().setPlant(new Plant(rs.getLong(index++)));
				// Nullable ids are checked with wasNull because getLong turns NULL into 0.
				long id = rs.getLong(index++);
				if (rs.wasNull()) {
					rdn.setInternalBU(null);
				} else {
					rdn.setInternalBU(new BusinessUnit(id));
				}
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					rdn.setInvoiceBU(null);
				} else {
					rdn.setInvoiceBU(new BusinessUnit(id));
				}
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					rdn.setPackingNote(null);
				} else {
					rdn.setPackingNote(new PackingNote(id));
				}
				rdn.setDeliveryDate(rs.getDate(index++));
				id = rs.getLong(index++);
				if(rs.wasNull()){
					rdn.setRoute(null);
				}
				else{
					rdn.setRoute(new Route(id));
				}
				rdn.setStopNumber(rs.getInt(index++));
				// Unlike the other nullable ids, route control and stop are left unset rather than
				// set to null when the column is NULL.
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					rdn.setRouteControl(new RouteControl(id));
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					rdn.setStop(new Stop(id));
				}
				rdn.setProduct(new Product(rs.getLong(index++)));
				rdn.getProduct().setPackingSequence(rs.getInt(index++));
				rdn.getProduct().setTypeOfMerchandise(rs.getInt(index++));
				rdn.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				rdn.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				// The sum is read as an int and is the net quantity out for the group.
				rdn.setQtyOut(rs.getInt(index++));

				list.add(rdn);
			}
		} catch (Exception exp) {
			ExceptionHandlerServer.handle(exp);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Like the batch loader, this returns null when no rows match or an exception occurs.
		return list;
	}

}
