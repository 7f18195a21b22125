/*
 * Reads and writes client delivery notes in the CLIENTDELIVERYNOTE table over JDBC, always on the
 * connection of the current Transaction. The constructor hands the inherited statement fields the
 * insert, update, delete, load and lock SQL built by static helpers. The base class drives create,
 * store and load through createOrStore and setFieldsFromRS, so their bind and column positions
 * must match those statements exactly. The query methods build SQL by concatenation, bind values
 * in the order the placeholders were appended and map rows into light ClientDeliveryNote or DTO
 * objects. Most of them pass failures to ExceptionHandlerServer and return null, -1, 0 or a
 * partial list, and several stamp SYSTEMUSER_ID and TIMESTAMP on every update.
 */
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
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.BatchColor;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.session.AppServer;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.DistributionPoint;
import obvatia.exceptions.WarningException;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProcessCancelledException;
import obvatia.bl.HelperService;
import java.util.HashMap;
import java.util.Iterator;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientInvoiceCategory;
import java.util.LinkedHashSet;
import java.util.List;
import obvatia.bl.customer.Day;
import obvatia.dto.pwb.DTOClientDeliveryNoteForWeb;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ResidentialDeliveryNoteLine;
import obvatia.dto.pwb.DTOClientDeliveryNote;
import obvatia.util.SendReportsFromServer;
import obvatia.bl.pwb.ResidentialDeliveryNoteLineWeight;
import obvatia.dto.ra.ProductCountsDTO;

/**
 * The single final repository for the client delivery note table. The generic create, store,
 * remove and load flow is inherited from PersistenceDelegate, and this class supplies the SQL
 * text, the column mapping and the hooks that run before create and store.
 */
