/*
 * Reads and writes rows of the EDI_I_CONTRACTPO table for the contract purchase-order import.
 * getCollection maps every column of matching rows into EDI_I_ContractPO entities,
 * getContractPOsAwaitingImport summarises rows per order and fedstrip number, and
 * getContractPOLinessAwaitingImport lists the lines of one order joined to product data. The
 * import itself runs in database procedures of the edi_usps package, either for every pending
 * order or for chosen orders, and deleteEDI_I_ContractPO removes rows of one order. Every method
 * works on the connection from Transaction.getConnection, closes its statements through DbUtils in
 * a finally block, and hands any failure to ExceptionHandlerServer.handle.
 */
package obvatia.dal.contract;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.contract.EDI_I_ContractPO;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.dto.contract.DTOEDI_I_ContractPOLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean; the business layer reaches it through IPDEDI_I_ContractPO, and
 * PersistenceDelegate supplies helpers such as getResourceBundle, getSession and
 * getCFsDescriptionSubSelect.
 */
@Repository
public final class PDEDI_I_ContractPO extends PersistenceDelegate<EDI_I_ContractPO> implements IPDEDI_I_ContractPO {

		// SQL Statements
		public PDEDI_I_ContractPO() {
			// Fills the statement fields inherited from PersistenceDelegate once per instance,
			// from the static builders further down.
			CREATE = getSQLInsert();
			STORE = getSQLUpdate();
			REMOVE = getSQLDelete();
			LOAD = getSQLSelectOneRecord();
			LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
		}

		/**
		 * Builds the full-column select, appends the criteria clause with " AND " and binds its
		 * values only when there is a clause, since the base query has no placeholders of its own.
		 * If the exception handler returns instead of throwing, the caller gets null or the rows
		 * mapped before the failure.
		 */
		@Override
		public ArrayList<EDI_I_ContractPO> getCollection(SelectionCriteria sc) throws obvatia.exceptions.ServerArchipelException {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList<EDI_I_ContractPO> al = null;
			try {
				String sqlStatement = getSQLSelectAll();
				String sqlWhere = getSQLWhere(sc);
				if (sqlWhere != null) {
					sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
				}
				stmt = con.prepareStatement(sqlStatement);
				if (sqlWhere != null) {
					doBindVariables(stmt, sc);
				}
				
				rs = stmt.executeQuery();

				// getFetchSize is only the driver's fetch hint, not a row count, so it serves just
				// as initial capacity; a hint of 0 still yields a working empty list.
				al = new ArrayList<EDI_I_ContractPO>(rs.getFetchSize());
				while (rs.next()) {
					// The index restarts at 1 for each row, and the 43 reads below must stay in
					// exactly the column order of getSQLSelectAll; adding or moving a column there
					// means changing this list in the same position.
					int index = 1;
					EDI_I_ContractPO edi_i_contractpo = new EDI_I_ContractPO(rs.getLong(index++));
					edi_i_contractpo.setSupplierId(rs.getInt(index++));
					edi_i_contractpo.setTransactionSetId(rs.getInt(index++));
					edi_i_contractpo.setRecordTypeId(rs.getInt(index++));
					edi_i_contractpo.setItemNumber(rs.getString(index++));
					edi_i_contractpo.setTransportationMethod(rs.getString(index++));
					edi_i_contractpo.setUspsOrderNumber(rs.getString(index++));
					edi_i_contractpo.setUspsOrderLine(rs.getInt(index++));
					edi_i_contractpo.setRequisitionerId(rs.getString(index++));
					edi_i_contractpo.setAggregationCode(rs.getString(index++));
					edi_i_contractpo.setPoEntryDate(rs.getInt(index++));
					edi_i_contractpo.setRequiredDate(rs.getInt(index++));
					edi_i_contractpo.setOrderPriority(rs.getInt(index++));
					edi_i_contractpo.setOrderQty(rs.getInt(index++));
					edi_i_contractpo.setUnitOfMeasure(rs.getString(index++));
					edi_i_contractpo.setItemAgreedPrice(rs.getInt(index++));
					edi_i_contractpo.setCustomerName(rs.getString(index++));
					edi_i_contractpo.setCustomerAddressLine1(rs.getString(index++));
					edi_i_contractpo.setCustomerAddressLine2(rs.getString(index++));
					edi_i_contractpo.setCustomerAddressLine3(rs.getString(index++));
					edi_i_contractpo.setCustomerCity(rs.getString(index++));
					edi_i_contractpo.setCustomerState(rs.getString(index++));
					edi_i_contractpo.setCustomerZipCode(rs.getString(index++));
					edi_i_contractpo.setRequisitionerPhone(rs.getString(index++));
					edi_i_contractpo.setRequisitionerFax(rs.getString(index++));
					edi_i_contractpo.setRequisitionerEmail(rs.getString(index++));
					edi_i_contractpo.setAlternateAddrCd(rs.getString(index++));
					edi_i_contractpo.setRequisitionerName(rs.getString(index++));
					edi_i_contractpo.setFedstripNumber(rs.getString(index++));
					edi_i_contractpo.setPaymentMethod(rs.getString(index++));
					edi_i_contractpo.setPaymentNumber(rs.getInt(index++));
					edi_i_contractpo.setContractNumber(rs.getString(index++));
					edi_i_contractpo.setContractLineNumber(rs.getInt(index++));
					edi_i_contractpo.setAttachmentFileName(rs.getString(index++));
					edi_i_contractpo.setOrderNotes(rs.getString(index++));
					edi_i_contractpo.setOrderLineNotes(rs.getString(index++));
					edi_i_contractpo.setTransactionStatus(rs.getString(index++));
					edi_i_contractpo.setFileName(rs.getString(index++));
					edi_i_contractpo.setProcessed(rs.getInt(index++));
					// CREATEDDATE is read as a number and passed to java.sql.Date, which takes
					// milliseconds since the epoch; a SQL NULL reads as 0 and so becomes the epoch
					// itself.
					edi_i_contractpo.setCreatedDate(new Date(rs.getLong(index++)));
					edi_i_contractpo.setImportedDate(rs.getTimestamp(index++));
					edi_i_contractpo.setSystemUserID(rs.getLong(index++));
					edi_i_contractpo.setTimestamp(rs.getTimestamp(index++));
					al.add(edi_i_contractpo);
				}
				return al;
			}
			catch (Exception e) {
				obvatia.exceptions.ExceptionHandlerServer.handle(e);
			}
			finally {
				DbUtils.close(rs, stmt);
			}
			return al;
		}
		
