package obvatia.dal.ors;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOCleanroomBatchContent;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCleanroomBatch extends PersistenceDelegate<CleanroomBatch> implements IPDCleanroomBatch{
	
	private static String getSQLSelectAll() {
		StringBuilder sql = new StringBuilder();

		sql.append(" select ");
		sql.append("CLEANROOMBATCH_ID, BUSINESSUNIT_ID, PLANTDEPARTMENT_ID, CLEANROOMBATCHNUMBER, BATCHSTATUS, ");
		sql.append("CREATIONDATE, CLOSINGDATE, REMARK, TREATMENTTYPE_ID, CREATIONWORKSTATION_ID, ");
		sql.append("REJECTIONREASONCODE_ID, CHARACTERISTICSFILE, CREATIONUSER_ID, CLOSINGUSER_ID, CLOSINGWORKSTATION_ID, ");
		sql.append("COMPLETIONUSER_ID, COMPLETIONDATE, COMPLETIONWORKSTATION_ID, ");
		sql.append("WASHCYCLENUMBER, INTERNALCART_ID, ");
		sql.append(" MACHINECOMPARTMENT_ID, WASHINGPROCESS_ID, ");
		sql.append("REPAIRBATCH, REJECTEDEMPLOYEE_ID, REJECTEDDATE, WASHEDUSER_ID, WASHEDDATE, ");
		sql.append("DRIEDUSER_ID, DRIEDDATE, BATCHCARDPRINTEDEMPLOYEE_ID, BATCHCARDPRINTEDDATE, FOLDEDUSER_ID, ");
		sql.append("FOLDEDDATE, OUTOFCLEANROOMUSER_ID, OUTOFCLEANROOMDATE, ");
		sql.append("CLONEDFROMBATCH_ID, CANCELLEDEMPLOYEE_ID, CANCELLEDDATE, ");
		sql.append("LASTUPDATEDWORKSTATION_ID, CREATIONEMPLOYEE_ID, CLOSINGEMPLOYEE_ID, ");
		sql.append(" SYSTEMUSER_ID, TIMESTAMP ");
		sql.append(" from CLEANROOMBATCH ");

		// "0=0" is always true, so extra conditions can be appended as " and ..." without checking
		// whether a where clause already exists.
		sql.append(" where 0=0");

		return sql.toString();
	}

	private static String getSQLSelectOneRecord() {
		StringBuilder sql = new StringBuilder();

		sql.append(" select ");
		sql.append("CLEANROOMBATCH_ID, BUSINESSUNIT_ID, PLANTDEPARTMENT_ID, CLEANROOMBATCHNUMBER, BATCHSTATUS, ");
		sql.append("CREATIONDATE, CLOSINGDATE, REMARK, TREATMENTTYPE_ID, CREATIONWORKSTATION_ID, ");
		sql.append("REJECTIONREASONCODE_ID, CHARACTERISTICSFILE, CREATIONUSER_ID, CLOSINGUSER_ID, CLOSINGWORKSTATION_ID, ");
		sql.append("COMPLETIONUSER_ID, COMPLETIONDATE, COMPLETIONWORKSTATION_ID, ");
		sql.append("WASHCYCLENUMBER, INTERNALCART_ID, ");
		sql.append("MACHINECOMPARTMENT_ID, WASHINGPROCESS_ID, ");
		sql.append("REPAIRBATCH, REJECTEDEMPLOYEE_ID, REJECTEDDATE, WASHEDUSER_ID, WASHEDDATE, ");
		sql.append("DRIEDUSER_ID, DRIEDDATE, BATCHCARDPRINTEDEMPLOYEE_ID, BATCHCARDPRINTEDDATE, FOLDEDUSER_ID, ");
		sql.append("FOLDEDDATE, OUTOFCLEANROOMUSER_ID, OUTOFCLEANROOMDATE, ");
		sql.append("CLONEDFROMBATCH_ID, CANCELLEDEMPLOYEE_ID, CANCELLEDDATE, ");
		sql.append("LASTUPDATEDWORKSTATION_ID, CREATIONEMPLOYEE_ID, CLOSINGEMPLOYEE_ID, ");
		sql.append(" SYSTEMUSER_ID, TIMESTAMP ");
		sql.append(" from CLEANROOMBATCH ");
		sql.append(" where CLEANROOMBATCH_ID = ? ");

		return sql.toString();
	}

	private static String getSQLInsert() {
		StringBuilder sql = new StringBuilder();

		sql.append(" insert into ");
		sql.append("CLEANROOMBATCH ");
		sql.append(" (CLEANROOMBATCH_ID, BUSINESSUNIT_ID, PLANTDEPARTMENT_ID, CLEANROOMBATCHNUMBER, BATCHSTATUS, ");
		sql.append(" CREATIONDATE, CLOSINGDATE, REMARK, TREATMENTTYPE_ID, CREATIONWORKSTATION_ID, ");
		sql.append("REJECTIONREASONCODE_ID, CHARACTERISTICSFILE, CREATIONUSER_ID, CLOSINGUSER_ID, CLOSINGWORKSTATION_ID, ");
		sql.append("COMPLETIONUSER_ID, COMPLETIONDATE, COMPLETIONWORKSTATION_ID, ");
		sql.append("WASHCYCLENUMBER, INTERNALCART_ID, MACHINECOMPARTMENT_ID, WASHINGPROCESS_ID, ");
		sql.append("REPAIRBATCH, REJECTEDEMPLOYEE_ID, REJECTEDDATE, WASHEDUSER_ID, WASHEDDATE, ");
		sql.append("DRIEDUSER_ID, DRIEDDATE, BATCHCARDPRINTEDEMPLOYEE_ID, BATCHCARDPRINTEDDATE, FOLDEDUSER_ID, ");
		sql.append("FOLDEDDATE, OUTOFCLEANROOMUSER_ID, OUTOFCLEANROOMDATE, ");
		sql.append("CLONEDFROMBATCH_ID, CANCELLEDEMPLOYEE_ID, CANCELLEDDATE, ");
		sql.append("LASTUPDATEDWORKSTATION_ID, CREATIONEMPLOYEE_ID, CLOSINGEMPLOYEE_ID, ");
		sql.append(" SYSTEMUSER_ID, TIMESTAMP) ");

		sql.append(" values ( ");
		// The insert names 43 columns, so exactly 43 placeholders are needed, and they are bound
		// in column order. Adding or removing a column means changing this count too.
		sql.append(getParams(43));
		sql.append(" )");

		return sql.toString();
	}

	private static String getSQLUpdate() {
		StringBuilder sql = new StringBuilder();

		sql.append(" update ");
		sql.append("CLEANROOMBATCH ");
		sql.append(" set ");
		// There are 42 set placeholders in this order, then the id in the where clause as
		// parameter 43. Binding must follow this order, which differs from the insert's order
		// where the id comes first.
		sql.append(" BUSINESSUNIT_ID = ?, PLANTDEPARTMENT_ID = ?, CLEANROOMBATCHNUMBER = ?, BATCHSTATUS = ?, ");
		sql.append("CREATIONDATE = ?, CLOSINGDATE = ?, REMARK = ?, TREATMENTTYPE_ID = ?, ");
		sql.append("CREATIONWORKSTATION_ID = ?, REJECTIONREASONCODE_ID = ?, CHARACTERISTICSFILE = ?, CREATIONUSER_ID = ?, ");
		sql.append("CLOSINGUSER_ID = ?, ");
		sql.append(" CLOSINGWORKSTATION_ID = ?, COMPLETIONUSER_ID = ?, ");
		sql.append("COMPLETIONDATE = ?, COMPLETIONWORKSTATION_ID = ?, ");
		sql.append("WASHCYCLENUMBER = ?, INTERNALCART_ID = ?, ");
		sql.append("MACHINECOMPARTMENT_ID = ?, WASHINGPROCESS_ID = ?, ");
		sql.append("REPAIRBATCH = ?, REJECTEDEMPLOYEE_ID = ?, REJECTEDDATE = ?, WASHEDUSER_ID = ?, ");
		sql.append("WASHEDDATE = ?, DRIEDUSER_ID = ?, DRIEDDATE = ?, BATCHCARDPRINTEDEMPLOYEE_ID = ?, BATCHCARDPRINTEDDATE = ?, ");
		sql.append("FOLDEDUSER_ID = ?, FOLDEDDATE = ?, OUTOFCLEANROOMUSER_ID = ?, OUTOFCLEANROOMDATE = ?, ");
		sql.append("CLONEDFROMBATCH_ID = ?, CANCELLEDEMPLOYEE_ID = ?, CANCELLEDDATE = ?, ");
		sql.append("  LASTUPDATEDWORKSTATION_ID = ?, CREATIONEMPLOYEE_ID = ?, CLOSINGEMPLOYEE_ID = ?, ");
		sql.append(" SYSTEMUSER_ID = ?, TIMESTAMP = ? ");
		sql.append(" where CLEANROOMBATCH_ID = ? ");

		return sql.toString();
	}

	private static String getSQLDelete() {
		StringBuilder sql = new StringBuilder();

		sql.append(" delete from ");
		sql.append("CLEANROOMBATCH ");
		sql.append("where CLEANROOMBATCH_ID = ? ");

		return sql.toString();
	}

	private static String getLockAndGetUpdateInfo() {
		StringBuilder sql = new StringBuilder();
		// The row stays locked by "for update" until the surrounding transaction commits or rolls
		// back, so concurrent writers to the same batch wait here. Only SYSTEMUSER_ID and
		// TIMESTAMP are read, which identify the last writer and the time of the write.
		sql.append(" select SYSTEMUSER_ID, TIMESTAMP from CLEANROOMBATCH where CLEANROOMBATCH_ID = ? for update ");
		return sql.toString();
	}

	@Override
	public void storeWashCycleNumber(long batchID, String washCycleNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		// Besides the wash cycle number, this update records the session user and the current time
		// as the last writer, like the full update does.
		String sql = "UPDATE CLEANROOMBATCH CB " + "SET CB.WASHCYCLENUMBER = ?, " + "CB.SYSTEMUSER_ID = ?,  " +
				"CB.TIMESTAMP = ?  " + "WHERE CB.CLEANROOMBATCH_ID = ?";
		PreparedStatement stmt = null;
		try {
			int i = 1;
			stmt = con.prepareStatement(sql);
			// The bind order follows the placeholders: number, user, timestamp, then the batch id
			// for the where clause.
			stmt.setString(i++, washCycleNumber);
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(i++, batchID);
			// If no row has batchID, zero rows are updated and no error is raised; the affected
			// row count is not checked.
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The result has one row per customer delivery, product parent, size, finishing method,
	 * container, department and distribution point. In the first part each unique item is one row
	 * of CLEANROOMBATCHCONTENT, so count(1) gives the piece count. In the second part quantities
	 * are stored per row, so they are summed. For example, 3 unique items plus a count row with
	 * quantity 5 in the same group give two rows, with quantities 3 and 5.
	 */
	@SuppressWarnings({ "resource", "Duplicates" })
	@Override
	public List<DTOCleanroomBatchContent> getCleanroomBatchContent(long cleanroomBatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCleanroomBatchContent> al = null;
		try {
			// unique items are counted, count content is summed; both parts bind the language and the batch id
			String sqlStatement = "select C.CUSTOMER_ID, "
					+ "       C.CUSTOMERNUMBER, "
					+ "       C.NAME, "
					+ "       CBCUST.DELIVERYDATE, "
					+ "       (select R.ROUTENUMBER "
					+ "          from ROUTE R "
					+ "         where R.ROUTE_ID = CBCUST.DELIVERYROUTE_ID), "
					+ " \t\t\tP.PARENTPRODUCT_ID, "
					+ "       (select PP.CODE "
					+ "          from PRODUCT PP "
					+ "         where PP.PRODUCT_ID = P.PARENTPRODUCT_ID), "
					+ getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT", String.valueOf("?")) + ", "
					+ "       (select S.CODE "
					+ "          from SIZEDEFINITION S "
					+ "         where S.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID), "
					+ "       (select FM.CODE "
					+ "          from FINISHINGMETHOD FM "
					+ "         where FM.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID), "
					+ "       count(1), "
					+ "       CBCONT.CUSTOMERCONTAINER, "
					+ "       D.DEPARTMENT_ID, "
					+ "\t\t\t\tD.DEPARTMENTNUMBER, "
					+ "\t\t\t\tD.DESCRIPTION, "
					+ "       DP.DISTRIBUTIONPOINT_ID, "
					+ "\t\t\t\tDP.DISTRIBUTIONPOINTNUMBER, "
					+ "\t\t\t\tDP.DESCRIPTION, "
					+ "       CBCUST.CLEANROOMBATCHCUSTOMER_ID, "
					+ "       MIN(CBCONT.REQUIREDSTERILIZATIONDATE) "
					+ "  from CLEANROOMBATCHCONTENT CBCONT "
					+ "  join CLEANROOMBATCHCUSTOMER CBCUST "
					+ "    on CBCONT.CLEANROOMBATCHCUSTOMER_ID = CBCUST.CLEANROOMBATCHCUSTOMER_ID "
					+ "  join DISTRIBUTIONPOINT_LINK DP "
					+ "    on CBCUST.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_LINK_ID "
					+ "  join DEPARTMENT_LINK D "
					+ "    on DP.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID "
					+ "  join CUSTOMER_LINK C "
					+ "    on D.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID "
					+ "  join UNIQUEITEM UI "
					+ "    on CBCONT.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
					+ "  join PRODUCT P "
					+ "    on UI.PRODUCT_ID = P.PRODUCT_ID "
					+ " where CBCONT.CLEANROOMBATCH_ID = ? "
					+ " group by C.CUSTOMER_ID, "
					+ "          C.CUSTOMERNUMBER, "
					+ "          C.NAME, "
					+ "          CBCUST.DELIVERYDATE, "
					+ "          CBCUST.DELIVERYROUTE_ID, "
					+ "          P.PARENTPRODUCT_ID, "
					+ "          UI.SIZEDEFINITION_ID, "
					+ "          UI.FINISHINGMETHOD_ID, "
					+ "          CBCONT.CUSTOMERCONTAINER, "
					+ "       \t D.DEPARTMENT_ID, "
					+ "\t\t\t\t\t D.DEPARTMENTNUMBER, "
					+ "\t\t\t\t\t D.DESCRIPTION, "
					+ "       DP.DISTRIBUTIONPOINT_ID, "
					+ "\t\t\t\t\t DP.DISTRIBUTIONPOINTNUMBER, "
					+ "\t\t\t\t\t DP.DESCRIPTION, "
					+ "       CBCUST.CLEANROOMBATCHCUSTOMER_ID "
					+ " union all "
					+ "select C.CUSTOMER_ID, "
					+ "       C.CUSTOMERNUMBER, "
					+ "       C.NAME, "
					+ "       CBCUST.DELIVERYDATE, "
					+ "       (select R.ROUTENUMBER "
					+ "          from ROUTE R "
					+ "         where R.ROUTE_ID = CBCUST.DELIVERYROUTE_ID), "
					+ "\t\t\t\tP.PARENTPRODUCT_ID, "
					+ "       (select PP.CODE "
					+ "          from PRODUCT PP "
					+ "         where PP.PRODUCT_ID = P.PARENTPRODUCT_ID), "
					+ getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT", String.valueOf("?")) + ", "
					+ "       (select S.CODE "
					+ "          from SIZEDEFINITION_LINK S "
					+ "         where S.SIZEDEFINITION_LINK_ID = CBCONT.SIZEDEFINITION_LINK_ID), "
					+ "       (select FM.CODE "
					+ "          from FINISHINGMETHOD FM "
					+ "         where FM.FINISHINGMETHOD_ID = CBCONT.FINISHINGMETHOD_ID), "
					+ "       sum(CBCONT.QUANTITY), "
					+ "       CBCONT.CUSTOMERCONTAINER, "
					+ "       \t D.DEPARTMENT_ID, "
					+ "\t\t\t\tD.DEPARTMENTNUMBER, "
					+ "\t\t\t\tD.DESCRIPTION, "
					+ "       DP.DISTRIBUTIONPOINT_ID, "
					+ "\t\t\t\tDP.DISTRIBUTIONPOINTNUMBER, "
					+ "\t\t\t\tDP.DESCRIPTION, "
					+ "       CBCUST.CLEANROOMBATCHCUSTOMER_ID, "
					+ "\t\t\t\tMIN(CBCONT.REQUIREDSTERILIZATIONDATE) "
					+ "  from CLEANROOMBATCHCOUNTCONTENT CBCONT "
					+ "  join CLEANROOMBATCHCUSTOMER CBCUST "
					+ "    on CBCONT.CLEANROOMBATCHCUSTOMER_ID = CBCUST.CLEANROOMBATCHCUSTOMER_ID "
					+ "  join DISTRIBUTIONPOINT_LINK DP "
					+ "    on CBCUST.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_LINK_ID "
					+ "  join DEPARTMENT_LINK D "
					+ "    on DP.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID "
					+ "  join CUSTOMER_LINK C "
					+ "    on D.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID "
					+ "  join PRODUCT P "
					+ "    on CBCONT.PRODUCT_LINK_ID = P.PRODUCT_ID "
					+ " where CBCUST.CLEANROOMBATCH_ID = ? "
					+ " group by C.CUSTOMER_ID, "
					+ "          C.CUSTOMERNUMBER, "
					+ "          C.NAME, "
					+ "          CBCUST.DELIVERYDATE, "
					+ "          CBCUST.DELIVERYROUTE_ID, "
					+ "          P.PARENTPRODUCT_ID, "
					+ "          CBCONT.SIZEDEFINITION_LINK_ID, "
					+ "          CBCONT.FINISHINGMETHOD_ID, "
					+ "          CBCONT.CUSTOMERCONTAINER, "
					+ "       \t D.DEPARTMENT_ID, "
					+ "\t\t\t\t\t D.DEPARTMENTNUMBER, "
					+ "\t\t\t\t\t D.DESCRIPTION, "
					+ "       DP.DISTRIBUTIONPOINT_ID, "
					+ "\t\t\t\t\t DP.DISTRIBUTIONPOINTNUMBER, "
					+ "\t\t\t\t\t DP.DESCRIPTION, "
					+ "       \t CBCUST.CLEANROOMBATCHCUSTOMER_ID ";
			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are numbered in text order. The description subselect's "?" comes
			// before each part's where clause, so the order is language, batch, language, batch.
			// Moving the subselect after the where clause would swap these bindings.
			int index = 1;
			// The language is read once and bound in both parts, so both halves describe products
			// in the same language.
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, cleanroomBatchID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, cleanroomBatchID);
			// "union all" keeps rows from the two sources apart even when their grouping values
			// match, so a caller sees one row from each source instead of a merged total.
			rs = stmt.executeQuery();
			al = new ArrayList<>();
			while (rs.next()) {
				// The index restarts for each row. The reads below must follow the select list's
				// column order, which is the same in both union parts.
				index = 1;
				DTOCleanroomBatchContent dto = new DTOCleanroomBatchContent();
				dto.setCustomerID(rs.getLong(index++));
				dto.setCustomerNumber(rs.getLong(index++));
				dto.setCustomerName(rs.getString(index++));
				dto.setDeliveryDate(rs.getDate(index++));
				// A missing route makes the subselect return null, which getInt reads as 0. Null
				// numeric columns below also come back as 0, while null dates and strings stay
				// null.
				dto.setRouteNumber(rs.getInt(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setFinishingMethodCode(rs.getString(index++));
				// The count or sum is read as an int, so a total above the int range would not
				// fit.
				dto.setQuantity(rs.getInt(index++));
				dto.setCustomerContainer(rs.getString(index++));
				dto.setDepartmentID(rs.getLong(index++));
				dto.setDepartmentNo(rs.getLong(index++));
				dto.setDepartmentName(rs.getString(index++));
				dto.setConsPointID(rs.getLong(index++));
				dto.setConsPointNo(rs.getLong(index++));
				dto.setConsPointName(rs.getString(index++));
				// The DTO's ID is the CLEANROOMBATCHCUSTOMER_ID, not the batch id or an item id.
				dto.setID(rs.getLong(index++));
				dto.setMinSterilizationDate(rs.getDate(index++));
				al.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// When the batch has no content, this is an empty list, not null.
		return al;
	}

}
