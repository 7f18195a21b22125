/*
 * Maps reason codes between the REASONCODE table and ReasonCode objects, with descriptions per
 * language kept in REASONCODE_DESC through the injected description helper. The constructor builds
 * the insert, update, load and delete statements from one column list. fill and createOrStore read
 * and bind those columns in that same order, so all three must change together. Lookups either run
 * the generic selection criteria and then load every language's description per row, or go through
 * query, which fetches the session-language description in the same select. Special-purpose codes
 * are found by a Y flag column through flagged and flaggedID.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the reason codes (table REASONCODE, descriptions in REASONCODE_DESC).
 * The special reason codes (lost items, labeling, shuttle import, ...) are marked by a Y flag
 * column of their own; the first active code carrying the flag is the one used.
 */
@Repository
public class PDReasonCode extends PersistenceDelegate<ReasonCode> implements IPDReasonCode {

	/**
	 * The 24 columns in the order fill reads them and createOrStore binds them; Y/N columns are
	 * stored as strings and the others as numbers. Adding a column means changing this list, the
	 * getParams(24) count, fill and createOrStore together.
	 */
	private static final String COLUMNS = "REASONCODE_ID, CODE, INVENTORYTRIGGER, CHARGERESIDUALVALUE, CHARGERESTOCKINGFEE, "
		+ "CHARGERESIDUALINSURANCE, CUSTOMERUNDELIVERED, GARMENTREASON, INVOICEADJUSTMENT, LINENREASON, AFFECTCURRENTINVOICE, "
		+ "CANCELINVOICE, AFFECTNEXTINVOICE, SAMPLEISSUE, EXCLUDESCRUTINYCHECK, REASONFORMAINORDER, FIRSTISSUE, "
		+ "BYPASSINSURANCEONRA, EXCLUDEEXCESSCHARGE, INVOICECATEGORY, SPECIALSIZECHARGE, ALLOWPREPCHARGES, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Prefixes each column with the alias rc, e.g. "REASONCODE_ID, CODE" becomes
	 * "rc.REASONCODE_ID, rc.CODE"; the first column gets its prefix from the literal, the others
	 * from the replace.
	 */
	private static final String FIELDS = "rc." + COLUMNS.replace(", ", ", rc.");

	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDReasonCode(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		TABLENAME = "REASONCODE";
		TABLENAME_ID = "REASONCODE_ID";
		// One placeholder per column with the id first, matching the create branch of
		// createOrStore.
		CREATE = "insert into REASONCODE (" + COLUMNS + ") values (" + getParams(24) + ")";
		// Drops the id column and turns each remaining comma into " = ?,", so "CODE,
		// INVENTORYTRIGGER" becomes "CODE = ?, INVENTORYTRIGGER = ?". The 23 values are followed
		// by the id as parameter 24, which is the order createOrStore uses when storing.
		STORE = "update REASONCODE set " + COLUMNS.substring("REASONCODE_ID, ".length()).replace(",", " = ?,") + " = ? where REASONCODE_ID = ?";
		LOAD = "select " + FIELDS + " from REASONCODE rc where rc.REASONCODE_ID = ?";
		REMOVE = "delete from REASONCODE where REASONCODE_ID = ?";
	}