		@Override
		public ArrayList<DTOEDI_I_ContractPOHeader> getContractPOsAwaitingImport() throws ServerArchipelException {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList<DTOEDI_I_ContractPOHeader> al = null;
			try {
				// One result row per USPSORDERNUMBER and FEDSTRIPNUMBER pair. Each CASE compares
				// max with min over the group: if they differ the column holds a sentinel, -1 for
				// numbers or 'Multiple' for text, otherwise the single shared value. For example,
				// lines with customer names A and B give max B, min A, so 'Multiple'. The outer
				// joins keep orders whose fedstrip number matches no CUSTOMEREXTRAINFO store
				// number, with NULL customer and business unit columns.
				String sqlStatement = 
					new StringBuilder("select ")
					.append("ECPO.USPSORDERNUMBER, ")
					.append("       ")
					.append("ECPO.FEDSTRIPNUMBER, ")
					.append("       ")
					.append("count(distinct ECPO.ITEMNUMBER) CPRODUCTS, ")
					.append("       ")
					.append("sum(ECPO.ITEMAGREEDPRICE * ECPO.ORDERQTY), ")
					.append("\t\t\t\t")
					.append("min(ECPO.PROCESSED), ")
					.append("       ")
					.append("case ")
					.append("         ")
					.append("when max(ECPO.POENTRYDATE) <> min(ECPO.POENTRYDATE) then ")
					.append("          ")
					.append("-1 ")
					.append("         ")
					.append("else ")
					.append("          ")
					.append("max(ECPO.POENTRYDATE) ")
					.append("       ")
					.append("end, ")
					.append("       ")
					.append("case ")
					.append("         ")
					.append("when max(ECPO.CUSTOMERNAME) <> min(ECPO.CUSTOMERNAME) then ")
					.append("          ")
					.append("'Multiple' ")
					.append("         ")
					.append("else ")
					.append("          ")
					.append("max(ECPO.CUSTOMERNAME) ")
					.append("       ")
					.append("end, ")
					.append("       ")
					.append("case ")
					.append("         ")
					.append("when max(C.CUSTOMERNUMBER) <> min(C.CUSTOMERNUMBER) then ")
					.append("          ")
					.append("-1 ")
					.append("         ")
					.append("else ")
					.append("          ")
					.append("max(C.CUSTOMERNUMBER) ")
					.append("       ")
					.append("end, ")
					.append("       ")
					.append("case ")
					.append("         ")
					.append("when max(C.NAME) <> min(C.NAME) then ")
					.append("          ")
					.append("'Multiple' ")
					.append("         ")
					.append("else ")
					.append("          ")
					.append("max(C.NAME) ")
					.append("       ")
					.append("end, ")
					.append("       ")
					.append("case ")
					.append("         ")
					.append("when max(BU.CODE) <> min(BU.CODE) then ")
					.append("          ")
					.append("'Multiple' ")
					.append("         ")
					.append("else ")
					.append("          ")
					.append("max(BU.CODE) ")
					.append("       ")
					.append("end, ")
					.append("       ")
					.append("case ")
					.append("         ")
					.append("when max(BU.DESCRIPTION) <> min(BU.DESCRIPTION) then ")
					.append("          ")
					.append("'Multiple' ")
					.append("         ")
					.append("else ")
					.append("          ")
					.append("max(BU.DESCRIPTION) ")
					.append("       ")
					.append("end ")
					.append("  ")
					.append("from EDI_I_CONTRACTPO ECPO ")
					.append("  ")
					.append("left outer join CUSTOMEREXTRAINFO CEI ")
					.append("    on CEI.STORENUMBER = ECPO.FEDSTRIPNUMBER ")
					.append("  ")
					.append("left outer join CUSTOMER C ")
					.append("    on C.CUSTOMER_ID = CEI.CUSTOMER_ID ")
					.append("  ")
					.append("left outer join BUSINESSUNIT BU ")
					.append("    on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID ")
					.append(" ")
					.append("where ECPO.PROCESSED in (?, ?) ")
					.append(" ")
					.append("group by ECPO.USPSORDERNUMBER, ")
					.append("ECPO.FEDSTRIPNUMBER ").toString();

				stmt = con.prepareStatement(sqlStatement);
				
				int index = 1;
				// Only rows whose PROCESSED value is 0 or 2 are summarised; min(PROCESSED) then
				// reports 0 for a group that holds any row with 0.
				stmt.setInt(index++, 0);
				stmt.setInt(index++, 2);
				// Read once before the loop; this localised label replaces every sentinel in the
				// DTO, so users never see the raw 'Multiple' or -1.
				String lblMultiple = getResourceBundle("ContractPOAwaitingImport_Res").getString("lblMultiple");
				
				rs = stmt.executeQuery();

				al = new ArrayList<DTOEDI_I_ContractPOHeader>();
				while (rs.next()) {
					index = 1;
					DTOEDI_I_ContractPOHeader dto = new DTOEDI_I_ContractPOHeader();
					dto.setUspsOrderNumber(rs.getString(index++));
					dto.setFedstripNumber(rs.getString(index++));
					dto.setProductsCount(rs.getInt(index++));
					dto.setValue(rs.getDouble(index++));
					dto.setProcessed(rs.getInt(index++));
					// POENTRYDATE goes through the date helper, so -1 from the CASE shows as the
					// label and any other value as a converted date.
					dto.setStartDate(showMultipleIfNeededForDate(rs.getLong(index++), lblMultiple));
					dto.setImportCustomerName(showMultipleIfNeeded(rs.getString(index++), lblMultiple));
					
					// max and min ignore NULLs, so this column is NULL only when no row of the
					// group found a customer; wasNull must be checked right after this getLong,
					// before any other column is read.
					long customerNumber = rs.getLong(index++);
					if (!rs.wasNull()) {
						// The long is boxed to Long here, so a -1 from the CASE matches the Long
						// check in showMultipleIfNeeded; 4711 would come back as "4711".
						dto.setAbssoluteCustomerNumber(showMultipleIfNeeded(customerNumber, lblMultiple));
						dto.setAbssoluteCustomerName(showMultipleIfNeeded(rs.getString(index++), lblMultiple));
						dto.setBusinessUnitCode(showMultipleIfNeeded(rs.getString(index++), lblMultiple));
						dto.setBusinessUnitName(showMultipleIfNeeded(rs.getString(index++), lblMultiple));
					}
					else {
						// Without a customer the three remaining columns are skipped and their DTO
						// fields keep their defaults.
						index += 3;
					}
					al.add(dto);
				}
				return al;
			}
			catch (Exception e) {
				obvatia.exceptions.ExceptionHandlerServer.handle(e);
			}
			finally {
				DbUtils.close(rs, stmt);
			}
			return al;
		}
		