@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements
		IPDClientDeliveryNote {

	/**
	 * Business unit delegate. It is used only when a new note needs a number and its process
	 * business unit object carries no code, to read the code that names the number sequence.
	 */
	private IPDBusinessUnit pdBusinessUnit;
	/**
	 * Batch delegate; actionsBeforeCreatePO asks it whether the target batch of a new note is
	 * already closed.
	 */
	private IPDBatch pdBatch;
	/**
	 * Note line delegate; getClientDelNotesInBatch loads the lines of every note through it, one
	 * call per note.
	 */
	private IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	/**
	 * Client delegate; loadDetails replaces the bare client with a fully loaded one and fills the
	 * moved-from client link through it.
	 */
	private IPDClient pdClient;
	/**
	 * Packing note delegate; setNotesToInvoiced asks it to update the invoice status of the
	 * packing notes whose containers it has just linked to an invoice header.
	 */
	private IPDPackingNote pdPackingNote;
	/**
	 * Workstation delegate behind the pater noster checks. It counts the pater noster workstations
	 * of a plant and returns the box positions configured for a workstation.
	 */
	private IPDWorkstation pdWorkstation;
	/**
	 * Residential settings delegate; getCollection reads the print-sticker-at-packing-station flag
	 * of each note's customer through it, one query per note.
	 */
	private IPDCustomerResidentialSettings pdCustomerResidentialSettings;

	/**
	 * Gives the inherited statement fields this table's SQL. The bind order of CREATE and STORE
	 * must stay in step with createOrStore, which needs 49 parameters for each, with the id first
	 * for the insert and last for the update. LOAD returns exactly the 49 base columns that
	 * setFieldsFromRS reads when justForLoadInfo is true.
	 */
	public PDClientDeliveryNote() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
		TABLENAME = "CLIENTDELIVERYNOTE";
		TABLENAME_ID = "CLIENTDELIVERYNOTE_ID";
	}

	/**
	 * Returns the ids, as Long values, of the notes of one process business unit and customer.
	 * Department, client, batch number and note number must fall within the given inclusive
	 * ranges, and the batch must lie in the given year and week. A delivery date range is added
	 * only when minDate is given. After an error has been passed to ExceptionHandlerServer the
	 * method returns null.
	 */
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
		try {
			// The client side is an outer join, so a client without a resident room has a null
			// department number. nvl turns it into 0, and the second branch then keeps such notes
			// whatever the department range is. Example: a range of 1 to 5 keeps a note in
			// department 3 and a note of a private client, but drops a note in department 7. The
			// systemsetting join admits only notes whose business unit's plant has a
			// BATCHCODEUSAGE setting row.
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

			// The date filter is optional, so its two placeholders exist only in this case. The
			// binds at positions 13 and 14 below sit under the same condition, and both must
			// change together or the statement and the binds disagree.
			if (minDate != null) {
				sqlStatement += "and cdn.deliverydate between ? and ? ";
			}

			stmt = con.prepareStatement(sqlStatement);
			// Positions 1 to 12 follow the placeholders in text order: business unit, customer,
			// department range, client range, year, week, batch number range and note number
			// range.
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

			// Only the id column is read; callers load the notes themselves.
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
	 * Looks at the client's notes delivered on or after the date whose batch status is neither 3
	 * nor 4. It takes the one with the earliest delivery date and returns its batch, fully loaded
	 * through genericLoadInfo. Returns null when there is no such note, or after an error.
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
			// Only the first row is used. Because of the order by it has the earliest delivery
			// date, but among notes that share a date the order is not fixed.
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

	/**
	 * Loads complete notes for a SelectionCriteria. Some fields in the criteria are not columns
	 * but switches for hand-written filters. Each of them is read and removed before getSQLWhere
	 * builds the generic part, so they never reach it. On an SQLException the method returns what
	 * it had collected, which is null when the failure came before the query ran.
	 */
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
			// Business unit id for a combined filter. It keeps notes where the unit is the
			// process, internal processing or invoice unit of the note, or the invoice unit of any
			// of its lines. A value of 0 or less leaves the filter off.
			long filterForProcessingOrInternalBusinessUnitId = -1; // -1: not
																	// used;
			ArrayList<Long> residentialDeliveryNoteIds = null;
			// The value of a "closed" criterion is ignored. Its presence alone adds the filter
			// that keeps only notes whose presort batch is not closed.
			boolean checkPresortBatchNotClosed = false;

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
				// The delivery date is taken out of the generic criteria only together with a
				// positive route id, because it then feeds the route control lookup instead.
				// Without a route it stays in the criteria, and getSQLWhere filters on
				// cdn.DELIVERYDATE as usual.
				if (route_id > 0) {
					co = sc.getConditionForField("deliveryDate");
					if (co != null) {
						java.util.Date date = (java.util.Date) co.value;
						// The criterion holds a java.util.Date, while setDate needs a
						// java.sql.Date, so the value is converted keeping the same millisecond
						// time.
						Date sqlDate = new java.sql.Date(date.getTime());
						deliveryDate = sqlDate;
						sc.removeCondition(co);
					}
				}
			}

			// The base statement selects the 49 note columns plus the joined batch, customer,
			// client, currency, business unit and packing note columns that setFieldsFromRS reads
			// when justForLoadInfo is false.
			String sqlStatement = " select " + getSQLSelectAllColumns()
					+ " from " + getSQLSelectAllTables() + " where "
					+ getSQLSelectAllWhere();
			if (filterForProcessingOrInternalBusinessUnitId > 0)
				sqlStatement += " AND (cdn.PROCESSBUSINESSUNIT_ID = ? or cdn.INTERNALPROCESSINGBU_ID = ?  "
						+ "or cdn.invoicebusinessunit_id = ?\n"
						+ " or exists ( select 1 from clientdeliverynoteline cdl where cdl.clientdeliverinote_id = cdn.clientdeliverynote_id\n"
						+ "    and cdl.invoicebusinessunit_id = ?)) ";
			// ABSUtil generates one placeholder per packing note id. The ids are bound in list
			// order, after the four business unit binds when that filter is present.
			if (residentialDeliveryNoteIds != null
					&& residentialDeliveryNoteIds.size() > 0) {
				// OR product like : " AND (packingnote_id = ? OR packingnote_id
				// = ?)";
				sqlStatement += " AND "
						+ ABSUtil.prepareConditionsForSqlInSplitted(
								"cdn.packingnote_id",
								residentialDeliveryNoteIds.size());
			}
			if (checkPresortBatchNotClosed) {
				// A note without a matching presort batch row counts as not closed, because nvl
				// turns the missing value into 'N'.
				sqlStatement += " AND nvl((select pb.closed "
						+ "        from presortbatch pb "
						+ "       where pb.batch_id = cdn.batch_id "
						+ "         and pb.presortnumber = cdn.presortnumber), 'N') = 'N' ";
			}
			// The route control is the one for the given route with the delivery date as its
			// driving date. Notes without a route control never match, because of the IS NOT null
			// test.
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
			// Binds must follow the order in which the optional fragments were appended: four
			// copies of the business unit id, then the packing note ids, then route and date, and
			// finally the generic criteria from whatever index has been reached. Example: the
			// business unit filter plus two packing notes leaves idx at 7 for doBindVariables.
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
				// The returned index is not needed, because the row has been mapped from column 1
				// through the last joined column.
				idx = setFieldsFromRS(1, clientdeliverynote, rs, false);
				// The joined columns give only the id of the batch color, so its other fields are
				// loaded here, one lookup per row.
				genericLoadInfo(clientdeliverynote.getBatch()
						.getBatchColor());
				// load residential objects
				if (clientdeliverynote.getRoute() != null) {
					genericLoadInfo(clientdeliverynote.getRoute());
				}
				// The customer gets a new CustomerResidentialSettings that carries only the
				// print-sticker flag, which is read through a separate query for each note.
				if (clientdeliverynote.getCustomer() != null) {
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

				// The batch fields already come from the joined columns, so loadAdditionalInfo is
				// told not to load the batch again.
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
	 * Fills the business units, the weighing category and, when asked, the batch through
	 * genericLoadInfo, and then adds the tax total. Each of these is a separate database lookup,
	 * so callers that loop over many notes pay for all of them per note. The process business unit
	 * must be set, because it is loaded without a null test.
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
	 * Sums overamount plus taxamount over the note's tax rows. An aggregate without GROUP BY
	 * returns one row even when nothing matches, with NULL as its value. wasNull therefore tells a
	 * note without tax rows (null) apart from one whose taxes add up to zero. Example: rows of 10
	 * + 2.1 and 5 + 1.05 give 18.15. A row with NULL in either column adds nothing, because its
	 * sum is NULL and SUM skips it.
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

	/**
	 * Maps one row onto a note, reading columns strictly in sequence from firstIndex, and returns
	 * the index after the last column it used. The first 49 columns follow getSQLSelectOneRecord.
	 * With justForLoadInfo false it goes on through the joined columns of getSQLSelectAllColumns.
	 * Example: with firstIndex 1 the base columns are 1 to 49 and the joined ones 50 to 81, so the
	 * result is 82, or 50 for a load-only read. A column added to either select needs a read here
	 * at the same position.
	 */
	public static int setFieldsFromRS( int firstIndex, ClientDeliveryNote clientdeliverynote, ResultSet rs, boolean justForLoadInfo ) throws SQLException {
		int index = firstIndex;

		clientdeliverynote.setID( rs.getLong( index ) );
		index++;
		// The process business unit, batch, customer and client objects are created even from a
		// NULL column, because getLong returns 0 for SQL NULL. Only the nullable references below
		// test wasNull.
		clientdeliverynote.setProcessBU( new BusinessUnit( rs.getLong( index ) ) );
		index++;

		// wasNull reports on the most recent getter call only. Each nullable read is therefore
		// followed at once by its test, and the index is advanced afterwards.
		long id = rs.getLong(index);
		if (rs.wasNull()) {
			clientdeliverynote.setInvoiceBU(null);
		} else {
			clientdeliverynote.setInvoiceBU(new BusinessUnit(id));
		}

		index++;
		clientdeliverynote.setNoteNumber( rs.getLong( index ) );
		index++;
		clientdeliverynote.setBatch( new Batch( rs.getLong( index ) ) );
		index++;
		clientdeliverynote.setSequenceNumber( rs.getInt( index ) );
		index++;
		clientdeliverynote.setCustomer( new Customer( rs.getLong( index ) ) );
		index++;
		clientdeliverynote.setClient( new Client( rs.getLong( index ) ) );
		index++;
		clientdeliverynote.setName( rs.getString( index ) );
		index++;
		clientdeliverynote.setStreet( rs.getString( index ) );
		index++;
		clientdeliverynote.setZipCodeNotNull( rs.getString( index ) );
		index++;
		clientdeliverynote.setCity( rs.getString( index ) );
		index++;
		clientdeliverynote.setState( rs.getString( index ) );
		index++;
		clientdeliverynote.setRoomNumber( rs.getString( index ) );
		index++;
		id = rs.getLong( index );

		if ( rs.wasNull() ) {
			clientdeliverynote.setRoute( null );
		} else {
			clientdeliverynote.setRoute( new Route( id ) );
		}

		index++;
		// The stop number is kept as an Integer so that NULL stays distinguishable from stop 0.
		int i = rs.getInt( index );

		if ( rs.wasNull() ) {
			clientdeliverynote.setStopNumber( null );
		} else {
			clientdeliverynote.setStopNumber( Integer.valueOf( i ) );
		}

		index++;
		clientdeliverynote.setOrigin( rs.getInt( index ) );
		index++;
		id = rs.getLong( index );

		if ( rs.wasNull() ) {
			clientdeliverynote.setWeighingCategory( null );
		} else {
			clientdeliverynote.setWeighingCategory( new WeighingCategory( id ) );
		}

		index++;
		clientdeliverynote.setTareWeight( rs.getDouble( index ) );
		index++;
		clientdeliverynote.setGrossWeight( rs.getDouble( index ) );
		index++;
		clientdeliverynote.setWeightDecimals( rs.getInt( index ) );
		index++;
		clientdeliverynote.setWeightSequenceNumber( rs.getString( index ) );
		index++;
		clientdeliverynote.setWeighingTimestamp( rs.getTimestamp( index ) );
		index++;
		clientdeliverynote.setStartInscan( rs.getTimestamp( index ) );
		index++;
		clientdeliverynote.setStartOutscan( rs.getTimestamp( index ) );
		index++;
		clientdeliverynote.setDeliveryDate( rs.getDate( index ) );
		index++;
		clientdeliverynote.setCreationDate( rs.getTimestamp( index ) );
		index++;
		clientdeliverynote.setCreationUserID( rs.getLong( index ) );
		index++;
		clientdeliverynote.setClosingDate( rs.getTimestamp( index ) );
		index++;
		id = rs.getLong( index );

		if ( rs.wasNull() ) {
			clientdeliverynote.setClosingUserID( null );
		} else {
			clientdeliverynote.setClosingUserID( Long.valueOf( id ) );
		}

		index++;
		clientdeliverynote.setBoxNumber( rs.getInt( index ) );
		index++;
		clientdeliverynote.setSystemUserID( rs.getLong( index ) );
		index++;
		clientdeliverynote.setTimestamp( rs.getTimestamp( index ) );
		index++;
		clientdeliverynote.setRemark( rs.getString( index ) );
		index++;

		long invoiceLineID = rs.getLong( index );

		if ( !rs.wasNull() ) {
			clientdeliverynote.setInvoiceLine( new InvoiceLineProduct( invoiceLineID ) );
		} else {
			clientdeliverynote.setInvoiceLine( null );
		}

		index++;
		clientdeliverynote.setInvoiceWeight( rs.getDouble( index ) );
		index++;
		clientdeliverynote.setWeightPrice( rs.getDouble( index ) );
		index++;

		// The additional-to and correction references are not cleared when their column is NULL. A
		// note object that already held values would therefore keep them; the callers shown pass
		// fresh objects.
		long additionalNoteID = rs.getLong( index );
		if ( !rs.wasNull() ) {
			clientdeliverynote.setAdditionalToNote( new ClientDeliveryNote( additionalNoteID ) );
		}
		index++;

		// At this point the correction note gets only its id. When the joined columns are read
		// below, it is replaced by an object that also carries the note number.
		long correctionDelNoteID = rs.getLong( index ); 
		if ( !rs.wasNull() ) {
			clientdeliverynote.setCorrectionClientDelNote( new ClientDeliveryNote( correctionDelNoteID ) );
		}
		index++;

		clientdeliverynote.setStatus( rs.getInt( index ) );
		index++;
		clientdeliverynote.setEmptied( rs.getInt( index ) );
		index++;
		int presortNumber = rs.getInt( index );
		if ( rs.wasNull() ) {
			clientdeliverynote.setPresortNumber( null );
		} else {
			clientdeliverynote.setPresortNumber( Integer.valueOf( presortNumber ) );
		}
		index++;
		long internalProcessingBUID = rs.getLong( index ); 
		if ( rs.wasNull() ) {
			clientdeliverynote.setInternalProcessingBU( null );
		} else {
			clientdeliverynote.setInternalProcessingBU( new BusinessUnit( internalProcessingBUID ) );
		}
		index++;

		long packingNoteID = rs.getLong( index ); 
		if ( rs.wasNull() ) {
			clientdeliverynote.setPackingNote( null );
		} else {
			clientdeliverynote.setPackingNote( new PackingNote( packingNoteID ) );
		}
		index++;

		long movedFromClientID = rs.getLong( index ); 
		if ( rs.wasNull() ) {
			clientdeliverynote.setMovedFromClient( null );
		} else {
			clientdeliverynote.setMovedFromClient( new ClientLink( movedFromClientID ) );
		}
		index++;
		clientdeliverynote.setMovedDate( rs.getDate( index ) );
		index++;

		id = rs.getLong(index);
		if (!rs.wasNull()) {
			clientdeliverynote.setStop(new Stop(id));
		}
		index++;

		id = rs.getLong(index);
		if (!rs.wasNull()) {
			clientdeliverynote.setRouteControl(new RouteControl(id));
		}
		index++;

		clientdeliverynote.setOriginalDeliveryDate( rs.getDate( index ) );
		index++;
		
		// The joined columns exist only in the select used by getCollection. LOAD stops at column
		// 49, so the load-only path must not read past this point.
		if ( !justForLoadInfo ) {

			// Columns from optional joins are still present in the row when the join found
			// nothing. The else branches advance the index by the same count, so every later
			// column keeps its position.
			if ( clientdeliverynote.getMovedFromClient() != null ) {
				clientdeliverynote.getMovedFromClient().setClientNumber( rs.getLong( index ) );
				index++;
				clientdeliverynote.getMovedFromClient().setClientName( rs.getString( index ) );
				index++;
			} else {
				index++;
				index++;
			}

			// The batch gets its unit, year, week, number, code and origin straight from the join,
			// which is why getCollection does not load the batch again.
			clientdeliverynote.getBatch().setBusinessUnit( new BusinessUnit( rs.getLong( index ) ) );
			index++;
			clientdeliverynote.getBatch().setYear( rs.getInt( index ) );
			index++;
			clientdeliverynote.getBatch().setWeek( rs.getInt( index ) );
			index++;
			clientdeliverynote.getBatch().setBatchNumber( rs.getLong( index ) );
			index++;
			clientdeliverynote.getBatch().setBatchCode( rs.getString( index ) );
			index++;
			clientdeliverynote.getBatch().setOrigin( rs.getInt( index ) );
			index++;

			clientdeliverynote.getCustomer().setNumber( rs.getLong( index ) );
			index++;
			clientdeliverynote.getCustomer().setName( rs.getString( index ) );
			index++;

			clientdeliverynote.getClient().setClientNumber( rs.getLong( index ) );
			index++;
			clientdeliverynote.getClient().setName( rs.getString( index ) );
			index++;
			clientdeliverynote.getClient().setClientType( rs.getInt( index ) );
			index++;

			// The batch's own customer comes from an outer join. When its id is NULL, the id,
			// number and name columns are all skipped, three in total.
			long customer_id = rs.getLong( index ); 
			if ( rs.wasNull() ) {
				clientdeliverynote.getBatch().setCustomer( null );
				index++;
				index++;
				index++;
			} else {
				clientdeliverynote.getBatch().setCustomer( new Customer( customer_id ) );
				index++;
				clientdeliverynote.getBatch().getCustomer().setNumber( rs.getLong( index ) );
				index++;
				clientdeliverynote.getBatch().getCustomer().setName( rs.getString( index ) );
				index++;
			}

			clientdeliverynote.getBatch().setBatchColor( new BatchColor(rs.getLong( index )) );
			index++;

			clientdeliverynote.getCustomer().setCurrency( new Currency( rs.getLong( index ) ) );
			index++;
			clientdeliverynote.getCustomer().getCurrency().setCode( rs.getString( index ) );
			index++;
			clientdeliverynote.getCustomer().getCurrency().setDescription( rs.getString( index ) );
			index++;
			clientdeliverynote.getCustomer().getCurrency().setDecimals( rs.getInt( index ) );
			index++;
			clientdeliverynote.getCustomer().getCurrency().setInvoiceAmountDecimals( rs.getInt( index ) );
			index++;
			// Any value other than "Y" in any letter case, including NULL, makes the customer
			// non-taxable.
			clientdeliverynote.getCustomer().setTaxable( "Y".equalsIgnoreCase( rs.getString( index ) ) );
			index++;
			clientdeliverynote.getClient().setSearchName( rs.getString( index ) );
			index++;

			clientdeliverynote.getProcessBU().setCode( rs.getString( index ) );
			index++;
			clientdeliverynote.getProcessBU().setDescription( rs.getString( index ) );
			index++;
			// The internal processing unit's code and description are read only when the base
			// columns named such a unit; otherwise both columns are skipped.
			if ( clientdeliverynote.getInternalProcessingBU() != null ) {
				clientdeliverynote.getInternalProcessingBU().setCode( rs.getString( index ) );
				index++;
				clientdeliverynote.getInternalProcessingBU().setDescription( rs.getString( index ) );
				index++;
			} else {
				index++;
				index++;
			}

			// The packing note's number and status are in separate columns, and each is read or
			// skipped on its own under the same test.
			if ( clientdeliverynote.getPackingNote() != null ) {
				clientdeliverynote.getPackingNote().setNoteNumber( rs.getLong( index ) );
				index++;
			} else {
				index++;
			}

			if ( clientdeliverynote.getPackingNote() != null ) {
				clientdeliverynote.getPackingNote().setStatus( new Status( rs.getLong( index ) ) );
				index++;
			} else {
				index++;
			}

			// The index moves on before wasNull is tested. That is harmless, because wasNull
			// reports on the last getter call and not on the index. The next column holds the
			// correction note's number from the self join. Example: columns 80 and 81 hold the
			// correction id and its note number.
			long correctionClientDelNoteID = rs.getLong( index ); 
			index++;
			if ( rs.wasNull() ) {
				clientdeliverynote.setCorrectionClientDelNote( null );
			} else {
				ClientDeliveryNote correctionClientDelNote = new ClientDeliveryNote( correctionClientDelNoteID );
				correctionClientDelNote.setNoteNumber( rs.getLong( index ) );
				clientdeliverynote.setCorrectionClientDelNote( correctionClientDelNote );
			}
			index++;
		}

		return index;
	}

	/**
	 * Runs the base class's LOAD statement for the note's id and maps only the 49 base columns. A
	 * missing row raises an SQLException whose error code is ExceptionHandlerServer.NO_DATA_FOUND.
	 * The statement belongs to the caller, so only the result set is closed here.
	 */
	@Override
	public void loadInfo( PreparedStatement stmt, ClientDeliveryNote po) throws Exception {
		ClientDeliveryNote clientdeliverynote = po;
		ResultSet rs = null;

		try {
			stmt.setLong( 1, clientdeliverynote.getID() );

			rs = stmt.executeQuery();

			if ( rs.next() ) {
				setFieldsFromRS( 1, clientdeliverynote, rs, true );
			} else {
				throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
			}

		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Completes a note loaded by loadInfo with its related objects. These are the customer, the
	 * full client, the moved-from client link, the route, the business units, the weighing
	 * category, the batch, the tax amount, the label count, the invoice numbers, the internal
	 * processing unit and the packing note. Each is a separate lookup, so the cost grows with the
	 * number of optional references present.
	 */
	@Override
	public void loadDetails( ClientDeliveryNote po ) throws ServerArchipelException {
		ClientDeliveryNote clientdeliverynote = po;

		genericLoadInfo( clientdeliverynote.getCustomer() );
		// The client is replaced rather than filled in, so any fields set on the earlier Client
		// object are dropped.
		clientdeliverynote.setClient( pdClient.getClientByID( clientdeliverynote.getClient().getID() ) );

		if ( clientdeliverynote.getMovedFromClient() != null ) {
			pdClient.loadInfoLink( clientdeliverynote.getMovedFromClient() );
		}

		if ( clientdeliverynote.getRoute() != null ) {
			genericLoadInfo( clientdeliverynote.getRoute() );
		}

		loadAdditionalInfo( clientdeliverynote, true );

		clientdeliverynote.setNumberOfLabels( getNumberOfLabels( clientdeliverynote.getID() ) );
		clientdeliverynote.setInvoiceNumbers( getInvoiceNumber( clientdeliverynote.getID() ) );

		if ( clientdeliverynote.getInternalProcessingBU() != null ) {
			genericLoadInfo( clientdeliverynote.getInternalProcessingBU() );
		}

		if ( clientdeliverynote.getPackingNote() != null ) {
			genericLoadInfo( clientdeliverynote.getPackingNote() );
		}
	}

	/**
	 * Returns the next value of the sequence named after the business unit code. For a code "BU1"
	 * that is SEQ_CLIENTDELNOTE_BU1, so each unit has its own run of note numbers.
	 */
	@Override
	public long getNoteNumber( String buCode ) throws ServerArchipelException {
		return super.getSequenceNextVal( "SEQ_CLIENTDELNOTE_" + buCode );
	}

	/**
	 * True only when all three tests hold: the note has a non-zero box number, the PWBSORT module
	 * is present, and pdWorkstation counts at least one pater noster workstation for the session's
	 * plant and workstation. The cheap tests come first, so the count query is skipped when its
	 * answer cannot matter.
	 */
	private boolean paterNosterCheckOk( ClientDeliveryNote cdn ) throws ServerArchipelException {
		if ( cdn.getBoxNumber() == 0 ) {
			return false;
		}
		if (!AppServer.getInstance().hasModule( "PWBSORT" ) ) {
			return false;
		}

		if (pdWorkstation.getNoOfWorkstationsWithPaterNoster( getSession().getCurrentBusinessUnit().getPlant().getID(), getSession().getWorkstation().getID() ) > 0 ) {
			return true;
		}

		return false;
	}

	/**
	 * Binds the same 48 data columns in the same order for insert and update. The insert puts the
	 * new id in front and the update puts the id last for its WHERE clause, so both statements
	 * take 49 parameters. Returns the new id on create and 0 on store. The process business unit,
	 * batch, customer and client must be set, because their ids are read without a null test.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		ClientDeliveryNote clientdeliverynote = (ClientDeliveryNote) po;

		// The id is obtained and written into the object before any bind, so the object carries it
		// even if the insert then fails. A failure to get the id becomes an SQLException with the
		// localized message.
		if (createOperation) {
			try {
				id = getTableNextID( Transaction.getConnection(), "CLIENTDELIVERYNOTE" );
			} catch (Exception ex) {
				throw new SQLException( getResourceBundle().getString("msgFail_to_get_nextID") );
			}
			clientdeliverynote.setID( id );

			stmt.setLong( index++, clientdeliverynote.getID() );
		}

		stmt.setLong( index++, clientdeliverynote.getProcessBU().getID() );

		if( clientdeliverynote.getInvoiceBU() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong( index++, clientdeliverynote.getInvoiceBU().getID() );

		stmt.setLong( index++, clientdeliverynote.getNoteNumber() );
		stmt.setLong( index++, clientdeliverynote.getBatch().getID() );
		stmt.setInt( index++, clientdeliverynote.getSequenceNumber() );
		stmt.setLong( index++, clientdeliverynote.getCustomer().getID() );
		stmt.setLong( index++, clientdeliverynote.getClient().getID() );
		stmt.setString( index++, clientdeliverynote.getName() );
		stmt.setString( index++, clientdeliverynote.getStreet() );

		// Optional values are bound through setNull with the column's SQL type, so the driver
		// knows which type the NULL has.
		if ( clientdeliverynote.getZipCode() != null ) {
			stmt.setString( index++, clientdeliverynote.getZipCode() );
		} else {
			stmt.setNull( index++, Types.VARCHAR );
		}

		stmt.setString( index++, clientdeliverynote.getCity() );
		stmt.setString( index++, clientdeliverynote.getState() );
		stmt.setString( index++, clientdeliverynote.getRoomNumber() );

		if ( clientdeliverynote.getRoute() == null ) {
			stmt.setNull( index++, Types.NUMERIC );
		} else {
			stmt.setLong( index++, clientdeliverynote.getRoute().getID() );
		}
		// A null stop number is stored as NULL; it is not turned into 0.
		if ( clientdeliverynote.getStopNumber() == null ) {
			stmt.setNull( index++, Types.INTEGER );
		} else {
			stmt.setInt( index++, clientdeliverynote.getStopNumber().intValue() );
		}

		stmt.setInt( index++, clientdeliverynote.getOrigin() );

		if ( clientdeliverynote.getWeighingCategory() == null ) {
			stmt.setNull( index++, Types.NUMERIC );
		} else {
			stmt.setLong( index++, clientdeliverynote.getWeighingCategory().getID() );
		}

		stmt.setDouble( index++, clientdeliverynote.getTareWeight() );
		stmt.setDouble( index++, clientdeliverynote.getGrossWeight() );
		stmt.setInt( index++, clientdeliverynote.getWeightDecimals() );
		stmt.setString( index++, clientdeliverynote.getWeightSequenceNumber() );

		if ( clientdeliverynote.getWeighingTimestamp() == null ) {
			stmt.setNull( index++, Types.TIMESTAMP );
		} else {
			stmt.setTimestamp( index++, clientdeliverynote.getWeighingTimestamp() );
		}

		if ( clientdeliverynote.getStartInscan() == null ) {
			stmt.setNull( index++, Types.TIMESTAMP );
		} else {
			stmt.setTimestamp( index++, clientdeliverynote.getStartInscan() );
		}

		if ( clientdeliverynote.getStartOutscan() == null ) {
			stmt.setNull( index++, Types.TIMESTAMP );
		} else {
			stmt.setTimestamp( index++, clientdeliverynote.getStartOutscan() );
		}

		stmt.setDate( index++, clientdeliverynote.getDeliveryDate() );
		stmt.setTimestamp( index++, clientdeliverynote.getCreationDate() );
		stmt.setLong( index++, clientdeliverynote.getCreationUserID() );

		if ( clientdeliverynote.getClosingDate() == null ) {
			stmt.setNull( index++, Types.TIMESTAMP );
		} else {
			stmt.setTimestamp( index++, clientdeliverynote.getClosingDate() );
		}

		if ( clientdeliverynote.getClosingUserID() == null ) {
			stmt.setNull( index++, Types.NUMERIC );
		} else {
			stmt.setLong( index++, clientdeliverynote.getClosingUserID().longValue() );
		}

		stmt.setInt( index++, clientdeliverynote.getBoxNumber() );
		// SYSTEMUSER_ID and TIMESTAMP come from the caller's user id and the current time, not
		// from the object. Every write therefore records who wrote it and when, whatever the
		// object held.
		stmt.setLong( index++, sysUserID );
		stmt.setTimestamp( index++, new Timestamp( System.currentTimeMillis() ) );
		stmt.setString( index++, clientdeliverynote.getRemark() );

		if ( clientdeliverynote.getInvoiceLine() != null ) {
			stmt.setLong( index++, clientdeliverynote.getInvoiceLine().getID() );
		} else {
			stmt.setNull( index++, Types.NUMERIC );
		}

		stmt.setDouble( index++, clientdeliverynote.getInvoiceWeight() );
		stmt.setDouble( index++, clientdeliverynote.getWeightPrice() );

		if ( clientdeliverynote.getAdditionalToNote() != null ) {
			stmt.setLong( index++, clientdeliverynote.getAdditionalToNote().getID() );
		} else {
			stmt.setNull( index++, Types.NUMERIC );
		}

		if ( clientdeliverynote.getCorrectionClientDelNote() != null ) {
			stmt.setLong( index++, clientdeliverynote.getCorrectionClientDelNote().getID() );
		} else {
			stmt.setNull( index++, Types.NUMERIC );
		}

		stmt.setInt( index++, clientdeliverynote.getStatus() );
		stmt.setInt( index++, clientdeliverynote.getEmptied() );

		if ( clientdeliverynote.getPresortNumber() != null ) {
			stmt.setInt( index++, clientdeliverynote.getPresortNumber().intValue() );
		} else {
			stmt.setNull( index++, Types.INTEGER );
		}

		if ( clientdeliverynote.getInternalProcessingBU() != null ) {
			stmt.setLong( index++, clientdeliverynote.getInternalProcessingBU().getID() );
		} else {
			stmt.setNull( index++, Types.NUMERIC );
		}

		if ( clientdeliverynote.getPackingNote() != null ) {
			stmt.setLong( index++, clientdeliverynote.getPackingNote().getID() );
		} else {
			stmt.setNull( index++, Types.NUMERIC );
		}

		if ( clientdeliverynote.getMovedFromClient() != null ) {
			stmt.setLong( index++, clientdeliverynote.getMovedFromClient().getID() );
		} else {
			stmt.setNull( index++, Types.NUMERIC );
		}

		stmt.setDate( index++, clientdeliverynote.getMovedDate() );

		// A stop whose id is 0 or less is stored as NULL, the same as having no stop.
		if( clientdeliverynote.getStop() != null && clientdeliverynote.getStop().getID() > 0 ) {
			stmt.setLong(index++, clientdeliverynote.getStop().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		if( clientdeliverynote.getRouteControl() != null ) {
			stmt.setLong(index++, clientdeliverynote.getRouteControl().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		// Without an original delivery date the current delivery date is stored in its place, so
		// the column is filled from the first write on. Example: a new note with a delivery date
		// and no original date gets that date in both columns.
		stmt.setDate( index++, clientdeliverynote.getOriginalDeliveryDate() != null ? clientdeliverynote.getOriginalDeliveryDate() : clientdeliverynote.getDeliveryDate() );

		// For the update the note id is the 49th bind, matching the WHERE clause of getSQLUpdate.
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		
		int rows = stmt.executeUpdate();		

		// An update that changes no row means the note id no longer exists. It is reported as an
		// SQLException with ExceptionHandlerServer.NO_DATA_FOUND, the same signal that loadInfo
		// uses.
		if ( !createOperation ) {
			if ( rows == 0 ) {
				throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
			}
		}

		return id;
	}

	/**
	 * Insert path of createOrStore; the returned value is the id generated there.
	 */
	@Override
	public long create( PreparedStatement stmt, ClientDeliveryNote po, long sysUserID ) throws Exception {
		return createOrStore( stmt, po, sysUserID, true );
	}

	/**
	 * Update path of createOrStore; its return value of 0 is dropped.
	 */
	@Override
	public void store( PreparedStatement stmt, ClientDeliveryNote po, long sysUserID ) throws Exception {
		createOrStore( stmt, po, sysUserID, false );
	}

  /**
   * Lists the client's notes delivered on or after a date, with batch, route and correction note
   * numbers. With pUninvoicedOnly it lists only notes that still have something to invoice. The
   * selected columns depend on the RESIDENTDELNOTE module, so the row reads below test the same
   * flag. Each row also runs getInvoiceNumber, one extra query per note. Returns null on error.
   */
  @Override
  public ArrayList getCollectionForClient(long pClientID, Date pDeliveryDate, boolean pUninvoicedOnly)
  throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    // The module flag is read once, so the select and the row reads agree for the whole call.
    boolean hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
    try
    {
      String sqlStatement =   "select cdn.CLIENTDELIVERYNOTE_ID, cdn.CLIENTDELIVERYNOTENUMBER, "+
                              "cdn.BATCH_ID, b.YEAR, b.week, b.batchnumber, "+
                              "cdn.CREATIONDATE, cdn.CLOSINGDATE, "+
                              "cdn.DELIVERYDATE, cdn.ROOMNUMBER, "+
                              "cdn.ROUTE_ID, r.routenumber, cdn.STOPNUMBER, "+
                              "cdn.ORIGIN, cdn.GROSSWEIGHT, "+
                              "cdn.TAREWEIGHT, cdn.STARTINSCAN, "+
                              "cdn.STARTOUTSCAN, cdn.SEQUENCENUMBER, "+
                              "cdn.SYSTEMUSER_ID, cdn.TIMESTAMP "+
                              (hasRESIDENTDELNOTE ? " ,cdn.packingnote_id "+
                              " ,(select pn.notenumber from packingnote pn where pn.packingnote_id = cdn.packingnote_id) packingnotenumber " : "")+
                              ", cdn.correctionclientdelnote_id, cdn1.clientdeliverynotenumber "+
                              "from clientdeliverynote cdn left outer join route r on cdn.route_id = r.route_id left outer join clientdeliverynote cdn1 on cdn1.clientdeliverynote_id = cdn.correctionclientdelnote_id, "+
                              "batch b, customer c "+
                              "where cdn.batch_id = b.batch_id and "+
                              "cdn.customer_link_id = c.customer_id and "+
                              "cdn.client_link_id = ? and "+
                              "cdn.deliverydate >= ? ";

      //get only uninvoiced records
      if (pUninvoicedOnly)
      {
        // A note counts as uninvoiced in one of two ways. Either the note itself is on no invoice
        // line, has a weighing category and a positive net weight, and its customer's setting for
        // that category has an invoice method above 1. Or any of its lines is on no invoice line.
        // Example: gross 12.5 and tare 0.5 give 12 and pass the weight test, while gross equal to
        // tare does not.
        sqlStatement =  sqlStatement +
                        " and "+
                        "((nvl(cdn.invoiceline_id, 0) = 0 and "+
                          "cdn.weighingcategory_link_id is not NULL and "+
                          "nvl(cdn.grossweight, 0) - nvl(cdn.tareweight, 0) > 0 and "+
                          " exists "+
                            "(select wcpc.weighingcategpercustomer_id "+
                             "from Weighingcategpercustomer wcpc "+
                             "where wcpc.weighingcategory_id = cdn.weighingcategory_link_id "+
                               "and wcpc.customer_id = c.customer_id\n"+
                               "and nvl(wcpc.invoicemethod, 0) > 1)\n"+
                        		" ) "+
                        "or "+
                        "exists (select cdnl.clientdeliverynoteline_id "+
                        "from clientdeliverynoteline cdnl "+
                        "where cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id and "+
                        "nvl(cdnl.invoiceline_id, 0) = 0)) ";
      }

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, pClientID);
      stmt.setDate(2, pDeliveryDate);
      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      while (rs.next())
      {
        int index = 1;
        ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(index++));
        cdn.setNoteNumber(rs.getLong(index++));
        cdn.setBatch(new Batch(rs.getLong(index++)));
        cdn.getBatch().setYear(rs.getInt(index++));
        cdn.getBatch().setWeek(rs.getInt(index++));
        cdn.getBatch().setBatchNumber(rs.getLong(index++));
        cdn.setCreationDate(rs.getTimestamp(index++));
        cdn.setClosingDate(rs.getTimestamp(index++));
        cdn.setDeliveryDate(rs.getDate(index++));
        cdn.setRoomNumber(rs.getString(index++));
        // Route id and route number are adjacent columns. When the route is NULL the number column
        // is skipped, so the stop number is still read from the right position.
        long id = rs.getLong(index++); // route
        if (rs.wasNull())
        {
          cdn.setRoute(null);
          index++;
        }
        else
        {
          cdn.setRoute(new Route(id));
          cdn.getRoute().setRouteNumber(rs.getInt(index++));
        }
        int i = rs.getInt(index++);
        if (rs.wasNull())
        {
          cdn.setStopNumber(null);
        }
        else
        {
          cdn.setStopNumber(i);
        }
        cdn.setOrigin(rs.getInt(index++));
        cdn.setGrossWeight(rs.getDouble(index++));
        cdn.setTareWeight(rs.getDouble(index++));
        cdn.setStartInscan(rs.getTimestamp(index++));
        cdn.setStartOutscan(rs.getTimestamp(index++));
        cdn.setSequenceNumber(rs.getInt(index++));
        cdn.setSystemUserID(rs.getLong(index++));
        cdn.setTimestamp(rs.getTimestamp(index++));
        // The packing note id and number columns exist only with the module, so the same flag
        // decides both the select and this read.
        if (hasRESIDENTDELNOTE)
        {
          long idPN = rs.getLong(index++);
          if (!rs.wasNull())
          {
            cdn.setPackingNote(new PackingNote(idPN));
            cdn.getPackingNote().setNoteNumber(rs.getLong(index++));
          }
          else
          {
            cdn.setPackingNote(null);
            index++;
          }
        }

        // The correction number is read at the current index without advancing it. The single
        // increment after the if/else then moves past it in both branches.
        long correctionClientDelNoteID = rs.getLong(index++);
        if (rs.wasNull())
        {
          cdn.setCorrectionClientDelNote(null);
        }
        else
        {
          ClientDeliveryNote correctionClientDelNote = new ClientDeliveryNote(correctionClientDelNoteID);
          correctionClientDelNote.setNoteNumber(rs.getLong(index));
          cdn.setCorrectionClientDelNote(correctionClientDelNote);
        }
        index++;
        
        cdn.setInvoiceNumbers(this.getInvoiceNumber(cdn.getID()));

        al.add(cdn);
      }
    }
    catch(Exception pE) //catch Exception
    {
      ExceptionHandlerServer.handle(pE);
      return null;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  //**************************************************************************
  //* QUERY METHODS ( GET THE VIEW VALUES )
  //**************************************************************************

  // Get the string with the column names
  public static String getSQLSelectAllColumns()
  { return
      " cdn.CLIENTDELIVERYNOTE_ID, cdn.PROCESSBUSINESSUNIT_ID, cdn.INVOICEBUSINESSUNIT_ID, \n"+
      " cdn.CLIENTDELIVERYNOTENUMBER, cdn.BATCH_ID, cdn.SEQUENCENUMBER, cdn.CUSTOMER_LINK_ID, \n"+
      " cdn.CLIENT_LINK_ID, cdn.NAME, cdn.STREET, cdn.ZIPCODE, cdn.CITY, cdn.STATE, cdn.ROOMNUMBER, \n"+
      " cdn.ROUTE_ID, cdn.STOPNUMBER, cdn.ORIGIN, cdn.WEIGHINGCATEGORY_LINK_ID, cdn.TAREWEIGHT, \n"+
      " cdn.GROSSWEIGHT, cdn.WEIGHTDECIMALS, cdn.WEIGHINGSEQUENCENUMBER, cdn.WEIGHINGTIMESTAMP, \n"+
      " cdn.STARTINSCAN, cdn.STARTOUTSCAN, cdn.DELIVERYDATE, cdn.CREATIONDATE, cdn.CREATIONUSER_ID, \n"+
      " cdn.CLOSINGDATE, cdn.CLOSINGUSER_ID, cdn.BOXNUMBER, cdn.SYSTEMUSER_ID, cdn.TIMESTAMP , cdn.remark \n"+
      ", cdn.INVOICELINE_ID, cdn.INVOICEWEIGHT, cdn.WEIGHTPRICE, cdn.additionaltonote_id, cdn.CORRECTIONCLIENTDELNOTE_ID \n"+
      " , cdn.STATUS, cdn.emptied, cdn.presortnumber, cdn.internalprocessingbu_id, cdn.packingnote_id \n"+
      " , cdn.MOVEDFROMCLIENT_LINK_ID, cdn.MOVEDDATE, cdn.STOP_ID, cdn.ROUTECONTROL_ID, cdn.ORIGINALDELIVERYDATE" +
      ", c.clientnumber movedfromclient_number, c.name movedfromclient_name "+
      " , b.businessunit_id, b.year, b.week, b.batchnumber, b.batchcode, b.origin \n"+
      " , cu.customernumber, cu.name cust_name \n"+
      " , cl.clientnumber, cl.name client_name, cl.clienttype \n"+
      " , cust.customer_id, cust.customernumber, cust.name \n"+
      " , b.batchcolor_id \n"+
      " , cy.currency_id, cy.code, cy.description, cy.decimals, cy.invoiceamountdecimals, cu.taxable, cl.searchname \n"+
      " , pbu.code, pbu.description, ibu.code, ibu.description, pn.notenumber, pn.status_id, cdn.correctionclientdelnote_id, cdn1.clientdeliverynotenumber \n"; }

  // Get the string with the tables
  public static String getSQLSelectAllTables()
  { return
      " CLIENTDELIVERYNOTE cdn \n"+
      "     LEFT OUTER JOIN businessunit ibu ON ibu.businessunit_id = cdn.internalprocessingbu_id \n"+
      "     LEFT OUTER JOIN packingnote pn ON pn.packingnote_id = cdn.packingnote_id \n"+
      "     LEFT OUTER JOIN client_link c ON c.client_link_id = cdn.movedfromclient_link_id \n"+
      "     LEFT OUTER JOIN clientdeliverynote cdn1 ON cdn1.clientdeliverynote_id = cdn.correctionclientdelnote_id \n"+
      " , batch b left outer join customer cust on b.customer_link_id = cust.customer_id, \n"+
      " customer cu, currency cy, client cl, businessunit pbu \n"; }

  // Get the string with all the join fields/criteria (between the tables)
  public static String getSQLSelectAllWhere()
  { return
      " cdn.batch_id = b.batch_id \n"+
      "      and cdn.customer_link_id = cu.customer_id \n"+
      "      and cu.currency_id = cy.currency_id \n"+
      "      and cdn.client_link_id = cl.client_id \n"+
      "      and pbu.businessunit_id = cdn.processbusinessunit_id \n"; }

  // Get the string to get one record based on its id
  private static String getSQLSelectOneRecord()
  { return "select CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, "+
      "INVOICEBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID, "+
      "SEQUENCENUMBER, CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, "+
      "STREET, ZIPCODE, CITY, STATE, ROOMNUMBER, ROUTE_ID, "+
      "STOPNUMBER, ORIGIN, WEIGHINGCATEGORY_LINK_ID, TAREWEIGHT, GROSSWEIGHT, "+
      "WEIGHTDECIMALS, WEIGHINGSEQUENCENUMBER, WEIGHINGTIMESTAMP, STARTINSCAN, "+
      "STARTOUTSCAN, DELIVERYDATE, CREATIONDATE, CREATIONUSER_ID, CLOSINGDATE, "+
      "CLOSINGUSER_ID, BOXNUMBER, SYSTEMUSER_ID, TIMESTAMP, remark, "+
      " INVOICELINE_ID, INVOICEWEIGHT, WEIGHTPRICE, ADDITIONALTONOTE_ID, CORRECTIONCLIENTDELNOTE_ID, "+
      "STATUS, EMPTIED, "+ 
      " PRESORTNUMBER, INTERNALPROCESSINGBU_ID, PACKINGNOTE_ID, "+
      "MOVEDFROMCLIENT_LINK_ID, MOVEDDATE, STOP_ID, ROUTECONTROL_ID, "+
      "ORIGINALDELIVERYDATE"+
      " from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ?"; }

  // Get the string with all the columns that are used in the insert statement
  private static String getSQLInsert()
  { return
    "insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, "+
    "INVOICEBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID, SEQUENCENUMBER, "+
    "CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, STREET, ZIPCODE, CITY, STATE, "+
    "ROOMNUMBER, ROUTE_ID, STOPNUMBER, ORIGIN, WEIGHINGCATEGORY_LINK_ID, "+
    "TAREWEIGHT, GROSSWEIGHT, WEIGHTDECIMALS, WEIGHINGSEQUENCENUMBER, "+
    "WEIGHINGTIMESTAMP, STARTINSCAN, STARTOUTSCAN, DELIVERYDATE, "+
    "CREATIONDATE, CREATIONUSER_ID, CLOSINGDATE, CLOSINGUSER_ID, "+
    "BOXNUMBER, SYSTEMUSER_ID, TIMESTAMP, REMARK , INVOICELINE_ID, "+
    "INVOICEWEIGHT, WEIGHTPRICE, ADDITIONALTONOTE_ID, CORRECTIONCLIENTDELNOTE_ID, STATUS, EMPTIED, "+
    "PRESORTNUMBER, INTERNALPROCESSINGBU_ID, PACKINGNOTE_ID, "+
    "MOVEDFROMCLIENT_LINK_ID, MOVEDDATE, STOP_ID, ROUTECONTROL_ID, "+
    		"ORIGINALDELIVERYDATE) "+
    		"values ( "+getParams(49)+" )";
  }

  // Get the string with all the columns that are used in the update statement
  private static String getSQLUpdate()
  { return
   "update CLIENTDELIVERYNOTE set PROCESSBUSINESSUNIT_ID = ?, "+//1
   "INVOICEBUSINESSUNIT_ID = ?, CLIENTDELIVERYNOTENUMBER = ?, BATCH_ID = ?, "+
   "SEQUENCENUMBER = ?, CUSTOMER_LINK_ID = ?, CLIENT_LINK_ID = ?, NAME = ?, "+
   "STREET = ?, ZIPCODE = ?, CITY = ?, STATE = ?, ROOMNUMBER = ?, "+
   "ROUTE_ID = ?, STOPNUMBER = ?, ORIGIN = ?, WEIGHINGCATEGORY_LINK_ID = ?, "+
   "TAREWEIGHT = ?, GROSSWEIGHT = ?, WEIGHTDECIMALS = ?, WEIGHINGSEQUENCENUMBER = ?, "+
   "WEIGHINGTIMESTAMP = ?, STARTINSCAN = ?, STARTOUTSCAN = ?, DELIVERYDATE = ?, "+
   "CREATIONDATE = ?, CREATIONUSER_ID = ?, CLOSINGDATE = ?, CLOSINGUSER_ID = ?, "+
   "BOXNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, REMARK = ?,  "+
   " INVOICELINE_ID = ?, INVOICEWEIGHT = ?, WEIGHTPRICE = ?, ADDITIONALTONOTE_ID = ?, CORRECTIONCLIENTDELNOTE_ID = ?, STATUS = ?, EMPTIED = ?, "+
   " PRESORTNUMBER = ?, INTERNALPROCESSINGBU_ID = ?, PACKINGNOTE_ID = ?, "+
   "MOVEDFROMCLIENT_LINK_ID = ?, MOVEDDATE = ?, STOP_ID = ?, ROUTECONTROL_ID = ?, ORIGINALDELIVERYDATE = ? where CLIENTDELIVERYNOTE_ID = ? "; }

   // Get the string for the delete statement
  private static String getSQLDelete()
  { return "delete from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ? "; }

 /**
  * Returns the last writer and write time of a note while locking its row with FOR UPDATE until
  * the transaction ends. Other transactions that try to lock the same row must wait.
  */
 private static String getLockAndGetUpdateInfo()
 { return "select SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ? for update "; }
  //**************************************************************************
  //* ADDITIONAL METHODS
  //**************************************************************************

  //--------------------------------------------------------------------------
  // Get the DB column for a specified property
  //--------------------------------------------------------------------------
  @Override
  public String getDBColumnByProperty(String pProperty)
  {
    // Maps criteria property names to SQL expressions. The aliases cdn, CU, CL and B match those
    // in getSQLSelectAllTables and in the statements of dynamicGetCollection, so a new entry must
    // use an alias present wherever it is used. The Trunc variants compare dates by day only, and
    // both "route" and "route_id" map to ROUTE_ID. Any other name raises an
    // IllegalArgumentException.
    if (pProperty.equals("batch"))
      return "cdn.BATCH_ID";
    else if (pProperty.equals("boxNumber"))
      return "cdn.BOXNUMBER";
    else if (pProperty.equals("city"))
      return "cdn.CITY";
    else if (pProperty.equals("client"))
      return "cdn.CLIENT_LINK_ID";
    else if (pProperty.equals("closingDate"))
      return "cdn.CLOSINGDATE";
    else if (pProperty.equals("closingDateTrunc"))
      return "trunc(cdn.CLOSINGDATE)";
    else if (pProperty.equals("closingUserID"))
      return "cdn.CLOSINGUSER_ID";
    else if (pProperty.equals("creationDate"))
      return "cdn.CREATIONDATE";
    else if (pProperty.equals("creationDateTrunc"))
      return "trunc(cdn.CREATIONDATE)";
    else if (pProperty.equals("creationUserID"))
      return "cdn.CREATIONUSER_ID";
    else if (pProperty.equals("customerID"))
      return "cdn.CUSTOMER_LINK_ID";
    else if (pProperty.equals("deliveryDate"))
      return "cdn.DELIVERYDATE";
    else if (pProperty.equals("grossWeight"))
      return "cdn.GROSSWEIGHT";
    else if (pProperty.equals("invoiceBU"))
      return "cdn.INVOICEBUSINESSUNIT_ID";
    else if (pProperty.equals("name"))
      return "cdn.NAME";
    else if (pProperty.equals("noteNumber"))
      return "cdn.CLIENTDELIVERYNOTENUMBER";
    else if (pProperty.equals("origin"))
      return "cdn.ORIGIN";
    else if (pProperty.equals("processBU"))
      return "cdn.PROCESSBUSINESSUNIT_ID";
    else if (pProperty.equals("roomNumber"))
      return "cdn.ROOMNUMBER";
    else if (pProperty.equals("route"))
      return "cdn.ROUTE_ID";
    else if (pProperty.equals("route_id"))
      return "cdn.ROUTE_ID";
    else if (pProperty.equals("sequenceNumber"))
      return "cdn.SEQUENCENUMBER";
    else if (pProperty.equals("startInscan"))
      return "cdn.STARTINSCAN";
    else if (pProperty.equals("startOutscan"))
      return "cdn.STARTOUTSCAN";
    else if (pProperty.equals("state"))
      return "cdn.STATE";
    else if (pProperty.equals("stopNumber"))
      return "cdn.STOPNUMBER";
    else if (pProperty.equals("street"))
      return "cdn.STREET";
    else if (pProperty.equals("tareWeight"))
      return "cdn.TAREWEIGHT";
    else if (pProperty.equals("weighingCategory"))
      return "cdn.WEIGHINGCATEGORY_LINK_ID";
    else if (pProperty.equals("weightDecimals"))
      return "cdn.WEIGHTDECIMALS";
    else if (pProperty.equals("weightSequenceNumber"))
      return "cdn.WEIGHINGSEQUENCENUMBER";
    else if (pProperty.equals("zipCode"))
      return "cdn.ZIPCODE";
    else if (pProperty.equals("customerNr"))
      return "CU.CUSTOMERNUMBER";
    else if (pProperty.equals("customerName"))
      return "CU.NAME";
    else if (pProperty.equals("customer_id"))
      return "CU.CUSTOMER_ID";
    else if (pProperty.equals("client_id"))
      return "CL.CLIENT_ID";
    else if (pProperty.equals("clientNr"))
      return "CL.CLIENTNUMBER";
    else if (pProperty.equals("clientName"))
      return "CL.NAME";
    else if (pProperty.equals("batchNr"))
      return "B.BATCHNUMBER";
    else if (pProperty.equals("batchYear"))
      return "B.YEAR";
    else if (pProperty.equals("batchWeek"))
      return "B.WEEK";
    else if (pProperty.equals("presortNumber"))
        return "cdn.PRESORTNUMBER";
    else if (pProperty.equals("packingNote"))
        return "cdn.PACKINGNOTE_ID";
    else
      throw new IllegalArgumentException("Wrong property : " + pProperty);
  }

    /**
     * Returns the distribution point of the note's client, found either through the private-person
     * record (first column) or through the resident's department room (second column). Both outer
     * joins can produce a value, and when both do, the room's point wins because it is assigned
     * last. Returns null when the note id does not exist.
     */
    @Override
    public DistributionPoint getDistributionPoint(long clientDeliveryNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement = "select c.distributionpoint_id,d.distributionpoint_id from clientdeliverynote a left outer join (clientresident b left outer join departmentroom d on b.departmentroom_id = d.departmentroom_id) on a.client_link_id = b.client_id left outer join clientprivateperson c on a.client_link_id = c.client_id where a.clientdeliverynote_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientDeliveryNoteID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            DistributionPoint dp = null;
            long privatePersonPointID = rs.getLong(1);
            if (!rs.wasNull()) {
                dp = new DistributionPoint(privatePersonPointID);
            }
            long departmentRoomPointID = rs.getLong(2);
            if (!rs.wasNull()) {
                dp = new DistributionPoint(departmentRoomPointID);
            }
            genericLoadInfo(dp);
            return dp;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Search used by generic list screens. Special filter fields are taken out of the criteria
     * first, and the columns and joins are widened by the INTERNALCALC and RESIDENTDELNOTE
     * modules. persistenceDelegateHelper then turns the statement into its final form, which can
     * also be a count. When nothing matches, a second query works out which criterion failed and
     * reports it as a WarningException message.
     */
    @Override
    public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        // A failure while checking a module is handled and treated as the module being absent. The
        // flag stays fixed for the call, so the select and the row reads still agree.
        boolean hasINTERNALCALC = false;
        try {
            hasINTERNALCALC = AppServer.getInstance().hasModule("INTERNALCALC");
        } catch (final Exception e) {
            ExceptionHandler.handle(e);
        }

        boolean hasRESIDENTDELNOTE = false;
        try {
            hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
        } catch (final Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            //get the special conditions
            SelectionCriteria.ConditionObject co = null;

            long filterForProcessingOrInvoiceingBU = -1;
            // The condition is removed even when its value is not positive, so a 0 given here is
            // dropped instead of reaching getSQLWhere.
            co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGBU");
            if (co != null) {
                if ((Long) co.value > 0) {
                    filterForProcessingOrInvoiceingBU = (Long) co.value;
                }
                sc.removeCondition(co);
            }

            long filterForProcessingOrInvoiceingOrInternalBU = -1;
            // Unlike the previous filter, this one accepts any non-null value, but the filter is
            // applied below only when the value is positive.
            co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGORINTERNALBU");
            if (co != null) {
                if (co.value != null) {
                    filterForProcessingOrInvoiceingOrInternalBU = (Long) co.value;
                }
                sc.removeCondition(co);
            }

            //Selected columns
            String sqlcolumns =
                    " CDN.CLIENTDELIVERYNOTE_ID,\r\n" +
                            "                       CDN.CLIENTDELIVERYNOTENUMBER,\r\n" +
                            "                       B.BATCH_ID,\r\n" +
                            "                       B.YEAR,\r\n" +
                            "                       B.WEEK,\r\n" +
                            "                       B.BATCHNUMBER,\r\n" +
                            "                       CU.CUSTOMER_ID,\r\n" +
                            "                       CU.NAME,\r\n" +
                            "                       CL.CLIENT_ID,\r\n" +
                            "                       CL.NAME clName,\r\n" +
                            "                       CDN.NAME cdnName,\r\n" +
                            "                       CDN.CREATIONDATE,\r\n" +
                            "                       CDN.CLOSINGDATE,\r\n" +
                            "                       CDN.DELIVERYDATE,\r\n" +
                            "                       CL.CLIENTNUMBER,\r\n" +
                            "                       CDN.PRESORTNUMBER,\r\n" +
                            "                       PROC_BU.BUSINESSUNIT_ID,\r\n" +
                            "                       PROC_BU.CODE,\r\n" +
                            "                       PROC_BU.DESCRIPTION \r\n" +
                            (hasINTERNALCALC ? ", INTERNAL_PROC_BU.BUSINESSUNIT_ID ipbu, " +
                                    "INTERNAL_PROC_BU.CODE ipbuCode, " +
                                    "INTERNAL_PROC_BU.DESCRIPTION ipbudesc " : "") +
                            (hasRESIDENTDELNOTE ? ", RESIDENTIAL_DN.PACKINGNOTE_ID resId, " +
                                    "RESIDENTIAL_DN.NOTENUMBER  resNo" : "") +
                            ", CDN.INVOICEBUSINESSUNIT_ID ";

            // The module-dependent tables are joined with Oracle (+) outer joins, so notes without
            // an internal processing unit or packing note stay in the result.
            String sqlFromWhere =
                    "from CLIENTDELIVERYNOTE CDN, BATCH B, CUSTOMER_LINK CU, CLIENT_LINK CL, BUSINESSUNIT PROC_BU " +
                            (hasINTERNALCALC ? ", BUSINESSUNIT INTERNAL_PROC_BU " : "") +
                            (hasRESIDENTDELNOTE ? ", PACKINGNOTE RESIDENTIAL_DN " : "") +
                            " where CDN.BATCH_ID = B.BATCH_ID and CDN.CLIENT_LINK_ID = CL.CLIENT_LINK_ID and " +
                            " CDN.CUSTOMER_LINK_ID = CU.CUSTOMER_LINK_ID " +
                            " and CDN.PROCESSBUSINESSUNIT_ID = PROC_BU.BUSINESSUNIT_ID " +
                            (hasINTERNALCALC ? " and CDN.INTERNALPROCESSINGBU_ID = INTERNAL_PROC_BU.BUSINESSUNIT_ID (+) " : "") +
                            (hasRESIDENTDELNOTE ? " and CDN.PACKINGNOTE_ID = RESIDENTIAL_DN.PACKINGNOTE_ID (+) " : "");

            // The session's business unit is the default filter, and it is dropped when either
            // explicit business unit filter is present. With INTERNALCALC the default also admits
            // notes whose internal processing unit is the session's unit.
            boolean addProcBuFilter = true;
            if (filterForProcessingOrInvoiceingBU > 0) {
                sqlFromWhere += " AND (CDN.PROCESSBUSINESSUNIT_ID = ? OR \n" +
                        "      CDN.INVOICEBUSINESSUNIT_ID = ? OR \n" +
                        "      EXISTS (SELECT 1 FROM clientdeliverynoteline cdnl WHERE cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id AND cdnl.invoicebusinessunit_id = ?)) \n";
                addProcBuFilter = false;
            }

            if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
                sqlFromWhere += " AND (CDN.PROCESSBUSINESSUNIT_ID = ? OR \n" +
                        "      CDN.INVOICEBUSINESSUNIT_ID = ? OR \n" +
                        "      CDN.INTERNALPROCESSINGBU_ID = ? OR \n" +
                        "      EXISTS (SELECT 1 FROM clientdeliverynoteline cdnl WHERE cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id AND cdnl.invoicebusinessunit_id = ?) \n" +
                        "     ) \n";

                addProcBuFilter = false;
            }

            if (addProcBuFilter) {

                sqlFromWhere += hasINTERNALCALC ? " and (CDN.PROCESSBUSINESSUNIT_ID = ? or CDN.INTERNALPROCESSINGBU_ID = ?) " :
                        " and CDN.PROCESSBUSINESSUNIT_ID = ? ";
            }

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlFromWhere += " AND " + sqlWhere;
            }

            String sqlStatement = "select " + sqlcolumns + sqlFromWhere;

            // The helper receives the bare FROM/WHERE part and the full select. Its output can
            // contain placeholders of its own, which doBindRowLoadVariables binds after all the
            // others.
            String sqlToEx = persistenceDelegateHelper.prepareDynamicSql(sc, sqlFromWhere, "", "CDN.CLIENTDELIVERYNOTE_ID", this, sqlStatement);

            // The result set is opened scrollable and read-only, the same as for the fallback
            // query below.
            stmt = con.prepareStatement(sqlToEx, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Binds follow the filter text: three copies of the id for the first explicit filter,
            // four for the second, or the session unit once or twice when neither is set. The
            // criteria follow, then the helper's row-load values.
            int index = 1;
            if (filterForProcessingOrInvoiceingBU > 0) {
                stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
            }

            if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
                stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
            }

            if (addProcBuFilter) {
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                if (hasINTERNALCALC) {
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                }
            }
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }
            doBindRowLoadVariables(stmt, sc);

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            // A counting select yields one number, which is returned as a single Long in the list
            // instead of note objects.
            if (isCountSelect(sc)) {
                if (rs.next()) {
                    al.add(Long.valueOf(rs.getLong(1)));
                    return al;
                }
            }

            while (rs.next()) {
                index = 1;
                // Columns are read in the order of sqlcolumns. The optional module groups come
                // just before the invoice unit, which is the last column in every form of the
                // select.
                ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(index++));
                cdn.setNoteNumber(rs.getLong(index++));
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cdn.setBatch(new Batch(id));
                    cdn.getBatch().setYear(rs.getInt(index++));
                    cdn.getBatch().setWeek(rs.getInt(index++));
                    cdn.getBatch().setBatchNumber(rs.getLong(index++));
                } else {
                    cdn.setBatch(null);
                    index++;
                    index++;
                    index++;
                }
                id = rs.getLong(index++);

                if (!rs.wasNull()) {
                    cdn.setCustomer(new Customer(id));
                    cdn.getCustomer().setName(rs.getString(index++));
                } else {
                    cdn.setCustomer(null);
                    index++;
                }

                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cdn.setClient(new Client(id));
                    cdn.getClient().setName(rs.getString(index++));
                } else {
                    cdn.setClient(null);
                    index++;
                }
                cdn.setName(rs.getString(index++));
                cdn.setCreationDate(rs.getTimestamp(index++));
                cdn.setClosingDate(rs.getTimestamp(index++));
                cdn.setDeliveryDate(rs.getDate(index++));
                if (cdn.getClient() != null) {
                    cdn.getClient().setClientNumber(rs.getLong(index++));
                } else {
                    index++;
                }
                // getInt returns 0 for a NULL presort number, so notes without one get 0 here, not
                // null.
                cdn.setPresortNumber(rs.getInt(index++));

                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cdn.setProcessBU(new BusinessUnit(id));
                    cdn.getProcessBU().setCode(rs.getString(index++));
                    cdn.getProcessBU().setDescription(rs.getString(index++));
                } else {
                    index++;
                    index++;
                    index++;
                }

                if (hasINTERNALCALC) {
                    id = rs.getLong(index++);

                    // If the internal processing unit id is null, its code and description columns
                    // are skipped, so the columns read after it stay in place.
                    if (!rs.wasNull()) {
                        cdn.setInternalProcessingBU(new BusinessUnit(id));
                        cdn.getInternalProcessingBU().setCode(rs.getString(index++));
                        cdn.getInternalProcessingBU().setDescription(rs.getString(index++));
                    } else {
                        index++;
                        index++;
                    }
                }

                if (hasRESIDENTDELNOTE) {
                    id = rs.getLong(index++);
                    // If the packing note id is null, its note number column is skipped.
                    if (!rs.wasNull()) {
                        cdn.setPackingNote(new PackingNote(id));
                        cdn.getPackingNote().setNoteNumber(rs.getLong(index++));
                    } else {
                        index++;
                    }
                }

                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cdn.setInvoiceBU(new BusinessUnit(id));
                }
                al.add(cdn);
            }

            boolean noRecordsFound = false;
            if (al == null || al.size() == 0) {
                noRecordsFound = true;
            }
            //see if condition is like CDNNUMBER, Orgins and if so - do additional selects
            if (noRecordsFound) {
                // When the search found nothing, the note is looked up again by note number alone
                // within the session's business unit, with a column for every other criterion.
                // Each origin, closing date or delivery date found is compared with the wanted
                // value. The message lists the criteria that failed, or says the note does not
                // exist. It is thrown as a WarningException, which the catch below hands to
                // ExceptionHandlerServer before returning null.
                String errorMsg = "";
                int saveIndexCdnNumber = 0;

                String newSqlStatement = "select distinct CDN.CLIENTDELIVERYNOTE_ID";

                final int noOfCond = sc.getNoConditions();
                final StringBuilder builder = new StringBuilder(newSqlStatement);
                // Columns are appended in criteria order with the noteNumber criterion left out,
                // and posToTakeObject below walks them in the same order from column 2. Example:
                // criteria origin, noteNumber, deliveryDate give the columns id, origin,
                // deliveryDate, so origin is read at 2 and deliveryDate at 3.
                for (int i = 0; i < noOfCond; i++) {
                    if (sc.getField(i).equals("noteNumber")) {
                        saveIndexCdnNumber = i;
                    } else {
                        final String strings[] = {
                                ", ",
                                getDBColumnByProperty(sc.getField(i))
                        };
                        ABSUtil.concatenateStringsToStringBuilder(builder, strings);
                    }
                }
                newSqlStatement = builder.toString();

                String newSqlTable = " from CLIENTDELIVERYNOTE CDN, BATCH B, CUSTOMER_LINK CU, CLIENT_LINK CL " +
                        "  where CDN.BATCH_ID = B.BATCH_ID and CDN.CLIENT_LINK_ID = CL.CLIENT_LINK_ID and " +
                        " CDN.CUSTOMER_LINK_ID = CU.CUSTOMER_LINK_ID and " +
                        "CDN.PROCESSBUSINESSUNIT_ID = ? AND ";
                newSqlTable += getDBColumnByProperty("noteNumber") + " = ? ";

                newSqlStatement += newSqlTable;

                // The first statement is closed before the variable is reused for the fallback
                // query.
                DbUtils.close(stmt);
                stmt = con.prepareStatement(newSqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
                stmt.setObject(2, sc.getValue(saveIndexCdnNumber));
                rs = stmt.executeQuery();
                if (rs.next()) {
                    int posToTakeObject = 2;
                    for (int i = 0; i < noOfCond; i++) {
                        if (i != saveIndexCdnNumber) {
                            // For origin, operator code 1 with differing values, or code 2 with
                            // equal values, is reported. Dates are checked through
                            // realValueMatchWantedValue with the criterion's own operator.
                            if (sc.getField(i).equals("origin")) {
                                int wanted_origin = (Integer) sc.getValue(i);
                                long real_origin = rs.getInt(posToTakeObject);
                                if ((wanted_origin != real_origin && sc.getRelOperator(i) == 1) ||
                                        (wanted_origin == real_origin && sc.getRelOperator(i) == 2)) {
                                    errorMsg += "\n -  " + getResourceBundle().getString("msgCDNOrigin");
                                }
                            } else if (sc.getField(i).equals("closingDate")) {
                                Date wantedDate = (Date) sc.getValue(i);
                                Date realDate = rs.getDate(posToTakeObject);
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedDate, realDate)) {
                                    errorMsg += "\n -  " + getResourceBundle().getString("msgCDNClosingDate");
                                }
                            } else if (sc.getField(i).equals("deliveryDate")) {
                                Date wantedDate = (Date) sc.getValue(i);
                                Date realDate = rs.getDate(posToTakeObject);
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedDate, realDate)) {
                                    errorMsg += "\n -  " + getResourceBundle().getString("msgCDNDeliveryDate");
                                }
                            }
                            // The position moves on for every criterion except the note number,
                            // including those not compared, because each of them has a column.
                            posToTakeObject += 1;
                        }
                    }
                } else {
                    errorMsg = "\n - " + getResourceBundle().getString("msgCDNnotxists");
                }
                // The warning is thrown even when every compared value matched, and its message is
                // then empty.
                throw new WarningException(errorMsg, "");
            }
        } catch (final ProcessCancelledException pce) {
            // cancelled: return what has been loaded so far
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (final Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }
        return al;
    }

    /**
     * Get the number of client delivery notes from a specific batch
     *
     * @param batchID
     * @param cdnOrigin
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public int getNumberOfClientDelNotesInBatch(long batchID, int cdnOrigin) throws ServerArchipelException {
        // Counts the notes in the batch, limited to one origin unless cdnOrigin is -1. COUNT
        // returns a row even for an empty batch, which gives 0. -1 appears only after an error has
        // been handled.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = " SELECT COUNT(CDN.CLIENTDELIVERYNOTE_ID) \n" +
                    " FROM CLIENTDELIVERYNOTE CDN \n" +
                    " WHERE CDN.BATCH_ID = ? ";
            if (cdnOrigin != -1) {
                sqlStatement += " AND CDN.ORIGIN = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, batchID);
            if (cdnOrigin != -1) {
                stmt.setInt(idx++, cdnOrigin);
            }

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            }

            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }


    /**
     * Returns the clientDeliveryNoteID from a batch for a specific client
     *
     * @param clientID
     * @param batchID
     * @param cdnOrigin
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public long getClientDelNoteIDInBatch(long clientID, long batchID, int cdnOrigin) throws ServerArchipelException {
        // Origin -1 means any origin; open and closed notes are both accepted.
        return getClientDelNoteIDInBatch(clientID, batchID, cdnOrigin, false);
    }

    /**
     * Returns the id of a main note of the client in the batch, meaning one that is not an
     * additional note, or -1. Origin -1 means any origin, and onlyOpenCDNs limits the search to
     * notes without a closing date. There is no ORDER BY, so when several notes match, which one
     * is returned is not defined.
     */
    @Override
    public long getClientDelNoteIDInBatch(long clientID, long batchID, int origin, boolean onlyOpenCDNs) throws ServerArchipelException
    {
        Connection  con = Transaction.getConnection();
        PreparedStatement       stmt = null;
        ResultSet               rs = null;
        String                  sqlStatement = "";
        try
        {
            sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN " +
                              "  where CDN.Client_Link_Id = ? and CDN.Batch_Id = ? and " +
                              "        CDN.AdditionalToNote_ID is null ";
            // The origin placeholder is always the third bind. The closing-date test adds no
            // placeholder, so it leaves the bind positions unchanged.
            if(origin!=-1)sqlStatement += " and CDN.ORIGIN = ? ";
            
            if(onlyOpenCDNs) 
                sqlStatement = sqlStatement.concat(" and CDN.CLOSINGDATE is null ");
             
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
            stmt.setLong(2, batchID);
            if(origin!=-1)stmt.setInt(3, origin);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                return rs.getLong(1);
            }
            else
            {
                return -1;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    /**
     * Finds an open note in the batch with a line on which the given unique residential item was
     * scanned out, following scan row to line to note. Returns -1 when there is none.
     */
    @Override
    public long getClientDelNoteIDInBatchFromOutscan(long batchID, long uriID) throws ServerArchipelException
    {
        Connection  		con = Transaction.getConnection();
        PreparedStatement   stmt = null;
        ResultSet           rs = null;
        String              sqlStatement = "";
        try
        {
            sqlStatement = "" +
                    " select cdn.clientdeliverynote_id " +
                    "  from clientdeliverynote cdn, clientdeliverynoteline cdnl, clientdelnotelinescan cds " +
                    "  where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id " +
                    "  and cdnl.clientdeliverynoteline_id = cds.outscanclientdelnoteline_id " +
                    "  and cdn.batch_id = ? " +
                    "  and cds.uniqueresidentialitem_link_id = ? " +
                    "  and cdn.closingdate is null ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            stmt.setLong(2, uriID);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                return rs.getLong(1);
            }
            else
            {
                return -1;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    /**
     * Returns the id of some note in the batch, or -1. A positive customer id restricts the search
     * to that customer. Only then can a positive department id restrict it further, to residents
     * of the department's rooms and to private persons whose distribution point belongs to that
     * department.
     */
    @Override
    public long getAnyClientDelNoteIDInBatch(long customerID, long batchID, long departmentID) throws ServerArchipelException
    {
        Connection          con = Transaction.getConnection();
        PreparedStatement   stmt = null;
        ResultSet           rs = null;
        String              sqlStatement = "";
        try
        {
            sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN " +
                           "  where CDN.Batch_Id = ? ";
            
            if(customerID > 0) sqlStatement+=" and CDN.Customer_Link_Id = ? ";
            if(customerID > 0 && departmentID > 0) sqlStatement +=" and CDN.client_link_id in\r\n"+
            												      "       (select cr.client_id\r\n" + 
            												      "          from clientresident cr, departmentroom de\r\n" + 
            												      "         where cr.departmentroom_id = de.departmentroom_id\r\n" + 
            												      "           and de.department_id = ?\r\n" + 
            												      "        union\r\n" + 
            												      "        select cp.client_id\r\n" + 
            												      "          from clientprivateperson cp, distributionpoint dp\r\n" + 
            												      "         where cp.distributionpoint_id = dp.distributionpoint_id\r\n" + 
            												      "           and dp.department_id = ?) ";
            // The department id is bound twice, once for each branch of the union.
            int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, batchID);
            if(customerID > 0) stmt.setLong(idx++, customerID);
            if(customerID > 0 && departmentID > 0){
            	stmt.setLong(idx++, departmentID);
            	stmt.setLong(idx++, departmentID);
            }
            rs = stmt.executeQuery();
            if (rs.next())
            {
                return rs.getLong(1);
            }
            else
            {
                return -1;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }
    
    /**
     * Methode to return a suitable client delivery note for given client account
     * that sits in a bulk basket for the given masterbatch
     */
    @Override
     public long getClientDelNoteIDInBulkBatch(long clientID, long masterBatchID) throws ServerArchipelException
    {
        // Returns the main note of the client among all batches that belong to the given bulk
        // master batch, or -1. Additional notes are excluded.
        Connection          con = Transaction.getConnection();
        PreparedStatement   stmt = null;
        ResultSet           rs = null;
        String              sqlStatement = "";
        try
        {
            sqlStatement = "select CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN, BATCH B where CDN.Client_Link_Id = ? and CDN.Batch_Id = B.BATCH_ID and B.Bulkmasterbatch_Id = ? and " +
                              "      CDN.AdditionalToNote_ID is null";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
            stmt.setLong(2, masterBatchID);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                return rs.getLong(1);
            }
            else
            {
                return -1;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

	/**
	 * Before a store, and only when paterNosterCheckOk holds, checks that the note's box number is
	 * configured for the session's workstation.
	 */
	@Override
	protected void actionsBeforeStorePO(ClientDeliveryNote obj) throws ServerArchipelException {
		ClientDeliveryNote	clientdeliverynote = obj;
		
		try {
	
			if(paterNosterCheckOk(clientdeliverynote)) {
				
				HashMap wbpHm = new HashMap();
				
				try {
					
					// A failure to read the positions is only logged and leaves the map empty, and
					// an empty map skips the check below.
					wbpHm = (HashMap)this.pdWorkstation.getWorkstationBoxPosition(this.getSession().getWorkstation().getID(), clientdeliverynote.getBoxNumber());
					
				}catch(Exception e) {
					
					ExceptionHandler.handleWithLogOnly(e, "");
				}

				if(wbpHm != null && wbpHm.size() > 0){
					
					// The int box number is boxed to an Integer for containsKey, so a configured
					// box is found only if the map's keys are Integer values. A failed test raises
					// a ServerArchipelException, which the outer catch passes to
					// ExceptionHandlerServer like any other error.
					if (!wbpHm.containsKey(clientdeliverynote.getBoxNumber())){
						
						String errM = "Box number " + clientdeliverynote.getBoxNumber() + " not set up for this workstation.";
						throw new ServerArchipelException(errM);
					}
				}
			}
		}catch(Exception ex) {
			
			ExceptionHandlerServer.handle(ex);
		}
	}
	
	/**
	 * Before an insert, gives the note a number if it has none and applies the pater noster box
	 * check. It then refuses a note whose batch is closed, unless its origin is 8. Errors from any
	 * step go to ExceptionHandlerServer.
	 */
	@Override
	protected void actionsBeforeCreatePO(ClientDeliveryNote obj) throws ServerArchipelException {
		
		ClientDeliveryNote      cdn = obj;

        try
        {
            // A number of 0 means unset. A note that already has a number keeps it, and then also
            // skips the box check.
            if (cdn.getNoteNumber() == 0)
            {
                String buCode = "";
                // The sequence is picked by business unit code. It is the process unit's code,
                // read from the database when the object lacks it, or the session unit's code when
                // the note has no process unit.
                if(cdn.getProcessBU() != null){

                    if(ABSUtil.isEmpty(cdn.getProcessBU().getCode())){
                        buCode = this.pdBusinessUnit.getBusinessUnitCodeAndDesc(cdn.getProcessBU().getID()).getCode();
                    }else{
                        buCode = cdn.getProcessBU().getCode();
                    }
                }else{
                    buCode = this.getSession().getCurrentBusinessUnit().getCode();
                }

                long noteNumber = this.getSequenceNextVal("SEQ_CLIENTDELNOTE_" + buCode);
                cdn.setNoteNumber(noteNumber);

                if(paterNosterCheckOk(cdn)){
                    HashMap wbpHm = new HashMap();
                    try {
                        wbpHm = (HashMap)this.pdWorkstation.getWorkstationBoxPosition(this.getSession().getWorkstation().getID(), cdn.getBoxNumber());
                    }catch(Exception e) {
                        ExceptionHandler.handleWithLogOnly(e, "");
                    }

                    if(wbpHm != null && wbpHm.size() > 0){
                        if (!wbpHm.containsKey(cdn.getBoxNumber())){
                            String errM = "Box number " + cdn.getBoxNumber() + " not set up for this workstation.";
                            throw new ServerArchipelException(errM);
                        }
                    }
                }
            }


            // ABS-39118 - Disallow insert of CDNs if batch already closed (except for origin 8)
            if (cdn.getBatch() != null && cdn.getOrigin() != 8 && this.pdBatch.isBatchClosed( cdn.getBatch().getID() )) {

                throw new ServerArchipelException("Cannot insert client delivery note nr = "
                        + cdn.getNoteNumber() + " in an already closed batch with id = " + cdn.getBatch().getID()
                        + " ! (ABS-39118)");
            }
        }catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
	}

	/**
	 * Returns the notes of a batch in sort sequence, as bare objects holding id, client and
	 * sequence number. When no customer is given, the batch's customers are first collected in
	 * route, route stop and customer number order, and the notes are then listed customer by
	 * customer. Returns null when no customer is found. On an SQLException it returns what it has
	 * gathered.
	 */
	@Override
	public ArrayList getCollectionForSort(long    batchID,
										  long    customerID,
										  long    routeID,
										  int     presortNumber,
										  int     sortOrder) throws ServerArchipelException
	{
		Connection  		    con = Transaction.getConnection();
		PreparedStatement   stmt = null;
		ResultSet           rs = null;
		ArrayList			    al = new ArrayList();
		String              sqlStatement = "";

		try
		{
		    int i = 1;
		    ArrayList customers = new ArrayList();
		    if (customerID <= 0){
		        sqlStatement = "select b.routenumber, c.routestop_id, a.customer_link_id from clientdeliverynote a left outer join " +
                                "(routestop c left outer join route b on c.route_id = b.route_id)" +
		                        "on a.route_id = c.route_id and a.customer_link_id = c.customer_id ,customer d where a.batch_id = ? and a.customer_link_id = d.customer_id " +
                                (routeID>0?"and a.route_id = ? " : "" )	+
		                        "order by b.routenumber, c.routestop_id, d.customernumber";
		        stmt = con.prepareStatement(sqlStatement);
		        i = 1;
		        stmt.setLong(i++, batchID);
		        if(routeID>0)	    stmt.setLong(i++, routeID);
		        rs = stmt.executeQuery();
		        while(rs.next()){
		            long id = rs.getLong(3);
		            // contains keeps only the first position of each customer, so the later loop
		            // follows the route order. Example: rows for customers 7, 3, 7, 5 give the
		            // list 7, 3, 5.
		            if (!customers.contains(id)){
		                customers.add(id);
		            }
		        }
		        rs.close();
                stmt.close();
		    }else{
		        customers.add(customerID);
		    }

		    if (customers.size() == 0) return null;
		    Iterator it = customers.iterator();
		    while (it.hasNext()){
		        customerID = (Long)it.next();
		        // The sort order for each customer comes from the SORTORDER column of that
		        // customer's residential settings, read through HelperService, so it can differ
		        // between customers.
		        sortOrder = (int)HelperService.getIDByCode("CUSTOMERRESIDENTIALSETTINGS", "CUSTOMER_ID", "SORTORDER", Long.valueOf(customerID));
		        // The presort test uses the note's own presort number when it is above 0, and the
		        // client's presort number otherwise. Example: a note with presort 0 whose client
		        // has presort 3 is listed for presortNumber 3.
		        sqlStatement = "select a.clientdeliverynote_id, a.client_link_id, a.sequencenumber from clientdeliverynote a, client b left outer join"+
		                       " (clientresident c left outer join "+
		                       "     (departmentroom d "+
		                       "     left outer join department dt on "+
		                       "       d.department_id = dt.department_id) "+
		                       "   on c.departmentroom_id = d.departmentroom_id) on b.client_id = c.client_id where a.batch_id = ? and a.customer_link_id = ? "+
					              (routeID>0?"and a.route_id = ? " : "" )+
						          "and a.client_link_id = b.client_id "+
					              (presortNumber>0 ?
						              "and ? = case when nvl(a.presortnumber, 0) > 0 then a.presortnumber "+
                              "         else b.presortnumber end " : "");

		        String orderBy = "";

		        // Order 0 sorts by note number, 1 by client number, 2 by search name, 3 by
		        // department, room and note number, and 4 by department, room sequence, room and
		        // note number.
		        switch(sortOrder){
		        	case 0 :	orderBy = "a.clientdeliverynotenumber";
		        				break;
		        	case 1 :	orderBy = "b.clientnumber";
		          				break;
		        	case 2 : 	orderBy = "b.searchname";
		          				break;
		        	case 3 :	orderBy = "dt.departmentnumber, d.roomnumber, a.clientdeliverynotenumber";
		        				break;
		        	case 4 :  	orderBy = "dt.departmentnumber, d.sequencenumber, d.roomnumber, a.clientdeliverynotenumber";
		        				break;
		        }

		        sqlStatement += " order by " + orderBy;

		        stmt = con.prepareStatement(sqlStatement);
		        i = 1;
		        stmt.setLong(i++, batchID);
		        stmt.setLong(i++, customerID);
		        if(routeID>0)	    stmt.setLong(i++, routeID);
		        if(presortNumber>0) stmt.setInt(i++, presortNumber);
		        rs = stmt.executeQuery();

		        while(rs.next())
		        {
		            ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
		            cdn.setClient(new Client(rs.getLong(2)));
		            cdn.setSequenceNumber(rs.getInt(3));
		            al.add(cdn);
		        }
		        // Each per-customer statement is closed before the next one is prepared, and the
		        // finally block closes the last.
		        rs.close();
                stmt.close();
		    }
			return al;
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);

			return al;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

    /**
     * MAX over no rows yields NULL, which getInt turns into 0. An empty batch therefore gives 0,
     * and the next sequence number is 1.
     */
    @Override
    public int getHighestSequenceNumberInBatch(long batchID) throws ServerArchipelException
    {
        Connection          con = Transaction.getConnection();
        PreparedStatement   stmt = null;
        ResultSet           rs = null;
        String              sqlStatement = "";
        try
        {
            sqlStatement = "select max(sequencenumber) from clientdeliverynote where batch_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                return rs.getInt(1);
            }
            else
            {
                return 0;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Returns the largest box number in the batch, or within one presort when presortnr is above
     * 0. The presort test uses the same note-or-client rule as getCollectionForSort. An empty
     * selection gives 0.
     */
    @Override
    public int getHighestBoxNumberInBatch(long batchID, int presortnr) throws ServerArchipelException
    {
        Connection          con = Transaction.getConnection();
        PreparedStatement   stmt = null;
        ResultSet           rs = null;
        String              sqlStatement = "";
        try
        {
            sqlStatement = "select max(boxnumber) from clientdeliverynote where batch_id = ?";
            if(presortnr>0) sqlStatement = "select max(a.boxnumber) from clientdeliverynote a, client b where a.client_link_id = b.client_id and a.batch_id = ? and "+
                                           "? = case when nvl(a.presortnumber, 0) > 0 then a.presortnumber "+
                                           "         else b.presortnumber end ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            if(presortnr>0) stmt.setInt(2, presortnr);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                return rs.getInt(1);
            }
            else
            {
                return 0;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Counts the residential items queued for printing under the note; the result is also 0 after
     * an error.
     */
    public long getNumberOfLabels(long clientDeliveryNoteID) throws ServerArchipelException {

		Connection		con = Transaction.getConnection();
		PreparedStatement	stmt = null;
		ResultSet		rs = null;
        long result = 0;

		try {

			String sqlStatement = "select count(*) from printqueueresidentialitem pq "
                                + " where pq.clientdeliverynote_id = ? ";

			stmt= con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientDeliveryNoteID);
            rs = stmt.executeQuery();
            if (rs.next()) {

                result = rs.getLong(1);
            }
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

    /**
     * Checks if this CDN is invoiced
     */
    @Override
    public boolean isNoteInvoiced(long clientDeliveryNoteId) throws ServerArchipelException {

        // Looks only at the note's lines: the note counts as invoiced when any line has an invoice
        // line id above 0. An invoice line set on the note itself is not considered. On error the
        // result is false.
        Connection          con = Transaction.getConnection();
        PreparedStatement   stmt = null;
        ResultSet           rs = null;
        String              sqlStatement = "";
        boolean isInvoiced = false;

        try
        {
            sqlStatement =
                "SELECT MAX(cdl.invoiceline_id) \n" +
                "FROM clientdeliverynoteline cdl \n" +
                "WHERE cdl.clientdeliverinote_id = ? \n" +
                "      AND cdl.invoiceline_id IS NOT NULL ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientDeliveryNoteId);
            rs = stmt.executeQuery();

            long invoiceLineId = -1L;
            if (rs.next()) {

                invoiceLineId = rs.getLong(1);

                if (rs.wasNull()) {

                    invoiceLineId = -1L;
                }
            }

            isInvoiced = (invoiceLineId > 0);
        }
        catch (Exception e) {

            ExceptionHandlerServer.handle(e);
        }
        finally {

            DbUtils.close(rs, stmt);
        }

        return isInvoiced;
    }


    /**
     * Tries to find another correction note that was created for a client delivery note, before relating that note to
     * another one and binding them by their client delivery note ids.
     *
     * @param correctedNoteId       - id of client delivery note, that should be corrected with a creation of
     *                                another one.
     * @param correctionNoteId      - id of another client delivery note
     * @return                      - boolean telling if a correction note connected to <b>correctedNoteId</b>
     *                                but different from <b>correctionNoteId</b> is exists or not.
     * @throws ServerArchipelException
     */
    @Override
    public boolean isNoteAlreadyCorrected(long correctedNoteId, long correctionNoteId) throws ServerArchipelException {

        // Returns true when a note other than correctionNoteId already names correctedNoteId as
        // its correction note. MAX returns NULL when there is none, which maps to -1 and false.
        // Example: notes 11 and 12 both point at note 10, so asking with 10 and 12 finds 11 and
        // returns true.
        Connection          con = Transaction.getConnection();
        PreparedStatement   stmt = null;
        ResultSet           rs = null;
        String              sqlStatement = "";
        boolean isAlreadyCorrectedByAnotherNote = false;

        try
        {
            sqlStatement =
                "SELECT MAX(cdn.clientdeliverynote_id) \n" +
                "FROM clientdeliverynote cdn \n" +
                "WHERE cdn.clientdeliverynote_id <> ? \n" +
                "      AND cdn.correctionclientdelnote_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, correctionNoteId);
            stmt.setLong(idx++, correctedNoteId);
            rs = stmt.executeQuery();

            long anotherCorrectionNoteId = -1L;
            if (rs.next()) {

                anotherCorrectionNoteId = rs.getLong(1);

                if (rs.wasNull()) {

                    anotherCorrectionNoteId = -1L;
                }
            }

            isAlreadyCorrectedByAnotherNote = (anotherCorrectionNoteId > 0);
        }
        catch (Exception e) {

            ExceptionHandlerServer.handle(e);
        }
        finally {

            DbUtils.close(rs, stmt);
        }

        return isAlreadyCorrectedByAnotherNote;
    }
    
    /**
     * Returns all notes of the batch with their box numbers, in ascending box order. The list is
     * empty when there are none, and also after an error.
     */
    @Override
    public ArrayList<ClientDeliveryNote> getClientDelNotesInBatchForPaterNoster(long batchID) throws ServerArchipelException 
    {
        Connection          con = Transaction.getConnection();
        PreparedStatement   stmt = null;
        ResultSet           rs = null;
        ArrayList<ClientDeliveryNote>           al = new ArrayList<ClientDeliveryNote>();
        String              sqlStatement = "";
        
        try
        {
        	sqlStatement = "SELECT a.clientdeliverynote_id, a.boxnumber \n"+
        				   "FROM clientdeliverynote a \n" +
        			 	   "WHERE a.batch_id = ? \n" +
        				   "ORDER BY a.boxnumber ASC \n";
            
        	int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, batchID);
            
            ClientDeliveryNote cdn = null;
            rs = stmt.executeQuery();

            while (rs.next())
            {   
                idx = 1;
                cdn = new ClientDeliveryNote(rs.getLong(idx++));
                cdn.setBoxNumber(rs.getInt(idx++));
                al.add(cdn);
            }
            
            return al;
        }
        catch (Exception e) {
            
        	ExceptionHandlerServer.handle(e);
        }
        finally {
            
        	DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Builds the notes of a batch for printing, each carrying its lines with finishing method,
     * print-sticker flags and out quantities. The query returns one row per line, so rows are
     * folded onto one note object per id. The LinkedHashSet keeps the order in which notes first
     * appear. On error it returns what was built so far.
     */
    @Override
    public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber,
	    ArrayList clientDelNotes, boolean bInscan) throws ServerArchipelException
    {

	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;

	LinkedHashSet<ClientDeliveryNote> al = new LinkedHashSet<ClientDeliveryNote>();
	try
	{
	    String sqlStatement = new StringBuilder(
		    " select a.clientdeliverynote_id, a.customer_link_id, c.printstickeratpackingstation, b.clientdeliverynoteline_id, b.finishingmethod_id, f.printstickeratoutscan,b.qtyscannedout, b.qtycountedout, a.boxnumber from clientdeliverynote a, clientdeliverynoteline b, customerresidentialsettings c, finishingmethod f where a.batch_id = ? and a.clientdeliverynote_id = b.clientdeliverinote_id and a.customer_link_id = c.customer_id and b.finishingmethod_id = f.finishingmethod_id ")
		    .append((presortNumber > 0) ? "and a.presortnumber = ? " : "").toString();

	    // customerFilter 1 or 2 keeps only customers whose printclientdeliverynote setting equals
	    // that value. -1, or any other value, applies no filter.
	    if (customerFilter != -1)
	    {
		if (customerFilter == 1)
		{
		    sqlStatement = new StringBuilder(sqlStatement).append(
			    " and c.printclientdeliverynote = 1 ").toString();
		}
		else if (customerFilter == 2)
		{
		    sqlStatement = new StringBuilder(sqlStatement).append(
			    " and c.printclientdeliverynote = 2 ").toString();
		}
	    }

	    // Explicit note ids narrow the batch. ABSUtil supplies one placeholder per id, bound after
	    // the batch id and the presort number.
	    if (clientDelNotes != null && clientDelNotes.size() > 0)
	    {
		sqlStatement = new StringBuilder(sqlStatement).append(" and a.clientdeliverynote_id in ").append(
			ABSUtil.addMarksInSQLStatement(clientDelNotes.size())).toString();
	    }

	    // For inscan printing the notes follow their box numbers; otherwise they follow their
	    // sequence numbers.
	    if (bInscan)
	    {
		sqlStatement = new StringBuilder(sqlStatement).append(" order by a.boxnumber").toString();
	    }
	    else
	    {
		sqlStatement = new StringBuilder(sqlStatement).append(" order by a.SEQUENCENUMBER").toString();
	    }

	    stmt = con.prepareStatement(sqlStatement);

	    int idx = 1;
	    stmt.setLong(idx++, batchID);
	    if (presortNumber > 0)
	    {
		stmt.setInt(idx++, presortNumber);
	    }

	    if (clientDelNotes != null && clientDelNotes.size() > 0)
	    {
		for (Object noteID : clientDelNotes)
		{
		    stmt.setLong(idx++, (Long) noteID);
		}
	    }

	    rs = stmt.executeQuery();

	    ClientDeliveryNote cdn = null;
	    boolean existsCDN = false;
	    long id = 0;
	    while (rs.next())
	    {
		id = rs.getLong(1);
		existsCDN = false;
		// The set is searched linearly for a note with the same id, so the work grows with the
		// number of notes times the number of rows. A note that is found gets the row's line
		// added, and adding the same instance to the set again leaves the set unchanged.
		for (ClientDeliveryNote cldeln : al)
		{
		    if (cldeln.getID() == id)
		    {
			existsCDN = true;
			cdn = cldeln;
			break;
		    }
		}

		if (!existsCDN)
		{
		    cdn = new ClientDeliveryNote(id);
		}

		al.add(cdn);

		// The customer and its settings are rebuilt on every row of a note, with the same values
		// each time.
		cdn.setCustomer(new Customer(rs.getLong(2)));
		cdn.getCustomer().setCustomerResidentialSettings(new CustomerResidentialSettings(rs.getLong(2)));
		// The flags are true only for the exact string "Y".
		cdn
			.getCustomer().getCustomerResidentialSettings().setPrintStickerAtPackingStation(
				rs.getString(3).equals("Y"));
		cdn.setBoxNumber(rs.getInt(9));

		ClientDeliveryNoteLine cdnl = new ClientDeliveryNoteLine(rs.getLong(4));
		cdnl.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
		cdnl.getFinishingMethod().setPrintStickerAtOutscan(rs.getString(6).equals("Y"));
		cdnl.setQtyScannedOut(rs.getInt(7));
		cdnl.setQtyCountedOut(rs.getInt(8));
		cdn.addClientDeliveryNoteLine(cdnl);
	    }
	}
	catch (Exception e)
	{
	    ExceptionHandlerServer.handle(e);
	}
	finally
	{
	    DbUtils.close(rs, stmt);
	}

	// The set is copied into a list in the same order.
	List<ClientDeliveryNote> list = new ArrayList<ClientDeliveryNote>();

	for (Iterator it = al.iterator(); it.hasNext();)
	{
	    list.add((ClientDeliveryNote) it.next());
	}

	return list;
    }

    /**
     * Shorthand without print-queue labels and with invoicing based on the delivery date.
     */
    @Override
    public ArrayList getNotInvoicedClientDelNotes(long businessUnitID, long customerID, long clientID,
	    Date startDate, Date endDate, int invoiceWeigth, boolean tgForecastGen)
	    throws ServerArchipelException
    {
	return getNotInvoicedClientDelNotes(businessUnitID, customerID, clientID, startDate, endDate, invoiceWeigth,
		tgForecastGen, false, 0);
    }

    /**
     * Collects the closed notes of a customer that can be invoiced in a date range, in two passes.
     * The first pass takes notes with a weighing category; the second takes notes with neither a
     * weighing category nor an invoice business unit. Each note carries the client's billing
     * category, the process unit and the packing note. With clientInvoicedBasedOn 1 the range
     * applies to the batch date, and the batch's date, year and week are added. Returns null on
     * error.
     */
    @Override
    public ArrayList getNotInvoicedClientDelNotes(long businessUnitID, long customerID, long clientID,
	    Date startDate, Date endDate, int invoiceWeigth, boolean tgForecastGen,
	    boolean printQueResidentialLabel, int clientInvoicedBasedOn) throws ServerArchipelException
    {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;

	ArrayList al = new ArrayList();
	try
	{
	    // The business unit filter admits notes for that invoice unit or with none. Unless
	    // tgForecastGen or printQueResidentialLabel is set, notes already on an invoice line are
	    // left out. A note of origin 8 passes the start of the range whatever its date, but the
	    // end of the range still applies to it.
	    String sqlStatement = new StringBuilder(
		    " select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, cdn.grossweight, cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, cic.clientinvoicecategory_id, cic.invoiceto, cic.invoicelabels, cdn.processbusinessunit_id, cdn.packingnote_id  ")
		    .append((clientInvoicedBasedOn == 1) ? ", b.batchdate, b.year, b.week " : "")
		    .append("from clientdeliverynote cdn ").toString();

	    // billing info condition
	    sqlStatement = new StringBuilder(sqlStatement).append(
		    ", clientbillinginfo cbi, clientinvoicecategory cic ").append(
		    (clientInvoicedBasedOn == 1) ? ", batch b " : "").append("where ").append(
		    (businessUnitID > 0) ? "(cdn.invoicebusinessunit_id = ? or nvl(cdn.invoicebusinessunit_id, 0) = 0) and "
			    : "").append("cdn.customer_link_id = ? and ").append(
		    (tgForecastGen || printQueResidentialLabel) ? "" : "nvl(cdn.invoiceline_id, 0) = 0 and ").append(
		    "cdn.closingdate is not null and cdn.status <> ? and ").append(
		    "cdn.weighingcategory_link_id is not null and ").append("(cdn.origin = ? or ").append(
		    (clientInvoicedBasedOn == 1) ? "b.batchdate >= ?) and " : "cdn.deliverydate >= ?) and ").append(
		    (clientInvoicedBasedOn == 1) ? "cdn.batch_id=b.batch_id and b.batchdate <= ?  "
			    : "cdn.deliverydate <= ? ").append("and cdn.client_link_id = cbi.client_id and ").append(
		    "cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id ").toString();

	    // For a single client a sort by column position is added. That position refers to
	    // different columns depending on clientInvoicedBasedOn, because the batch columns are
	    // selected only in one case.
	    if (clientID != -1)
	    {
		sqlStatement = new StringBuilder(sqlStatement).append(" and cdn.client_link_id = ? ").toString();
		sqlStatement = new StringBuilder(sqlStatement).append(
			(clientInvoicedBasedOn == 1) ? "order by 12 desc " : " order by 6 desc ").toString();
	    }

	    // The rows are locked with FOR UPDATE unless both tgForecastGen and
	    // printQueResidentialLabel are true. The lock holds until the transaction ends.
	    if (!tgForecastGen || !printQueResidentialLabel)
	    {
		sqlStatement = new StringBuilder(sqlStatement).append(
			" for update of cdn.clientdeliverynote_id ").toString();
	    }

	    stmt = con.prepareStatement(sqlStatement);

	    // Binds follow the text: the optional unit, the customer, the excluded status 1, origin 8,
	    // the start and end dates, and the optional client.
	    int index = 1;
	    if (businessUnitID > 0)
		stmt.setLong(index++, businessUnitID);
	    stmt.setLong(index++, customerID);
	    stmt.setInt(index++, 1);
	    stmt.setInt(index++, 8);
	    stmt.setDate(index++, startDate);
	    stmt.setDate(index++, endDate);
	    if (clientID != -1)
	    {
		stmt.setLong(index++, clientID);
	    }

	    rs = stmt.executeQuery();

	    while (rs.next())
	    {
		ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
		cdn.setClient(new Client(rs.getLong(2)));
		// getLong gives 0 for NULL, so the category object is created first and then dropped when
		// wasNull shows that the column was NULL.
		cdn.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
		if (rs.wasNull())
		    cdn.setWeighingCategory(null);
		cdn.setGrossWeight(rs.getDouble(4));
		cdn.setTareWeight(rs.getDouble(5));
		cdn.setDeliveryDate(rs.getDate(6));
		cdn.setNoteNumber(rs.getLong(7));
		cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
		cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
		cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceTo(rs.getInt(9));
		cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceLabels(rs.getInt(10));
		cdn.setProcessBU(new BusinessUnit(rs.getLong(11)));
		// Column 12 is the packing note. The three batch columns follow only when they were
		// selected, and the else branch steps past them without reading.
		int idx = 12;
		long id = rs.getLong(idx++);
		if (rs.wasNull())
		{
		    cdn.setPackingNote(null);
		}
		else
		{
		    cdn.setPackingNote(new PackingNote(id));
		}

		if (clientInvoicedBasedOn == 1)
		{
		    Batch b = new Batch();
		    cdn.setBatch(b);
		    cdn.getBatch().setBatchDate(rs.getDate(idx++));
		    cdn.getBatch().setYear(rs.getInt(idx++));
		    cdn.getBatch().setWeek(rs.getInt(idx++));
		}
		else
		{
		    idx++;
		    idx++;
		    idx++;
		}
		al.add(cdn);
	    }

	    // The first statement is closed here because the variables are reused for the second pass;
	    // the finally block closes only the last one.
	    rs.close();
	    stmt.close();

	    // notes without weighing category and without invoice business unit
	    sqlStatement = new StringBuilder(
		    " select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, cdn.grossweight, cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, cic.clientinvoicecategory_id, cic.invoiceto, cic.invoicelabels, cdn.processbusinessunit_id, cdn.packingnote_id ")
		    .append((clientInvoicedBasedOn == 1) ? ", b.batchdate, b.year, b.week " : "")
		    .append("from clientdeliverynote cdn, clientbillinginfo cbi, clientinvoicecategory cic ").append(
			    (clientInvoicedBasedOn == 1) ? ", batch b " : "").append("where ").append(
			    "nvl(cdn.invoicebusinessunit_id, 0) = 0 and ").append("cdn.customer_link_id = ? and ")
		    .append((tgForecastGen) ? "" : "nvl(cdn.invoiceline_id, 0) = 0 and ").append(
			    "cdn.closingdate is not null and cdn.status <> ? and ").append(
			    "nvl(cdn.weighingcategory_link_id, 0) = 0 and ").append("(cdn.origin = ? or ").append(
			    (clientInvoicedBasedOn == 1) ? "b.batchdate >= ?) and " : "cdn.deliverydate >= ?) and ")
		    .append(
			    (clientInvoicedBasedOn == 1) ? "cdn.batch_id=b.batch_id and b.batchdate <= ?  "
				    : "cdn.deliverydate <= ? ").append("and cic.customer_id = cdn.customer_link_id and ")
		    .append("cdn.client_link_id = cbi.client_id and ").append(
			    "cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id ").toString();

	    // The second pass adds the client filter without a sort and without FOR UPDATE, and its
	    // invoice-line test depends on tgForecastGen alone. It also requires the invoice category
	    // to belong to the note's customer.
	    if (clientID != -1)
	    {
		sqlStatement = new StringBuilder(sqlStatement).append(" and cdn.client_link_id = ? ").toString();
	    }

	    stmt = con.prepareStatement(sqlStatement);

	    index = 1;
	    stmt.setLong(index++, customerID);
	    stmt.setInt(index++, 1);
	    stmt.setInt(index++, 8);
	    stmt.setDate(index++, startDate);
	    stmt.setDate(index++, endDate);
	    if (clientID != -1)
	    {
		stmt.setLong(index++, clientID);
	    }

	    rs = stmt.executeQuery();

	    while (rs.next())
	    {
		ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
		cdn.setClient(new Client(rs.getLong(2)));
		// The weighing category is set to null outright, because this pass selects only notes
		// whose category is NULL or 0.
		cdn.setWeighingCategory(null);
		cdn.setGrossWeight(rs.getDouble(4));
		cdn.setTareWeight(rs.getDouble(5));
		cdn.setDeliveryDate(rs.getDate(6));
		cdn.setNoteNumber(rs.getLong(7));
		cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
		cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
		cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceTo(rs.getInt(9));
		cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceLabels(rs.getInt(10));
		cdn.setProcessBU(new BusinessUnit(rs.getLong(11)));
		int idx = 12;
		long id = rs.getLong(idx++);
		if (rs.wasNull())
		{
		    cdn.setPackingNote(null);
		}
		else
		{
		    cdn.setPackingNote(new PackingNote(id));
		}

		if (clientInvoicedBasedOn == 1)
		{
		    Batch b = new Batch();
		    cdn.setBatch(b);
		    cdn.getBatch().setBatchDate(rs.getDate(idx++));
		    cdn.getBatch().setYear(rs.getInt(idx++));
		    cdn.getBatch().setWeek(rs.getInt(idx++));
		}
		else
		{
		    idx++;
		    idx++;
		    idx++;
		}
		al.add(cdn);
	    }
	}
	catch (Exception e)
	{
	    ExceptionHandlerServer.handle(e);
	    return null;
	}
	finally
	{
	    DbUtils.close(rs, stmt);
	}
	return al;
    }

    /*
     * Marks the given delivery notes as invoiced
     */
    @Override
    public void setNotesToInvoiced(java.util.ArrayList cdns) throws ServerArchipelException
    {
	// For each note that has an invoice line, writes that line's id and the weight price onto the
	// note, with the current user and one shared timestamp. An invoice line id of -1 clears the
	// link instead. With RESIDENTDELNOTE, the packing notes of newly invoiced notes are then
	// linked to an invoice header and their invoice status is updated.
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;

	Timestamp timestamp = new Timestamp(System.currentTimeMillis());

	ArrayList<Long> pnListToUpdate = new ArrayList<Long>();
	long invoiceHeaderID = -1;

	try
	{
	    if (cdns == null || cdns.size() == 0)
		return;

	    String sqlStatement = "update clientdeliverynote set invoiceline_id = ?, weightprice = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where clientdeliverynote_id = ? ";
	    stmt = con.prepareStatement(sqlStatement);

	    boolean hasResidentDelNote = false;

	    try
	    {
		hasResidentDelNote = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
	    }
	    catch (Exception ex)
	    {
		ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check RESIDENTDELNOTE module!");
	    }

	    for (Iterator it = cdns.iterator(); it.hasNext();)
	    {
		ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();
		// Notes without an invoice line object are skipped and left as they are.
		if (cdn.getInvoiceLine() == null)
		    continue;

		if (cdn.getInvoiceLine().getID() == -1)
			stmt.setNull(1, java.sql.Types.NUMERIC);
		else
			stmt.setLong(1, cdn.getInvoiceLine().getID());

			stmt.setDouble(2, cdn.getWeightPrice());

			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, timestamp);
			stmt.setLong(5, cdn.getID());

			stmt.executeUpdate();

			// Only notes that receive a real invoice line and have a packing note contribute. The
			// header id is taken from the first such note and used for every packing note in the
			// call.
			if (hasResidentDelNote && cdn.getInvoiceLine().getID() != -1 && cdn.getPackingNote() != null)
			{
			    if (invoiceHeaderID == -1)
			    {
				invoiceHeaderID = cdn.getInvoiceLine().getInvoiceHeader().getID();
			    }

			    pnListToUpdate.add(cdn.getPackingNote().getID());
			}
		    }

	    // Residential delivery note module: link the packing note containers to the invoice header
	    if (invoiceHeaderID != -1)
	    {
		// Containers already linked to an invoice header are not overwritten, because of the
		// INVOICEHEADER_ID IS NULL test. Example: three packing note ids give a condition with
		// three placeholders, bound from index 4 after the header, user and timestamp.
		String inClause = ABSUtil.prepareConditionsForSqlInSplitted("PACKINGNOTE_ID", pnListToUpdate.size());

		sqlStatement = new StringBuilder(
			"UPDATE PACKINGNOTECONTAINER SET INVOICEHEADER_ID = ?,SYSTEMUSER_ID = ?,TIMESTAMP = ? WHERE INVOICEHEADER_ID IS NULL AND ")
			.append(inClause).toString();

		stmt = con.prepareStatement(sqlStatement);

		stmt.setLong(1, invoiceHeaderID);
		stmt.setLong(2, getSession().getSysUserProfile().getID());
		stmt.setTimestamp(3, new java.sql.Timestamp((new java.util.Date()).getTime()));
		int i = 4;
		for (Iterator itVar = pnListToUpdate.iterator(); itVar.hasNext();)
		{
		    stmt.setLong(i++, (Long) itVar.next());
		}
		stmt.executeUpdate();

		pdPackingNote.updateInvoiceStatus(pnListToUpdate);
	    }

	}
	catch (Exception e)
	{
	    ExceptionHandlerServer.handle(e);
	}
	finally
	{
	    DbUtils.close(stmt);
	}
    }

    /*
     * Return true if the invoice line has any record of delivery note linked
     */
    @Override
    public boolean existsDeliveryHistory(long invoiceLineID) throws ServerArchipelException
    {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	// Single delivery note: invoice line information is in table CLIENTDELIVERYNOTE
	// Multiple delivery notes: invoice line information is in table CLIENTDELIVERYNOTELINE
	String sqlStatement = "select 1\r\n" + "  from CLIENTDELIVERYNOTE CDN\r\n" + " where CDN.INVOICELINE_ID = ?\r\n"
		+ "union\r\n" + "select 1\r\n" + "  from CLIENTDELIVERYNOTE CDN\r\n"
		+ "  left outer join CLIENTDELIVERYNOTELINE CDNL\r\n"
		+ "    on CDN.CLIENTDELIVERYNOTE_ID = CDNL.CLIENTDELIVERINOTE_ID\r\n"
		+ " where CDNL.INVOICELINE_ID = ?";
	try
	{
	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, invoiceLineID);
	    stmt.setLong(2, invoiceLineID);
	    rs = stmt.executeQuery();
	    // A row from either branch of the union is enough; both branches take the same invoice
	    // line id.
	    if (rs.next())
	    {
		return true;
	    }
	}
	catch (Exception e)
	{
	    ExceptionHandlerServer.handle(e);
	}
	finally
	{
	    DbUtils.close(rs, stmt);
	}
	return false;
    }

	/**
     * Retrieves a collection of ClientDeliveryNotes for one Customer, invoiceBU 
	 * and deliverydate
     * The array of ClientDeliveryNote contains objects with some information 
	 * like batch, nr delnote, delivery date and origin
     *
     * @param  invoiceBU long the businessunit to invoice for, 0 for all
	 * @param  customerID long the customer ID
     * @param  startDate java sql Date for start date of delivery of the Delnotes 
     * @param  toDate java sql Date for end date of delivery of the Delnotes 
     * @return an arraylist with the client delivery notes
     * @see obvatia.bl.plant.BusinessUnit
	 * @see obvatia.bl.customer.Customer
     * @exception ServerArchipelException
     */
    @Override
    public ArrayList getNotesInfo(long invoiceBU, long customerID, Date startDate, Date toDate) 
		throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Only open notes are taken: nvl maps a missing closing date to 1 January of year 1
            // and compares it with that same date. The invoice unit filter is added only when
            // invoiceBU is above 0, which also shifts the bind positions of the two dates.
            String sqlStatement = 
				"select CDN.BATCH_ID, "
                	+ "B.BATCHNUMBER, "
                	+ "B.BUSINESSUNIT_ID, "
                	+ "(SELECT  BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID), "
                	+ " B.YEAR, "
                	+ "B.WEEK, "
                	+ "B.DAY_ID, "
                	+ "CDN.CLIENTDELIVERYNOTE_ID, "
                	+ "CDN.CLIENTDELIVERYNOTENUMBER, "
                	+ "CDN.DELIVERYDATE, "
                	+ "CDN.ORIGIN "
                	+ "from CLIENTDELIVERYNOTE CDN , BATCH B " 
                	+ "  where CDN.customer_link_id = ? and "
                	+ (invoiceBU > 0 ? "CDN.INVOICEBUSINESSUNIT_ID = ? and " : "")
                	+ "CDN.DELIVERYDATE >= ? and CDN.DELIVERYDATE <= ? and "
                	+ "nvl(CDN.CLOSINGDATE, to_date('01/01/0001',\'dd/mm/yyyy\')) = to_date('01/01/0001',\'dd/mm/yyyy\') "
                	+ " AND B.BATCH_ID = CDN.BATCH_ID\n"
                	+ " ORDER BY B.BATCHNUMBER, B.BATCH_ID";
     
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
			stmt.setLong(index++, customerID);
			if(invoiceBU > 0){
            	stmt.setLong(index++, invoiceBU);
			}
            stmt.setDate(index++, startDate);
            stmt.setDate(index++, toDate);

            ArrayList al = new ArrayList();
            rs = stmt.executeQuery();
            int idx = 1;
            while (rs.next()) {
 			    idx = 1;
                // Each note gets its own Batch object, even when several notes share a batch, with
                // the business unit code taken from the scalar subquery.
                Batch batch = new Batch(rs.getLong(idx++));
				batch.setBatchNumber(rs.getLong(idx++));
				BusinessUnit bu = new BusinessUnit(rs.getLong(idx++));
				bu.setCode(rs.getString(idx++));
				batch.setBusinessUnit(bu);				
				batch.setYear(rs.getInt(idx++));
				batch.setWeek(rs.getInt(idx++));
				batch.setDay(new Day(rs.getLong(idx++)));
				
                ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(idx++));         
                cdn.setNoteNumber(rs.getLong(idx++));
                cdn.setDeliveryDate(rs.getDate(idx++));
                cdn.setOrigin(rs.getInt(idx++));
				cdn.setBatch(batch);
                al.add(cdn);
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
	 * See if the DeliveryDate can be updated, that is if there is no 
	 * ClientDeliveryNote in the batch with a line or special charge
	 * that refers to an invoice line
	 *
	 * @param  batchID long the batch ID
	 * @return a boolean with the info
     * @exception ServerArchipelException
     */
	@Override
	public boolean getChangeDelDateInBatch(long batchID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
				" select CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN "
				+ "  where CDN.Batch_Id = ? "
				+ "  and (exists (select CDNSC.ClientDeliveriNote_Id from CLIENTDELIVERYNOTESPECCHARGE CDNSC where " 
				+ "    CDNSC.ClientDeliveriNote_Id = CDN.ClientDeliveryNote_Id and CDNSC.InvoiceLine_Id is not null ) " 				
				+ "		 or exists (select CDNL.ClientDeliveriNote_Id from CLIENTDELIVERYNOTELINE CDNL where "
				+ "				CDNL.ClientDeliveriNote_Id = CDN.ClientDeliveryNote_Id and CDNL.InvoiceLine_Id is not null ))";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);
			rs = stmt.executeQuery();
            // No row means nothing in the batch is invoiced, so the delivery date may change. A
            // row found, and also an error, lead to false.
            if (!rs.next()) {
            	return true;
            }
		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return false;
	}

	
	/**
	 * Update the DeliveryDate in all clientdeliverynotes of the batch
	 *
	 * @param  batchID long the batch ID
	 * @param  newDate java sql Date to set
     * @exception ServerArchipelException
     */
	@Override
	public void updateDelDateInBatch(long batchID, Date newDate)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
		try {
			String sqlStatement = 
				" update CLIENTDELIVERYNOTE " +
				"    set DELIVERYDATE  = ?, " +
				"        SYSTEMUSER_ID = ?, " +
				"        TIMESTAMP     = ? " +
				"  where BATCH_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, newDate);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, batchID);
			// The notes are updated first. The packing note update below selects its rows through
			// the notes of the same batch, so it covers the same set.
			stmt.executeUpdate();
			
			// A failure while checking the module is handled and treated as the module being
			// absent, which skips the packing note update.
			boolean hasRESIDENTDELNOTE = false;		
			try{
				hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
			}catch(Exception e){
				ExceptionHandler.handle(e);
			}
						
			// With RESIDENTDELNOTE, the packing notes of the batch's notes get the same date as
			// the notes. The first statement is closed before the variable is reused.
			if( hasRESIDENTDELNOTE){
				stmt.close();
				sqlStatement = 
					" update PACKINGNOTE PN " +
					"   set PN.DELIVERYDATE = ?, " +
					"       PN.SYSTEMUSER_ID = ?, " +
					"       PN.TIMESTAMP = ? " +
					" where PN.PACKINGNOTE_ID in                       " +
					"       (SELECT CDN.PACKINGNOTE_ID                  " +
					"          FROM CLIENTDELIVERYNOTE CDN              " +
					"         WHERE CDN.BATCH_ID = ?) 			      ";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setDate(1, newDate);
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(4, batchID);
				stmt.executeUpdate();				
			}
		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
			try{ 
				DbUtils.close(stmt);
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}			
		}		
	}
	
	
	/**
	 * Get the lowest deliverydate for the ClientDeliveryNotes belonging to a batch
	 *
	 * @param  batchID long the batch ID
     * @exception ServerArchipelException
     */
	@Override
	public Date getMinDeliveryDateInBatch(long batchID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
				" select min(DELIVERYDATE) from CLIENTDELIVERYNOTE "
				+ "  where Batch_Id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);
			rs = stmt.executeQuery();
            // MIN over an empty batch gives NULL, so null is returned then, as it is after an
            // error.
            if (rs.next()) {
				return rs.getDate(1);
			}
		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return null;
	}

	 /**
     * Retrieves the ClientDeliveryNotes of one Client delivered within the
	 * configured number of weeks (setting CLIENTDELNOTEHISTORY, 13 by default)
     *
	 * @param  clientID long the client ID
     * @return an arraylist of dto's with the client delivery notes
     * @exception ServerArchipelException
     */
	@Override
	public ArrayList<DTOClientDeliveryNoteForWeb> getClientDeliveryNotes(long clientID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOClientDeliveryNoteForWeb> al = null;
		
		// 13 weeks is the fallback when the setting cannot be read.
		int clientDelNoteHistory = 13;
		try{
	  		clientDelNoteHistory  = AppServer.getIntSettingValue("CLIENTDELNOTEHISTORY");
		}catch(Exception ex){
	  		clientDelNoteHistory  = 13;
		} 
		try {
			String sqlStatement = 
				"select cdl.clientdeliverynote_id," + "\n" +
				"       cdl.clientdeliverynotenumber," + "\n" +
				"       cdl.deliverydate," + "\n" +
				"       cdl.remark," + "\n" +
				"       (select wcd.description" + "\n" +
				"          from weighingcategory_desc wcd" + "\n" +
				"         where wcd.language_id = ?" + "\n" +
				"           and wcd.weighingcategory_id = cdl.weighingcategory_link_id)," + "\n" +
				"       cdl.grossweight," + "\n" +
				"       cdl.tareweight," + "\n" +
				"				(select sum(cdnl.qtyscannedout + cdnl.qtycountedout) from clientdeliverynoteline cdnl where cdnl.clientdeliverinote_id = cdl.clientdeliverynote_id)" + "\n" +
				"  from clientdeliverynote cdl" + "\n" +
				" where cdl.client_link_id = ?" + "\n" +
				"  and cdl.deliverydate > ?  order by cdl.clientdeliverynotenumber desc";
     
			stmt = con.prepareStatement(sqlStatement);
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(1, languageID);
			stmt.setLong(2, clientID);
			// The cutoff is the first day of the current week moved back by the number of weeks
			// times 7 days, and notes delivered after it are listed. Example: with 13 weeks the
			// cutoff lies 91 days before the start of the current week.
			Date deliveryDate = ABSUtil.getDatePlusDays(ABSUtil.getDateFirstDayOfWeek(new Date(System.currentTimeMillis())) ,( clientDelNoteHistory * -7));
            stmt.setDate(3, deliveryDate);
                       

            DTOClientDeliveryNoteForWeb cdl = null;
            rs = stmt.executeQuery();
            al = new ArrayList<DTOClientDeliveryNoteForWeb>(rs.getFetchSize());
            int index = -1;
            while (rs.next()) {
 			    index = 1;
                cdl =  new DTOClientDeliveryNoteForWeb(rs.getLong(index++));
                cdl.setNoteNumber(rs.getLong(index++));
                cdl.setDeliveryDate(rs.getDate(index++));
                cdl.setRemark(rs.getString(index++));
				// The fifth column is the weighing category description in the session language,
				// and it is stored through setWeightSequenceNumber.
				cdl.setWeightSequenceNumber(rs.getString(index++));
				cdl.setGrossWeight(rs.getDouble(index++));
				cdl.setTareWeight(rs.getDouble(index++));
				// The quantity is the sum of scanned and counted out over the note's lines. A note
				// without lines gets 0, because getInt turns the NULL sum into 0.
				cdl.setQuantityOut(rs.getInt(index++));
				
                al.add(cdl);
            }      
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
	}


	
	/**
	 * Construct a query to select all data of ClientDeliveryNotes to make
	 * a direct invoice for one Businessunit and a set of Batch'es.
	 * 
	 * The Delnotes that will be selected are for the BusinessUnit and batches
	 * given, they must have a InvoiceBusinessUnit equal to 0 or the given
	 * BusinessUnit, they must be for clients with a clientinvoicecategory that
	 * has clientinvoicetype equal True
	 *
	 * @param  businessUnitID long
	 * @param  batches java.util.ArrayList 
	 * @return ArrayList with ClientDeliveryNote objects, null on error
	 * @exception ServerArchipelException
	 */
	@Override
	public ArrayList getClientDelNotesForDirectInvoice(long businessUnitID, ArrayList batches)
		throws ServerArchipelException
	{
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
		ArrayList al = new ArrayList();	
		String sqlStatement = null;

		try {
			if( batches == null || batches.size() <= 0){
				DbUtils.close(rs, stmt);				
				return al;
			}
			
			// j counts the placeholders written so far, not loop turns. The first turn of a chunk
			// writes two placeholders, the opening one and ", ?", unless only one batch is left.
			// nrBatches counts the batches still to go and ends the loop. Example: 1500 batches
			// give one statement with 1000 placeholders and one with 500, and a single batch gives
			// "(? )".
			int nrBatches = batches.size();
			int j = 0;

			Iterator batchIt = batches.iterator();
			Iterator batchValueIt = batches.iterator();
			// the batch IDs are bound in chunks of at most 1000 per "in" list
            while(batchIt.hasNext() && nrBatches > 0){
				if( j % 1000 == 0){
					DbUtils.close(rs, stmt);
	    			// DISTINCT is needed because the join with the note lines yields one row per
	    			// uninvoiced line. The query also keeps only clients whose invoice category
	    			// has clientinvoicetype 1.
	    			sqlStatement = 
						"select distinct cdn.clientdeliverynote_id, b.batch_id, "+
							"cdn.customer_link_id, cdn.client_link_id, " +
							"cdn.processbusinessunit_id, cdn.packingnote_id " +
						" from batch b, clientdeliverynote cdn, clientbillinginfo cbi, " +
							"clientinvoicecategory cic, clientdeliverynoteline cdnl" +
						" where (cdn.invoicebusinessunit_id = ? or nvl(cdn.invoicebusinessunit_id, 0) = 0)" +
						" and " +
						"        cic.clientinvoicetype = 1 and "+
						"        cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and "+
						"        cdn.client_link_id = cbi.client_id and " +
						" 		 b.batch_id = cdn.batch_id and" +
						"        cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id and" +
						"        nvl(cdnl.invoiceline_id, 0) = 0 and " +
						" 		 b.batch_id in (? ";
					j++;
				}

				batchIt.next();	
				if( nrBatches != 1){
					sqlStatement += ", ? ";
					j++;
				}
			
				// A chunk is closed when its placeholder count reaches the number of remaining
				// batches (below 1000) or a multiple of 1000.
				if( j != 0 && (nrBatches < 1000 && j == nrBatches || j % 1000 == 0)){
					// Rows are sorted by the customer column.
					sqlStatement += ")  order by 3";
					if(logger.isDebugEnabled()){
						logger.debug("sqlStatement = " +sqlStatement);
					}
					stmt = con.prepareStatement(sqlStatement);
		
					int index = 1;
					stmt.setLong(index++, businessUnitID);
        			// The ids come from a second iterator, batchValueIt, which advances once per
        			// placeholder. The values therefore line up with the batches, even though
        			// batchIt moves fewer times.
        			for(int i = 0 ; i < j; i++){
						long batchID = ((Batch)batchValueIt.next()).getID();			
						stmt.setLong(index++, batchID);	
					}
					rs = stmt.executeQuery();
					while (rs.next()) {
						ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
						cdn.setBatch(new Batch(rs.getLong(2)));
						cdn.setCustomer(new Customer(rs.getLong(3)));
						cdn.setClient(new Client(rs.getLong(4)));
						cdn.setProcessBU(new BusinessUnit(rs.getLong(5)));

						al.add(cdn);
					}
					nrBatches = nrBatches - j;
					j = 0;
				}
			}
			DbUtils.close(rs, stmt);
        } catch (Exception e) {
           ExceptionHandlerServer.handle(e);
           return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
	}


	/**
	 * For a number of ClientDeliveryNotes get the NOT Invoiced ones 
	 * used in a direct invoice
	 *
	 * @param  cdnIDs java.util.ArrayList with ClientDeliveryNote's
	 * @param  tgForecastGen boolean if true the selected rows are not 
	 * 		   locked for update
	 * @return ArrayList with ClientDeliveryNote objects, null on error
	 * @exception ServerArchipelException
	 */
	@Override
	public ArrayList getNotInvoicedClientDelNotesDirect(ArrayList cdnIDs, boolean tgForecastGen)
		throws ServerArchipelException
	{
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
		ArrayList al = new ArrayList();	
		String sqlStatement = null;

		try {
			if( cdnIDs == null || cdnIDs.size() <= 0){
				DbUtils.close(rs, stmt);			
				return al;
			}
			
			// Uses the same chunking as getClientDelNotesForDirectInvoice, with the ids taken from
			// the ClientDeliveryNote objects. It keeps closed notes that have a weighing category
			// and a client invoice category.
			int nrCdn = cdnIDs.size();
			int j = 0;

			Iterator cdnIt = cdnIDs.iterator();
			Iterator cdnValueIt = cdnIDs.iterator();
			// the note IDs are bound in chunks of at most 1000 per "in" list
            while(cdnIt.hasNext() && nrCdn > 0){
				if( j % 1000 == 0){
					DbUtils.close(rs, stmt);			
	    			sqlStatement = 
						" select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, " +
						" cdn.grossweight, cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, " +
						" cic.clientinvoicecategory_id, cic.invoiceto, cic.invoicelabels, " +
						"cdn.processbusinessunit_id from clientdeliverynote cdn ";
						
					sqlStatement += ", clientbillinginfo cbi, clientinvoicecategory cic "+
						"where " +
						"cdn.closingdate is not null and " +
						"cdn.weighingcategory_link_id is not null and " +
						"cdn.client_link_id = cbi.client_id and " +
						"cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and " +
						"cdn.clientdeliverynote_id in (? ";
					j++;
				}
				cdnIt.next();	
				if( nrCdn != 1){
					sqlStatement += ", ? ";
					j++;
				}
			
				if( j != 0 && (nrCdn < 1000 && j == nrCdn || j % 1000 == 0)){
					sqlStatement += ")";
					sqlStatement += " order by 6 desc ";
					// Without tgForecastGen, each chunk's rows are locked until the transaction
					// ends.
					if(tgForecastGen == false){
						sqlStatement += " for update of cdn.clientdeliverynote_id ";
					}
					
					if(logger.isDebugEnabled()){
						logger.debug("sqlStatement = " +sqlStatement);
					}
					stmt = con.prepareStatement(sqlStatement);
		
					int index = 1;
					
        			for(int i = 0 ; i < j; i++){
						long cdnID = ((ClientDeliveryNote)cdnValueIt.next()).getID();			
						stmt.setLong(index++, cdnID);	
					}
					rs = stmt.executeQuery();
					while (rs.next()) {
						ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
						cdn.setClient(new Client(rs.getLong(2)));
						cdn.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
						if(rs.wasNull()){
							cdn.setWeighingCategory(null);
						}
						cdn.setGrossWeight(rs.getDouble(4));
						cdn.setTareWeight(rs.getDouble(5));
						cdn.setDeliveryDate(rs.getDate(6));
						cdn.setNoteNumber(rs.getLong(7));
						cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
						cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
						cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceTo(rs.getInt(9));
						cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceLabels(rs.getInt(10));
						cdn.setProcessBU(new BusinessUnit(rs.getLong(11)));
						
						al.add(cdn);
					}
					nrCdn = nrCdn - j;
					j = 0;
				}
			}
			DbUtils.close(rs, stmt);			
        } catch (Exception e) {
           ExceptionHandlerServer.handle(e);
           return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
	}
	
	/**
	 * Update the box number of the CLIENTDELIVERYNOTES on basis of the position
	 * of the location in the sorting session
	 *
	 * @param  batchID long the batch ID
	 * @param  ltxSortSessionID long the sort session ID
	 * @return ArrayList with ClientDeliveryNote objects
     * @exception ServerArchipelException
     */
	@Override
	public ArrayList updateCDNForSortDeviceScan(long batchID,
												long ltxSortSessionID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			// Each note of the sort session gets the smallest row code and the smallest position
			// code among the locations that hold it, and the notes come back in that order.
			String sqlStatement =
				" SELECT DISTINCT LSS.LTXSORTSESSION_ID, CDN.CLIENTDELIVERYNOTE_ID, MIN( LSSL.ROWCODE ), MIN (LSSL.POSITIONCODE) " +
					" FROM CLIENTDELIVERYNOTE CDN, LTXSORTSESSIONLOCATION LSSL, LTXSORTSESSIONLOCCONTENTS LSSLC , LTXSORTSESSION LSS " +
					" WHERE LSSL.LTXSORTSESSION_ID = LSS.LTXSORTSESSION_ID " +
					"  AND LSSLC.LTXSORTSESSIONLOCATION_ID = LSSL.LTXSORTSESSIONLOCATION_ID " +
					"  AND CDN.CLIENTDELIVERYNOTE_ID = LSSLC.CLIENTDELIVERYNOTE_ID " +
					" and lss.ltxsortsession_id = ? " +
					" GROUP BY LSS.LTXSORTSESSION_ID, CDN.CLIENTDELIVERYNOTE_ID ORDER BY MIN( LSSL.ROWCODE ), MIN (LSSL.POSITIONCODE) ";


			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, ltxSortSessionID);
			
			ClientDeliveryNote cdn = null;
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			int index = -1;
			while (rs.next()) {
				index = 1;
				// Column 1, the sort session id, is skipped.
				index++;
				cdn = new ClientDeliveryNote(rs.getLong(index++));
				int row = rs.getInt(index++);
				int pos = rs.getInt(index++);

				// The box number is the row times 10 plus the position, written note by note
				// through updateColumn. Example: row 3 and position 7 give box 37.
				updateColumn("CLIENTDELIVERYNOTE",
							 "CLIENTDELIVERYNOTE_ID",
							 Long.valueOf(cdn.getID()),
							 "BOXNUMBER",
							 Integer.valueOf((row * 10) + pos),
							 2);

				al.add(cdn);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

    /**
     * Returns the quantity of specialcharges from a clientdeliverynote.
     */
    @Override
    public int getSpecialChargeQty(long specialChargeID, long deliveryNoteID, int clientInvoicedBasedOn) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int count = 0;
        try {
            // clientInvoicedBasedOn 0 counts out quantities and any other value counts in
            // quantities. Both union branches make the same choice, and the note id and charge id
            // are bound once per branch.
            String sqlStatement = "select "+ (clientInvoicedBasedOn == 0 ? 
                                                "cdnl.qtyscannedout + cdnl.qtycountedout\n":
                                                "cdnl.qtyscannedin + cdnl.qtycountedin\n") +
                                  ", cdnl.clientdeliverynoteline_id\n"+
                                  "from clientdeliverynoteline cdnl, clientdeliverynote dn, productgroupcharge pgc, \n"+
                                  "product p\n"+
                                  "where cdnl.product_link_id = p.product_id\n"+
                                  "and p.productgroup_id = pgc.productgroup_id  \n"+
                                  "and dn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n"+
                                  "and dn.clientdeliverynote_id = ? \n"+
                                  "and pgc.specialcharge_id = ? \n"+
                                  "union \n"+
                                  "select "+ (clientInvoicedBasedOn == 0 ? 
                                                "cdnl.qtyscannedout + cdnl.qtycountedout\n":
                                                "cdnl.qtyscannedin + cdnl.qtycountedin\n") +
                                  ", cdnl.clientdeliverynoteline_id\n"+
                                  "from clientdeliverynoteline cdnl, clientdeliverynote dn,productfinishingmethodcharge pfc\n"+
                                  "where dn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n"+
                                  "and  pfc.product_id = cdnl.product_link_id\n"+
                                  "and pfc.finishingmethod_id = cdnl.finishingmethod_id\n"+
                                  "and dn.clientdeliverynote_id = ? \n"+
                                  "and pfc.specialcharge_id = ? \n";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, deliveryNoteID);
            stmt.setLong(idx++, specialChargeID);
            stmt.setLong(idx++, deliveryNoteID);
            stmt.setLong(idx++, specialChargeID);
            rs = stmt.executeQuery();
            // The union returns one row per matching line from either the product-group charge or
            // the product-finishing-method charge, and the quantities are summed here. The line id
            // in each row keeps two lines with an identical quantity apart, while a line matching
            // both charges is counted once.
            while (rs.next()) {
                count += rs.getInt(1);
            }
            return count;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return count;
    }

    /**
     * Collects the invoice numbers linked to the note through its lines, through the note itself
     * and through its print queue items. UNION drops duplicates between the three sources. The
     * numbers are joined with ", ", and the leading separator is then cut off. Example: 1001 and
     * 1002 build ", 1001, 1002" and return "1001, 1002", while no invoice returns "".
     */
    public String getInvoiceNumber(long clientDeliveryNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String invoiceNumbers = "";
        try {
            stmt = con.prepareStatement("select distinct ih.invoicenumber from clientdeliverynoteline cdnl, invoiceline il, invoiceheader ih where cdnl.clientdeliverinote_id = ? and cdnl.invoiceline_id = il.invoiceline_id and il.invoiceheader_id = ih.invoiceheader_id union "
            		+ "select ih.invoicenumber from clientdeliverynote cdn, invoiceline il, invoiceheader ih where cdn.clientdeliverynote_id = ? and cdn.invoiceline_id = il.invoiceline_id and il.invoiceheader_id = ih.invoiceheader_id union       " 
                                                 + " \n"
                                                 + "select ih.invoicenumber  \n"
                                                 + "from clientdeliverynote cdn, printqueueresidentialitem pri, invoiceheader ih, invoiceline il \n"
                                                 + "where cdn.clientdeliverynote_id = ? and  \n"
                                                 + "pri.clientdeliverynote_id = cdn.clientdeliverynote_id and\n"
                                                 + "il.invoiceline_id = pri.invoiceline_id and  \n"
                                                 + "il.invoiceheader_id = ih.invoiceheader_id");
            stmt.setLong(1, clientDeliveryNoteID);
            stmt.setLong(2, clientDeliveryNoteID);
            stmt.setLong(3, clientDeliveryNoteID);
            rs = stmt.executeQuery();
            StringBuilder builder = new StringBuilder(invoiceNumbers);
            while (rs.next()) {
                ABSUtil.concatenateStringsToStringBuilder(builder, new String[] {", ", rs.getLong(1) + ""});
            }
            invoiceNumbers = builder.toString();
            rs.close();
            if (invoiceNumbers.length() > 2) {
                invoiceNumbers = invoiceNumbers.substring(2);
            }
            return invoiceNumbers;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return invoiceNumbers;
    }

    @Override
    public ArrayList getNotInvoicedClientDelNotesForCappedClient(long businessUnitID, long customerID, long clientID, Date startDate, Date endDate, boolean tgForecastGen, boolean printQueResidentialLabel) throws ServerArchipelException {
        // Variant of getNotInvoicedClientDelNotes for resident clients only, because it joins
        // clientresident. It selects by the invoiceto value of the client's invoice category and,
        // for value 2, by the client category's inventory settings. One set of invoiceto rules
        // applies without a client id and another with one. A second pass for notes with neither
        // weighing category nor invoice unit runs only without printQueResidentialLabel. Returns
        // null on error.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            String sqlStatement =  " select cdn.clientdeliverynote_id,       cdn.client_link_id,       cdn.weighingcategory_link_id,       cdn.grossweight,       cdn.tareweight,       cdn.deliverydate,       cdn.clientdeliverynotenumber,        cic.clientinvoicecategory_id, cdn.processbusinessunit_id, cdn.packingnote_id  from clientdeliverynote cdn,        clientresident cr, clientbillinginfo cbi, clientinvoicecategory cic  where " +
                                       (businessUnitID > 0 ? "(cdn.invoicebusinessunit_id = ? or nvl(cdn.invoicebusinessunit_id, 0) = 0) and " : "") +
                                       "   cdn.customer_link_id = ? and " +
                                       "   cdn.client_link_id = cbi.client_id and " +
                                       "   cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id " + (tgForecastGen || printQueResidentialLabel ? "" : " and nvl(cdn.invoiceline_id, 0) = 0 ") + 
                                       "   and cdn.closingdate is not null and cdn.status <> ?" + (!printQueResidentialLabel ? " and cdn.weighingcategory_link_id is not null" : "") +
                                       "   and (cdn.origin = ? or cdn.deliverydate >= ?)" + 
                                       "   and cdn.deliverydate <= ?" +
                                       "   and cr.client_id = cdn.client_link_id" + 
                                       ( clientID == -1 ?  
                                       " and ((cic.invoiceto = 0) or     (cic.invoiceto = 2 and          (cr.clientcategory_id = (select cci.clientcategory_id                    from clientcategoryinventory cci, inventorycategory ic                    where cci.clientcategory_id = cr.clientcategory_id                   and (cci.invoiceto = 1 )                   and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ?                   and cci.inventorycategory_id = ic.inventorycategory_id)         or exists (select 1 from CLIENTINVOICECATEGORYCHARGE CICC where CICC.INVOICETO = 0 and CICC.CLIENTINVOICECATEGORY_ID = CBI.CLIENTINVOICECATEGORY_ID))   ) )"
:
                                       " and ((cic.invoiceto = 1) or     (cic.invoiceto = 2      and (cr.clientcategory_id = (select cci.clientcategory_id                    from clientcategoryinventory cci, inventorycategory ic                    where cci.clientcategory_id = cr.clientcategory_id                   and (cci.invoiceto = 0 or  cci.invoiceto = 2)                     and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ?                   and cci.inventorycategory_id = ic.inventorycategory_id) or cr.clientcategory_id is null  )))");


            if (clientID != -1) {
                sqlStatement += " and cdn.client_link_id = ? ";
                sqlStatement += " order by 6 desc ";
            }

            if (!(tgForecastGen && printQueResidentialLabel)) {
                sqlStatement += " for update of cdn.clientdeliverynote_id ";
            }
            stmt = con.prepareStatement(sqlStatement);
            // Binds follow the text: the optional unit, the customer, status 1, origin 8, the
            // start and end dates, then the useforinvoicing value inside the invoiceto clause. The
            // client id comes last because its filter is appended after that clause.
            // useforinvoicing is 2 with printQueResidentialLabel and 4 otherwise.
            int index = 1;
            if (businessUnitID > 0) {
                stmt.setLong(index++, businessUnitID);
            }
            stmt.setLong(index++, customerID);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 8);
            stmt.setDate(index++, startDate);
            stmt.setDate(index++, endDate);
            stmt.setInt(index++, printQueResidentialLabel ? 2 : 4);
            if (clientID != -1) {
                stmt.setLong(index++, clientID);
            }
            rs = stmt.executeQuery();
            ClientDeliveryNote cdn = null;
            while (rs.next()) {

                cdn = new ClientDeliveryNote(rs.getLong(1));
                cdn.setClient(new Client(rs.getLong(2)));
                cdn.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
                if (rs.wasNull()) {
                    cdn.setWeighingCategory(null);
                }
                cdn.setGrossWeight(rs.getDouble(4));
                cdn.setTareWeight(rs.getDouble(5));
                cdn.setDeliveryDate(rs.getDate(6));
                cdn.setNoteNumber(rs.getLong(7));
                cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
                cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
                // Here column 9 is the process unit and column 10 the packing note. This select
                // has no invoiceto or invoicelabels columns, so those category fields stay unset.
                cdn.setProcessBU(new BusinessUnit(rs.getLong(9)));
                long id = rs.getLong(10);
                if (rs.wasNull()) cdn.setPackingNote(null);
 else cdn.setPackingNote(new PackingNote(id));
                al.add(cdn);
            }
            rs.close();
            stmt.close();
            // The second pass binds useforinvoicing as 4 and adds neither a sort nor a lock.
            if (!printQueResidentialLabel) {
                sqlStatement =  " select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, cdn.grossweight, cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, cic.clientinvoicecategory_id, cdn.processbusinessunit_id, cdn.packingnote_id from clientdeliverynote cdn, clientbillinginfo cbi, clientinvoicecategory cic, clientresident cr where nvl(cdn.invoicebusinessunit_id, 0) = 0 and cdn.client_link_id = cbi.client_id and cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and cdn.customer_link_id = ? and " +
 (tgForecastGen ? "" : "nvl(cdn.invoiceline_id, 0) = 0 and ") +
                                "cdn.closingdate is not null and cdn.status <> ? and " +
 "nvl(cdn.weighingcategory_link_id, 0) = 0 and " +
                                "(cdn.origin = ? or cdn.deliverydate >= ?) and " +
                                "cdn.deliverydate <= ? " +
                                "   and cr.client_id = cdn.client_link_id" + 
                                ( clientID == -1 ?  
                                       " and ((cic.invoiceto = 0) or     (cic.invoiceto = 2 and          (cr.clientcategory_id = (select cci.clientcategory_id                    from clientcategoryinventory cci, inventorycategory ic                    where cci.clientcategory_id = cr.clientcategory_id                   and cci.invoiceto = 1                    and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ?                   and cci.inventorycategory_id = ic.inventorycategory_id) or exists (select 1 from CLIENTINVOICECATEGORYCHARGE CICC where CICC.INVOICETO = 0 and CICC.CLIENTINVOICECATEGORY_ID = CBI.CLIENTINVOICECATEGORY_ID))   ) )"
:
                                       " and ((cic.invoiceto = 1) or     (cic.invoiceto = 2      and (cr.clientcategory_id = (select cci.clientcategory_id                    from clientcategoryinventory cci, inventorycategory ic                    where cci.clientcategory_id = cr.clientcategory_id                   and cci.invoiceto = 0                     and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ?                   and cci.inventorycategory_id = ic.inventorycategory_id) or  cr.clientcategory_id is null )))"
);
                if (clientID != -1) {
                    sqlStatement += " and cdn.client_link_id = ? ";
                }
                stmt = con.prepareStatement(sqlStatement);

                index = 1;
                stmt.setLong(index++, customerID);
                stmt.setInt(index++, 1);
                stmt.setInt(index++, 8);
                stmt.setDate(index++, startDate);
                stmt.setDate(index++, endDate);
                stmt.setInt(index++, 4);
                if (clientID != -1) {
                    stmt.setLong(index++, clientID);
                }
                rs = stmt.executeQuery();
                while (rs.next()) {
                    cdn = new ClientDeliveryNote(rs.getLong(1));
                    cdn.setClient(new Client(rs.getLong(2)));
                    cdn.setWeighingCategory(null);
                    cdn.setGrossWeight(rs.getDouble(4));
                    cdn.setTareWeight(rs.getDouble(5));
                    cdn.setDeliveryDate(rs.getDate(6));
                    cdn.setNoteNumber(rs.getLong(7));
                    cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
                    cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
                    cdn.setProcessBU(new BusinessUnit(rs.getLong(9)));
                    long id = rs.getLong(10);
                    if (rs.wasNull()) cdn.setPackingNote(null);
 else cdn.setPackingNote(new PackingNote(id));
                    al.add(cdn);
                }
            }

            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public boolean exceedsMaxSort(long clientDeliveryNoteID, long finishingMethodID, long maxSort) throws ServerArchipelException {
        // Returns true when maxSort is at most the summed in quantities of the note's lines with
        // that finishing method. The select from dual yields a row only when the comparison holds.
        // With no such lines SUM is NULL, the comparison is unknown and the result is false.
        // Example: maxSort 50 and lines of 30 and 25 give 55 and true.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        int index = 1;
        try {
            sqlStatement = "select 1\n" +
                           "  from dual\n" +
                           " where ? <= (select sum(cdnl.qtyscannedin + cdnl.qtycountedin)\n" +
                           "               from clientdeliverynoteline cdnl\n" +
                           "              where cdnl.clientdeliverinote_id = ?\n" +
                           "                and cdnl.finishingmethod_id = ?)";
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, maxSort);
            stmt.setLong(index++, clientDeliveryNoteID);
            stmt.setLong(index++, finishingMethodID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public ClientDeliveryNote determineAdditionalClientDeliveryNote(long clientDeliveryNoteID, long finishingMethodID, long maxSort) throws ServerArchipelException {
        // Goes through the additional notes of the note that have lines with this finishing
        // method, each with its summed in quantity, and returns the first whose sum is below
        // maxSort. Without ORDER BY the order of the rows is not defined. If none is below, cdnID
        // still holds the last row read, and that note is returned. Returns null when no
        // additional note has such lines.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        int index = 1;
        try {
            sqlStatement = "select sum(cdnl.qtyscannedin + cdnl.qtycountedin),\n" +
                    "       cdnl.clientdeliverinote_id\n" + "  from clientdeliverynote cdn, clientdeliverynoteline cdnl\n" + " where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n" + "   and cdn.additionaltonote_id = ?\n" + "   and cdnl.finishingmethod_id = ?\n" + " group by cdnl.clientdeliverinote_id\n";
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, clientDeliveryNoteID);
            stmt.setLong(index++, finishingMethodID);

            rs = stmt.executeQuery();
            long sum = -1;
            long cdnID = -1;
            while (rs.next()) {
                sum = rs.getLong(1);
                cdnID = rs.getLong(2);
                if (sum < maxSort) {
                    break;
                }
            }
            if (cdnID > 0) {
                return new ClientDeliveryNote(cdnID);
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public HashMap<ClientDeliveryNote, Long> getNotFullCDN(long clientDeliveryNoteID, long finishingMethodID, long maxSort) throws ServerArchipelException {
        // Returns a single-entry map holding a note that still has room for the finishing method,
        // with its current quantity, or null. The main note comes from the first branch with
        // priority 1, and its sum is 0 when it has no such lines. Its additional notes follow with
        // priority 2. Rows at or above maxSort are removed and the first remaining row wins.
        // Example: a main note at 40 with maxSort 40 is dropped, and an additional note at 12 is
        // returned with 12.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        int index = 1;
        HashMap<ClientDeliveryNote, Long> deliveryNotes = null;
        try {
            sqlStatement = "select note_and_count.sumcount, note_and_count.note_id\n" +
                           "  from (select nvl((select sum(cdnl.qtyscannedin + cdnl.qtycountedin)\n" +
                           "                     from clientdeliverynoteline cdnl\n" +
                           "                    where cdnl.clientdeliverinote_id = ?\n" +
                           "                      and cdnl.finishingmethod_id = ?\n" +
                           "                    group by cdnl.clientdeliverinote_id),\n" +
                           "                   0) sumcount,\n" +
                           "               ? note_id,\n" +
                           "               1 prio\n" +
                           "          from dual\n" +
                           "        union\n" +
                           "        select sum(cdnl.qtyscannedin + cdnl.qtycountedin) sumcount,\n" +
                           "               cdnl.clientdeliverinote_id note_id,\n" +
                           "               2 prio\n" +
                           "          from clientdeliverynote cdn, clientdeliverynoteline cdnl\n" +
                           "         where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n" +
                           "           and cdn.additionaltonote_id = ?\n" +
                           "           and cdnl.finishingmethod_id = ?\n" +
                           "         group by cdnl.clientdeliverinote_id) note_and_count\n" +
                           " where note_and_count.sumcount < ?\n" +
                           " order by prio";
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            // The main note id is bound twice, once inside its sum and once as the returned
            // note_id. The parent id and finishing method for the additional notes follow, and
            // maxSort is bound last.
            stmt.setLong(index++, clientDeliveryNoteID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setLong(index++, clientDeliveryNoteID);
            stmt.setLong(index++, clientDeliveryNoteID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setLong(index++, maxSort);
            rs = stmt.executeQuery();
            long sum = -1;
            long cdnID = -1;
            if (!rs.next()) {
                return null;
            } else {
                sum = rs.getLong(1);
                cdnID = rs.getLong(2);
                deliveryNotes = new HashMap<ClientDeliveryNote, Long>();
                deliveryNotes.put(new ClientDeliveryNote(cdnID), sum);
                return deliveryNotes;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

	@Override
	public long duplicateClientDeliveryNote(long clientDeliveryNoteID, long batchID) throws ServerArchipelException {
		// Copies a note as an additional note. The copy gets a new id, a new number from the
		// session unit's sequence, a sequence number one above the highest in batchID, and an
		// additionaltonote reference to the source. Only the listed columns are copied. Status,
		// emptied, presort, internal unit, packing note, moved-from data, stop, route control and
		// original delivery date are not in the insert list, so they get the table defaults. The
		// generated id is returned.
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
			newCDNID = getTableNextID(Transaction.getConnection(), "CLIENTDELIVERYNOTE");

			stmt.setLong(1, newCDNID);
			stmt.setLong(2, getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
			stmt.setLong(3, (getHighestSequenceNumberInBatch(batchID) + 1));
			stmt.setLong(4, clientDeliveryNoteID);
			// The source id is bound twice: as the parent reference and in the WHERE clause that
			// picks the row to copy.
			stmt.setLong(5, clientDeliveryNoteID);

			stmt.executeUpdate();
		} catch (Exception exp) {
			ExceptionHandlerServer.handle(exp);
		} finally {
			DbUtils.close(stmt);
		}

		return newCDNID;
	}

	@Override
	public void cancelClientDeliveryNote(long cdnID) throws ServerArchipelException {
		Connection con;
		PreparedStatement stmt;
		con = Transaction.getConnection();
		stmt = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		try {
			// -1 stands for no note, and nothing is written.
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

		// Selects the closed notes of the plant whose pdfarchived flag is 'N', with the codes and
		// numbers the export needs.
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
				// The invoice unit comes from an outer join. When present, only its code is set,
				// on a BusinessUnit without an id.
				String ibuCode = rs.getString(index);
				if (!rs.wasNull()) {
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

				// Each note is exported, marked as archived and committed on its own, so notes
				// already exported stay marked when a later one fails.
				process.exportClientDeliveryNote(sendReportsFromServer, cdn);
				updateColumn("clientdeliverynote", "pdfarchived", cdn.getID(), "Y");
				Transaction.commit();
			}
		} catch (Exception exp) {
			ExceptionHandlerServer.handle(exp);
		} finally {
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
			// Each note becomes a DTO with its lines loaded through pdClientDeliveryNoteLine, one
			// call per note. The batch date comes from a scalar subquery, so the batch id is bound
			// for it and again for the filter. NULL ids become 0 through getLong, and the list
			// stays null when the batch has no notes.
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
			stmt.setLong(1, batchID);
			stmt.setLong(2, batchID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				if (list == null) {
					list = new ArrayList<DTOClientDeliveryNote>();
				}
				DTOClientDeliveryNote d = new DTOClientDeliveryNote(rs.getLong(1));
				d.setCustomerID(rs.getLong(2));
				d.setClientID(rs.getLong(3));
				d.setDeliveryDate(rs.getDate(4));
				d.setClosingDate(rs.getDate(5));
				d.setWeighingCategoryID(rs.getLong(6));
				d.setGrossWeight(rs.getDouble(7));
				d.setTareWeight(rs.getDouble(8));
				d.setProcessBussinesUnitID(rs.getLong(9));
				d.setInvoiceBussinesUnitID(rs.getLong(10));
				d.setBatchDate(rs.getDate(11));
				d.setPackingNoteID(rs.getLong(12));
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
			// Reads the note of the client in the batch together with its emptied flag. Without
			// ORDER BY, which note is returned when several exist is not fixed. Returns null when
			// there is none, or after an error.
			String sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID, CDN.EMPTIED from CLIENTDELIVERYNOTE CDN" +
					"   where CDN.Client_Link_Id = ? and CDN.Batch_Id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			stmt.setLong(2, batchID);

			rs = stmt.executeQuery();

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
			// Sums the lines of a batch's notes into residential delivery note lines, one per
			// customer, department, distribution point, delivery point, process and internal unit,
			// product, size and finishing method. Department and distribution point come from the
			// resident's room or, failing that, from the private person, through nvl. A note
			// qualifies when it has no packing note or one not in the processed status. Its
			// presort batch must also be closed or missing, have rdncreated 1, or match
			// presortNumber. Groups that sum to 0 are dropped.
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
				long id = rs.getLong(index++);
				if (rs.wasNull()) {
					rdn.setInternalBU(null);
				} else {
					rdn.setInternalBU(new BusinessUnit(id));
				}
				// The invoice unit is the note's own, else a line's, else the process unit, as
				// coalesce in the select decides.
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
				// getInt returns 0 for a NULL stop number.
				rdn.setStopNumber(rs.getInt(index++));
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
				// The quantity is the summed scanned and counted out quantity of the group.
				// Example: two notes of the same customer and room with 5 and 3 items of one
				// product, size and finishing method give a single line with 8.
				rdn.setQtyOut(rs.getInt(index++));

				list.add(rdn);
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
    public void setPackingNoteForClientDeliveryNotes(long pnID, long batchID, long customerID, long distributionID,
                                                     long deliveryID, long processBuID, long internalBuID, int presortNr) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        long statusPNProcessed = AppServer.getInstance().getStatusID("PN",
                "30", getSession().getLocale());

        try {
            // Links notes to the packing note pnID. It selects by customer, distribution point,
            // delivery point, process unit and internal unit, with the same eligibility tests as
            // getClientDelNoteLinesNotCompletedPN, so the notes behind a group get that packing
            // note. An internalBuID of 0 or less selects notes without an internal unit and adds
            // no placeholder.
            sqlStatement = new StringBuilder("update clientdeliverynote ")
                    .append("   set packingnote_id = ?,")
                    .append("       systemuser_id = ?,")
                    .append("       timestamp = ? ")
                    .append(" where clientdeliverynote_id in")
                    .append("       (select cdn.clientdeliverynote_id ")
                    .append("          from clientdeliverynote cdn ")
                    .append("         left outer join packingnote pn\n" +
                            "            on cdn.packingnote_id = pn.packingnote_id, ")
                    .append("         client c ")
                    .append("          left outer join(clientresident cr ")
                    .append("          join(departmentroom dr ")
                    .append("          join distributionpoint dp1 ")
                    .append("            on dr.distributionpoint_id = dp1.distributionpoint_id) on cr.departmentroom_id = dr.departmentroom_id) on c.client_id = cr.client_id ")
                    .append("          left outer join(clientprivateperson cpp ")
                    .append("          join distributionpoint dp2 ")
                    .append("            on cpp.distributionpoint_id = dp2.distributionpoint_id) on c.client_id = cpp.client_id ")
                    .append("         where cdn.client_link_id = c.client_id ")
                    .append("           and cdn.batch_id = ? ")
                    .append("           and cdn.customer_link_id = ? ")
                    .append("           and nvl(dp1.distributionpoint_id, dp2.distributionpoint_id) = ? ")
                    .append("           and nvl(dp1.deliverypoint_id, dp2.deliverypoint_id) = ? ")
                    .append("           and cdn.processbusinessunit_id = ? ")
                    .append(internalBuID > 0 ? "           and cdn.internalprocessingbu_id = ? " : "           and cdn.internalprocessingbu_id is null ")
                    .append("           and (cdn.packingnote_id is null or\n")
                    .append("                (cdn.packingnote_id is not null and pn.status_id <> ?))")
                    .append("           and (nvl((select pb.closed\n")
                    .append("                      from presortbatch pb\n")
                    .append("                     where pb.batch_id = cdn.batch_id\n")
                    .append("                       and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y' ")
                    .append("                 or nvl((select pb.rdncreated ")
                    .append("                          from presortbatch pb ")
                    .append("                         where pb.batch_id = cdn.batch_id ")
                    .append("                          and pb.presortnumber = cdn.presortnumber), 1) = 1 ")
                    .append("                 or cdn.presortnumber = ?)) ").toString();

            stmt = con.prepareStatement(sqlStatement);

            // Bind order: the new packing note, the user and the time, then the filter values in
            // text order, with the internal unit only when positive. The processed status and the
            // presort number come last.
            int idx = 1;
            stmt.setLong(idx++, pnID);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, timestamp);
            stmt.setLong(idx++, batchID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, distributionID);
            stmt.setLong(idx++, deliveryID);
            stmt.setLong(idx++, processBuID);
            if (internalBuID > 0) {
                stmt.setLong(idx++, internalBuID);
            }
            stmt.setLong(idx++, statusPNProcessed);
            stmt.setInt(idx++, presortNr);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void setDeliveryDateAndRouteInfoForClientDeliveryNotes(java.sql.Date deliveryDate, long routeID,
                                                                  int stopnumber, long rcID, long stopID, long batchID,
                                                                  long customerID, long distributionID, long deliveryID,
                                                                  long processBuID, long internalBuID, int presortNr)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        long statusPNProcessed = AppServer.getInstance().getStatusID("PN",
                "30", getSession().getLocale());
        try {
            // Uses the same note selection as setPackingNoteForClientDeliveryNotes, but sets the
            // delivery date and route data instead.
            sqlStatement = new StringBuilder("update clientdeliverynote ")
                    .append("   set deliverydate  	= ?,")
                    .append("       route_id      	= ?,")
                    .append("       stopnumber    	= ?,")
                    .append("       routecontrol_id = ?,")
                    .append("       stop_id    			= ?,")
                    .append("       systemuser_id 	= ?,")
                    .append("       timestamp     	= ? ")
                    .append(" where clientdeliverynote_id in")
                    .append("       (select cdn.clientdeliverynote_id ")
                    .append("          from clientdeliverynote cdn ")
                    .append("         left outer join packingnote pn\n" +
                            "            on cdn.packingnote_id = pn.packingnote_id, ")
                    .append("         client c ")
                    .append("          left outer join(clientresident cr ")
                    .append("          join(departmentroom dr ")
                    .append("          join distributionpoint dp1 ")
                    .append("            on dr.distributionpoint_id = dp1.distributionpoint_id) on cr.departmentroom_id = dr.departmentroom_id) on c.client_id = cr.client_id ")
                    .append("          left outer join(clientprivateperson cpp ")
                    .append("          join distributionpoint dp2 ")
                    .append("            on cpp.distributionpoint_id = dp2.distributionpoint_id) on c.client_id = cpp.client_id ")
                    .append("         where cdn.client_link_id = c.client_id ")
                    .append("           and cdn.batch_id = ? ")
                    .append("           and cdn.customer_link_id = ? ")
                    .append("           and nvl(dp1.distributionpoint_id, dp2.distributionpoint_id) = ? ")
                    .append("           and nvl(dp1.deliverypoint_id, dp2.deliverypoint_id) = ? ")
                    .append("           and cdn.processbusinessunit_id = ? ")
                    .append(internalBuID > 0 ? "           and cdn.internalprocessingbu_id = ? " : "           and cdn.internalprocessingbu_id is null ")
                    .append("           and (cdn.packingnote_id is null or\n")
                    .append("                (cdn.packingnote_id is not null and pn.status_id <> ?))")
                    .append("           and (nvl((select pb.closed ")
                    .append("                  from presortbatch pb ")
                    .append("                 where pb.batch_id = cdn.batch_id ")
                    .append("                   and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y' ")
                    .append("                or nvl((select pb.rdncreated ")
                    .append("                  from presortbatch pb ")
                    .append("                 where pb.batch_id = cdn.batch_id ")
                    .append("                   and pb.presortnumber = cdn.presortnumber), 1) = 1 ")
                    .append("                or cdn.presortnumber = ?)) ")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setDate(idx++, deliveryDate);
            // A route, stop number, route control or stop of 0 or less is written as NULL, so a
            // stop number of 0 is stored as NULL rather than as 0.
            if (routeID > 0) {
                stmt.setLong(idx++, routeID);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            if (stopnumber > 0) {
                stmt.setInt(idx++, stopnumber);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            if (rcID > 0) {
                stmt.setLong(idx++, rcID);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            if (stopID > 0) {
                stmt.setLong(idx++, stopID);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, timestamp);
            stmt.setLong(idx++, batchID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, distributionID);
            stmt.setLong(idx++, deliveryID);
            stmt.setLong(idx++, processBuID);
            if (internalBuID > 0) {
                stmt.setLong(idx++, internalBuID);
            }
            stmt.setLong(idx++, statusPNProcessed);
            stmt.setInt(idx++, presortNr);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Sets the delivery date of the packing note that is linked to the given client delivery note.
     */
    @Override
    public void syncDeliveryDateWithResidentialDeliveryNote(long clientDeliveryNoteId, Date newDeliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            // When the note has no packing note, the subquery gives NULL, no packing note matches
            // and nothing is updated.
            sqlStatement = "UPDATE packingnote n \n" +
                    "SET n.deliverydate = ?, n.systemuser_id = ?, n.timestamp = ? \n" +
                    "WHERE n.packingnote_id = (SELECT cdn.packingnote_id FROM clientdeliverynote cdn \n" +
                    "                          WHERE cdn.clientdeliverynote_id = ?) ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, newDeliveryDate);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, clientDeliveryNoteId);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public java.util.ArrayList<PackingNote> getResidentialDeliveryNotesForBatch(long batchID, int presortNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        java.util.ArrayList<PackingNote> rdns = new java.util.ArrayList<PackingNote>();
        String sqlStatement = null;

        try {
            // DISTINCT returns each packing note once per customer. The customer is attached
            // through empty DistributionPoint and Department objects that hold nothing else.
            sqlStatement = new StringBuilder("select distinct pn.packingnote_id, pn.notenumber, cdn.customer_link_id\n")
                    .append("  from clientdeliverynote cdn, \n")
                    .append("       packingnote pn\n")
                    .append(" where cdn.batch_id = ?\n")
                    .append(presortNumber > 0 ? "   and cdn.presortnumber = ?\n" : "")
                    .append("   and cdn.packingnote_id = pn.packingnote_id").toString();

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, batchID);
            if (presortNumber > 0) {
                stmt.setInt(index++, presortNumber);
            }
            rs = stmt.executeQuery();

            PackingNote pn = null;
            while (rs.next()) {
                pn = new PackingNote(rs.getLong(1));
                pn.setNoteNumber(rs.getLong(2));
                pn.setDistributionPoint(new DistributionPoint());
                pn.getDistributionPoint().setDepartment(new Department());
                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(3)));
                rdns.add(pn);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rdns;
    }

    @Override
    public void updateDelDateAndRouteInfo(long cdnID, Date delDate, long routeID, int stopNumber, long rcID, long stopID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = "update CLIENTDELIVERYNOTE " +
                    "   set DELIVERYDATE  	= ?," +
                    "       ROUTE_ID      	= ?," +
                    "       STOPNUMBER    	= ?," +
                    "       ROUTECONTROL_ID = ?," +
                    "       STOP_ID    			= ?," +
                    "       SYSTEMUSER_ID 	= ?," +
                    "       TIMESTAMP     	= ? " +
                    " where CLIENTDELIVERYNOTE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, delDate);
            // The same rule applies here: a route, stop number, route control or stop of 0 or less
            // is written as NULL.
            if (routeID > 0) {
                stmt.setLong(idx++, routeID);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            if (stopNumber > 0) {
                stmt.setInt(idx++, stopNumber);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            if (rcID > 0) {
                stmt.setLong(idx++, rcID);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            if (stopID > 0) {
                stmt.setLong(idx++, stopID);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, cdnID);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    @Override
    public void updateClosingDate(long batch_id) throws ServerArchipelException {
        // -1 as presort number means the whole batch.
        updateClosingDate(batch_id, -1);
    }

    @Override
    public void updateClosingDate(long batch_id, long presortNumber) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            // Only open notes get a closing time, so earlier closing times are kept. The number of
            // changed notes is logged when it is above 0.
            sqlStatement = "update clientdeliverynote cdn\n" +
                    "   set cdn.closingdate = ?\n" +
                    " where cdn.batch_id = ?\n" +
                    "   and cdn.closingdate is null";

            if (presortNumber > 0) {
                sqlStatement += " and cdn.presortnumber = ?";
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, batch_id);
            if (presortNumber > 0) {
                stmt.setLong(idx++, presortNumber);
            }
            int numberOfUpdates = stmt.executeUpdate();
            if (numberOfUpdates > 0) {
                ExceptionHandlerServer.addToLogOnly("A number of " + numberOfUpdates + " client delivery notes have been updated for closing date!");
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Moves the client delivery notes of a stop to a new stop, route control, stop number and route;
     * the delivery date is also set when one is given.
     **/
    @Override
    public void updateClientDeliveryNotesForMoveStop(long cancStopID, long newStopID, RouteControl newRC, int newStopnumber, Date newDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            // All notes on cancStopID move. newRC must have a route, whose id becomes the notes'
            // route. The delivery date placeholder exists only when newDate is given, and it is
            // bound before the stop id of the WHERE clause.
            sqlStatement = "update clientdeliverynote set " +
                    "stop_id = ?, routecontrol_id = ?, stopnumber = ?, route_id = ?, " +
                    "systemuser_id = ?, timestamp = ? ";
            if (newDate != null)
                sqlStatement += ", deliverydate = ? ";
            sqlStatement += "where " +
                    "stop_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, newStopID);
            stmt.setLong(idx++, newRC.getID());
            stmt.setLong(idx++, newStopnumber);
            stmt.setLong(idx++, newRC.getRoute().getID());
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            if (newDate != null)
                stmt.setDate(idx++, newDate);
            stmt.setLong(idx++, cancStopID);
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Cancels a single stop by passing it on to the list variant.
     **/
    @Override
    public void updateClientDeliveryNotesForCancelStop(long cancStopID)
            throws ServerArchipelException {
        ArrayList stopList = new ArrayList();
        stopList.add(new Stop(cancStopID));
        updateClientDeliveryNotesForCancelStop(stopList);
    }

    @Override
    public java.util.ArrayList<ResidentialDeliveryNoteLineWeight> getClientDelNoteWeightLinesNotCompletedPN(long batchID, int presortNumber) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        java.util.ArrayList<ResidentialDeliveryNoteLineWeight> list = null;
        String sqlStatement = null;
        long statusPNProcessed = AppServer.getInstance().getStatusID("PN",
                "30", getSession().getLocale());

        try {
            // Weight counterpart of getClientDelNoteLinesNotCompletedPN, with the same eligibility
            // tests, for notes with a weighing category only. For each customer, distribution
            // point, delivery point, unit and weighing category it sums the gross and tare
            // weights, and keeps the highest decimals and the latest weighing time.
            sqlStatement = new StringBuilder("select cdn.customer_link_id, ")
                    .append("       nvl(dr.distributionpoint_id, cpp.distributionpoint_id), ")
                    .append("       nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), ")
                    .append("       cdn.processbusinessunit_id, ")
                    .append("       cdn.internalprocessingbu_id, ")
                    .append("       max(cdn.invoicebusinessunit_id), ")
                    .append("       cdn.weighingcategory_link_id, ")
                    .append("       sum(cdn.grossweight), ")
                    .append("       sum(cdn.tareweight), ")
                    .append("       max(cdn.weightdecimals), ")
                    .append("       max(cdn.weighingtimestamp) ")
                    .append("  from clientdeliverynote cdn ")
                    .append("  left outer join packingnote pn ")
                    .append("    on cdn.packingnote_id = pn.packingnote_id, ")
                    .append(" client c ")
                    .append("  left outer join(clientresident cr ")
                    .append("  join(departmentroom dr ")
                    .append("  join(distributionpoint dp1 ")
                    .append("  join department d1 ")
                    .append("    on dp1.department_id = d1.department_id) ")
                    .append("on dr.distributionpoint_id = dp1.distributionpoint_id) on cr.departmentroom_id = dr.departmentroom_id) on c.client_id = cr.client_id ")
                    .append("  left outer join(clientprivateperson cpp ")
                    .append("  join(distributionpoint dp2 ")
                    .append("  join department d2 ")
                    .append("    on dp2.department_id = d2.department_id) ")
                    .append("on cpp.distributionpoint_id = dp2.distributionpoint_id) on c.client_id = cpp.client_id ")
                    .append(" where cdn.client_link_id = c.client_id ")
                    .append("   and cdn.batch_id = ? ")
                    .append("   and (cdn.packingnote_id is null or ")
                    .append("        (cdn.packingnote_id is not null and pn.status_id <> ?)) ")
                    .append("   and cdn.weighingcategory_link_id is not null ")
                    .append("   and (nvl((select pb.closed ")
                    .append("          from presortbatch pb ")
                    .append("         where pb.batch_id = cdn.batch_id ")
                    .append("           and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y' ")
                    .append("        or nvl((select pb.rdncreated ")
                    .append("          from presortbatch pb ")
                    .append("         where pb.batch_id = cdn.batch_id ")
                    .append("           and pb.presortnumber = cdn.presortnumber), 1) = 1 ")
                    .append("        or cdn.presortnumber = ?) ")
                    .append(" group by cdn.customer_link_id, ")
                    .append("          nvl(d1.department_id, d2.department_id), ")
                    .append("          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), ")
                    .append("          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), ")
                    .append("          nvl(dp1.remarkonpackingnote, dp2.remarkonpackingnote), ")
                    .append("          nvl(dp2.remarkondeliverynote, dp2.remarkondeliverynote), ")
                    .append("          nvl(d1.occupancy, d2.occupancy), ")
                    .append("          cdn.processbusinessunit_id, ")
                    .append("          cdn.internalprocessingbu_id, ")
                    .append("          cdn.weighingcategory_link_id ")
                    .append(" order by cdn.customer_link_id, ")
                    .append("          nvl(d1.department_id, d2.department_id), ")
                    .append("          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), ")
                    .append("          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), ")
                    .append("          cdn.processbusinessunit_id, ")
                    .append("          cdn.internalprocessingbu_id, ")
                    .append("          cdn.weighingcategory_link_id").toString();

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, batchID);
            stmt.setLong(2, statusPNProcessed);
            stmt.setInt(3, presortNumber);
            rs = stmt.executeQuery();

            while (rs.next()) {
                if (list == null)
                    list = new java.util.ArrayList<ResidentialDeliveryNoteLineWeight>();
                int index = 1;
                ResidentialDeliveryNoteLineWeight rdnw = new ResidentialDeliveryNoteLineWeight();
                rdnw.setCustomer(new Customer(rs.getLong(index++)));
                rdnw.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                rdnw.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                rdnw.setProcessBU(new BusinessUnit(rs.getLong(index++)));
                // A NULL internal or invoice unit becomes a BusinessUnit with id 0 here, because
                // getLong returns 0 and wasNull is not checked.
                rdnw.setInternalBU(new BusinessUnit(rs.getLong(index++)));
                rdnw.setInvoiceBU(new BusinessUnit(rs.getLong(index++)));
                rdnw.setWeighingCategory(new WeighingCategory(rs.getLong(index++)));
                rdnw.setGrossWeight(rs.getDouble(index++));
                rdnw.setTareWeight(rs.getDouble(index++));
                rdnw.setWeightDecimals(rs.getInt(index++));
                rdnw.setWeighingtimestamp(rs.getTimestamp(index++));
                list.add(rdnw);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

	@Override
	public void updateClientDeliveryNotesForCancelStop(final ArrayList stopList)
			throws ServerArchipelException {
		// A null or empty list changes nothing.
		if (stopList == null || stopList.size() == 0)
			return;

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		String sqlStatement = null;
		try {
			// Detaches the notes of the listed stops: stop, route control and route become NULL
			// and the stop number 0. getParams makes one placeholder per stop, bound from index 3
			// after the user and the time.
			sqlStatement = new StringBuilder(
					"update clientdeliverynote set ")
					.append("stop_id = null, ").append(
							"routecontrol_id = null, ").append(
							"stopnumber = 0, ").append("route_id = null, ")
					.append("systemuser_id = ?, ").append("timestamp = ? ")
					.append("where stop_id in (").append(
							getParams(stopList.size())).append(")").toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			for (int i = 0; i < stopList.size(); i++) {
				stmt.setLong(i + 3, ((Stop) stopList.get(i)).getID());
			}
			stmt.executeUpdate();

		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {

			// release all resources !!!
			try {
				DbUtils.close(stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		} // end try-catch-finally

	}// end method 'updateClientDeliveryNotesForCancelStop'

	@Override
	public void updateClientDeliveryNotesForStopNumber(final long stopID,
			final int stopnr) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		String sqlStatement = null;
		try {
			// Sets the stop number on every note of the stop, with the current user and time.
			sqlStatement = "update clientdeliverynote "
					+ "set stopnumber = ?,"

					+ "systemuser_id = ?," + "timestamp = ? "
					+ "where stop_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, stopnr);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, stopID);

			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// release all resources !!!
			try {
				DbUtils.close(stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		} // end try-catch-finally
	}// end method 'updateClientDeliveryNotesForStopNumber'

	@Override
	public int updateClientDeliveryNotesForCustomerRouteDate(
			final long customerID, final long routeID,
			final Date deliveryDate, final long stopID,
			final long routeControlID, final int stopnr,
			final long deliveryPointID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		int result = 0;
		try {
			// Assigns stop, route control and stop number to the customer's notes delivered on the
			// date and route that have no stop yet. The delivery point comes from the client's
			// resident room distribution point or from the private person record. A delivery point
			// id other than -1 restricts the update to that point. Returns the number of updated
			// notes, or 0 after an error.
			sqlStatement = new StringBuilder("update clientdeliverynote\r\n")
					.append("   set stop_id         = ?,\r\n")
					.append("       routecontrol_id = ?,\r\n")
					.append("       stopnumber      = ?,\r\n")
					.append("       systemuser_id   = ?,\r\n")
					.append("       timestamp       = ?\r\n")
					.append(" where clientdeliverynote_id in      \r\n")
					.append("       (select cdn.clientdeliverynote_id\r\n")
					.append("          from clientdeliverynote cdn, deliverypoint delp\r\n")
					.append("         where cdn.deliverydate = ?\r\n")
					.append("           and cdn.route_id = ?\r\n")
					.append("           and nvl(cdn.stop_id, 0) = 0\r\n")
					.append("           and delp.deliverypoint_id =\r\n")
					.append("               (select dp.deliverypoint_id\r\n")
					.append("                  from clientresident    cr,\r\n")
					.append("                       departmentroom    de,\r\n")
					.append("                       department        d,\r\n")
					.append("                       distributionpoint dp\r\n")
					.append(
							"                 where cdn.client_link_id = cr.client_id\r\n")
					.append(
							"                   and cr.departmentroom_id = de.departmentroom_id\r\n")
					.append(
							"                   and de.department_id = d.department_id\r\n")
					.append(
							"                   and de.distributionpoint_id = dp.distributionpoint_id\r\n")
					.append(
							"\t\t\t\t\t\t\t\t\t\tand cdn.customer_link_id = ?\r\n")
					.append("                union \r\n")
					.append(
							"                select cp.deliverypoint_id\r\n")
					.append(
							"                  from clientprivateperson cp\r\n")
					.append(
							"                 where cdn.client_link_id = cp.client_id\r\n")
					.append(
							"\t\t\t\t\t\t\t\t\t\tand cdn.customer_link_id = ?)\r\n")

					.append(deliveryPointID != -1 ? "and delp.deliverypoint_id = ?)"
							: ")").toString();
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;

			stmt.setLong(idx++, stopID);
			stmt.setLong(idx++, routeControlID);
			stmt.setInt(idx++, stopnr);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setDate(idx++, deliveryDate);
			stmt.setLong(idx++, routeID);
			// The customer id is bound twice, once per branch of the union.
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, customerID);
			if(deliveryPointID!=-1){
				stmt.setLong(idx++, deliveryPointID);
			}
			result = stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// release all resources !!!
			DbUtils.close(stmt);
		} // end try-catch-finally
		return result;
	}// end method 'updateClientDeliveryNotesForCustomerRouteDate'

	@Override
	public ArrayList<ClientDeliveryNote> getNotAssignedCDNs(final RouteControl rc)
			throws ServerArchipelException {
		final ArrayList<ClientDeliveryNote>  allCDNs = new ArrayList<ClientDeliveryNote>();
		// currentBU holds the plant id of the session's business unit, which is compared with
		// BU.PLANT_ID.
		final long currentBU = getSession().getCurrentBusinessUnit().getPlant().getID();
		final long rcID = rc.getID();
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		final boolean hasRESIDENTDELNOTE = AppServer.getInstance()
		.hasModule("RESIDENTDELNOTE");
		try {
			// Lists notes without a route control whose customer has a stop on rc with status 0 or
			// 3, and whose delivery point matches the stop's or whose stop has none. Two branches
			// are joined by UNION ALL. Residents reach the delivery point through room, department
			// and distribution point, and private persons directly, so a client present in both
			// appears twice. Only notes processed in the session's plant and not invoiced, on the
			// note or on its lines, are listed.
			sqlStatement = "select DISTINCT CDN.CLIENTDELIVERYNOTE_ID,\n"
					+ "                CDN.CLIENTDELIVERYNOTENUMBER,\n"
					+ "                CDN.DELIVERYDATE,\n"
					+ "                c.CUSTOMER_ID,\n"
					+ "                c.CUSTOMERNUMBER,\n"
					+ "                cl.client_id,\n"
					+ "                cl.clientnumber,\n"
					+ "                dp.deliverypoint_id ";
			if (hasRESIDENTDELNOTE) {
				sqlStatement += ",cdn.packingnote_id, pn.notenumber";				
			}
			sqlStatement += "  from Clientdeliverynote CDN \n";
			if (hasRESIDENTDELNOTE) {
				sqlStatement += " left OUTER JOIN packingnote pn ON cdn.packingnote_id = pn.packingnote_id ";
			}
			// (STATUS - 0) * (STATUS - 3) = 0 holds only for status 0 or 3. Example: 3 gives 3 * 0
			// = 0, while 1 gives 1 * -2 = -2.
			sqlStatement += "       ,STOP,\n"
					+ "       Client             cl,\n"
					+ "       clientresident     cr,\n"
					+ "       departmentroom     de,\n"
					+ "       department         d,\n"
					+ "       distributionpoint  dp,\n"
					+ "       CUSTOMER           c,\n"
					+ "       BUSINESSUNIT       BU\n"
					+ " where cdn.customer_link_id = c.customer_id\n"
					+ "   and cdn.client_link_id = cl.client_id\n"
					+ "   and cl.client_id = cr.client_id\n"
					+ "   and cr.departmentroom_id = de.departmentroom_id\n"
					+ "   and de.department_id = d.department_id\n"
					+ "   and de.distributionpoint_id = dp.distributionpoint_id\n"
					+ "   and d.customer_id = c.customer_id\n"
					+ "   AND STOP.ROUTECONTROL_ID = ?\n"
					+ "   AND STOP.CUSTOMER_LINK_ID = c.CUSTOMER_ID\n"
					+ "   AND nvl(CDN.ROUTECONTROL_ID, 0) = 0\n"
					+ "   and ((STOP.STATUS - 0) * (STOP.STATUS - 3) = 0)\n"
					+ "   AND (DP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID OR\n"
					+ "       nvl(STOP.DELIVERYPOINT_ID, 0) = 0)\n"
					+ "   AND CDN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n"
					+ "   AND BU.PLANT_ID = ?\n"
					+ "   AND cdn.invoiceline_id IS null "
					+ "   AND NOT EXISTS (SELECT 1 FROM clientdeliverynoteline cdl WHERE cdl.clientdeliverinote_id=cdn.clientdeliverynote_id AND cdl.invoiceline_id IS NOT null)";
			// With the module, notes on a packing note of status code "30" are left out; notes
			// without a packing note stay in.
			if(hasRESIDENTDELNOTE){
				sqlStatement += " AND (pn.packingnote_id IS null OR pn.status_id NOT IN (SELECT s.status_id FROM status s WHERE s.statustype = 'PN' AND s.code = ?)) ";
			}
			sqlStatement += "union all\n"
					+ "select DISTINCT CDN.CLIENTDELIVERYNOTE_ID,\n"
					+ "                CDN.CLIENTDELIVERYNOTENUMBER,\n"
					+ "                CDN.DELIVERYDATE,\n"
					+ "                c.CUSTOMER_ID,\n"
					+ "                c.CUSTOMERNUMBER,\n"
					+ "                cl.client_id\n"
					+ ",                cl.clientnumber,\n"
					+ "                dp.deliverypoint_id ";
			if (hasRESIDENTDELNOTE) {
				sqlStatement += ",cdn.packingnote_id, pn.notenumber";				
			}
			sqlStatement += "  from Clientdeliverynote  CDN \n";
			if (hasRESIDENTDELNOTE) {
				sqlStatement += " LEFT OUTER JOIN packingnote pn ON cdn.packingnote_id = pn.packingnote_id ";
			}
			sqlStatement += "       ,STOP,\n"
					+ "       client              cl,\n"
					+ "       clientprivateperson cp,\n"
					+ "       CUSTOMER            c,\n"
					+ "       deliverypoint       dp,\n"
					+ "       BUSINESSUNIT        BU\n"
					+ " where cdn.customer_link_id = c.customer_id\n"
					+ "   and cdn.client_link_id = cl.client_id\n"
					+ "   and cl.client_id = cp.client_id\n"
					+ "   and cp.deliverypoint_id = dp.deliverypoint_id\n"
					+ "   AND STOP.ROUTECONTROL_ID = ?\n"
					+ "   AND STOP.CUSTOMER_LINK_ID = c.CUSTOMER_ID\n"
					+ "   AND nvl(CDN.ROUTECONTROL_ID, 0) = 0\n"
					+ "   and ((STOP.STATUS - 0) * (STOP.STATUS - 3) = 0)\n"
					+ "   AND (DP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID OR\n"
					+ "       nvl(STOP.DELIVERYPOINT_ID, 0) = 0)\n"
					+ "   AND CDN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n"
					+ "   AND BU.PLANT_ID = ?    AND cdn.invoiceline_id IS null    AND NOT EXISTS (SELECT 1 FROM clientdeliverynoteline cdl WHERE cdl.clientdeliverinote_id=cdn.clientdeliverynote_id AND cdl.invoiceline_id IS NOT null)";
			if(hasRESIDENTDELNOTE){
				sqlStatement += " AND (pn.packingnote_id IS null OR pn.status_id NOT IN (SELECT s.status_id FROM status s WHERE s.statustype = 'PN' AND s.code = ?))";			
			}
			stmt = con.prepareStatement(sqlStatement);
			// The binds repeat for each branch: route control, plant and, with the module, the
			// status code.
			int index = 1;
			stmt.setLong(index++, rcID);
			stmt.setLong(index++, currentBU);
			if (hasRESIDENTDELNOTE) {
				stmt
						.setString(index++, "30");
			}
			stmt.setLong(index++, rcID);
			stmt.setLong(index++, currentBU);
			if (hasRESIDENTDELNOTE) {
				stmt
						.setString(index++, "30");
			}
			rs = stmt.executeQuery();
			ClientDeliveryNote cdn = null;
			while (rs.next()) {
				int idx = 1;
				cdn = new ClientDeliveryNote(rs.getLong(idx++));
				cdn.setNoteNumber(rs.getLong(idx++));
				cdn.setDeliveryDate(rs.getDate(idx++));
				final Customer cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cdn.setCustomer(cust);
				final Client client = new Client(rs.getLong(idx++));
				client.setClientNumber(rs.getLong(idx++));
				cdn.setClient(client);
				final DeliveryPoint dp = new DeliveryPoint(rs.getLong(idx++));
				cdn.setDeliveryPoint(dp);
				if(hasRESIDENTDELNOTE){
					PackingNote pn = new PackingNote(rs.getLong(idx++));
					pn.setNoteNumber(rs.getLong(idx++));
					// When the outer join finds no packing note, getLong gives 0 for both id and
					// number, so a packing note is attached only when its number is above 0.
					if(pn.getNoteNumber() >0){
						cdn.setPackingNote(pn);
					}
				}
				allCDNs.add(cdn);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// release all resources !!!
			DbUtils.close(rs, stmt);
		}
		return allCDNs;
	}

	@Override
	public void linkCNDToRC(RouteControl rc, ClientDeliveryNote cdn, Stop stop)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			// Links one note to the route control and stop, copies the stop number and route, and
			// sets the delivery date to the route control's driving date.
			sqlStatement = "UPDATE clientdeliverynote cdn SET cdn.routecontrol_id = ?, cdn.stop_id = ?, cdn.stopnumber = ?, cdn.route_id = ?, cdn.deliverydate = ? WHERE cdn.clientdeliverynote_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, rc.getID());
			stmt.setLong(idx++, stop.getID());
			stmt.setLong(idx++, stop.getStopNumber());
			stmt.setLong(idx++, rc.getRoute().getID());
			stmt.setDate(idx++, rc.getDrivingDate());
			stmt.setLong(idx++, cdn.getID());
			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// release all resources !!!
			try {
				DbUtils.close(stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		} // end try-catch-finally

	}
	
	@Override
	public void updateAllCDNsBelongingToPN(final Stop stop, final long pn_id)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		String sqlStatement = null;
		try {
			// Does the same for every note of the packing note, taking route control, route and
			// driving date from the stop.
			sqlStatement = "UPDATE clientdeliverynote cdn SET cdn.routecontrol_id = ?, cdn.stop_id = ?, cdn.stopnumber = ?, cdn.route_id = ?, cdn.deliverydate = ? WHERE cdn.packingnote_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, stop.getRouteControl().getID());
			stmt.setLong(idx++, stop.getID());
			stmt.setLong(idx++, stop.getStopNumber());
			stmt.setLong(idx++, stop.getRouteControl().getRoute().getID());
			stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());
			stmt.setLong(idx++, pn_id);
			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// release all resources !!!
			try {
				DbUtils.close(stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		} // end try-catch-finally
	}// end method 'updateAllCDNsBelongingToPN'
	
	@Override
	public boolean existMultipleDeliveryDatesInBatch(final long batchID)
			throws ServerArchipelException{

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// COUNT DISTINCT ignores NULL dates. More than one distinct date gives true; an error
			// gives false.
			final String sqlStatement = "select count(distinct DELIVERYDATE) " +
					"  from CLIENTDELIVERYNOTE " +
					" where BATCH_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);
			rs = stmt.executeQuery();
			if (rs.next()){
				return (rs.getInt(1) > 1);
			}
			return false;
			
		} catch (Exception ex1) {
			ExceptionHandlerServer.handle(ex1);
			return false;
		} finally {
			// release all resources !!!
			DbUtils.close(rs, stmt);
		} // end try-catch-finally
	}// end method 'existMultipleDeliveryDatesInBatch'
	
	@Override
	public List<String> getPackingNoteStatusForClientDelNotesInBatch(final long batchID)
			throws ServerArchipelException{

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<String> result = new ArrayList<String>();
		
		try {
			// One status code per note that has a packing note, with duplicates kept; notes
			// without a packing note add nothing.
			final String sqlStatement = "select S.CODE " +
					"  from CLIENTDELIVERYNOTE CDN, PACKINGNOTE PN, STATUS S " +
					" where CDN.BATCH_ID = ? " +
					"   and CDN.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " +
					"   and PN.STATUS_ID = S.STATUS_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);
			rs = stmt.executeQuery();
			while(rs.next()){
				result.add(rs.getString(1));
			}
			return result;
			
		} catch (Exception ex1) {
			ExceptionHandlerServer.handle(ex1);
			return result;
		} finally {
			// release all resources !!!
			DbUtils.close(rs, stmt);
		} // end try-catch-finally
	}// end method 'getPackingNoteStatusForClientDelNotesInBatch'

	@Override
	public void batchUpdateClientDeliveryNotesForCustomerRouteDate(ArrayList<Stop> stops) throws ServerArchipelException {
		if (stops != null && !stops.isEmpty()) {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			int count = 0;
			// The statements are sent every 100 stops and the rest at the end. Example: 250 stops
			// are sent at 100, at 200 and then the last 50.
			int batchSize = 100;
			// Same update as updateClientDeliveryNotesForCustomerRouteDate, but the delivery point
			// test has a fixed number of placeholders, so one prepared statement serves every
			// stop.
			String sql = "update clientdeliverynote\r\n"
					+ "   set stop_id         = ?,\r\n"
					+ "       routecontrol_id = ?,\r\n"
					+ "       stopnumber      = ?,\r\n"
					+ "       systemuser_id   = ?,\r\n"
					+ "       timestamp       = ?\r\n"
					+ " where clientdeliverynote_id in      \r\n"
					+ "       (select cdn.clientdeliverynote_id\r\n"
					+ "          from clientdeliverynote cdn, deliverypoint delp\r\n"
					+ "         where cdn.deliverydate = ?\r\n"
					+ "           and cdn.route_id = ?\r\n"
					+ "           and nvl(cdn.stop_id, 0) = 0\r\n"
					+ "           and delp.deliverypoint_id =\r\n"
					+ "               (select dp.deliverypoint_id\r\n"
					+ "                  from clientresident    cr,\r\n"
					+ "                       departmentroom    de,\r\n"
					+ "                       department        d,\r\n"
					+ "                       distributionpoint dp\r\n"
					+ "                 where cdn.client_link_id = cr.client_id\r\n"
					+ "                   and cr.departmentroom_id = de.departmentroom_id\r\n"
					+ "                   and de.department_id = d.department_id\r\n"
					+ "                   and de.distributionpoint_id = dp.distributionpoint_id\r\n"
					+ "\t\t\t\t\t\t\t\t\t\tand cdn.customer_link_id = ?\r\n"
					+ "                union \r\n"
					+ "                select cp.deliverypoint_id\r\n"
					+ "                  from clientprivateperson cp\r\n"
					+ "                 where cdn.client_link_id = cp.client_id\r\n"
					+ "\t\t\t\t\t\t\t\t\t\tand cdn.customer_link_id = ?)\r\n"
					+ " and (delp.deliverypoint_id = ? OR 1 = ?) )";

			try {
				stmt = con.prepareStatement(sql);

				for (Stop stop : stops) {
					// A stop without a route stop or delivery point gets -1.
					long deliveryPointID = (stop.getRouteStop() != null && stop.getRouteStop().getDeliveryPoint() != null) ? stop.getRouteStop().getDeliveryPoint().getID() : -1;

					int idx = 1;
					stmt.setLong(idx++, stop.getID());
					stmt.setLong(idx++, stop.getRouteControl().getID());
					stmt.setInt(idx++, stop.getStopNumber());
					stmt.setLong(idx++, this.getSession().getSysUserProfile().getID());
					stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
					stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());
					// The route is taken from the stop's route stop.
					stmt.setLong(idx++, stop.getRouteStop().getRoute().getID());

					stmt.setLong(idx++, stop.getCustomer().getID());
					stmt.setLong(idx++, stop.getCustomer().getID());

					stmt.setLong(idx++, deliveryPointID);
					// "1 = 1" drops the delivery point filter when the stop has no delivery point
					if (deliveryPointID > 0)
						stmt.setLong(idx++, 2L);
					else
						stmt.setLong(idx++, 1L);

					stmt.addBatch();
					count++;
					if (count % batchSize == 0) {
						stmt.executeBatch();

					}
				}
				stmt.executeBatch();
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(stmt);
			}
		}
	}

	@Override
	public ClientDeliveryNote getClientDelNoteForResidentialItem(long uniqueResidentialItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ClientDeliveryNote cdn = null;
		try {
			// Finds the open note on which the item was scanned in and not yet scanned out. Rows
			// come newest in-scan first, and only the first is read.
			String sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID, CDN.NAME, CDN.CLIENTDELIVERYNOTENUMBER, CDN.CLIENT_LINK_ID\n" + "  from CLIENTDELNOTELINESCAN CDLS,\n"
					+ "       CLIENTDELIVERYNOTELINE    CDL,\n" + "       CLIENTDELIVERYNOTE    CDN\n" + " where CDLS.UNIQUERESIDENTIALITEM_LINK_ID = ?\n" + "   and CDLS.OUTSCANCLIENTDELNOTELINE_ID is null\n"
					+ "   and CDL.CLIENTDELIVERYNOTELINE_ID = CDLS.INSCANCLIENTDELNOTELINE_ID\n" + "   and CDN.CLIENTDELIVERYNOTE_ID = CDL.CLIENTDELIVERINOTE_ID\n" + "   and CDN.CLOSINGDATE is null\n"
					+ "\torder by CDLS.INSCANTIMESTAMP desc ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, uniqueResidentialItemID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				cdn = new ClientDeliveryNote(rs.getLong(idx++));
				cdn.setName(rs.getString(idx++));
				cdn.setNoteNumber(rs.getLong(idx++));
				cdn.setClient(new Client(rs.getLong(idx)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return cdn;
	}

	@Override
	public ClientDeliveryNote getClientDelNoteForURI(long uniqueResidentialItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ClientDeliveryNote cdn = null;
		try {

			// The inner query sorts the item's out-scans newest first, and rownum = 1 on the outer
			// query keeps that first row, whether its note is open or closed.
			String sqlStatement =
					  "select * from (\r\n" 
					+ "select CDN.CLIENTDELIVERYNOTE_ID,\r\n" 
					+ "       CDN.NAME,\r\n"
					+ "       CDN.CLIENTDELIVERYNOTENUMBER,\r\n"
					+ "       CDN.CLIENT_LINK_ID,\r\n"
					+ "       CDN.CLOSINGDATE\r\n"
					+ "  from CLIENTDELNOTELINESCAN  CDLS,\r\n"
					+ "       CLIENTDELIVERYNOTELINE CDL,\r\n"
					+ "       CLIENTDELIVERYNOTE     CDN\r\n"
					+ " where CDLS.UNIQUERESIDENTIALITEM_LINK_ID = ?\r\n"
					+ "   and CDL.CLIENTDELIVERYNOTELINE_ID = CDLS.OUTSCANCLIENTDELNOTELINE_ID\r\n"
					+ "   and CDN.CLIENTDELIVERYNOTE_ID = CDL.CLIENTDELIVERINOTE_ID\r\n"
					+ " order by CDLS.OUTSCANTIMESTAMP desc) x\r\n"
					+ " where rownum =1 ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, uniqueResidentialItemID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				cdn = new ClientDeliveryNote(rs.getLong(idx++));
				cdn.setName(rs.getString(idx++));
				cdn.setNoteNumber(rs.getLong(idx++));
				cdn.setClient(new Client(rs.getLong(idx++)));
				cdn.setClosingDate(rs.getTimestamp(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return cdn;
	}

	@Override
	public ArrayList<ProductCountsDTO> getProductCountsForCDNList(ArrayList<Long> cdnIDlist, long langID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductCountsDTO> list = new ArrayList<ProductCountsDTO>();

		try {
			// For the listed notes, counts the items scanned in but not yet out, per sort address,
			// product and finishing method, leaving out items whose stay has number 40 or 50. The
			// description falls back to the product code.
			String sqlStatement ="select SORTAD.SORTADDRESS,\r\n"
					+ "       P.CODE as PRODUCTCODE,\r\n"
					+ "       NVL(PD.DESCRIPTION,P.CODE) DESCRIPTION, \r\n"
					+ "       count(CDS.CLIENTDELNOTELINESCAN_ID) as MISSINGSCANS, \r\n"
					+ "\t\t\t\tSORTAD.FINISHINGMETHOD_ID \r\n"
				+ "  from CLIENTDELIVERYNOTE CDN\r\n"
				+ "  join CLIENTDELIVERYNOTELINE CDL\r\n"
				+ "    on CDL.CLIENTDELIVERINOTE_ID = CDN.CLIENTDELIVERYNOTE_ID\r\n"
				+ "  join CLIENTDELNOTELINESCAN CDS\r\n"
				+ "    on CDS.INSCANCLIENTDELNOTELINE_ID = CDL.CLIENTDELIVERYNOTELINE_ID\r\n"
				+ "   and CDS.OUTSCANCLIENTDELNOTELINE_ID is null\r\n"
				+ "  join PRODUCT P\r\n"
				+ "    on P.PRODUCT_ID = CDL.PRODUCT_LINK_ID\r\n"
				+ "  left outer join PRODUCT_DESC PD\r\n"
				+ "    on PD.PRODUCT_ID = CDL.PRODUCT_LINK_ID\r\n"
				+ "   and PD.LANGUAGE_ID = ? \r\n"
				+ "  join UNIQUERESIDENTIALITEM URI\r\n"
				+ "    on URI.UNIQUERESIDENTIALITEM_ID = CDS.UNIQUERESIDENTIALITEM_LINK_ID\r\n"
				+ "  join STAY S\r\n"
				+ "    on S.STAY_ID = URI.STAY_ID\r\n"
				+ "   and S.STAYNR <> 40\r\n"
				+ "   and S.STAYNR <> 50\r\n"
				+ "  join SORTADDRESSPERFINISHINGMETH SORTAD\r\n"
				+ "    on SORTAD.FINISHINGMETHOD_ID = CDL.FINISHINGMETHOD_ID and SORTAD.SORTADDRESS is not null \r\n"
				+ " where CDN.CLIENTDELIVERYNOTE_ID in " + ABSUtil.addMarksInSQLStatement(cdnIDlist.size()) + " group by SORTAD.SORTADDRESS, P.CODE, PD.DESCRIPTION, SORTAD.FINISHINGMETHOD_ID \r\n"
				+ "order by 1,2";
							
			stmt = con.prepareStatement(sqlStatement);
			// The language id is the first placeholder, so the note ids start at 2.
			stmt.setLong(1, langID);
			int idx = 2;
			if (cdnIDlist != null && cdnIDlist.size() > 0) {
				for (Long noteID : cdnIDlist) {
					stmt.setLong(idx++, noteID);
				}
			}

			rs = stmt.executeQuery();

		
			while (rs.next()) {
				idx = 1;
				ProductCountsDTO po = new ProductCountsDTO();
				po.setSortAddress(rs.getString(idx++));
				po.setCode(rs.getString(idx++));
				po.setDescription(rs.getString(idx++));
				po.setCounts(rs.getInt(idx++));
				po.setFinishingMethodID(rs.getLong(idx++));
				list.add(po);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public int getResidentialInscansForCDNList(ArrayList<Long> templist) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int residentialsCount = 0;

		try {
			// Counts in-scans on the listed notes that have no out-scan yet or were scanned out
			// onto the first note of the list.
			String sqlStatement ="select count(CDS.CLIENTDELNOTELINESCAN_ID)\r\n"
				+ "  from CLIENTDELIVERYNOTE     CDN,\r\n"
				+ "       CLIENTDELIVERYNOTELINE CDL,\r\n"
				+ "       CLIENTDELNOTELINESCAN  CDS\r\n"
				+ "  left outer join CLIENTDELIVERYNOTELINE CDLOUT\r\n"
				+ "    on CDLOUT.CLIENTDELIVERYNOTELINE_ID = CDS.OUTSCANCLIENTDELNOTELINE_ID\r\n"
				+ " where CDN.CLIENTDELIVERYNOTE_ID in " + ABSUtil.addMarksInSQLStatement(templist.size())
				+ "   and CDL.CLIENTDELIVERINOTE_ID = CDN.CLIENTDELIVERYNOTE_ID\r\n"
				+ "   and CDS.INSCANCLIENTDELNOTELINE_ID = CDL.CLIENTDELIVERYNOTELINE_ID\r\n"
				+ "   and ((CDS.OUTSCANCLIENTDELNOTELINE_ID is null) or\r\n"
				+ "       (CDLOUT.CLIENTDELIVERINOTE_ID = ?))\r\n";
							
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			if (templist != null && templist.size() > 0) {
			for (Long noteID : templist)
				stmt.setLong(idx++, noteID);
			}
			// The first id is bound again for the out-scan test, after the IN list. Example: a
			// list [A, B] binds A, B and then A.
			stmt.setLong(idx++,templist.get(0));
			rs = stmt.executeQuery();

			if (rs.next()) {
				residentialsCount = rs.getInt(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return residentialsCount;
	}
}
