package obvatia.dal.contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractCustomer
		extends
			PDPOChild<ContractCustomer>
		implements
			IPDContractCustomer
{
	@Override
	public List<DTOContractCustomerForQuantityControl> getContractCustomersForQuantityControl(long contractID)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOContractCustomerForQuantityControl> result = new ArrayList<DTOContractCustomerForQuantityControl>();

		try
		{
			String sqlStatement = new StringBuilder(""
					+ "select CC.CONTRACTCUSTOMER_ID," + "        C.CUSTOMER_LINK_ID,"
					+ "        C.CUSTOMERNUMBER," + "        C.NAME,"
					+ "        CC.WEARERQTYCONTROL," + "        CC.CPLQTYCONTROL,"
					+ "        CC.SYSTEMUSER_ID," + "        CC.TIMESTAMP,"
					+ "        CB.CODE," + "        CB.DESCRIPTION"
					+ ""
					+ "   from CONTRACTCUSTOMER CC"
					+ "   join CUSTOMER_LINK C"
					+ "     on C.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID"
					+ "   left outer join CONTRACTCUSTOMERBRAND CCB"
					+ "     on CC.CONTRACTCUSTOMER_ID = CCB.CONTRACTCUSTOMER_ID"
					+ "   left outer join CONTRACTBRAND CB"
					+ "     on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID" + ""
					+ "  where CC.CONTRACT_ID = ? ").toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);

			rs = stmt.executeQuery();

			// Because of the left outer joins on brands, a customer with several brands yields one
			// row per brand and one with none yields a single row with null brand code and
			// description.
			while (rs.next())
			{
				int index = 1;

				DTOContractCustomerForQuantityControl dto = new DTOContractCustomerForQuantityControl(
						rs.getLong(index++));
				dto.setCustomerID(rs.getLong(index++));
				dto.setCustomerNumber(rs.getLong(index++));
				dto.setCustomerName(rs.getString(index++));
				// Anything other than "Y", including null, reads as false.
				dto.setWearerQtyControl("Y".equals(rs.getString(index++)));
				dto.setCplQtyControl("Y".equals(rs.getString(index++)));
				// getLong returns 0 when SYSTEMUSER_ID is null.
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));
				dto.setBrandCode(rs.getString(index++));
				dto.setBrandDescription(rs.getString(index++));

				result.add(dto);
			}
			return result;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// Rows already read before the failure are still returned.
			return result;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

	}

	@Override
	public void updateContractCustomersForQuantityControl(
			List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl)
			throws ServerArchipelException
	{
		// Empty or null input returns without touching the connection.
		if (ABSUtil.isEmpty(contractCustomersForQuantityControl))
			return;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement = new StringBuilder(""
					+ "update CONTRACTCUSTOMER CC " + "   set CC.WEARERQTYCONTROL = ?,"
					+ "        CC.CPLQTYCONTROL = ?, " + "\t\t\t\tCC.SYSTEMUSER_ID = ?,"
					+ "        CC.TIMESTAMP = ? " + " where CC.CONTRACTCUSTOMER_ID = ? ")
							.toString();

			for (DTOContractCustomerForQuantityControl dto : contractCustomersForQuantityControl)
			{
				// A statement is prepared and closed per item; the finally only covers the one
				// open when an exception breaks the loop.
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setString(index++, dto.isWearerQtyControl() ? "Y" : "N");
				stmt.setString(index++, dto.isCplQtyControl() ? "Y" : "N");
				// The stored user and timestamp come from the current session and clock, not from
				// the DTO, so values read earlier are overwritten.
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				// An ID matching no row updates nothing and raises no error.
				stmt.setLong(index++, dto.getID());

				stmt.executeUpdate();
				stmt.close();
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

	private String completeCompliancyBetweenContractEmblemTemplateAndCustomerEmblemTemplate(
			long contractID, long customerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = new StringBuilder("   select CC.CUSTOMER_LINK_ID,\n"
					+ "         (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,\n"
					+ "         (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME,\n"
					+ "            max( DECODE(et.code, cemt.code, '', 'EmblemCode, ')) ||  \n"
					+ "            max( DECODE(et.description, cemt.description, '', 'EmblemDescription, ')) ||  \n"
					+ "            max( DECODE(et.printnamelabel, cemt.printnamelabel, '', 'PrintNameLabel, ')) || \n"
					+ "            max( DECODE(et.active, cemt.active, '', 'Active, ')) ||  \n"
					+ "            max( DECODE(et.rentemblem, cemt.rentemblem, '', 'RentEmblem, ')) ||     \n"
					+ "            max( DECODE(et.embroidery, cemt.embroidery, '', 'Embroidery, '))            \n"
					+ "          from CONTRACTCUSTOMER  CC,               \n"
					+ "               CONTRACTEMBTEMPCUST cetc ,\n"
					+ "               emblemtemplate et \n"
					+ "               left outer join emblemtemplateline etl on et.emblemtemplate_id = etl.emblemtemplate_id,\n"
					+ "               contractembtemp cemt\n" + "               left outer join contractembtempline cemtl"
					+ " on cemtl.contractembtemp_id = cemt.contractembtemp_id\n" + "         where CC.CUSTOMER_LINK_ID = et.CUSTOMER_ID  \n"
					+ "         and cemt.contract_id = cc.contract_id\n"
					+ "         and cetc.contractembtemp_id = cemt.contractembtemp_id\n"
					+ "         and cetc.emblemtemplate_id = et.emblemtemplate_id\n"
					+ "         and CC.CONTRACT_ID = ?\n"
					+ "         and CC.CUSTOMER_LINK_ID = ? \n"
					+ "         group by CC.CUSTOMER_LINK_ID").toString();

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();

			// No row means the customer has no emblem template linked to this contract's emblem
			// templates.
			if (!rs.next())
				return null;

			// Column 4 concatenates the labels of fields whose emblem template differs from the
			// contract emblem template, each with a trailing ", "; an empty result means every
			// compared field matched.
			return rs.getString(4);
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
	}

	private String getPartialSQLForAddContractProdToCust(boolean restrictToCustomersWithBrands)
	{
		// Selects customers of the contract active on the bound date (start inclusive, end
		// exclusive), that have at least one delivery day and are not yet linked to the product
		// through a per-customer product list.
		return new StringBuilder("  from CONTRACTCUSTOMER CC  where CC.CONTRACT_ID = ?"
				+ "    and CC.STARTDATE <= ?" + "    and CC.ENDDATE > ?"
				+ "    and exists (select 1"
				+ "           \t\t\t\tfrom CUSTOMERDELIVERYDAY CD"
				+ "          \t\t\t where CD.CUSTOMER_ID = CC.CUSTOMER_LINK_ID)"
				+ "    and not exists" + "  \t\t\t(select 1" + "           from CONTRACTPRODUCTPLPC CPPLPC"
				+ "          where CPPLPC.CONTRACTPRODUCT_ID = ?"
				+ "            and exists (select 1" + "                   \t\t\t\tfrom PRODUCTLISTPERCUSTOMER PLPC"
				+ "                  \t\t\t where PLPC.PRODUCTLISTPERCUSTOMER_ID = CPPLPC.PRODUCTLISTPERCUSTOMER_ID"
				+ "  \t\t\t\t\t\t\t\t\t\t\t\t and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID)) ").toString()
						+ (restrictToCustomersWithBrands
								? "   and exists\n" + " (select 1\n"
										+ "          from CONTRACTCUSTOMERBRAND CCB, CONTRACTPRODUCTBRAND CPB\n"
										+ "         where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n"
										+ "           and CPB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID\n"
										+ "           and CPB.CONTRACTPRODUCT_ID = ?)\n"
								: "");
	}

	@Override
	public boolean existsAvailableContractCustomersForAddingProduct(long contractID,
			long contractProductID, boolean restrictToCustomersWithBrands)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The same date binds both bounds of the validity window.
		java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());

		try
		{
			String sqlStatement = new StringBuilder("select 1 ")
					.append(getPartialSQLForAddContractProdToCust(restrictToCustomersWithBrands))
					.toString();

			// The appended text starts with a tab because the partial clause ends without trailing
			// whitespace when brands are not restricted; rownum < 2 stops the scan after the first
			// qualifying row, since only existence matters.
			sqlStatement += "\tand rownum < 2";

			stmt = con.prepareStatement(sqlStatement);

			// Bind order must follow the placeholders in getPartialSQLForAddContractProdToCust:
			// contract, start date, end date, product in the not-exists subquery, then product
			// again for the brand clause only when it is appended.
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, contractProductID);
			if (restrictToCustomersWithBrands)
				stmt.setLong(index++, contractProductID);

			rs = stmt.executeQuery();

			return rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);

			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

	}

}