		/**
		 * Maps the SQL sentinels to the display label: the exact text "Multiple" or a Long of -1.
		 * An Integer -1 does not match because of the Long check, and a null value comes back as
		 * the text "null" from String.valueOf.
		 */
		private String showMultipleIfNeeded(Object value, String lblMultiple) {
			if ((value instanceof String && "Multiple".equals(value)) ||
				(value instanceof Long && (Long)value == -1L)) {
				return lblMultiple;
			}
			return String.valueOf(value);
		}
		
		/**
		 * Takes the raw POENTRYDATE number; -1 means the group's dates differed, anything else is
		 * converted by ABSUtil.fromLongToDate and rendered with String.valueOf.
		 */
		private String showMultipleIfNeededForDate(long value, String lblMultiple) {
			if (value == -1L) {
				return lblMultiple;
			}
			return String.valueOf(ABSUtil.fromLongToDate(value));
		}

		@Override
		public void loadInfo(PreparedStatement stmt, EDI_I_ContractPO edi_i_contractpo) throws SQLException {
			
		}

		@Override
		public void loadDetails(EDI_I_ContractPO edi_i_contractpo) throws obvatia.exceptions.ServerArchipelException {
		}


		public long createOrStore(PreparedStatement stmt, EDI_I_ContractPO edi_i_contractpo, long sysUserID, boolean createOperation) throws SQLException {
			return 0;
		}
		
