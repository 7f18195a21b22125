package obvatia.dal.contract;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.CustomerPrepCharge;
import obvatia.bl.customer.MasterAgreement;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.garment.LabelLayout;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractCustomer extends PDPOChild<ContractCustomer>
	implements IPDContractCustomer 
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.contract.IPDContractCustomer#hasCustomerAlreadyBillingOrAllInclusiveContract(long, long, long)
	 */
	@Override
	public boolean hasCustomerAlreadyBillingOrAllInclusiveContract(long customerID, long cpoStartDateLong, long cpoEndDateLong) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			// Strict comparisons mean periods that only touch at a boundary date do not count as
			// overlapping. Any single matching row is enough to return true.
			String sqlStatement = 
			"\tselect cc2.*  " +
			"\tfrom contractcustomer cc2, contract c " +
			"  where cc2.customer_link_id = ?  " +
			"\t and cc2.contract_id = c.contract_id  " +
			"\t and cc2.startdate < ?  " + // Start date must come before CpO End date
			"\t and cc2.enddate > ?";     // End date must come after CpO Start date

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, customerID);
			// The end date is bound first because the first date placeholder compares startdate
			// against the CpO end.
			stmt.setDate(index++, ABSUtil.fromLongToDate(cpoEndDateLong));
			stmt.setDate(index++, ABSUtil.fromLongToDate(cpoStartDateLong));

			rs = stmt.executeQuery();
			if (!rs.next())
				return false;

			return true;
		} 
		catch (Exception e)
		{
			// Any failure is passed to the handler and reported as "no overlapping contract".
			// Callers cannot tell this apart from a real absence.
			ExceptionHandlerServer. handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void updateContractCustomer(ContractCustomer contractCustomer) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try
		{
			sqlStatement =
			  "\tupdate contractcustomer cc " +
			  "          set cc.startdate     = ?, " +
			  "             cc.enddate       = ?, " +
			  "             cc.systemuser_id = ?, " +
			  "             cc.timestamp     = ?, " +
			  "             cc.installdate   = ? " +
			  "        where cc.contractcustomer_id = ?  " ;

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
			stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
			// The modifying user is taken from the current session, and the timestamp is set to
			// the server's time of the write.
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setDate(index++, contractCustomer.getInstallDate());

			// The id is bound last to match the WHERE placeholder that follows the SET list.
			stmt.setLong(index++, contractCustomer.getID());

			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			// Only SQLException is caught here. An update that matches zero rows is not detected.
			ExceptionHandlerServer. handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(stmt);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer. handle(e);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.contract.IPDContractCustomer#getAllContractCustomerForProcessing(long)
	 */
	@Override
	public ArrayList<ContractCustomer> getAllContractCustomerForProcessing(long contractPriceListID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		
		try
		{
			String sqlStatement = 
				"select cc.contractcustomer_id, " +
				"       cc.customer_link_id, " +
				"       cc.startdate, " +
				"       cc.enddate " +
				"  from contractcustomer cc, " +
				"contractpricelist cpl " +
				" where cc.contract_id = cpl.contract_id " +
				"   and cc.startdate < cpl.enddate " +
				"   and cc.enddate > cpl.enddate " +
				"   and cpl.contractpricelist_id = ? ";
				
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractPriceListID);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				int index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomerID(rs.getLong(index++));
				cc.setStartDate(rs.getDate(index++));
				cc.setEndDate(rs.getDate(index++));
				contractCustomers.add(cc);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// Returns null on failure and an empty list when nothing matches, so callers have to
			// handle both.
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return contractCustomers;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.contract.IPDContractCustomer#getAllActiveContractAs(long, long, long, long)
	 */
	@Override
	public ArrayList<Contract> getAllActiveContractAs(long customerID, long	ccStartDateLong, long ccEndDateLong, long contractID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date newStartDate = ABSUtil.fromLongToDate(ccStartDateLong);
		Date newEndDate = ABSUtil.fromLongToDate(ccEndDateLong);
		ArrayList<Contract> contracts = new ArrayList<Contract>();

		try
		{
			// The three OR branches match a link that contains the new start date, contains the
			// new end date, or lies inside the new range. Example: a link from 1 Jan to 31 Jan and
			// a new range from 10 Jan to 5 Feb match on the start-date branch. The binds below
			// follow this order: start, start, end, end, start, end.
			String sqlStatement = new StringBuilder(
			  "select c.contract_id, c.customer_link_id, c.masteragreement_id, c.code, c.description, c.startdate, c.enddate " +
			  "  from contractcustomer cc, contract c " +
			  " where cc.customer_link_id = ? " +
			  "   and cc.contract_id = c.contract_id " + 
			  "   and c.category in (?, ?) " +
			  "   and ((cc.startdate <= ? and ? <= cc.enddate) or" +
			  "        (cc.startdate <= ? and ? <= cc.enddate) or " +
			  "\t\t\t\t(cc.startdate <= ? and ? <= cc.enddate))"
			  ).append(contractID != -1 ? "\t\tand (cc.contract_id <> ?)" : "").toString();

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, customerID);
			// Restricts the result to contract categories 3 and 1.
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 1);
			stmt.setDate(index++, newStartDate);
			stmt.setDate(index++, newStartDate);
			stmt.setDate(index++, newEndDate);
			stmt.setDate(index++, newEndDate);
			stmt.setDate(index++, newStartDate);
			stmt.setDate(index++, newEndDate);
			if (contractID != -1)
				stmt.setLong(index++, contractID);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				index = 1;
				Contract contract = new Contract(rs.getLong(index++));

				long id = rs.getLong(index++); 
				if ( !rs.wasNull() )
					contract.setCustomer( new Customer(id) );
				
				id = rs.getLong(index++);
				if (!rs.wasNull())
					contract.setMasterAgreement(new MasterAgreement(id));

				contract.setCode(rs.getString(index++));
				contract.setDescription(rs.getString(index++));
				contract.setStartDate(rs.getDate(index++));
				contract.setEndDate(rs.getDate(index++));

				contracts.add(contract);
			}
		}
		catch (Exception e)
		{
			// Unlike the other readers, this returns whatever rows were collected before the
			// failure, not null.
			ExceptionHandlerServer. handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return contracts;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.contract.IPDContractCustomer#getCustomerContractCompliancyList(long)
	 */
	@Override
	public ArrayList<DTOCustomerContractCompliancy> getCustomerContractCompliancyList(long contractID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();

		try
		{
			long languageID = getSession().getCurrentLanguage().getID();
			String sqlStatement = new StringBuilder(
			  "  \tselect CC.CUSTOMER_LINK_ID, CC.ENDDATE, CC.STARTDATE, C.CUSTOMERNUMBER, C.NAME, CBI.SENDSTATEMENTBYFAX, CBI.SENDSTATEMENTBYEMAIL, CBI.PAYMENTTERMS_ID, " +
			  "\t\t\t\t(select PT.CODE from PAYMENTTERMS PT where PT.PAYMENTTERMS_ID = CBI.PAYMENTTERMS_ID),  " +
			  "  \t\tCBI.FINANCECHARGEPUTON, CBI.SENDSTATEMENT, CBI.STATEMENTFREQUENCY_ID, " +
			  "\t\t\t\t(select SFR.INVOICEFREQUENCYNUMBER from INVOICEFREQUENCY SFR where SFR.INVOICEFREQUENCY_ID = CBI.STATEMENTFREQUENCY_ID), " +
			  "\t\t\t\tCBI.ATTACHINVOICECOPIES, CBI.STATEMENTPERCUSTOMER, CBI.FINANCECHARGEDAYS, C.INVOICEFREQUENCY_ID, " +
			  "\t\t\t\t(select IFR.INVOICEFREQUENCYNUMBER from INVOICEFREQUENCY IFR where IFR.INVOICEFREQUENCY_ID = C.INVOICEFREQUENCY_ID), ").append(getCFsDescriptionSubSelect("C.INVOICEFREQUENCY_ID", "INVOICEFREQUENCY", String.valueOf(languageID))).append(", ").append(
			  "\t\t\t\tC.MINIMUMINVOICEAMOUNT, CBCI.STARTDATE, CBCI.ENDDATE, CBCI.DESCRIPTION, CBCS.STARTDATE, CBCS.ENDDATE, CBCS.DESCRIPTION, " +
			  "\t\t\t\tCC.SYSTEMUSER_ID, CC.TIMESTAMP, " +
			  "\t\t\tCBI.CUSTOMER_ID, CBCI.CUSTOMER_ID, CBCS.CUSTOMER_ID, " +
			  "\t\t\tC.ALLOWAUTOMATICSALES, C.NAMELABELLAYOUT_ID, C.SPLITINVOICESPERACTIVITY, C.CHARGELOSSFORPOOLITEMS, C.CHARGELOSSUNIQUEPOOLDAYS, " +
			  "\t\t\tC.CUSTOMERRELATED, C.SOILCOUNT, C.INTERNETORDERING, C.CUSTOMGARMENTCHARGE, C.CHARGEREPAIRS, C.CHARGEREPAIRCOG, C.VARIABLESERVICES, C.CHARGERESIDUALVALUE, C.CHARGELOSSCHARGE, C.USEPRODSIZESURCHARGEPRICING " +
			  "\t\t\t,CBP.MATERIALMAINTENANCEPERCENTAGE, CBP.MBYOPPERCENTAGE, CBP.GARMENTSETUP, CBP.GARMENTMAINTENANCE, CBP.GARMENTLOSS, CBP.GARMENTREPAIR, C.AUTOSOILPERCENTAGE, C.POREQUIRED, C.GARMENTRENTSPECIFICATION " +
			  "     ,CEI.SPECIALSIZECHARGE, CEI.MERCHANDISEBUYOUTCHARGE " +
			  "   from CONTRACTCUSTOMER CC, CUSTOMER C " +
			  "\t\t\t\t\t\tleft outer join CUSTOMERBILLINGINFO CBI on C.CUSTOMER_ID = CBI.CUSTOMER_ID " +
			  "\t\t\t\t\t\tleft outer join CUSTOMERBILLINGCOMMENT CBCI on C.CUSTOMER_ID = CBCI.CUSTOMER_ID and CBCI.TYPE = ? " +
			  "\t\t\t\t\t\tleft outer join CUSTOMERBILLINGCOMMENT CBCS on C.CUSTOMER_ID = CBCS.CUSTOMER_ID and CBCS.TYPE = ? " +
			  "\t\t\t\t\t\tleft outer join CUSTOMERBUDGETPROTECTION CBP on C.CUSTOMER_ID = CBP.CUSTOMER_ID " +
			  "\t\t\t\t\t\tleft outer join CUSTOMEREXTRAINFO CEI on C.CUSTOMER_ID = CEI.CUSTOMER_ID " +
			  "    \twhere CC.CONTRACT_ID = ? ").append(
			  " \t\t\tand CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID ").toString();

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// The values 1 and 2 bind CBCI.TYPE (invoice comment) and CBCS.TYPE (statement
			// comment), matching the setType(1) and setType(2) calls below. The contract id is the
			// third placeholder because the join conditions come before the WHERE clause.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			stmt.setLong(index++, contractID);
			
			rs = stmt.executeQuery();

			while (rs.next())
			{
				index = 1;
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				dto.setID(rs.getLong(index++));
				dto.setEndDateCustomerContract(rs.getDate(index++));
				dto.setStartDateCustomerContract(rs.getDate(index++));
				dto.setNumber(rs.getLong(index++));
				dto.setName(rs.getString(index++));
				dto.setSendStatementByFax("Y".equals(rs.getString(index++)));
				dto.setSendStatementByEmail("Y".equals(rs.getString(index++)));
				// Every nullable foreign key is followed in the select list by its looked-up
				// columns. When the key is null, those columns are skipped by bumping index
				// instead of being read, so the positions after them stay fixed.
				long id = rs.getLong(index++);
				if (!rs.wasNull())
				{
					PaymentTerms pt = new PaymentTerms(id);
					pt.setCode(rs.getString(index++));
					dto.setPaymentTerms(pt);
				}
				else
				{
					dto.setPaymentTerms(null);
					index++;
				}
				dto.setPutFinanceChargeOn(rs.getInt(index++));
				int val = rs.getInt(index++);
				if (rs.wasNull())
					dto.setSendStatement(null);
				else
					dto.setSendStatement(val);
				
				id = rs.getLong(index++);
				if (!rs.wasNull())
				{
					InvoiceFrequency sfr = new InvoiceFrequency(id);
					sfr.setInvoiceFrequencyNumber(rs.getInt(index++));
					dto.setStatementFrequency(sfr);
				}
				else
				{
					dto.setStatementFrequency(null);
					index++; // Skip InvoiceFrequencyNumber
				}
				
				dto.setAttachInvoiceCopies("Y".equals(rs.getString(index++)));
				dto.setStatementPerCustomer("Y".equals(rs.getString(index++)));
				dto.setFinancialChargeDays(rs.getInt(index++));
				id = rs.getLong(index++);
				if (!rs.wasNull())
				{
					InvoiceFrequency ifr = new InvoiceFrequency(id);
					ifr.setInvoiceFrequencyNumber(rs.getInt(index++));
					ifr.setDescription(rs.getString(index++));
					dto.setInvoiceFrequency(ifr);
				}
				else
				{
					dto.setInvoiceFrequency(null);
					index++; // Skip InvoiceFrequencyNumber
					index++; // Skip Description
				}
				dto.setMinimumInvoiceAmount(rs.getDouble(index++));

				// This issues a further load for every result row while rs is still open, so the
				// cost grows with the number of customers on the contract.
				ArrayList<CustomerPrepCharge> allPrices = genericLoadAll(dto.getID(), CustomerPrepCharge.class);
				dto.setCustomerPrepChargePrices(allPrices);
				
				// These comment objects are always created, even when the joined comment row is
				// absent. In that case their dates and description are simply null.
				CustomerBillingComment cbci = new CustomerBillingComment(dto.getID());
				cbci.setStartDate(rs.getDate(index++));
				cbci.setEndDate(rs.getDate(index++));
				cbci.setDescription(rs.getString(index++));
				cbci.setType(1);
				dto.setCommentOnInvoice(cbci);
				
				CustomerBillingComment cbcs = new CustomerBillingComment(dto.getID());
				cbcs.setStartDate(rs.getDate(index++));
				cbcs.setEndDate(rs.getDate(index++));
				cbcs.setDescription(rs.getString(index++));
				cbcs.setType(2);
				dto.setCommentOnStatement(cbcs);
				
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));
 
				// These three ids are read only to learn, through wasNull(), whether the
				// left-joined billing info and comment rows exist. A null id means that row is
				// absent for the customer.
				id = rs.getLong(index++);
				dto.setCustomerBillingInfo(!rs.wasNull());
				
				id = rs.getLong(index++);
				dto.setInvoiceCustomerBillingComment(!rs.wasNull());

				id = rs.getLong(index++);
				dto.setStatementCustomerBillingComment(!rs.wasNull());

				dto.setAllowAutomaticSales("Y".equals(rs.getString(index++)));
				id = rs.getLong(index++);
				if (!rs.wasNull())
				{
					LabelLayout nameLbl = new LabelLayout(id);
					dto.setNameLabelLayout(nameLbl);
				}
				else
					dto.setNameLabelLayout(null);
				dto.setSplitInvoicesPerActivity("Y".equals(rs.getString(index++)));
				dto.setChargeLossForPoolItems(rs.getInt(index++) == 1);
				dto.setChargeLossForUniquePoolDays(rs.getInt(index++));
				dto.setCustomerRelated(rs.getInt(index++));
				dto.setSoilCount("Y".equals(rs.getString(index++)));
				dto.setInternetOrdering("Y".equals(rs.getString(index++)));
				dto.setCustomGarmentCharge("Y".equals(rs.getString(index++)));
				dto.setChargeRepairs(rs.getInt(index++));
				dto.setChargeRepairsCOG(rs.getInt(index++));
				dto.setVariableServices(rs.getInt(index++));
				dto.setChargeResidualValue("Y".equals(rs.getString(index++)));
				dto.setChargeLossCharge("Y".equals(rs.getString(index++)));
				dto.setUseProdSizeSurchargePricing("Y".equals(rs.getString(index++)));
				double materialMaintenacePercentage = rs.getDouble(index++);
				// The SQL column order is MATERIALMAINTENANCEPERCENTAGE then MBYOPPERCENTAGE, so
				// reading the second column second keeps the index aligned. wasNull() here tests
				// only MBYOPPERCENTAGE, so a customer without a budget protection row (both
				// columns null through the left join) gets no CustomerBudgetProtection.
				double mbyoPPercentage = rs.getDouble(index++);
				if (!rs.wasNull())
				{
					CustomerBudgetProtection customerBudgetProtection = new CustomerBudgetProtection();
					customerBudgetProtection.setMaterialMaintenacePercentage(materialMaintenacePercentage);
					customerBudgetProtection.setGarmentSetup("Y".equals(rs.getString(index++)));
					customerBudgetProtection.setGarmentMaintenance("Y".equals(rs.getString(index++)));
					customerBudgetProtection.setGarmentLoss("Y".equals(rs.getString(index++)));
					customerBudgetProtection.setGarmentRepair("Y".equals(rs.getString(index++)));
					customerBudgetProtection.setMBYOPercentage(mbyoPPercentage);
					dto.setCustomerBudgetProtection(customerBudgetProtection);
				}
				else
				{
					// Skip the four GARMENTSETUP, GARMENTMAINTENANCE, GARMENTLOSS and
					// GARMENTREPAIR columns so that index lands on AUTOSOILPERCENTAGE.
					index++;
					index++;
					index++;
					index++;
				}
				dto.setAutoSoilPercentage(rs.getDouble(index++));
				dto.setPoRequired(rs.getInt(index++));
				dto.setGarmentRentSpecification(rs.getInt(index++));
				dto.setSpecialSizeCharge("Y".equals(rs.getString(index++)));
				dto.setMerchandiseBuyoutCharge("Y".equals(rs.getString(index++)));

				String notCompliantFieldsInEmblemTemplate = 
					completeCompliancyBetweenContractEmblemTemplateAndCustomerEmblemTemplate(contractID, dto.getID());
				// Empty or null means no emblem template field differs between contract and
				// customer, and that counts as compliant.
				dto.setEmblemTemplateGroup(notCompliantFieldsInEmblemTemplate == null || "".equals(notCompliantFieldsInEmblemTemplate) );
				dto.setNotCompliantAttributs(notCompliantFieldsInEmblemTemplate);
				
				list.add(dto);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer. handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return list;
	}
}
