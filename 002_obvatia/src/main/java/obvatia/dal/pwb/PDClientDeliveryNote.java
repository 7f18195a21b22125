package obvatia.dal.pwb;

import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements
		IPDClientDeliveryNote {

	private IPDBusinessUnit pdBusinessUnit;
	private IPDBatch pdBatch;
	private IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private IPDClient pdClient;
	private IPDPackingNote pdPackingNote;
	private IPDWorkstation pdWorkstation;
	private IPDCustomerResidentialSettings pdCustomerResidentialSettings;

	public PDClientDeliveryNote() {
		// The SQL strings are built once per instance and reused for create, store, remove, load
		// and locking.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
		TABLENAME = "CLIENTDELIVERYNOTE";
		TABLENAME_ID = "CLIENTDELIVERYNOTE_ID";
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getCollectionForClientDeliveryNoteReport(
			long buID,
			long customerID,
			long minDepartment,
			long maxDepartment,
			long minClient,
			long maxClient,
			int year,
			int week,
			long minBatchnr,
			long maxBatchnr,
			long minNote,
			long maxNote,
			java.sql.Date minDate,
			java.sql.Date maxDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// The list holds delivery note ids as Long values, not loaded ClientDeliveryNote objects.
		try {
			String sqlStatement = "select cdn.clientdeliverynote_id " +
					"from clientdeliverynote cdn, customerresidentialsettings crs, " +
					"client left outer join (clientresident cr " +
					"join (departmentroom dr join department de on dr.department_id = de.department_id ) " +
					"on cr.departmentroom_id = dr.departmentroom_id ) " +
					"on client.client_id = cr.client_id, batch, systemsetting ss, businessunit bu " +
					"where cdn.customer_link_id = crs.customer_id and " +
					"cdn.client_link_id = client.client_id and " +
					"cdn.batch_id = batch.batch_id and " +
					"cdn.processbusinessunit_id = bu.businessunit_id and " +
					"bu.plant_id = ss.plant_id and " +
					"ss.name = 'BATCHCODEUSAGE' and " +
					"cdn.processbusinessunit_id = ?" +
					"and cdn.customer_link_id = ? and " +
					"((de.departmentnumber between ? and ?) or nvl(de.departmentnumber, 0) = 0 ) and " +
					"client.clientnumber between ? and ? and " +
					"batch.year = ? and " +
					"batch.week = ? and " +
					"batch.batchnumber between ? and ? and " +
					"cdn.clientdeliverynotenumber between ? and ? ";

			// Both date bounds are bound only when minDate is non-null; a null maxDate with a
			// non-null minDate binds SQL null, and the between test then matches no rows.
			if (minDate != null) {
				sqlStatement += "and cdn.deliverydate between ? and ? ";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, minDepartment);
			stmt.setLong(4, maxDepartment);
			stmt.setLong(5, minClient);
			stmt.setLong(6, maxClient);
			stmt.setInt(7, year);
			stmt.setInt(8, week);
			stmt.setLong(9, minBatchnr);
			stmt.setLong(10, maxBatchnr);
			stmt.setLong(11, minNote);
			stmt.setLong(12, maxNote);

			if (minDate != null) {
				stmt.setDate(13, minDate);
				stmt.setDate(14, maxDate);
			}

			rs = stmt.executeQuery();
			// init al object with the estimated object count of this list based
			// on the fetch size
			al = new ArrayList<Long>(rs.getFetchSize());

			while (rs.next()) {
				Long clDelNoteId = Long.valueOf(rs.getLong(1));
				al.add(clDelNoteId);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the batch of the earliest delivery note on or after the given date whose batch
	 * status is neither 3 nor 4, or null if none is found or an error is handled.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Batch getBatchForPresort(long clientID, Date date)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select b.batch_id " +
					"from clientdeliverynote cdn, batch b " +
					"where cdn.client_link_id = ? and " +
					"cdn.deliverydate >= ? and " +
					"cdn.batch_id = b.batch_id and " +
					"b.status != 3 and " +
					"b.status != 4 " +
					"order by cdn.deliverydate ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			stmt.setDate(2, date);

			rs = stmt.executeQuery();
			// Only the first row is used, which is the earliest delivery date because of the order
			// by clause.
			if (!rs.next())
				return null;
			Batch b = new Batch(rs.getLong(1));
			genericLoadInfo(b);
			return b;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList<ClientDeliveryNote> getCollection(SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ClientDeliveryNote> al = null;
		Date deliveryDate = null;
		long route_id = -1L;
		try {
			SelectionCriteria.ConditionObject co = null;
			// Stays -1 when the condition is absent; any value of zero or less disables the
			// business unit filter below.
			long filterForProcessingOrInternalBusinessUnitId = -1; // -1: not
																	// used;
			ArrayList<Long> residentialDeliveryNoteIds = null;
			boolean checkPresortBatchNotClosed = false;

			// Each special condition is removed from sc after it is read, so getSQLWhere(sc) later
			// renders only the remaining generic conditions and never emits SQL for these custom
			// field names.
			if (sc != null) {
				co = sc.getConditionForField("processBuorInternalBu");
				if (co != null) {
					filterForProcessingOrInternalBusinessUnitId = ((Long) co.value)
							.longValue();
					sc.removeCondition(co);
				}
				co = sc.getConditionForField("RESIDENTIAL_DELIVERY_NOTE_IDS");
				if (co != null) {
					residentialDeliveryNoteIds = (ArrayList) co.value;
					sc.removeCondition(co);
				}
				co = sc.getConditionForField("closed");
				if (co != null) {
					checkPresortBatchNotClosed = true;
					sc.removeCondition(co);
				}
				co = sc.getConditionForField("route_id");
				if (co != null) {
					route_id = ((Long) co.value).longValue();
					sc.removeCondition(co);
				}
				if (route_id > 0) {
					co = sc.getConditionForField("deliveryDate");
					if (co != null) {
						java.util.Date date = (java.util.Date) co.value;
						Date sqlDate = new java.sql.Date(date.getTime());
						deliveryDate = sqlDate;
						sc.removeCondition(co);
					}
				}
			}

			String sqlStatement = " select " + getSQLSelectAllColumns()
					+ " from " + getSQLSelectAllTables() + " where "
					+ getSQLSelectAllWhere();
			// One id is matched against processing, internal processing and invoice business unit,
			// or any line invoiced by it, so it is bound four times.
			if (filterForProcessingOrInternalBusinessUnitId > 0)
				sqlStatement += " AND (cdn.PROCESSBUSINESSUNIT_ID = ? or cdn.INTERNALPROCESSINGBU_ID = ?  "
						+ "or cdn.invoicebusinessunit_id = ?\n"
						+ " or exists ( select 1 from clientdeliverynoteline cdl where cdl.clientdeliverinote_id = cdn.clientdeliverynote_id\n"
						+ "    and cdl.invoicebusinessunit_id = ?)) ";
			// An empty list adds no condition at all, so it does not filter to zero rows but
			// leaves packing notes unrestricted.
			if (residentialDeliveryNoteIds != null
					&& residentialDeliveryNoteIds.size() > 0) {
				// OR product like : " AND (packingnote_id = ? OR packingnote_id
				// = ?)";
				sqlStatement += " AND "
						+ ABSUtil.prepareConditionsForSqlInSplitted(
								"cdn.packingnote_id",
								residentialDeliveryNoteIds.size());
			}
			// A note with no matching presort batch counts as not closed, because nvl turns the
			// missing value into 'N'.
			if (checkPresortBatchNotClosed) {
				sqlStatement += " AND nvl((select pb.closed "
						+ "        from presortbatch pb "
						+ "       where pb.batch_id = cdn.batch_id "
						+ "         and pb.presortnumber = cdn.presortnumber), 'N') = 'N' ";
			}
			// Only added when the route_id condition was above zero and a deliveryDate condition
			// was present, because deliveryDate is read only inside that branch; a route alone
			// adds no route filter.
			if (deliveryDate != null && route_id > -1L) {
				sqlStatement += " AND cdn.routecontrol_id =\n"
						+ "    (SELECT rc.routecontrol_id\n"
						+ "       FROM routecontrol rc\n"
						+ "      WHERE rc.route_id = ?\n"
						+ "        AND rc.drivingdate = ?\n)"
						+ " AND cdn.routecontrol_id IS NOT null ";

			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are bound in the same order their fragments were appended: the four
			// business unit ids, then each packing note id, then route and driving date, then the
			// generic criteria. Reordering either block shifts every later index.
			int idx = 1;
			if (filterForProcessingOrInternalBusinessUnitId > 0) {
				stmt.setLong(idx++, filterForProcessingOrInternalBusinessUnitId);
				stmt.setLong(idx++, filterForProcessingOrInternalBusinessUnitId);
				stmt.setLong(idx++, filterForProcessingOrInternalBusinessUnitId);
				stmt.setLong(idx++, filterForProcessingOrInternalBusinessUnitId);
			}
			if (residentialDeliveryNoteIds != null
					&& residentialDeliveryNoteIds.size() > 0) {
				for (Long pnId : residentialDeliveryNoteIds) {
					stmt.setLong(idx++, pnId.longValue());
				}
			}
			if (deliveryDate != null && route_id > -1L) {
				stmt.setLong(idx++, route_id);
				stmt.setDate(idx++, deliveryDate);
			}
			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}

			rs = stmt.executeQuery();
			// init al object with the estimated object count of this list based
			// on the fetch size
			al = new ArrayList<ClientDeliveryNote>(rs.getFetchSize());

			while (rs.next()) {
				ClientDeliveryNote clientdeliverynote = new ClientDeliveryNote();
				// The returned index is not used afterwards; idx is not read again in this loop.
				idx = setFieldsFromRS(1, clientdeliverynote, rs, false);
				genericLoadInfo(clientdeliverynote.getBatch()
						.getBatchColor());
				// load residential objects
				if (clientdeliverynote.getRoute() != null) {
					genericLoadInfo(clientdeliverynote.getRoute());
				}
				if (clientdeliverynote.getCustomer() != null) {
					// A fresh settings object is set on every row, so only the print sticker flag
					// is filled from the database and other settings keep their defaults.
					clientdeliverynote.getCustomer()
							.setCustomerResidentialSettings(
									new CustomerResidentialSettings());
					boolean printSticker = pdCustomerResidentialSettings
							.getCustomerPrintStickerAtPackingStation(clientdeliverynote
									.getCustomer().getID());
					clientdeliverynote.getCustomer()
							.getCustomerResidentialSettings()
							.setPrintStickerAtPackingStation(printSticker);
				}

				loadAdditionalInfo(clientdeliverynote, false);
				al.add(clientdeliverynote);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * The process business unit is always loaded; the invoice business unit and the weighing
	 * category only when set; the batch only on request. The tax total is looked up again for
	 * every note.
	 */
	private void loadAdditionalInfo(ClientDeliveryNote clientdeliverynote,
			boolean loadBatchInfo) throws ServerArchipelException {
		genericLoadInfo(clientdeliverynote.getProcessBU());
		if (clientdeliverynote.getInvoiceBU() != null)
			genericLoadInfo(clientdeliverynote.getInvoiceBU());
		if (clientdeliverynote.getWeighingCategory() != null)
			genericLoadInfo(clientdeliverynote.getWeighingCategory());
		if (loadBatchInfo)
			genericLoadInfo(clientdeliverynote.getBatch());
		clientdeliverynote
				.setTaxAmount(getTaxAmount(clientdeliverynote.getID()));
	}

	/**
	 * Sums the over amount plus the tax amount over all tax rows of the note. With no tax rows the
	 * SUM is SQL null, so null is returned rather than 0; null is also returned after a handled
	 * error.
	 */
	public Double getTaxAmount(long cdnID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Double ret = null;
		try {
			String sqlStatement = " select SUM(cdnt.overamount + cdnt.taxamount) "
					+ " from clientdeliverynotetax cdnt where cdnt.clientdeliverinote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cdnID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				double d = rs.getDouble(1);
				if (!rs.wasNull())
					ret = Double.valueOf(d);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}

}