		/**
		 * create and store both go through createOrStore, the flag telling which operation is
		 * meant; only create passes its long result back.
		 */
		@Override
		public long create(PreparedStatement stmt, EDI_I_ContractPO edi_i_contractpo, long sysUserID) throws SQLException {
			return createOrStore(stmt, edi_i_contractpo, sysUserID, true);
		}

		@Override
		public void store(PreparedStatement stmt, EDI_I_ContractPO edi_i_contractpo, long sysUserID) throws SQLException {
			createOrStore(stmt, edi_i_contractpo, sysUserID, false);
		}

			/**
			 * Column order here defines the read order in getCollection. The always-true "where 0
			 * = 0" lets callers append " AND ..." without checking whether a where clause already
			 * exists.
			 */
			private static String getSQLSelectAll() {
			return new StringBuilder(" select ")
			  		.append("EDI_I_CONTRACTPO_ID, ")
			  		.append("SUPPLIERID, ")
			  		.append("TRANSACTIONSETID, ")
			  		.append("RECORDTYPEID, ")
			  		.append("ITEMNUMBER, ")
			  		.append("TRANSPORTATIONMETHOD, ")
			  		.append("USPSORDERNUMBER, ")
			  		.append("USPSORDERLINE, ")
			  		.append("REQUISITIONERID, ")
			  		.append("AGGREGATIONCODE, ")
			  		.append("POENTRYDATE, ")
			  		.append("REQUIREDDATE, ")
			  		.append("ORDERPRIORITY, ")
			  		.append("ORDERQTY, ")
			  		.append("UNITOFMEASURE, ")
			  		.append("ITEMAGREEDPRICE, ")
			  		.append("CUSTOMERNAME, ")
			  		.append("CUSTOMERADDRESSLINE1, ")
			  		.append("CUSTOMERADDRESSLINE2, ")
			  		.append("CUSTOMERADDRESSLINE3, ")
			  		.append("CUSTOMERCITY, ")
			  		.append("CUSTOMERSTATE, ")
			  		.append("CUSTOMERZIPCODE, ")
			  		.append("REQUISITIONERPHONE, ")
			  		.append("REQUISITIONERFAX, ")
			  		.append("REQUISITIONEREMAIL, ")
			  		.append("ALTERNATEADDRCD, ")
			  		.append("REQUISITIONERNAME, ")
			  		.append("FEDSTRIPNUMBER, ")
			  		.append("PAYMENTMETHOD, ")
			  		.append("PAYMENTNUMBER, ")
			  		.append("CONTRACTNUMBER, ")
			  		.append("CONTRACTLINENUMBER, ")
			  		.append("ATTACHMENTFILENAME, ")
			  		.append("ORDERNOTES, ")
			  		.append("ORDERLINENOTES, ")
			  		.append("TRANSACTIONSTATUS, ")
			  		.append("FILENAME, ")
			  		.append("PROCESSED, ")
			  		.append("CREATEDDATE, ")
			  		.append("IMPORTEDDATE, ")
			  		.append("SYSTEMUSER_ID, ")
			  		.append("TIMESTAMP ")
			  		.append(" from EDI_I_CONTRACTPO ")
			  		.append(" where 0 = 0 ")
			  		
			  		
			  		.toString();
		}