	@PostConstruct
	public void initialize() {
		// The descriptions loaded by loadDetails and stored by createOrStore go through this
		// helper, so it has to be pointed at REASONCODE_DESC before either runs.
		pdDescriptionObject.initialize("REASONCODE_DESC");
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Translates a selection-criteria property into an aliased column; every name is matched
		// ignoring case except id. Some mapped columns, such as ACTIVE or EXPORTTORA, are not in
		// COLUMNS, so they can filter rows but are never loaded. An unknown name throws
		// IllegalArgumentException.
		if (property.equalsIgnoreCase("REASONCODE_ID") || property.equals("id")) {
			return "rc.REASONCODE_ID";
		}
		if (property.equalsIgnoreCase("code")) {
			return "rc.CODE";
		}
		if (property.equalsIgnoreCase("inventoryTrigger")) {
			return "rc.INVENTORYTRIGGER";
		}
		if (property.equalsIgnoreCase("excludeExcessCharge")) {
			return "rc.EXCLUDEEXCESSCHARGE";
		}
		if (property.equalsIgnoreCase("invoiceAdjustment")) {
			return "rc.INVOICEADJUSTMENT";
		}
		if (property.equalsIgnoreCase("invoiceCategory")) {
			return "rc.INVOICECATEGORY";
		}
		if (property.equalsIgnoreCase("garmentReason")) {
			return "rc.GARMENTREASON";
		}
		if (property.equalsIgnoreCase("linenReason")) {
			return "rc.LINENREASON";
		}
		if (property.equalsIgnoreCase("customerUndelivered")) {
			return "rc.CUSTOMERUNDELIVERED";
		}
		if (property.equalsIgnoreCase("processLostItems")) {
			return "rc.PROCESSLOSTITEMS";
		}
		if (property.equalsIgnoreCase("phaseInOutProducts")) {
			return "rc.PHASEINOUTPRODUCTS";
		}
		if (property.equalsIgnoreCase("active")) {
			return "rc.ACTIVE";
		}
		// the reasons sent to the hand-helds of the route assistant (Y/N)
		if (property.equalsIgnoreCase("exportToHandHeld")) {
			return "rc.EXPORTTOHANDHELD";
		}
		if (property.equalsIgnoreCase("exportToRA")) {
			return "rc.EXPORTTORA";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDReasonCode");
	}

	/**
	 * Null or any value other than Y reads as false.
	 */
	private static boolean yes(String flag) {
		return "Y".equals(flag);
	}

	private static String yn(boolean flag) {
		return flag ? "Y" : "N";
	}

	/**
	 * Reads the 24 COLUMNS starting at index and returns the index after the last one, e.g. 1
	 * gives 25, which is where query finds the description column.
	 */
	private static int fill(ResultSet rs, ReasonCode rc, int index) throws SQLException {
		rc.setID(rs.getLong(index++));
		rc.setCode(rs.getString(index++));
		rc.setInventoryTrigger(rs.getInt(index++));
		rc.setChargeResidualValue(yes(rs.getString(index++)));
		rc.setChargeRestockingFee(yes(rs.getString(index++)));
		rc.setChargeResidualInsurance(rs.getInt(index++));
		rc.setCustomerUndelivered(yes(rs.getString(index++)));
		rc.setGarmentReason(yes(rs.getString(index++)));
		rc.setInvoiceAdjustment(rs.getInt(index++));
		rc.setLinenReason(yes(rs.getString(index++)));
		rc.setAffectCurrentInvoice(yes(rs.getString(index++)));
		rc.setCancelInvoice(rs.getInt(index++));
		rc.setAffectNextInvoice(yes(rs.getString(index++)));
		rc.setSampleIssue(yes(rs.getString(index++)));
		rc.setExcludeScrutinyCheck(yes(rs.getString(index++)));
		rc.setReasonForMainOrder(yes(rs.getString(index++)));
		rc.setFirstIssue(yes(rs.getString(index++)));
		rc.setBypassInsuranceOnRA(yes(rs.getString(index++)));
		rc.setExcludeExcessCharge(yes(rs.getString(index++)));
		rc.setInvoiceCategory(rs.getInt(index++));
		rc.setSpecialSizeCharge(yes(rs.getString(index++)));
		rc.setAllowPrepCharges(yes(rs.getString(index++)));
		rc.setSystemUserID(rs.getLong(index++));
		rc.setTimestamp(rs.getTimestamp(index++));
		return index;
	}

	/**
	 * Reason codes of the select (FIELDS first, then the description in the session language);
	 * the binding values follow the language.
	 */
	private ArrayList<ReasonCode> query(String from, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ReasonCode> al = new ArrayList<ReasonCode>();
		try {
			// The description subselect sits in the select list ahead of the from clause, so the
			// language id is parameter 1 and the values for the caller's from clause start at 2.
			stmt = con.prepareStatement("select " + FIELDS + ", " + getCFsDescriptionSubSelect("rc.REASONCODE_ID", "REASONCODE") + " " + from);
			stmt.setLong(1, AppServer.getCurrentSession().getCurrentLanguage().getID());
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 2, values[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ReasonCode rc = new ReasonCode();
				int index = fill(rs, rc, 1);
				String description = rs.getString(index);
				// Without a description in the session language, the code is used instead.
				rc.setDescription(description != null ? description : rc.getCode());
				al.add(rc);
			}
		} catch (Exception e) {
			// If the handler returns, the reason codes read before the failure are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * The first active reason code whose flag column is Y, null when none.
	 */
	private ReasonCode flagged(String flagColumn) throws ServerArchipelException {
		// The column name is placed in the SQL text rather than bound, so only a column name may
		// be passed. Ordering by CODE makes the first match the one with the lowest code.
		ArrayList<ReasonCode> al = query("from REASONCODE rc where rc." + flagColumn + " = 'Y' and rc.ACTIVE = 'Y' order by rc.CODE");
		return al.isEmpty() ? null : al.get(0);
	}

	private long flaggedID(String flagColumn) throws ServerArchipelException {
		ReasonCode rc = flagged(flagColumn);
		// -1 signals that no active code carries the flag.
		return rc == null ? -1L : rc.getID();
	}

	@Override
	public ArrayList<ReasonCode> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ReasonCode> al = new ArrayList<ReasonCode>();
		try {
			// 0=0 lets the optional criteria be appended with "and"; variables are bound only when
			// criteria exist.
			String sql = "select " + FIELDS + " from REASONCODE rc where 0=0 ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sql = sql + " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sql + " order by rc.CODE");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ReasonCode rc = new ReasonCode();
				fill(rs, rc, 1);
				al.add(rc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Descriptions are loaded after the result set and statement are closed, with one
		// description load per reason code.
		for (ReasonCode rc : al) {
			loadDetails(rc);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ReasonCode rc) throws Exception {
		stmt.setLong(1, rc.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row for the id is reported as NO_DATA_FOUND.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			fill(rs, rc, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Loads the descriptions of all languages; the one of the session language becomes the
	 * description of the reason code.
	 */
	@Override
	public void loadDetails(ReasonCode rc) throws ServerArchipelException {
		try {
			rc.setAllDescriptions(pdDescriptionObject.loadDescriptions(rc.getID()));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		obvatia.bl.DescriptionObject description = rc.getDescription(AppServer.getCurrentSession().getCurrentLanguage());
		// Falls back to the code when the session language has no description object or it holds
		// no text.
		rc.setDescription(description != null && description.getDescription() != null ? description.getDescription() : rc.getCode());
	}

	private long createOrStore(PreparedStatement stmt, ReasonCode rc, long sysUserID, boolean create) throws Exception {
		// Create binds the new id as parameter 1 and the other 23 columns from 2. Store binds the
		// 23 columns from 1 and the id as 24 for the where clause. The method returns the new id
		// on create and 0 on store.
		int index = 1;
		long id = 0;
		if (create) {
			id = getTableNextID(Transaction.getConnection(), "REASONCODE");
			rc.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setString(index++, rc.getCode());
		stmt.setInt(index++, rc.getInventoryTrigger());
		stmt.setString(index++, yn(rc.isChargeResidualValue()));
		stmt.setString(index++, yn(rc.isChargeRestockingFee()));
		stmt.setInt(index++, rc.getChargeResidualInsurance());
		stmt.setString(index++, yn(rc.isCustomerUndelivered()));
		stmt.setString(index++, yn(rc.isGarmentReason()));
		stmt.setInt(index++, rc.getInvoiceAdjustment());
		stmt.setString(index++, yn(rc.isLinenReason()));
		stmt.setString(index++, yn(rc.isAffectCurrentInvoice()));
		stmt.setInt(index++, rc.getCancelInvoice());
		stmt.setString(index++, yn(rc.isAffectNextInvoice()));
		stmt.setString(index++, yn(rc.isSampleIssue()));
		stmt.setString(index++, yn(rc.isExcludeScrutinyCheck()));
		stmt.setString(index++, yn(rc.isReasonForMainOrder()));
		stmt.setString(index++, yn(rc.isFirstIssue()));
		stmt.setString(index++, yn(rc.isBypassInsuranceOnRA()));
		stmt.setString(index++, yn(rc.isExcludeExcessCharge()));
		stmt.setInt(index++, rc.getInvoiceCategory());
		stmt.setString(index++, yn(rc.isSpecialSizeCharge()));
		stmt.setString(index++, yn(rc.isAllowPrepCharges()));
		stmt.setLong(index++, sysUserID);
		// The same time is written to the row and, once the statement has run, to the object.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!create) {
			stmt.setLong(index++, rc.getID());
		}
		// Only an update that matches no row is an error; the insert's row count is not checked.
		if (stmt.executeUpdate() == 0 && !create) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		rc.setTimestamp(now);
		// Descriptions are written after the row on both create and store.
		pdDescriptionObject.storeDescriptions(rc.getID(), sysUserID, rc.getAllDescriptions());
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, ReasonCode rc, long sysUserID) throws Exception {
		return createOrStore(stmt, rc, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ReasonCode rc, long sysUserID) throws Exception {
		createOrStore(stmt, rc, sysUserID, false);
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// Deletes the description rows of the reason code by its id.
		removeRecords("REASONCODE_DESC", "REASONCODE_ID", Long.valueOf(id));
	}

	/**
	 * The active reason codes the route assistant devices use (the linen reasons), with their
	 * description in the session language.
	 */
	@Override
	public List<ReasonCode> getAllReasonCodesForPDA() throws ServerArchipelException {
		return query("from REASONCODE rc where rc.ACTIVE = 'Y' and rc.LINENREASON = 'Y' order by rc.CODE");
	}

	@Override
	public long getDefaultReasonForLabeling() throws ServerArchipelException {
		return flaggedID("DEFAULTFORLABELING");
	}

	@Override
	public ReasonCode getFixedDeliveryAdjustCircRC() throws ServerArchipelException {
		return flagged("FIXEDDELIVERYADJUSTCIRC");
	}

	@Override
	public ReasonCode getReasonCodeAndDesc(long reasonCodeId) throws ServerArchipelException {
		ArrayList<ReasonCode> al = query("from REASONCODE rc where rc.REASONCODE_ID = ?", Long.valueOf(reasonCodeId));
		return al.isEmpty() ? null : al.get(0);
	}

	/**
	 * The reason code for cancelled order-request packs of a delivery note; loadInfo false gives
	 * only its id.
	 */
	@Override
	public ReasonCode getReasonCodeForCancelORPacksForDN(boolean loadInfo) throws ServerArchipelException {
		ReasonCode rc = flagged("CANCELORPACKSFORDN");
		// With loadInfo false the caller gets a new object carrying only the id; when no code is
		// flagged, the result is null either way.
		if (rc == null || loadInfo) {
			return rc;
		}
		return new ReasonCode(rc.getID());
	}

	@Override
	public ReasonCode getReasonCodeForCode(String reasoncodeMount) throws ServerArchipelException {
		// Not restricted to active codes; the result is null when no code matches.
		ArrayList<ReasonCode> al = query("from REASONCODE rc where rc.CODE = ?", reasoncodeMount);
		return al.isEmpty() ? null : al.get(0);
	}

	@Override
	public ReasonCode getReasonCodeForImportShuttleProcess() throws ServerArchipelException {
		return flagged("IMPORTSHUTTLEPROCESS");
	}

	/**
	 * The active reason code with this code and inventory trigger (e.g. 9 for sales), null when
	 * none.
	 */
	@Override
	public ReasonCode getReasonCodeForWebService(String reasonCode, int value) throws ServerArchipelException {
		ArrayList<ReasonCode> al = query("from REASONCODE rc where rc.CODE = ? and rc.INVENTORYTRIGGER = ? and rc.ACTIVE = 'Y'",
			reasonCode, Integer.valueOf(value));
		return al.isEmpty() ? null : al.get(0);
	}

	@Override
	public long getReasonCodeIDForMoveClientAdjustRent() throws ServerArchipelException {
		return flaggedID("MOVECLIENTADJUSTRENT");
	}

	@Override
	public long getReasonCodeIDForStockInventoryTransaction() throws ServerArchipelException {
		return flaggedID("STOCKINVENTORYTRANSACTION");
	}

	@Override
	public long getReasonCodeIDForStockReplenishment() throws ServerArchipelException {
		return flaggedID("STOCKREPLENISHMENT");
	}
}
