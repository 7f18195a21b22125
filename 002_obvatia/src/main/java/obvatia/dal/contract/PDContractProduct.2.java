package obvatia.dal.contract;

import obvatia.bl.DescriptionObject;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOContractForContractProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for contract products.
 */
@Repository
public final class PDContractProduct extends
		PersistenceDelegate<ContractProduct> implements
		IPDContractProduct {

	@Override
	public void updateEndDate(final long contractProductID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {
			// the termination date is today
			final java.sql.Date terminationDate = new Date(System
					.currentTimeMillis());

			// update the Contractproduct with today as its end date
			sqlStatement = " update CONTRACTPRODUCT CPR "
					+ "   set CPR.ENDDATE = ?"
					+ ", CPR.SYSTEMUSER_ID = ?"
					+ ", CPR.TIMESTAMP = ? "
					+ " where CPR.CONTRACTPRODUCT_ID = ? ";
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(index++, terminationDate);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System
					.currentTimeMillis()));
			stmt.setLong(index++, contractProductID);
			// execute statement
			stmt.executeUpdate();
		} catch (SQLException e) {
			// Errors are passed to the handler, and this method then returns without reporting how
			// many rows were updated; an unknown ID changes nothing and raises nothing.
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}

	}

	@Override
	public String getDBColumnByProperty(final String property)
			{

		// Only "contract_id" is mapped; any other property, with case mattering, raises
		// IllegalArgumentException, and a null property throws NullPointerException.
		if (property.equals("contract_id")) {
			return "CONTRACT_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public DTOContractForContractProduct getAllContractInfoForContractProduct(long contractID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		DTOContractForContractProduct dto = new DTOContractForContractProduct(contractID);
		try {
			try {
				String sqlStatement = "\t select CCM.SOILCOUNT, "
						+ "CCB.CHARGELOSSFORPOOLITEMS, "
						+ "CCB.SPLITINVOICESPERACTIVITY, "
						+ "CCB.CHARGELOSSFORUNIQUEPOOLDAYS, "
						+ "       \tCCM.INTERNETORDERING, CCM.CUSTOMERRELATED, "
						+ "CCGS.ALLOWAUTOMATICSALES, "
						+ "CCGC.MERCHANDISEBUYOUTCHARGE "
						+ "  from CONTRACT C   "
						+ "\t\t\tleft outer join CONTRACTCOMPONENTBILLING CCB on CCB.CONTRACT_ID = C.CONTRACT_ID   "
						+ "\t\t\tleft outer join CONTRACTCOMPONENTMISC CCM on CCM.CONTRACT_ID = C.CONTRACT_ID   "
						+ "\t\t\tleft outer join CONTRACTCOMPONENTPAYMENT CCP on CCP.CONTRACT_ID = C.CONTRACT_ID   "
						+ "\t\t\tleft outer join CONTRACTCOMPONENTGRMSETTINGS CCGS on CCGS.CONTRACT_ID = C.CONTRACT_ID   "
						+ "\t\t\tleft outer join CONTRACTCOMPONENTGRMCHARGES CCGC on CCGC.CONTRACT_ID = C.CONTRACT_ID "
						+ "\t where C.CONTRACT_ID = ?";
				// prepare the statement
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, contractID);
				rs = stmt.executeQuery();

				// With no matching contract, the DTO is still returned, holding only the contract
				// ID and default values; only one row is read even if a component table has
				// several rows for the contract.
				if (rs.next()) {
					/**
					 * Fill data in DTOContractForContractProduct Object
					 * containing all info for a contract needed for creating a
					 * contractproduct.
					 */
					int idx = 1;
					// Flag columns count as true only for the exact value "Y"; a null from a
					// missing left-joined component row, or any other value, gives false.
					dto.setSoilCount("Y".equals(rs.getString(idx++)));
					// For a missing component row getInt returns 0, so a null column cannot be
					// told apart from a stored zero.
					dto.setChargeLossForPoolItems(rs.getInt(idx++));
					dto.setSplitInvoicesPerActivity("Y".equals(rs.getString(idx++)));
					dto.setChargeLossForUniquePoolDays(rs.getInt(idx++));
					dto.setInternetOrdering("Y".equals(rs.getString(idx++)));
					dto.setCustomerRelated(rs.getInt(idx++));
					dto.setAllowAutomaticSales("Y".equals(rs.getString(idx++)));
					dto.setMerchandiseBuyoutCharge("Y".equals(rs.getString(idx++)));

				}
				return dto;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList<ContractProduct> getAvailableContractProducts(long contractID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// An empty list is returned when nothing matches; null is returned only after an error has
		// been passed to the handler.
		ArrayList<ContractProduct> contractProducts = new ArrayList<ContractProduct>();

		try {
			String sqlStatement = new StringBuilder(
					" select CP.CONTRACTPRODUCT_ID, P.PRODUCT_ID, P.CODE, ")
					.append(this.getCFsDescriptionSubSelect("P.PRODUCT_ID",
							"PRODUCT"))
					.append(", ")
					.append("\t\t\t\tSD.SIZEDEFINITION_ID, SD.CODE, FM.FINISHINGMETHOD_ID, FM.CODE, CP.STARTDATE ")
					.append("  from CONTRACTPRODUCT CP, PRODUCT P, SIZEDEFINITION SD, FINISHINGMETHOD FM ")
					.append(" where CP.PRODUCT_ID = P.PRODUCT_ID ")
					.append("   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID ")
					.append("   and CP.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID ")
					.append("   and CP.CONTRACT_ID = ? ")
					.append("   and CP.ENDDATE >= ? ")
					.append("   and CP.RELEASED = ? ").toString();
			// prepare the statement; the description sub-select takes the language first
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The first placeholder belongs to the description sub-select, which precedes the
			// WHERE clause, so the language ID must be bound before the contract ID; reordering
			// these binds shifts every parameter.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, contractID);
			// Products are available only while their end date is today or later and they are
			// released; a product with a null end date fails the comparison and is left out.
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			stmt.setString(index++, "Y");
			rs = stmt.executeQuery();

			while (rs.next()) {
				ContractProduct cp;
				index = 1;
				cp = new ContractProduct(rs.getLong(index++));
				
				cp.setProduct(new Product(rs.getLong(index++)));
				cp.getProduct().setCode(rs.getString(index++));
				DescriptionObject descObj = new DescriptionObject();
				descObj.setLanguage(getSession().getCurrentLanguage());
				// The description comes from the sub-select and sits between the product code and
				// the size definition ID, so the column order here must match the SELECT list
				// exactly.
				descObj.setDescription(rs.getString(index++));
				cp.getProduct().addDescription(descObj);
				
				cp.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				cp.getSizeDefinition().setCode(rs.getString(index++));
				
				cp.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				cp.getFinishingMethod().setCode(rs.getString(index++));
				
				cp.setStartDate(rs.getDate(index++));

				contractProducts.add(cp);
			}
			return contractProducts;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

}