		private static String getSQLSelectOneRecord() {
			return new StringBuilder()
			  		
			  		
			  		.toString();
		}
		
		private static String getSQLInsert() {
			return new StringBuilder()
			  		
			  		
			  		.toString();
		}
		
		private static String getSQLUpdate() {
			return new StringBuilder()
			  		
			  		
			  		.toString();
		}

		private static String getSQLDelete() {
			return new StringBuilder()
					
					
					.toString();
		}
		
		private static String getLockAndGetUpdateInfo() {
			return new StringBuilder()
			  		
			  		
			  		.toString();
		}

		/**
		 * Deletes only the rows of the given order whose PROCESSED value is 2; rows of that order
		 * with any other value stay. Only SQLException is handed to the handler here, so other
		 * exceptions reach the caller directly.
		 */
		@Override
		public void deleteEDI_I_ContractPO(String uspsOrderNumber) throws ServerArchipelException {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			try {
				String sqlStatement = 
					new StringBuilder("delete from EDI_I_CONTRACTPO ECPO ")
					.append(" ")
					.append("where ECPO.USPSORDERNUMBER = ? ")
					.append("\t\tand ECPO.PROCESSED = ? ")
					.toString();

				stmt = con.prepareStatement(sqlStatement);
				stmt.setString(1, uspsOrderNumber);
				stmt.setInt(2, 2);
				stmt.executeUpdate();
			}
			catch (SQLException e) {
				obvatia.exceptions.ExceptionHandlerServer.handle(e);
			}
			finally {
				DbUtils.close(stmt);
			}
		}
		
		/**
		 * Lists every row of one order, with no PROCESSED filter, enriched through outer joins to
		 * the product catalogue and product link. An item number with no catalogue entry still
		 * yields a line, with null product code and description, and service type 0 because getInt
		 * turns NULL into 0.
		 */
		@Override
		public ArrayList<DTOEDI_I_ContractPOLine> getContractPOLinessAwaitingImport(String uspsOrderNumber) throws ServerArchipelException {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList<DTOEDI_I_ContractPOLine> al = null;
			try {
				String sqlStatement = 
					new StringBuilder(
							"select ")
							.append("       ECPO.ITEMNUMBER, ")
							.append("       P.CODE, ")
							.append(getCFsDescriptionSubSelect("P.PRODUCT_LINK_ID", "PRODUCT_LINK"))
							.append(", ")
							.append("       PSC.SERVICETYPE, ")
							.append("       ECPO.ORDERQTY, ")
							.append("       ECPO.ITEMAGREEDPRICE ")
							.append("  from EDI_I_CONTRACTPO ECPO ")
							.append("  left outer join PRODUCTSERVICECATALOGUE PSC ")
							.append("    on PSC.ITEMNUMBER = ECPO.ITEMNUMBER ")
							.append("  left outer join PRODUCT_LINK P ")
							.append("    on P.PRODUCT_LINK_ID = PSC.PRODUCT_LINK_ID ")
							.append(" where ECPO.USPSORDERNUMBER = ? ")
							.toString();

				// The binding order assumes the description subselect adds one placeholder ahead
				// of the order-number placeholder; it is filled with the session's current
				// language ID, and the order number goes second.
				stmt = con.prepareStatement(sqlStatement);
				
				int index = 1;
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
				stmt.setString(index++, uspsOrderNumber);
				
				rs = stmt.executeQuery();

				al = new ArrayList<DTOEDI_I_ContractPOLine>();
				while (rs.next()) {
					index = 1;
					DTOEDI_I_ContractPOLine dto = new DTOEDI_I_ContractPOLine();
					dto.setUspsProductCode(rs.getString(index++));
					dto.setAbssoluteProductCode(rs.getString(index++));
					dto.setAbssoluteProductDesc(rs.getString(index++));
					dto.setServiceType(rs.getInt(index++));
					dto.setQuantity(rs.getInt(index++));
					// Price is read as double here, while getCollection reads the same column with
					// getInt, which drops any fraction.
					dto.setPrice(rs.getDouble(index++));
					al.add(dto);
				}
				return al;
			}
			catch (Exception e) {
				obvatia.exceptions.ExceptionHandlerServer.handle(e);
			}
			finally {
				DbUtils.close(rs, stmt);
			}
			return al;
		}
		
		/**
		 * Runs the import procedure for the whole set with the process job ID taken from the plant
		 * process and the user ID. Parameters 3 and 4 are first set to NULL and then registered as
		 * outputs, so they go in as NULL and come back filled. Only the numeric output is
		 * returned; a NULL there reads as 0, and 0 is also returned when the handler swallows an
		 * exception.
		 */
		@Override
		public int callImportContractPOProcedure(PlantProcess plantprocess, long sysID) throws ServerArchipelException {
			Connection conn = Transaction.getConnection();
			CallableStatement stmt = null;
			try {
				stmt = conn.prepareCall("{call edi_usps.process_edi_i_contractpo(?, ?, ?, ?)}");
				stmt.setLong(1, plantprocess.getAbsLogProcessJob().getID());
				stmt.setLong(2, sysID);
				
				// output parameters
				stmt.setNull(3, Types.NUMERIC);
				stmt.registerOutParameter(3, Types.NUMERIC);
				stmt.setNull(4, Types.VARCHAR);
				stmt.registerOutParameter(4, Types.VARCHAR);
				stmt.execute();
				return stmt.getInt(3);
			}
			catch(Exception e) {
				obvatia.exceptions.ExceptionHandlerServer.handle(e);
			}
			finally {
				DbUtils.close(stmt);
			}
			return 0;
		}
		
		@Override
		public void callImportContractPOForSelectedRows(ArrayList<DTOEDI_I_ContractPOHeader> selectedRows, long absLogProcessJobID, long sysID) throws ServerArchipelException {
			Connection conn = Transaction.getConnection();
			CallableStatement stmt = null;
			try {
				// One prepared call is reused for all orders; the output parameters are set and
				// registered again on every pass because each execute needs them bound.
				stmt = conn.prepareCall("{call edi_usps.process_one_edi_i_contractpo(?, ?, ?, ?, ?)}");
				
				// One call per selected order with the same job and user IDs. An empty list
				// makes no call.
				for (DTOEDI_I_ContractPOHeader dtoEdi_I_contractPOHeader : selectedRows) {
					
					// Unlike callImportContractPOProcedure, the job ID comes straight from the
					// caller. A failure on one order ends the loop, and orders already executed
					// are not rolled back here.
					stmt.setLong(1, absLogProcessJobID);
					stmt.setLong(2, sysID);
					stmt.setString(3, dtoEdi_I_contractPOHeader.getUspsOrderNumber());
					
					// output parameters
					stmt.setNull(4, Types.NUMERIC);
					stmt.registerOutParameter(4, Types.NUMERIC);
					stmt.setNull(5, Types.VARCHAR);
					stmt.registerOutParameter(5, Types.VARCHAR);
					// Output values are not read back after each call.
					stmt.execute();
				}
				
				return;
			}
			catch(Exception e) {
				obvatia.exceptions.ExceptionHandlerServer.handle(e);
			}
			finally {
				DbUtils.close(stmt);
			}
			return;
		}
		
}
