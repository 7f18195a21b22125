/*
 * Persists contract products, which are CONTRACTPRODUCT rows tying a product, size and finishing
 * method to a contract for a date range, and answers the queries built around them. The basic
 * insert, update, delete, load and lock statements are built once in the constructor and handed to
 * the inherited persistence fields. createOrStore and loadInfo bind their parameters in the same
 * column order as those statements. Creating a contract product continues in actionsAfterCreatePO,
 * which creates its billing, additional billing, order delivery and miscellaneous parts, plus
 * protection parts when the matching modules are enabled. The other methods run their own SQL on
 * the connection from Transaction for copying settings, mobile route data, price lookups and
 * compliancy checks that compare each contract product with the customer's product list entries.
 */
package obvatia.dal.contract;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractComponentMisc;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductAddBilling;
import obvatia.bl.contract.ContractProductBgProtection;
import obvatia.bl.contract.ContractProductBilling;
import obvatia.bl.contract.ContractProductImageCare;
import obvatia.bl.contract.ContractProductMiscellaneous;
import obvatia.bl.contract.ContractProductOrderDelivery;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;
import obvatia.bl.DescriptionObject;
import obvatia.dto.contract.DTOContractForContractProduct;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.plant.Employee;
import java.util.Collections;
import java.util.Map;
import obvatia.dto.ra.RSContractProdChngDTO;
import obvatia.dto.ra.RSContractProdDTO;
import obvatia.dto.ra.RSContractProdDelFDTO;
import obvatia.bl.webservices.ra.RAMobileContractHelper;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.dto.ra.RSContractProdInsPDTO;
import obvatia.bl.contract.IContractBgProtectionGroupFields;
import obvatia.bl.contract.IContractBillingGroupFields;
import obvatia.bl.contract.IContractLogisticsGroupFields;
import obvatia.bl.contract.IContractMiscellaneousGroupFields;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductAttributeCompliancyStatus;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.contract.IContractImageCareGroupFields;
import obvatia.bl.customer.GeneralSalesPrice;
import java.time.LocalDate;

/**
 * Data access for ContractProduct on the connection held by Transaction; each method opens and
 * closes its own statements and result sets, so no JDBC resource outlives a call.
 */
@Repository
public final class PDContractProduct extends PersistenceDelegate<ContractProduct> implements IPDContractProduct 
{
	/**
	 * Supplies the compliancy rule per attribute group number for the contract;
	 * actionsAfterCreatePO reads it, so it must be non-null before a contract product is created.
	 */
	private IPDContractCompliancy pdContractCompliancy;
	/**
	 * Used by getCollection to check whether customers are still available for a released product;
	 * it must be non-null whenever a listed product is released and not defined for all customers.
	 */
	private IPDContractCustomer pdContractCustomer;

	/**
	 * Fills the inherited statement fields with the SQL built by the private builders below; the
	 * placeholder order in each string must match the binding order in createOrStore and loadInfo.
	 */
	public PDContractProduct()
	{
		CREATE=getSQLInsert();
		STORE=getSQLUpdate();
		REMOVE=getSQLDelete();
		LOAD=getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO=getLockAndGetUpdateInfo();
	}

	/**
	 * Lists contract products matching the selection criteria, with their product, size, finishing
	 * method and product group codes and descriptions in the session language. Each row also
	 * triggers two extra queries (not defined for all customers, not used) and, for released
	 * products, a third for available customers.
	 */
	@Override
	public ArrayList<ContractProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList<ContractProduct> al = null;

		// Stays false when the module lookup throws; the error is only logged, so listing
		// continues as if brand management were not installed.
		boolean hasContractManagementBrand = false; 
		try
		{
			hasContractManagementBrand = AppServer.getInstance().hasModule("CONTRACTMANAGEMENTBRAND");
		}
		catch (Exception e) 
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		try {
			// The inner join to CONTRACTPRODUCTMISCELLANEOUS means a contract product without a
			// miscellaneous row is not listed at all. The trailing "where 0 = 0" lets the optional
			// criteria always be appended with " AND ".
			sqlStatement =
								new StringBuilder( "select CP.CONTRACTPRODUCT_ID, " )
								.append("\t\t\t\tCP.CONTRACT_ID, " )
								.append("\t\t\t\tCP.PRODUCT_ID, " )
								.append("\t\t\t\tP.CODE, " )
								.append( getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", "?") )
								.append(", ").append("\t\t\t\tP.TYPEOFMERCHANDISE, " )
								.append("\t\t\t\tP.PACKTYPE, " )
								.append("\t\t\t\tSD.SIZEDEFINITION_ID, " )
								.append("\t\t\t\tSD.CODE, " )
								.append( getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", "?") )
								.append(", ").append("\t\t\t\tFM.FINISHINGMETHOD_ID, " )
								.append("\t\t\t\tFM.CODE, " )
								.append( getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", "?") )
								.append(", ").append("\t\t\t\tPG.CODE, " )
								.append( getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP", "?") )
								.append(", ").append("\t\t\t\tCP.STARTDATE, " )
								.append("\t\t\t\tCP.ENDDATE, " )
								.append("\t\t\t\tCP.SYSTEMUSER_ID, " )
								.append("\t\t\t\tCP.TIMESTAMP, " )
								.append("\t\t\t\tCP.RELEASED, " )
								.append("\t\t\t\tP.SALESONLY, " )
								.append("\t\t\t\tCPM.BRANDLESS " )
								.append("  from CONTRACTPRODUCT CP " )
								.append("  join PRODUCT P on P.PRODUCT_ID = CP.PRODUCT_ID " )
								.append("\t join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID " )
								.append("\t join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID " )
								.append("\t join PRODUCTGROUP PG on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " )
                                .append("\t join CONTRACTPRODUCTMISCELLANEOUS CPM on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID ")
								.append("\twhere\t 0 = 0 ")
								.toString();
	
		// A null result means no criteria, in which case only the four language placeholders are
		// bound.
		String sqlWhere = getSQLWhere(sc);
		if (sqlWhere!=null) sqlStatement=sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
		
			// The four description sub-selects are built with a "?" placeholder each, so
			// parameters 1 to 4 are the language and the criteria binds start at 5.
			long languageID = getSession().getCurrentLanguage().getID();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);
			stmt.setLong(4, languageID);
			
			if (sqlWhere!=null) doBindVariables(5, stmt, sc);

			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity hint; the list grows as rows are added.
			al = new ArrayList<ContractProduct>(rs.getFetchSize());
			ContractProduct contractproduct = null;
			while (rs.next() )
			{
				// Columns are read strictly by position, so the order here must follow the select
				// list above one for one.
				int index = 1;
				contractproduct = new ContractProduct(rs.getLong(index++));

				contractproduct.setContract(new Contract(rs.getLong(index++)));
				contractproduct.setProduct(new Product(rs.getLong(index++)));
				contractproduct.getProduct().setCode(rs.getString(index++));
				contractproduct.getProduct().setDescription(rs.getString(index++));
				contractproduct.getProduct().setTypeOfMerchandise(rs.getInt(index++));
				contractproduct.getProduct().setPackType(rs.getInt(index++));
				contractproduct.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				contractproduct.getSizeDefinition().setCode(rs.getString(index++));
				contractproduct.getSizeDefinition().setDescription(rs.getString(index++));
				contractproduct.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				contractproduct.getFinishingMethod().setCode(rs.getString(index++));
				contractproduct.getFinishingMethod().setDescription(rs.getString(index++));
				// The product group gets only code and description; its ID is not selected.
				ProductGroup pg = new ProductGroup();
				pg.setCode(rs.getString(index++));
				pg.setDescription(rs.getString(index++));
				contractproduct.getProduct().setProductGroup(pg);
				contractproduct.setStartDate(rs.getDate(index++));
				contractproduct.setEndDate(rs.getDate(index++));
				contractproduct.setSystemUserID(rs.getLong(index++));
				contractproduct.setTimestamp(rs.getTimestamp(index++));
				contractproduct.setReleased("Y".equals(rs.getString(index++)));
				// Both checks run here because they only need the contract, product, size,
				// finishing method and ID already set; each issues its own query per row.
				contractproduct.setNotDefinedForAllCustomers(isProductNotDefinedForAllCustomers(contractproduct));
				contractproduct.setNotUsed(isContractProductNotUsed(contractproduct));
				contractproduct.getProduct().setSalesOnly("Y".equals(rs.getString(index++)));
				contractproduct.setBrandless("Y".equals(rs.getString(index++)));
				
				// Availability is only looked up when it can matter; the brand flag passed on is
				// true only if the brand module is active and the product is branded.
				if (contractproduct.isReleased() && contractproduct.isNotDefinedForAllCustomers())
					contractproduct.setExistsAvailableCustomers(pdContractCustomer.existsAvailableContractCustomersForAddingProduct(contractproduct.getContract().getID(), contractproduct.getID(), hasContractManagementBrand && !contractproduct.isBrandless()));
				
				al.add(contractproduct);
			}

		} catch (Exception e) {
			// If the handler returns instead of rethrowing, the method returns whatever list was
			// built so far, or null if the failure came before the list was created.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Fills an existing contract product from the LOAD statement; the object must already carry
	 * its ID, which is bound as the fifth parameter after the four language IDs.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ContractProduct contractproduct) throws Exception
	{
		int index = 1;
		ResultSet rs = null;
		try {
			long languageID = getSession().getCurrentLanguage().getID(); 
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, contractproduct.getID());	
			rs = stmt.executeQuery();
			// No row means the ID does not exist or one of the inner-joined rows (product, size,
			// finishing method, product group, miscellaneous) is missing; both end in a
			// NO_DATA_FOUND SQLException.
			if (rs.next()) 
			{
				// Reading starts at column 2 because column 1 is the contract product ID the
				// object already has.
				index = 2;

				contractproduct.setContract(new Contract(rs.getLong(index++)));
				contractproduct.setProduct(new Product(rs.getLong(index++)));
				contractproduct.getProduct().setCode(rs.getString(index++));
				contractproduct.getProduct().setDescription(rs.getString(index++));
				contractproduct.getProduct().setTypeOfMerchandise(rs.getInt(index++));
				// Unlike getCollection, this load also reads the pack flag, the
				// charge-loss-for-pool flag and the material maintenance protection value,
				// matching the extra columns of getSQLSelectOneRecord.
				contractproduct.getProduct().setPack("Y".equals(rs.getString(index++)));
				contractproduct.getProduct().setPackType(rs.getInt(index++));
				contractproduct.getProduct().setChargeLossForPool("Y".equals(rs.getString(index++)));
				contractproduct.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				contractproduct.getSizeDefinition().setCode(rs.getString(index++));
				contractproduct.getSizeDefinition().setDescription(rs.getString(index++));
				contractproduct.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				contractproduct.getFinishingMethod().setCode(rs.getString(index++));
				contractproduct.getFinishingMethod().setDescription(rs.getString(index++));
				ProductGroup pg = new ProductGroup();
				pg.setCode(rs.getString(index++));
				pg.setDescription(rs.getString(index++));
				contractproduct.getProduct().setProductGroup(pg);
				contractproduct.setStartDate(rs.getDate(index++));
				contractproduct.setEndDate(rs.getDate(index++));
				contractproduct.setSystemUserID(rs.getLong(index++));
				contractproduct.setTimestamp(rs.getTimestamp(index++));
				contractproduct.setReleased("Y".equals(rs.getString(index++)));
				contractproduct.getProduct().setMaterialMaintenanceProtection(rs.getInt(index++));
				// Placed after the ID, contract, product, size and finishing method are set, since
				// both lookups query by those values.
				contractproduct.setNotDefinedForAllCustomers(isProductNotDefinedForAllCustomers(contractproduct));
				contractproduct.setNotUsed(isContractProductNotUsed(contractproduct));
				contractproduct.getProduct().setSalesOnly("Y".equals(rs.getString(index++)));
				contractproduct.setBrandless("Y".equals(rs.getString(index++)));
				
			} else throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);		
		} finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Attaches the contract-level settings a contract product needs; the contract must already be
	 * set, which loadInfo does.
	 */
	@Override
	public void loadDetails(ContractProduct contractproduct) throws ServerArchipelException
	{
		contractproduct.setDtoContractForContractProduct(getAllContractInfoForContractProduct(contractproduct.getContract().getID()));
	}

	/**
	 * Shared body of create and store. On create a new ID is taken from the table sequence and
	 * bound first; on update the ID is bound last for the WHERE clause. Either way nine values sit
	 * in between: 10 parameters for the insert, 10 for the update.
	 */
	public long createOrStore(PreparedStatement stmt,ContractProduct contractproduct,long sysUserID,boolean createOperation) throws Exception 
	{
		long id = 0;
		int index = 1;
		if (createOperation) 
		{
			try {
				// Any failure to obtain the next ID is turned into an SQLException with a
				// localized message, so the original cause is not passed on.
				id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCT");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// The ID is written back to the object before the insert runs, so it is set even if
			// the insert then fails.
			contractproduct.setID(id);
			stmt.setLong(index++, contractproduct.getID());
		}
		stmt.setLong(index++, contractproduct.getContract().getID());
		stmt.setLong(index++, contractproduct.getProduct().getID());
		stmt.setLong(index++, contractproduct.getSizeDefinition().getID());
		stmt.setLong(index++, contractproduct.getFinishingMethod().getID());
		stmt.setDate(index++, contractproduct.getStartDate());
		stmt.setDate(index++, contractproduct.getEndDate());
		stmt.setLong(index++, sysUserID);
		// Timestamp and system user are always replaced with the current time and the given user,
		// whatever the object holds.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, contractproduct.isReleased() ? "Y" : "N");
		if (!createOperation) stmt.setLong(index++, contractproduct.getID());
		int rows=stmt.executeUpdate();
		// An update that hits no row, for example after the row was deleted, is reported as
		// NO_DATA_FOUND; an insert returns the new ID and a store returns 0.
		if ( (!createOperation) && rows == 0) throw new SQLException("", "",ExceptionHandlerServer.NO_DATA_FOUND);
		return id;
	}

	@Override
	public long create(PreparedStatement stmt,ContractProduct contractproduct,long sysUserID) throws Exception 
	{
		return createOrStore(stmt,contractproduct,sysUserID,true);
	}

	@Override
	public void store(PreparedStatement stmt,ContractProduct contractproduct,long sysUserID) throws Exception 
	{
		createOrStore(stmt,contractproduct,sysUserID,false);
	}
	
	/**
	 * Runs after a contract product is created and creates its dependent parts, each via
	 * genericCreate with the contract product's ID. Module checks that fail are logged and treated
	 * as modules not installed, so the matching parts are skipped.
	 */
	@Override
	protected void actionsAfterCreatePO(ContractProduct obj) throws ServerArchipelException 
	{
		boolean hasIMAGECARE = false;
		boolean hasBUDGETPROTECTION = false;
		try
		{
			hasIMAGECARE = AppServer.getInstance().hasModule("IMAGECARE");
		}
		catch (Exception e) 
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		try
		{
			hasBUDGETPROTECTION = AppServer.getInstance().hasModule("BUDGETPROTECTION");
		}
		catch (Exception e) 
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		// missing compliancy rules fall back to 999
		HashMap<Integer, Integer> compliancyRules = pdContractCompliancy.getCompliancyRulesForContractProductGroups(obj.getContract().getID());
		// The rules map is keyed by attribute group number: 10 billing, 11 billing pricing, 12
		// order delivery, 13 miscellaneous, 14 budget protection, 15 image care. Any group missing
		// from the map gets the rule 999.
		ContractProductBilling cpb = new ContractProductBilling(obj.getID());
		Integer ruleInteger = compliancyRules.get(10);
		int rule = ruleInteger != null ? ruleInteger : 999;
		cpb.setCompliancyRule(rule);
		ruleInteger = compliancyRules.get(11);
		rule = ruleInteger != null ? ruleInteger : 999;
		cpb.setCompliancyRulePricing(rule);
		cpb.setProduct(obj.getProduct());
		// Sales-only products start with billing method 4 instead of the billing part's default.
		if(cpb.getProduct().isSalesOnly())
			cpb.setBillingMethod(4);
		genericCreate(cpb,ContractProductBilling.class);
		
		ContractProductAddBilling cpab = new ContractProductAddBilling(obj.getID());
		List<ResidualValueScheme> possibleResidualValueSchemes = genericGetAll(null,ResidualValueScheme.class);
		// A residual value scheme is preset only when exactly one exists; with none or several the
		// field is left for the user.
		if (possibleResidualValueSchemes != null && possibleResidualValueSchemes.size() == 1)
			cpab.setResidualValueScheme(possibleResidualValueSchemes.get(0));
		genericCreate(cpab, ContractProductAddBilling.class);

		ContractProductOrderDelivery cpod = new ContractProductOrderDelivery(obj.getID());
		ruleInteger = compliancyRules.get(12);
		rule = ruleInteger != null ? ruleInteger : 999;
		
		// The contract-level miscellaneous component supplies the soil count defaults for the new
		// order delivery part.
		ContractComponentMisc cm = new ContractComponentMisc(obj.getContract().getID());
		try {
			// A failed load is taken to mean the component row does not exist yet, so it is
			// created with its defaults and those defaults are used below.
			genericLoad(cm,ContractComponentMisc.class);
		} catch (Exception e) {
			// OK - if entry for contractcomponentmisc does not exist
			genericCreate(cm,ContractComponentMisc.class);
		}
		
		// Soil count method becomes 1 when the contract counts soil and 0 otherwise.
		cpod.setSoilCountMethod(cm.isSoilCount() ? 1 : 0);
		cpod.setAutoSoilPercentage(cm.getAutoSoilPercentage());
		cpod.setCompliancyRule(rule);
		// Unique coding is switched on only for products whose type of merchandise is 2.
		cpod.setCodeUniquely(obj.getProduct().getTypeOfMerchandise() == 2);
		genericCreate(cpod,ContractProductOrderDelivery.class);
		
		ContractProductMiscellaneous cpm = new ContractProductMiscellaneous(obj.getID());
		ruleInteger = compliancyRules.get(13);
		rule = ruleInteger != null ? ruleInteger : 999;
		cpm.setCompliancyRule(rule);
		Contract contract = obj.getContract();
		// New products on an unbranded contract start brandless, and on a branded contract start
		// branded.
		cpm.setBrandless(!contract.isBranded());
		genericCreate(cpm,ContractProductMiscellaneous.class);
		
		// The protection parts exist only when their module is active, so later readers must allow
		// them to be absent.
		if (hasBUDGETPROTECTION)
		{
			ContractProductBgProtection cpbg = new ContractProductBgProtection(obj.getID());
			ruleInteger = compliancyRules.get(14);
			rule = ruleInteger != null ? ruleInteger : 999;
			cpbg.setCompliancyRule(rule);
			genericCreate(cpbg, ContractProductBgProtection.class);
		}
		
		if (hasIMAGECARE)
		{
			ContractProductImageCare cpim = new ContractProductImageCare(obj.getID());
			ruleInteger = compliancyRules.get(15);
			rule = ruleInteger != null ? ruleInteger : 999;
			cpim.setCompliancyRule(rule);
			genericCreate(cpim, ContractProductImageCare.class);
		}
	}
	//---------------------------------------------------------------
	// beginning of private section
	//---------------------------------------------------------------

	private static String getSQLSelectOneRecord(){
		// Selects one contract product by ID with the same joins as getCollection plus the pack,
		// charge-loss-for-pool and material maintenance protection columns; the four description
		// sub-selects each need the language before the final ID placeholder.
		return 
				new StringBuilder( " select CP.CONTRACTPRODUCT_ID, " )
				.append(" CP.CONTRACT_ID, ")
				.append("				CP.PRODUCT_ID, ")
				.append("				P.CODE, ")
				.append( getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", "?") )
				.append(", P.TYPEOFMERCHANDISE, ")
				.append("				P.PACK, ")
				.append("				P.PACKTYPE, ")
				.append("				P.CHARGELOSSFORPOOL, ")
				.append("				SD.SIZEDEFINITION_ID, ")
				.append("				SD.CODE, ")
				.append(getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", "?") )
				.append(", ")
				.append("				FM.FINISHINGMETHOD_ID, ")
				.append("				FM.CODE, ")
				.append(getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", "?") )
				.append(", ")
				.append("PG.CODE, ")
				.append( getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP", "?") )
				.append(", ")
				.append(" CP.STARTDATE, ")
				.append(" CP.ENDDATE, ")
				.append(" CP.SYSTEMUSER_ID, ")
				.append(" CP.TIMESTAMP, ")
				.append(" CP.RELEASED, ")
				.append(" P.MATERIALMAINTENANCEPROTECTION, ")
				.append(" P.SALESONLY, ")
				.append(" CPM.BRANDLESS ")
				.append(" from CONTRACTPRODUCT CP,")
				.append("      PRODUCT P, ")
				.append("      SIZEDEFINITION SD,")
				.append("      FINISHINGMETHOD FM,")
				.append("      PRODUCTGROUP PG,")
				.append("      CONTRACTPRODUCTMISCELLANEOUS CPM ")
				.append("	where	P.PRODUCT_ID = CP.PRODUCT_ID ")
				.append(" and SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID ")
				.append(" and FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID ")
				.append(" and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID ")
				.append(" and CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID ")
				.append(" and CP.CONTRACTPRODUCT_ID = ? ")
				.toString();
	}

	/**
	 * Builds the insert with ten placeholders, in the order createOrStore binds them on create:
	 * ID, contract, product, size, finishing method, start, end, user, timestamp, released.
	 */
	private static String getSQLInsert(){
		return 
				new StringBuilder( " insert into CONTRACTPRODUCT " )
				.append( " (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, " )
				.append( "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, " )
				.append( "ENDDATE, SYSTEMUSER_ID, TIMESTAMP, RELEASED )" )
				.append( "  values ( " )
				.append(getParams(10))
				.append( " )" )
				.toString();
	}

	/**
	 * Updates the same nine data columns that createOrStore binds after the ID; the ID is the
	 * tenth, WHERE placeholder.
	 */
	private static String getSQLUpdate(){
		return 
				 " update CONTRACTPRODUCT " 
				+" set  CONTRACT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, RELEASED = ? " 
				+" where CONTRACTPRODUCT_ID = ? "; 
	}

	private static String getSQLDelete(){
		return " delete from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ? ";
	}
	
	/**
	 * Locks the row and returns its last user and timestamp; the inherited logic can use these to
	 * detect concurrent changes.
	 */
	private static String getLockAndGetUpdateInfo(){
		return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ? for update ";
	}

	/**
	 * Extends contract products that ran to the old contract end. Every product of the contract
	 * whose end date is on or after the old end date gets the new end date, but never an end
	 * before its own start.
	 */
	@Override
	public void updateContractProductsForExtendedContract(Contract contract,
			long contractEndDateLong, long newEndDateLong)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try
		{
			Date newEndDate = ABSUtil.fromLongToDate(newEndDateLong);
			Date contractEndDate = ABSUtil.fromLongToDate(contractEndDateLong);
			// greatest keeps end not before start: a product that starts after the new end date
			// ends on its start date instead.
			sqlStatement = " update CONTRACTPRODUCT CPR"
					+ "    set CPR.ENDDATE = greatest(?, CPR.STARTDATE)"
					+ "  where CPR.CONTRACT_ID = ?"
					+ "    and CPR.ENDDATE >= ?";
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(index++, newEndDate);
			stmt.setLong(index++, contract.getID());
			stmt.setDate(index++, contractEndDate);
			stmt.executeUpdate();
		} catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		} finally 
		{
			DbUtils.close(stmt);
		}
		
	}
	
	/**
	 * Cuts contract products back to the termination date. Products already ending before that
	 * date keep their end date; the others end on the termination date, or on their start date if
	 * they start later.
	 */
	@Override
	public void updateContractProductsForTerminatedContract(Contract contract,
			long newTerminationDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try
		{
			Date newTerminationDate = ABSUtil.fromLongToDate(newTerminationDateLong);
			sqlStatement = " update CONTRACTPRODUCT CPR"
					+ "    set CPR.ENDDATE = greatest(?, CPR.STARTDATE)"
					+ "  where CPR.CONTRACT_ID = ?"
					+ "    and CPR.ENDDATE >= ? ";
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(index++, newTerminationDate);
			stmt.setLong(index++, contract.getID());
			stmt.setDate(index++, newTerminationDate);
			stmt.executeUpdate();
		} catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		} finally 
		{
			DbUtils.close(stmt);
		}
		
	}

	/**
	 * Ends a single contract product today and stamps the session user and current time; other
	 * fields stay untouched.
	 */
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
			// The early return only skips nothing else; the finally block still closes the
			// statement.
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}

	}

	/**
	 * Maps property names to columns for this table; only "contract_id" is known, and any other
	 * name throws IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(final String property)
			{

		if (property.equals("contract_id")) {
			return "CONTRACT_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Reads the contract-level settings a new contract product needs into a DTO. Left outer joins
	 * keep the contract row even when a component row is missing, so missing flags read as false
	 * and missing numbers as 0.
	 */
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

				// If the contract itself does not exist, the DTO is returned with only its
				// contract ID set.
				if (rs.next()) {
					/**
					 * Fill data in DTOContractForContractProduct Object
					 * containing all info for a contract needed for creating a
					 * contractproduct.
					 */
					int idx = 1;
					dto.setSoilCount("Y".equals(rs.getString(idx++)));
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
				// When the handler returns instead of rethrowing, the caller receives null rather
				// than the partly filled DTO.
				ExceptionHandlerServer.handle(e);
				return null;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Lists released contract products of a contract that have not ended by today, with product,
	 * size and finishing method codes and the start date. An empty list means none qualify; null
	 * comes back only when the handler returns after an error.
	 */
	@Override
	public ArrayList<ContractProduct> getAvailableContractProducts(long contractID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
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
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, contractID);
			// Today's date: products whose end date is today still count as available.
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			stmt.setString(index++, "Y");
			rs = stmt.executeQuery();

			while (rs.next()) {
				ContractProduct cp;
				index = 1;
				cp = new ContractProduct(rs.getLong(index++));
				
				cp.setProduct(new Product(rs.getLong(index++)));
				cp.getProduct().setCode(rs.getString(index++));
				// The description is added as a language-tagged description object for the session
				// language rather than stored as the plain description.
				DescriptionObject descObj = new DescriptionObject();
				descObj.setLanguage(getSession().getCurrentLanguage());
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

    /**
     * Loads the contract products of a contract that overlap the given period, each mapped to a list
     * holding its billing, additional billing, order delivery, miscellaneous and protection parts
     * (an entry is null when the part does not exist).
     *
     * @param contractID long
     * @param contractStartDate Date
     * @param contractEndDate Date
     * @param selectedContractProductIDs List<Long>
     * @param brandRestriction boolean
     * @param contractCustomerID long
     * @return Map<ContractProduct,List<ContractProduct>>
     * @throws ServerArchipelException
     * @see obvatia.dal.contract.IPDContractProduct#getContractProductsForCopyPLPC(long, java.sql.Date, java.sql.Date,
     * List, boolean, long)
     */
    @Override
    public Map<ContractProduct, List<ContractProduct>> getContractProductsForCopyPLPC(
            long contractID, Date contractStartDate, Date contractEndDate,
            List<Long> selectedContractProductIDs,
            boolean brandRestriction, long contractCustomerID)
            throws ServerArchipelException {

        // Joins each contract product to its five optional parts in one query and rebuilds them
        // from fixed column blocks. Each block starts with the part's contract product ID; a null
        // ID means the part is missing, and the block's remaining columns are then skipped.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        HashMap<ContractProduct, List<ContractProduct>> contractProducts = new HashMap<ContractProduct, List<ContractProduct>>();

        try {
            // With explicit IDs the selection replaces the released filter, so unreleased products
            // can be copied when chosen by ID.
            boolean usingSelectProducts = (selectedContractProductIDs != null && selectedContractProductIDs.size() > 0);

            // The date filter keeps products overlapping the period: start on or before the period
            // end and end on or after the period start. The brand filter keeps brandless products
            // or products with a brand linked to the contract customer.
            String sqlStatement = "select CP.CONTRACTPRODUCT_ID, " +
                    "       P.PRODUCT_ID, " +
                    "       SD.SIZEDEFINITION_ID, " +
                    "       FM.FINISHINGMETHOD_ID, " +
                    "       CP.STARTDATE, " +
                    "       CP.ENDDATE, " +
                    "\t\t\t\t" +
                    "CPB.CONTRACTPRODUCT_ID, " +
                    "       CPB.BILLINGMETHOD, " +
                    "       CPB.CHANGESPERWEEK, " +
                    "       CPB.CHARGEOVERUSE, " +
                    "       CPB.RENTPRICEPERFREQUENCY, " +
                    "       CPB.CHARGEWASHESONLYFORCOG, " +
                    "       CPB.INVENTORYBILLINGTYPE, " +
                    "       CPB.MINIMUMTURNAROUND, " +
                    "       CPB.MINIMUMQUANTITY, " +
                    "       CPB.MINIMUMFREQUENCY, " +
                    "       CPB.CHARGELOSSFORPOOL_YN, " +
                    "       CPB.CHARGELOSSUNIQUEPOOLDAYS, " +
                    "       CPB.PRICEUSAGE, " +
                    "       CPB.CHARGERENTNORETURNPOOLAFTERWKS, " +
                    "       CPB.CHARGERENTNOTRETURNED, " +
                    "       CPB.PERCENTAGEAFTERDEPRECIATION, " +
                    "       CPB.INVOICEFREQRELATEDRENTPRICE, " +
                    "       CPB.INVWASHBASEDONSOILCOUNT, " +
                    "       CPB.CHARGEWASHESPACK, " +
                    "       CPB.RETURNSTOCKALLOWED, " +
                    "\t\t\t\t" +
                    "CPAB.CONTRACTPRODUCT_ID, " +
                    "       CPAB.SEASONTYPE_ID, " +
                    "       CPAB.SEASONALRENT, " +
                    "       CPAB.CHARGEWASHINACTIVESEASON, " +
                    "       CPAB.RESIDUALVALUESCHEME_ID, " +
                    "       CPAB.SRCMETHOD, " +
                    "       CPAB.SRCPERCENTAGESOILCOUNT, " +
                    "       CPAB.SRCPERCENTAGEINVENTORY, " +
                    "       CPAB.SRCPERCENTAGEBILLEDQTY, " +
                    "\t\t\t\t" +
                    "CPAB.DELIVERREPLACEMENTQTY, " +
                    "       CPAB.SRCFREQUENCY, " +
                    "       CPAB.SRCCHARGERENT, " +
                    "       CPAB.SHOWFOCRENTONINVOICE, " +
                    "       CPAB.RESETRVUPONREISSUE, " +
                    "\t\t\t\t" +
                    "CPOD.CONTRACTPRODUCT_ID, " +
                    "       CPOD.DELAYEDEVENEXCHANGE, " +
                    "       CPOD.DEEDELIVERYSCHEME, " +
                    "       CPOD.STRAIGHTEVENEXCHANGE, " +
                    "       CPOD.ORDERVIAWEB, " +
                    "       CPOD.SOILCOUNTMETHOD, " +
                    "       CPOD.CLEANCOUNT, " +
                    "       CPOD.CODEUNIQUELY, " +
                    "       CPOD.ONSITEINVENTORYCOUNT, " +
                    "       CPOD.AUTOMATICSALES, " +
                    "       CPOD.CUSTOMERRELATED, " +
                    "       CPOD.AUTOREPLAFTERLIFETIME, " +
                    "       CPOD.ALLOWRETURNTOSTOCK, " +
                    "       CPOD.RAGGEDITEMACTION, " +
                    "       CPOD.AUTOSOILPERCENTAGE, " +
                    "\t\t\t\t" +
                    "CPM.CONTRACTPRODUCT_ID, " +
                    "       CPM.CUSTOMCODE, " +
                    "       CPM.CUSTOMDESCRIPTION, " +
                    "       CPM.EANNUMBER, " +
                    "       CPM.NANNUMBER, " +
                    "       CPM.SALESEMPLOYEE_ID, " +
                    "       CPM.COMMISSIONPAYABLE, " +
                    "       CPM.SALESEMPLOYEE2_ID, " +
                    "       CPM.CONTRACTPURCHASEORDER_ID, " +
                    "       CPM.CONTRACTPURCHASEORDERLINE_ID, " +
                    "       CPM.GAINREASON_ID, " +
                    "       CPM.GAINCOMPETITOR_ID, " +
                    "       CPM.LOSTREASON_ID, " +
                    "       CPM.LOSTCOMPETITOR_ID, " +
                    "       CPM.REMARK, " +
                    "       CPBGP.CONTRACTPRODUCT_ID, " +
                    "       CPBGP.GARMENTSETUP, " +
                    "       CPBGP.GARMENTMAINTENANCE, " +
                    "       CPBGP.GARMENTLOSS, " +
                    "       CPBGP.GARMENTREPAIR, " +
                    "       CPBGP.MMPSPECIFICPERCENTAGE, " +
                    "       CPBGP.MBYOPPERCENTAGE " +

                    "  from CONTRACTPRODUCT CP " +
                    "  left outer join CONTRACTPRODUCTBILLING CPB on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
                    "  left outer join CONTRACTPRODUCTADDBILLING CPAB on CPAB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
                    "  left outer join CONTRACTPRODUCTORDERDELIVERY CPOD on CPOD.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
                    "  left outer join CONTRACTPRODUCTMISCELLANEOUS CPM on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
                    "  left outer join CONTRACTPRODUCTBGPROTECTION CPBGP ON CPBGP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
                    "  , PRODUCT P, SIZEDEFINITION SD, FINISHINGMETHOD FM " +
                    " where CP.PRODUCT_ID = P.PRODUCT_ID " +
                    "   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID " +
                    "   and CP.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID " +
                    "   and CP.CONTRACT_ID = ? " +
                    "   and CP.STARTDATE <= ? " +
                    "   and CP.ENDDATE >= ? " +
                    (usingSelectProducts ? (" and " + ABSUtil.prepareConditionsForSqlInSplitted(
                    "CP.CONTRACTPRODUCT_ID", selectedContractProductIDs, selectedContractProductIDs.size())) : " and CP.RELEASED = ? ") +
                    (!brandRestriction ? "" : " and (CPM.BRANDLESS = 'Y' or exists\n" +
                            "        (select 1\n" +
                            "           from CONTRACTPRODUCTBRAND CPBRAND\n" +
                            "           join CONTRACTCUSTOMERBRAND CCBRAND\n" +
                            "             on CPBRAND.CONTRACTBRAND_ID = CCBRAND.CONTRACTBRAND_ID\n" +
                            "          where CPBRAND.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
                            "            and CCBRAND.CONTRACTCUSTOMER_ID = ?))");

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The period end binds to the start date test and the period start to the end date
            // test, matching the overlap condition.
            stmt.setLong(index++, contractID);
            stmt.setDate(index++, contractEndDate);
            stmt.setDate(index++, contractStartDate);

            // The released placeholder exists only without a selection and the brand placeholder
            // only with a restriction, so the binding follows the same two conditions as the SQL
            // text.
            if (!usingSelectProducts) {
                stmt.setString(index++, "Y");
            }

            if (brandRestriction) {
                stmt.setLong(index++, contractCustomerID);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;

                ContractProduct cp = new ContractProduct(rs.getLong(index++));
                cp.setProduct(new Product(rs.getLong(index++)));
                cp.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                cp.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                cp.setStartDate(rs.getDate(index++));
                cp.setEndDate(rs.getDate(index++));

                ContractProductBilling cpb = null;
                // A null billing ID means no billing row; getLong returns 0 in that case, so
                // wasNull is what decides.
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cpb = new ContractProductBilling(id);
                    cpb.setBillingMethod(rs.getInt(index++));
                    cpb.setChangesPerWeek("Y".equals(rs.getString(index++)));
                    cpb.setChargeOverUse("Y".equals(rs.getString(index++)));
                    cpb.setRentPricePerFrequency("Y".equals(rs.getString(index++)));
                    cpb.setChargeWashesOnlyForCOG(rs.getInt(index++));
                    cpb.setInventoryBillingType(rs.getInt(index++));
                    cpb.setMinimumTurnAround(rs.getInt(index++));
                    cpb.setMinimumQuantity(rs.getInt(index++));
                    cpb.setMinimumFrequency(rs.getInt(index++));
                    cpb.setChargeLossForPool("Y".equals(rs.getString(index++)));
                    cpb.setChargeLossUniquePoolDays(rs.getInt(index++));
                    cpb.setPriceUsage(rs.getInt(index++));
                    cpb.setChargeRentNoReturnPoolAfterWks(rs.getInt(index++));
                    cpb.setChargeRentNotReturned(rs.getInt(index++));
                    cpb.setPercentageAfterDepreciation(rs.getFloat(index++));
                    cpb.setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(index++)));
                    cpb.setInvWashBasedOnSoilCount("Y".equals(rs.getString(index++)));
                    cpb.setChargeWashesPack(rs.getInt(index++));
                    cpb.setReturnStockAllowed("Y".equals(rs.getString(index++)));
                } else {
                    // Skips the 19 billing columns after the billing ID so the next block starts
                    // at its own ID column.
                    index += 19;
                }

                ContractProductAddBilling cpab = null;
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cpab = new ContractProductAddBilling(id);
                    id = rs.getLong(index++);
                    // A null season type or residual value scheme stays null instead of becoming
                    // an object with ID 0.
                    if (rs.wasNull()) {
                        cpab.setSeasonType(null);
                    } else {
                        cpab.setSeasonType(new SeasonType(id));
                    }

                    cpab.setSeasonalRent(rs.getInt(index++));
                    cpab.setChargeWashInactiveSeason("Y".equals(rs.getString(index++)));

                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpab.setResidualValueScheme(null);
                    } else {
                        cpab.setResidualValueScheme(new ResidualValueScheme(id));
                    }

                    cpab.setSrcMethod(rs.getInt(index++));
                    cpab.setSrcPercentageSoilCount(rs.getFloat(index++));
                    cpab.setSrcPercentageInventory(rs.getFloat(index++));
                    cpab.setSrcPercentageBilledQty(rs.getFloat(index++));

                    cpab.setDeliverReplacementQty("Y".equals(rs.getString(index++)));
                    cpab.setSrcFrequency(rs.getInt(index++));
                    cpab.setSrcChargeRent(rs.getInt(index++));
                    cpab.setShowFOCRentOnInvoice("Y".equals(rs.getString(index++)));
                    cpab.setResetRVUponReissue(rs.getInt(index++));
                } else {
                    // Skips the 13 additional billing columns after its ID.
                    index += 13;
                }

                ContractProductOrderDelivery cpod = null;
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cpod = new ContractProductOrderDelivery(id);
                    cpod.setDelayedEvenExchange(rs.getInt(index++));
                    cpod.setDeeDeliveryFrequency(rs.getInt(index++));
                    cpod.setStraightEvenExchange("Y".equals(rs.getString(index++)));
                    // The order-via-web column is numeric here; only the value 1 counts as true.
                    int value = rs.getInt(index++);
                    cpod.setOrderViaWeb(value == 1);
                    cpod.setSoilCountMethod(rs.getInt(index++));
                    cpod.setCleanCount("Y".equals(rs.getString(index++)));
                    cpod.setCodeUniquely("Y".equals(rs.getString(index++)));
                    cpod.setOnsiteInventoryCount("Y".equals(rs.getString(index++)));
                    cpod.setAutomaticSales("Y".equals(rs.getString(index++)));
                    cpod.setCustomerRelated("Y".equals(rs.getString(index++)));
                    cpod.setAutoReplAfterLifeTime("Y".equals(rs.getString(index++)));
                    cpod.setAllowReturnToStock(rs.getInt(index++));
                    cpod.setRaggedItemAction(rs.getInt(index++));
                    cpod.setAutoSoilPercentage(rs.getDouble(index++));
                } else {
                    // Skips the 14 order delivery columns after its ID.
                    index += 14;
                }

                ContractProductMiscellaneous cpm = null;
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cpm = new ContractProductMiscellaneous(id);
                    cpm.setCustomCode(rs.getString(index++));
                    cpm.setCustomDescription(rs.getString(index++));
                    id = rs.getLong(index++);
                    // A missing EAN number is stored as -999 so it can be told apart from 0.
                    if (rs.wasNull()) {
                        cpm.setEanNumber(-999L);
                    } else {
                        cpm.setEanNumber(id);
                    }
                    cpm.setNanNumber(rs.getLong(index++));
                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpm.setSalesEmployee(null);
                    } else {
                        cpm.setSalesEmployee(new Employee(id));
                    }
                    cpm.setCommissionPayable("Y".equals(rs.getString(index++)));
                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpm.setSalesEmployee2(null);
                    } else {
                        cpm.setSalesEmployee2(new Employee(id));
                    }

                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpm.setContractPurchaseOrder(null);
                    } else {
                        cpm.setContractPurchaseOrder(new ContractPurchaseOrder(id));
                    }

                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpm.setContractPurchaseOrderLine(null);
                    } else {
                        cpm.setContractPurchaseOrderLine(new ContractPurchaseOrderLine(id));
                    }
                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpm.setGainReason(null);
                    } else {
                        cpm.setGainReason(new GainLostReason(id));
                    }
                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpm.setGainCompetitor(null);
                    } else {
                        cpm.setGainCompetitor(new Competitor(id));
                    }
                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpm.setLostReason(null);
                    } else {
                        cpm.setLostReason(new GainLostReason(id));
                    }
                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpm.setLostCompetitor(null);
                    } else {
                        cpm.setLostCompetitor(new Competitor(id));
                    }
                    cpm.setRemark(rs.getString(index++));
                } else {
                    // Skips the 14 miscellaneous columns after its ID.
                    index += 14;
                }

                ContractProductBgProtection cpbgp = null;
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cpbgp = new ContractProductBgProtection(id);
                    cpbgp.setGarmentSetup("Y".equals(rs.getString(index++)));
                    cpbgp.setGarmentMaintenance("Y".equals(rs.getString(index++)));
                    cpbgp.setGarmentLoss("Y".equals(rs.getString(index++)));
                    cpbgp.setGarmentRepair("Y".equals(rs.getString(index++)));
                    cpbgp.setMmpSpecificPercentage(rs.getInt(index++));
                    cpbgp.setMBYOPercentage(rs.getInt(index++));
                } else {
                    index += 5;
                }

                // the parts are stored in a raw list next to the product
                List<ContractProduct> productParts = new ArrayList<ContractProduct>();
                ((List) productParts).add(cpb);
                ((List) productParts).add(cpab);
                ((List) productParts).add(cpod);
                ((List) productParts).add(cpm);
                ((List) productParts).add(cpbgp);

                // Each list holds, in this order, billing, additional billing, order delivery,
                // miscellaneous and budget protection, with null where a part is missing; readers
                // must go by position.
                contractProducts.put(cp, productParts);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure an empty immutable map is returned rather than the partly filled one.
            return Collections.emptyMap();
        } finally {
            DbUtils.close(rs, stmt);
        }

        return contractProducts;
    }

	/**
	 * Builds the mobile route data for a contract: each released contract product valid on the
	 * route date, sold at the plant and not yet in the product list of any of the contract's
	 * customers, with prices looked up per row. Rows without any price are dropped.
	 */
	@Override
	public List<RSContractProdDTO> getAllRSContractProductsForRA(long customerID, long contractID, Date routeDate,
			long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		List<RSContractProdDTO> rsContractProdDTOs = new ArrayList<>();
		try {
			// The description is the custom description, else the product description in the
			// session language, else the product code. SRC is the first positive of the soil
			// count, inventory and billed quantity percentages, else null. SIZEBILLINGGROUP is Y
			// when the product size belongs to a non-standard size billing group.
			sqlStatement = " select CP.CONTRACTPRODUCT_ID,\n"
					+ "        CP.PRODUCT_ID,\n"
					+ "        CP.FINISHINGMETHOD_ID,\n"
					+ "        CP.SIZEDEFINITION_ID,\n"
					+ "        (case\n"
					+ "          when CPM.CUSTOMDESCRIPTION is not null then\n"
					+ "           CPM.CUSTOMDESCRIPTION\n"
					+ "          else\n"
					+ "           NVL((select PD.DESCRIPTION\n"
					+ "                 from PRODUCT_DESC PD\n"
					+ "                where PD.PRODUCT_ID = P.PRODUCT_ID\n"
					+ "                  and PD.LANGUAGE_ID = ?),\n"
					+ "               P.CODE)\n"
					+ "        end) as DESCRIPTION,\n"
					+ "        C.CONTRACT_ID,\n"
					+ "        CPB.MINIMUMTURNAROUND,\n"
					+ "        (case\n"
					+ "          when CPAB.SRCPERCENTAGESOILCOUNT > 0 then\n"
					+ "           CPAB.SRCPERCENTAGESOILCOUNT\n"
					+ "          when CPAB.SRCPERCENTAGEINVENTORY > 0 then\n"
					+ "           CPAB.SRCPERCENTAGEINVENTORY\n"
					+ "          when CPAB.SRCPERCENTAGEBILLEDQTY > 0 then\n"
					+ "           CPAB.SRCPERCENTAGEBILLEDQTY\n"
					+ "          else\n"
					+ "           null\n"
					+ "        end) as SRC,\n"
					+ "        (case\n"
					+ "          when exists\n"
					+ "           (select *\n"
					+ "                  from PRODUCTSIZE PS, SIZEBILLINGGROUP SBG\n"
					+ "                 where PS.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID\n"
					+ "                   and CP.PRODUCT_ID = PS.PRODUCT_ID\n"
					+ "                   and CP.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID\n"
					+ "\t\t\t\t\t\t\t\t\t\tand SBG.STANDARD = 'N') then\n"
					+ "           'Y'\n"
					+ "          else\n"
					+ "           'N'\n"
					+ "        end) as SIZEBILLINGGROUP,\n"
					+ "        P.MOUNTINGPRODUCT,\n"
					+ "       CPOD.STRAIGHTEVENEXCHANGE,\n"
					+ "       CPOD.DELAYEDEVENEXCHANGE,\n"
					+ "       P.TYPEOFMERCHANDISE,\n"
					+ "       CPB.BILLINGMETHOD,\n"
					+ "\t\t\t\tCPB.INVENTORYBILLINGTYPE,\n"
					+ "       CPB.CHANGESPERWEEK,\n"
					+ "\t\t\t\tCPB.RENTPRICEPERFREQUENCY,\n"
					+ "\t\t\t\tCPB.PRICEUSAGE\n"
					+ ",       CPOD.CODEUNIQUELY"
					+ "    from PRODUCT P\n"
					+ "   left join PLANTPRODUCT PP\n"
					+ "     on P.PRODUCT_ID = PP.PRODUCT_ID\n"
					+ "   join CONTRACTPRODUCT CP\n"
					+ "     on P.PRODUCT_ID = CP.PRODUCT_ID\n"
					+ "   left join CONTRACTPRODUCTADDBILLING CPAB\n"
					+ "     on CPAB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
					+ "   join CONTRACT C\n"
					+ "     on C.CONTRACT_ID = CP.CONTRACT_ID\n"
					+ "   left join CONTRACTPRODUCTBILLING CPB\n"
					+ "     on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
					+ "   left join CONTRACTPRODUCTMISCELLANEOUS CPM\n"
					+ "     on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID\n"
					+ "   left join CONTRACTPRODUCTORDERDELIVERY CPOD\n"
					+ "   on CP.CONTRACTPRODUCT_ID = CPOD.CONTRACTPRODUCT_ID\n"
					+ "  where (P.PRODUCT_ID = PP.PRODUCT_ID or not exists\n"
					+ "         (select 1 from PLANTPRODUCT PP2 where PP2.PLANT_ID = ?))\n"
					+ "    and exists (select 1\n"
					+ "           from PRODUCTGROUP PG\n"
					+ "          where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\n"
					+ "            and PG.ACTIVITY_ID in\n"
					+ "                (select ACT.ACTIVITY_ID\n"
					+ "                   from ACTIVITY ACT, CUSTOMERACTIVITIES CA, PLANT PL, BUSINESSUNIT BU\n"
					+ "                  where ACT.ACTIVITY_ID = CA.ACTIVITY_ID\n"
					+ "                    and CA.INVOICEBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n"
					+ "                    and PL.PLANT_ID = BU.PLANT_ID\n"
					+ "                    and PL.PLANT_ID = ?))\n"
					+ "    and CP.STARTDATE <= ?\n"
					+ "    and CP.ENDDATE >= ?\n"
					+ "    and CP.FINISHINGMETHOD_ID is not null\n"
					+ "    and CP.SIZEDEFINITION_ID is not null\n"
					+ "    and CPB.BILLINGMETHOD is not null\n"
					+ "    and CP.RELEASED = ?\n"
					+ "    and not exists\n"
					+ "  (select *\n"
					+ "           from PRODUCTLISTPERCUSTOMER PLPC\n"
					+ "          where PLPC.PRODUCT_ID = CP.PRODUCT_ID\n"
					+ "            and (CP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID or\n"
					+ "                PLPC.SIZEDEFINITION_ID =\n"
					+ "                (select SIZEDEFINITION_ID\n"
					+ "                    from SIZEDEFINITION\n"
					+ "                   where CODE = '*'))\n"
					+ "            and CP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n"
					+ "            and PLPC.CUSTOMER_ID in\n"
					+ "                (select CT2.CUSTOMER_LINK_ID\n"
					+ "                   from CONTRACTCUSTOMER CT2\n"
					+ "                  where CT2.CONTRACT_ID = ?))\n"
					+ "    and CP.CONTRACT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// The plant is bound twice: a product passes when it is in the plant's product list or
			// when the plant has no product list at all, and its product group's activity must be
			// invoiced through a business unit of that plant.
			stmt.setLong(index++, plantID);
			stmt.setLong(index++, plantID);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setString(index++, "Y");
			// The contract is bound twice: once to exclude products already on a customer product
			// list of the contract's customers (matching size or the "*" size), once to pick the
			// contract's own products.
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, contractID);

			rs = stmt.executeQuery();

			// Extract data from result set
			while (rs.next()) {
				index = 1;
				RSContractProdDTO rsContractProd = new RSContractProdDTO();
				rsContractProd.setContractProduct_id(rs.getLong(index++)); // set ContractProduct_id
				rsContractProd.setProduct_id(rs.getLong(index++)); // set Product_id
				rsContractProd.setFinishingMethod_id(rs.getLong(index++)); // set FinishingMethod_id
				rsContractProd.setSizeDefinition_id(rs.getLong(index++)); // set SizeDefinition_id
				rsContractProd.setProductDescription(rs.getString(index++)); // set ProductDescription
				rsContractProd.setRsContract_id(rs.getLong(index++)); // set RS_Contract_id
				rsContractProd.setMinimumTurnararound(rs.getInt(index++)); // set MinimumTurnararound
				// A null SRC reads as 0.
				rsContractProd.setSrc(rs.getDouble(index++));

				//set prices and add to list if theres a price
				setRSContractProductPricesForRA(rsContractProd, routeDate);
				// Rows without any of the four prices are skipped; the remaining columns are
				// simply not read, since the next row restarts at column 1.
				if (rsContractProd.getRentPrice() == null
				&& rsContractProd.getWashPrice() == null
				&& rsContractProd.getSalesPrice() == null
				&& rsContractProd.getReplacementPrice() == null) {
					continue;
				}

				rsContractProd.setSizeBillingGroup("Y".equals(rs.getString(index++))); // set SizeBillingGroup
				rsContractProd.setMountedProduct("Y".equals(rs.getString(index++))); // set MountedProduct
				rsContractProd.setStraightEvenReturnYN("Y".equals(rs.getString(index++))); // set StraightEvenReturnYN
				rsContractProd.setDelayedEvenExchange(rs.getInt(index++));
				rsContractProd.setTypeOfMerchandise(rs.getInt(index++)); // set TypeOfMerchandise
				int billingMethod = rs.getInt(index++);
				rsContractProd.setBillingMethod(billingMethod); // set BillingMethod
				rsContractProd.setInventoryBillingType(rs.getInt(index++)); // set InventoryBillingType
				rsContractProd.setChangesPerWeek("Y".equals(rs.getString(index++)));
				rsContractProd.setRentPriceFrequency("Y".equals(rs.getString(index++)));
				int priceUsage = rs.getInt(index++);
				rsContractProd.setPriceUsage(priceUsage);
				// With billing method 3, price usage 2 drops the wash price and price usage 3
				// drops the rent price, so only one of the two is passed on.
				if(billingMethod == 3 && priceUsage == 2) { // clear WashPrice
					rsContractProd.setWashPrice(null);
				} else if (billingMethod == 3 && priceUsage == 3) { // clear RentPrice
					rsContractProd.setRentPrice(null);
				}
				rsContractProd.setUniquelyCoded("Y".equals(rs.getString(index++)));
				rsContractProdDTOs.add(rsContractProd);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return rsContractProdDTOs;
	}

	/** Set RS-Product Prices. */
	public void setRSContractProductPricesForRA(RSContractProdDTO rsContractProd, Date routeDate)
			throws ServerArchipelException {
		// Fills the rent, wash, sales and replacement prices of one route product. Each price is
		// the newest general price started by the route date on a price list linked to the
		// contract that is valid on that date. A missing price becomes null; if the contract
		// product ID is not found, no row comes back and the prices stay as they were.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		try {
			// Ordering by start date descending inside each sub-select and then taking ROWNUM = 1
			// keeps only the newest price. Sales and replacement prices are not split by finishing
			// method, so they have one placeholder less.
			sqlStatement = "select (select PRICES.PRICE\n"
					+ "          from (select GRP.PRICE\n"
					+ "                  from GENERALRENTPRICE GRP, CONTRACTPRICELIST CTPRL\n"
					+ "                 where GRP.GENERALPRICELIST_ID = CTPRL.GENERALPRICELIST_ID\n"
					+ "                   and CTPRL.CONTRACT_ID = ?\n"
					+ "                   and GRP.PRODUCT_ID = ?\n"
					+ "                   and GRP.FINISHINGMETHOD_ID = ?\n"
					+ "                   and GRP.SIZEDEFINITION_ID = ?\n"
					+ "                   and GRP.STARTDATE <= ?\n"
					+ "                   and CTPRL.STARTDATE <= ?\n"
					+ "                   and CTPRL.ENDDATE >= ?\n"
					+ "                 order by GRP.STARTDATE desc) PRICES\n"
					+ "         where ROWNUM = 1) as RENTPRICE,\n"
					+ "       (select PRICES.PRICE\n"
					+ "          from (select GWP.PRICE\n"
					+ "                  from GENERALWASHPRICE GWP, CONTRACTPRICELIST CTPRL\n"
					+ "                 where GWP.GENERALPRICELIST_ID = CTPRL.GENERALPRICELIST_ID\n"
					+ "                   and CTPRL.CONTRACT_ID = ?\n"
					+ "                   and GWP.PRODUCT_ID = ?\n"
					+ "                   and GWP.FINISHINGMETHOD_ID = ?\n"
					+ "                   and GWP.SIZEDEFINITION_ID = ?\n"
					+ "                   and GWP.STARTDATE <= ?\n"
					+ "                   and CTPRL.STARTDATE <= ?\n"
					+ "                   and CTPRL.ENDDATE >= ?\n"
					+ "                 order by GWP.STARTDATE desc) PRICES\n"
					+ "         where ROWNUM = 1) as WASHPRICE,\n"
					+ "       (select PRICES.PRICE\n"
					+ "          from (select GSP.PRICE\n"
					+ "                  from GENERALSALESPRICE GSP, CONTRACTPRICELIST CTPRL\n"
					+ "                 where GSP.GENERALPRICELIST_ID = CTPRL.GENERALPRICELIST_ID\n"
					+ "                   and CTPRL.CONTRACT_ID = ?\n"
					+ "                   and GSP.PRODUCT_ID = ?\n"
					+ "                   and GSP.SIZEDEFINITION_ID = ?\n"
					+ "                   and GSP.STARTDATE <= ?\n"
					+ "                   and CTPRL.STARTDATE <= ?\n"
					+ "                   and CTPRL.ENDDATE >= ?\n"
					+ "                 order by GSP.STARTDATE desc) PRICES\n"
					+ "         where ROWNUM = 1) as SALESPRICE,\n"
					+ "       (select PRICES.PRICE\n"
					+ "          from (select RP.PRICE\n"
					+ "                  from GENERALREPLACEMENTPRICE RP, CONTRACTPRICELIST CTPRL\n"
					+ "                 where RP.GENERALPRICELIST_ID = CTPRL.GENERALPRICELIST_ID\n"
					+ "                   and CTPRL.CONTRACT_ID = ?\n"
					+ "                   and RP.PRODUCT_ID = ?\n"
					+ "                   and RP.SIZEDEFINITION_ID = ?\n"
					+ "                   and RP.STARTDATE <= ?\n"
					+ "                   and CTPRL.STARTDATE <= ?\n"
					+ "                   and CTPRL.ENDDATE >= ?\n"
					+ "                 order by RP.STARTDATE desc) PRICES\n"
					+ "         where ROWNUM = 1) as REPLACEMENTPRICE\n"
					+ "  from CONTRACTPRODUCT CP\n" + " where CP.CONTRACTPRODUCT_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			// Binding order per price: contract, product, finishing method (rent and wash only),
			// size, then the route date three times. That gives 7 + 7 + 6 + 6 parameters plus the
			// contract product ID, 27 in all.
			stmt.setLong(index++, rsContractProd.getRsContract_id());
			stmt.setLong(index++, rsContractProd.getProduct_id());
			stmt.setLong(index++, rsContractProd.getFinishingMethod_id());
			stmt.setLong(index++, rsContractProd.getSizeDefinition_id());
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);

			stmt.setLong(index++, rsContractProd.getRsContract_id());
			stmt.setLong(index++, rsContractProd.getProduct_id());
			stmt.setLong(index++, rsContractProd.getFinishingMethod_id());
			stmt.setLong(index++, rsContractProd.getSizeDefinition_id());
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);

			stmt.setLong(index++, rsContractProd.getRsContract_id());
			stmt.setLong(index++, rsContractProd.getProduct_id());
			stmt.setLong(index++, rsContractProd.getSizeDefinition_id());
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);

			stmt.setLong(index++, rsContractProd.getRsContract_id());
			stmt.setLong(index++, rsContractProd.getProduct_id());
			stmt.setLong(index++, rsContractProd.getSizeDefinition_id());
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);

			stmt.setLong(index++, rsContractProd.getContractProduct_id());
			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;
				// Get prices from result set
				rsContractProd.setRentPrice(rs.getDouble(index++)); // set RentPrice
				if(rs.wasNull()) {
					rsContractProd.setRentPrice(null);
				}

				rsContractProd.setWashPrice(rs.getDouble(index++)); // set WashPrice
				if(rs.wasNull()) {
					rsContractProd.setWashPrice(null);
				}

				rsContractProd.setSalesPrice(rs.getDouble(index++)); // set SalesPrice
				if(rs.wasNull()) {
					rsContractProd.setSalesPrice(null);
				}

				rsContractProd.setReplacementPrice(rs.getDouble(index++)); // set ReplacementPrice
				if(rs.wasNull()) {
					rsContractProd.setReplacementPrice(null);
				}

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the newest rent price of rent type 2 per changes-per-week value for one contract
	 * product, taken from the contract's price lists with start dates up to the route date. Only
	 * prices with no size billing group or a standard one count.
	 */
	@Override
	public List<RSContractProdChngDTO> getAllRSContractProdChngForRA(long rsContractProdID, Date routeDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		List<RSContractProdChngDTO> rsContractProdChngDTOs = new ArrayList<>();
		try {
			// RANK gives equal rank to prices with the same newest start date, so one
			// changes-per-week value can yield more than one row.
			sqlStatement = "select CONTRACTPRODUCT_ID, CHANGESPERWEEK, PRICE\n"
					+ "  from (select CP.CONTRACTPRODUCT_ID,\n"
					+ "               GRP.CHANGESPERWEEK,\n"
					+ "               GRP.PRICE,\n"
					+ "               RANK() OVER(partition by GRP.CHANGESPERWEEK order by GRP.STARTDATE desc) ROWNUMBER\n"
					+ "          from CONTRACTPRODUCT CP\n"
					+ "          join CONTRACTPRICELIST CPL\n"
					+ "            on CP.CONTRACT_ID = CPL.CONTRACT_ID\n"
					+ "          join GENERALRENTPRICE GRP\n"
					+ "            on CPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID\n"
					+ "          left outer join SIZEBILLINGGROUP SB\n"
					+ "            on SB.SIZEBILLINGGROUP_ID = GRP.SIZEBILLINGGROUP_ID\n"
					+ "         where CP.PRODUCT_ID = GRP.PRODUCT_ID\n"
					+ "           and GRP.TYPEOFRENT = ?\n"
					+ "           and GRP.STARTDATE <= ?\n"
					+ "           and ((GRP.SIZEBILLINGGROUP_ID is not null and SB.STANDARD = 'Y') or\n"
					+ "               GRP.SIZEBILLINGGROUP_ID is null)\n"
					+ "           and CP.CONTRACTPRODUCT_ID = ?)\n"
					+ " where ROWNUMBER = 1";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setInt(index++, 2);
			stmt.setDate(index++, routeDate);
			stmt.setLong(index++, rsContractProdID);

			rs = stmt.executeQuery();

			// Extract data from result set
			while (rs.next()) {
				index = 1;
				RSContractProdChngDTO rsContractProdChng = new RSContractProdChngDTO();
				rsContractProdChng.setRsContractProdDto_id(rs.getLong(index++)); // set contract product id
				rsContractProdChng.setChanges(rs.getInt(index++)); // set changes per week
				rsContractProdChng.setRentPrice(rs.getDouble(index++)); // set RentPrice
				if(rs.wasNull())
				{
					rsContractProdChng.setRentPrice(null); //set as null if not found in the query
				}
				rsContractProdChngDTOs.add(rsContractProdChng); //add to the list
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rsContractProdChngDTOs;
	}

	/**
	 * Same as getAllRSContractProdChngForRA but for rent type 4 and without the size billing group
	 * filter. The CHANGESPERWEEK column is handed on as the delivery frequency.
	 */
	@Override
	public List<RSContractProdDelFDTO> getAllRSContractProdDelForRA(long rsContractProdID, Date routeDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		List<RSContractProdDelFDTO> rsContractProdDelFDTOs = new ArrayList<>();
		try {
			sqlStatement = "  select CONTRACTPRODUCT_ID, CHANGESPERWEEK, PRICE\n"
					+ "   from (select CP.CONTRACTPRODUCT_ID,\n"
					+ "                GRP.CHANGESPERWEEK,\n"
					+ "                GRP.PRICE,\n"
					+ "                RANK() OVER(partition by GRP.CHANGESPERWEEK order by GRP.STARTDATE desc) ROWNUMBER\n"
					+ "           from CONTRACTPRODUCT CP\n"
					+ "           join CONTRACTPRICELIST CPL\n"
					+ "             on CP.CONTRACT_ID = CPL.CONTRACT_ID\n"
					+ "           join GENERALRENTPRICE GRP\n"
					+ "             on CPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID\n"
					+ "          where CP.PRODUCT_ID = GRP.PRODUCT_ID\n"
					+ "            and GRP.TYPEOFRENT = ?\n"
					+ "            and GRP.STARTDATE <= ?\n"
					+ "            and CP.CONTRACTPRODUCT_ID = ?)\n"
					+ "  where ROWNUMBER = 1";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setInt(index++, 4);
			stmt.setDate(index++, routeDate);
			stmt.setLong(index++, rsContractProdID);

			rs = stmt.executeQuery();

			// Extract data from result set
			while (rs.next()) {
				index = 1;
				RSContractProdDelFDTO rsContractProdDel = new RSContractProdDelFDTO();
				rsContractProdDel.setRsContractProdDto_id(rs.getLong(index++)); // set contract product id
				rsContractProdDel.setDeliveryFrequency(rs.getInt(index++)); // set delivery frequency
				rsContractProdDel.setRentPrice(rs.getDouble(index++)); // set RentPrice
				if(rs.wasNull())
				{
					rsContractProdDel.setRentPrice(null); //set as null if not found in the query
				}
				rsContractProdDelFDTOs.add(rsContractProdDel); //add to the list
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rsContractProdDelFDTOs;
	}

	/**
	 * Returns the insurance rows of one route product. Budget protection takes precedence over
	 * image care: with budget protection, type of merchandise 2 yields a price per enabled garment
	 * component, type 1 yields one row with the specific percentage, and other types yield
	 * nothing. Without either module, or for other types, the list is empty.
	 */
	@Override
	public List<RSContractProdInsPDTO> getRSContractProdInsuranceForBudgetProtection(
			RSContractProdDTO rsContractProd, Date routeDate,
			boolean hasBudgetProtection, boolean hasImageCare)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<RSContractProdInsPDTO> rsContractProdInsPDTOs = new ArrayList<RSContractProdInsPDTO>();
		
		String sqlStatement = null;
		
		try {
			if (hasBudgetProtection) {
				if (rsContractProd.getTypeOfMerchandise() == 2) {
					// Takes the newest price per price component for the components whose flag is
					// Y on the contract product's budget protection row, from the contract's price
					// lists, with start dates up to the route date.
					sqlStatement = 
						   "select CONTRACTPRODUCT_ID,\n" +
					       "       PRICECOMPONENT     as INSURANCETYPE,\n" +
					       "       PRICE,\n" +
					       "       null               as PRICEPERCENTAGE\n" +
					       "  from (select CP.CONTRACTPRODUCT_ID,\n" +
					       "               GBP.PRICECOMPONENT,\n" +
					       "               GBP.PRICE,\n" +
					       "               RANK() OVER(partition by GBP.PRICECOMPONENT order by GBP.STARTDATE desc) ROWNUMBER\n" +
					       "          from GENERALBGPROTECTIONPRICE    GBP,\n" +
					       "               CONTRACTPRODUCT             CP,\n" +
					       "               CONTRACTPRODUCTBGPROTECTION CPBP,\n" +
					       "               CONTRACTPRICELIST           CPL\n" +
					       "         where GBP.PRODUCT_ID = CP.PRODUCT_ID\n" +
					       "           and GBP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
					       "           and CPBP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
					       "           and CPL.CONTRACT_ID = CP.CONTRACT_ID\n" +
					       "           and CPL.GENERALPRICELIST_ID = GBP.GENERALPRICELIST_ID\n" +
					       "           and ((GBP.PRICECOMPONENT = ? and CPBP.GARMENTMAINTENANCE = ?) or\n" + 
					       "               (GBP.PRICECOMPONENT = ? and CPBP.GARMENTSETUP = ?) or\n" + 
					       "               (GBP.PRICECOMPONENT = ? and CPBP.GARMENTLOSS = ?) or\n" + 
					       "               (GBP.PRICECOMPONENT = ? and CPBP.GARMENTREPAIR = ?))\n" +
					       "           and GBP.STARTDATE <= ?\n" +
					       "           and CP.CONTRACTPRODUCT_ID = ?)\n" +
					       " where ROWNUMBER = 1";
				}
				else if (rsContractProd.getTypeOfMerchandise() == 1) {
					// Returns a row only when the specific percentage is positive; the insurance
					// type is fixed at 0 and the price is null.
					sqlStatement = 
						   "select CPBG.CONTRACTPRODUCT_ID,\n" +
						   "       0                          as INSURANCETYPE,\n" +
						   "       null                       as PRICE,\n" +
						   "       CPBG.MMPSPECIFICPERCENTAGE as PRICEPERCENTAGE\n" +
						   "  from CONTRACTPRODUCTBGPROTECTION CPBG\n" +
						   " where CPBG.CONTRACTPRODUCT_ID = ?\n" +
						   "   and CPBG.MMPSPECIFICPERCENTAGE > 0";
				}
			}
			else if (hasImageCare) {
				// Vais buscar o registo de imagecare para esta prenda que seja ativo na data passada para efeitos de procura.
				sqlStatement = "select CONTRACTPRODUCT_ID,\n" +
							   "       IMAGECARE as INSURANCETYPE,\n" +
							   "       PRICE,\n" +
							   "       null as PERCENTAGE\n" +
							   "  from (select CP.CONTRACTPRODUCT_ID, GIP.PRICE, CPIC.IMAGECARE\n" +
							   "          from GENERALINSURANCEPRICE GIP,\n" +
							   "               CONTRACTPRODUCT CP,\n" +
							   "               CONTRACTPRODUCTIMAGECARE CPIC\n" +
							   "         where CP.PRODUCT_ID = GIP.PRODUCT_ID\n" +
							   "           and CP.SIZEDEFINITION_ID = GIP.SIZEDEFINITION_ID\n" +
							   "           and CP.FINISHINGMETHOD_ID = GIP.FINISHINGMETHOD_ID\n" +
							   "           and CPIC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
							   "           and CP.CONTRACTPRODUCT_ID = ?\n" +
							   "           and GIP.STARTDATE <= ?\n" +
							   "         order by GIP.STARTDATE desc)\n" +
							   " where ROWNUM = 1";									   
			}

			// A null statement means no case applied, and the empty list is returned without
			// querying.
			if (sqlStatement != null) {
				stmt = con.prepareStatement(sqlStatement);
				
				int index = 1;
				
				if (hasBudgetProtection) {
					if (rsContractProd.getTypeOfMerchandise() == 2) {
						// price components: maintenance, setup, loss, repair
						stmt.setInt(index++, 1);
						// Each component number is paired with the Y value its flag must have; the
						// order must match the four OR terms in the SQL.
						stmt.setString(index++, "Y");
						stmt.setInt(index++, 2);
						stmt.setString(index++, "Y");
						stmt.setInt(index++, 3);
						stmt.setString(index++, "Y");
						stmt.setInt(index++, 4);
						stmt.setString(index++, "Y");
						stmt.setDate(index++, routeDate);
						stmt.setLong(index++, rsContractProd.getContractProduct_id());
					}
					else if (rsContractProd.getTypeOfMerchandise() == 1) {
						stmt.setLong(index++, rsContractProd.getContractProduct_id());
					}
				}
				else if (hasImageCare) {
					stmt.setLong(index++, rsContractProd.getContractProduct_id());
					stmt.setDate(index++, routeDate);				
				}
				
				rs = stmt.executeQuery();

				while (rs.next()) {
					index = 1;
					
					RSContractProdInsPDTO rsContractProdInsPDTO = new RSContractProdInsPDTO();
					rsContractProdInsPDTO.setId(rs.getLong(index++));
					
					int insuranceTypeCode = rs.getInt(index++);
					
					if (hasBudgetProtection) {
						// The raw type from the query is translated to the mobile insurance code
						// by the helper that matches the active module.
						rsContractProdInsPDTO.setInsuranceTypeCode(RAMobileContractHelper.getInsuranceTypeCodeForBudgetProtection(insuranceTypeCode));
					}
					else {
						rsContractProdInsPDTO.setInsuranceTypeCode(RAMobileContractHelper.getInsuranceTypeCodeForImageCare(insuranceTypeCode));
					}
					
					rsContractProdInsPDTO.setPrice(rs.getDouble(index++));
					
					if (rs.wasNull()) {
						rsContractProdInsPDTO.setPrice(null);
					}
					
					// The percentage is read by position; a null percentage becomes 0.
					rsContractProdInsPDTO.setPercentage(rs.getDouble(index++));
					
					rsContractProdInsPDTOs.add(rsContractProdInsPDTO);
				}
				
				return rsContractProdInsPDTOs;
			}
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return rsContractProdInsPDTOs;
		} 
		finally {
			DbUtils.close(rs, stmt);
		}
		return rsContractProdInsPDTOs;
	}

	/**
	 * Compares, per contract product linked to the customer's product list, each billing attribute
	 * of the contract's compliancy group 10 between the product list entry and the contract
	 * product.
	 */
	@Override
	public List<DTOProductCompliancyStatus> getProductBillingCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOProductCompliancyStatus> list = new ArrayList<DTOProductCompliancyStatus>();
		try {
			// Each max(DECODE(...)) column yields "plpc value/contract value" only for attributes
			// in the group's compliancy selection and '' otherwise; grouping per contract product
			// and product list entry collapses the per-attribute rows into one row. NVL turns a
			// missing inventory billing type or residual value scheme into 0.
			String sqlStatement = getProductCompliancyStatusSelectFields() +
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cmbBillingMethod',\n" + 
					 "                    PLPC.BILLINGMETHOD || '/' || CPB.BILLINGMETHOD, '')) cmbBillingMethod,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'rbChangesPerWeek',\n" + 
					 "                    PLPC.CHANGESPERWEEK || '/' || CPB.CHANGESPERWEEK,'')) rbChangesPerWeek,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbChargeOveruse1',\n" + 
					 "                    PLPC.CHARGEOVERUSE || '/' || CPB.CHARGEOVERUSE, '')) cbChargeOveruse1,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbDelFreqRelatedPricing',\n" + 
					 "                    PLPC.RENTPRICEPERFREQUENCY || '/' || CPB.RENTPRICEPERFREQUENCY, '')) cbDelFreqRelatedPricing,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbChargeWashesOnlyCOG',\n" + 
					 "                    PLPC.CHARGEWASHESONLYFORCOG || '/' || CPB.CHARGEWASHESONLYFORCOG, '')) cbChargeWashesOnlyCOG,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'btnGroupInvBillingType',\n" + 
					 "                    PLPC.INVENTORYBILLINGTYPE || '/' || nvl(CPB.INVENTORYBILLINGTYPE, 0), '')) btnGroupInvBillingType,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'rbMinTurnArround',\n" + 
					 "                    PLPC.MINIMUMTURNAROUND || '/' || CPB.MINIMUMTURNAROUND, '')) rbMinTurnArround,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cmbCalcRentEvery',\n" + 
					 "                    PLPC.MINIMUMFREQUENCY || '/' || CPB.MINIMUMFREQUENCY, '')) cmbCalcRentEvery,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbChargeLossForPool',\n" + 
					 "                    PLPC.CHARGELOSSFORPOOL || '/' || CPB.CHARGELOSSFORPOOL_YN, '')) cbChargeLossForPool,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'spAfterDays',\n" + 
					 "                    PLPC.CHARGELOSSUNIQUEPOOLDAYS || '/' || CPB.CHARGELOSSUNIQUEPOOLDAYS, '')) spAfterDays,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'rbPriceUsage',\n" + 
					 "                    PLPC.PRICEUSAGE || '/' || CPB.PRICEUSAGE, '')) rbPriceUsage,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'spAfterWeeks',\n" + 
					 "                    PLPC.CHARGERENTNORETURNPOOLAFTERWKS || '/' || CPB.CHARGERENTNORETURNPOOLAFTERWKS, '')) spAfterWeeks,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cmbChargeRentNotReturned',\n" + 
					 "                    PLPC.CHARGERENTNOTRETURNED || '/' || CPB.CHARGERENTNOTRETURNED, '')) cmbChargeRentNotReturned,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'spAfterDeprecCharge',\n" + 
					 "                    PLPC.PERCENTAGEAFTERDEPRECIATION || '/' || CPB.PERCENTAGEAFTERDEPRECIATION, '')) spAfterDeprecCharge,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbInvoiceFrequencyRelatedRentPrice',\n" + 
					 "                    PLPC.INVOICEFREQRELATEDRENTPRICE || '/' || CPB.INVOICEFREQRELATEDRENTPRICE, '')) cbInvoiceFreqRelatedRentPrice,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbInvWashBasedOnSoil',\n" + 
					 "                    PLPC.INVWASHBASEDONSOIL || '/' || CPB.INVWASHBASEDONSOILCOUNT, '')) cbInvWashBasedOnSoil,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cmbChargeWashesFor4',\n" + 
					 "                    PLPC.CHARGEWASHESPACK || '/' || CPB.CHARGEWASHESPACK, '')) cmbChargeWashesFor4,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbReturnStockAllowed5',\n" + 
					 "                    PLPC.RETURNSTOCKALLOWED || '/' || CPB.RETURNSTOCKALLOWED, '')) cbReturnStockAllowed5,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cmbSeasonType',\n" + 
					 "                    PLPC.SEASONTYPE_ID || '/' || CPBA.SEASONTYPE_ID, '')) cmbSeasonType,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cmbSeasonalRent',\n" + 
					 "                    PLPC.SEASONALRENT || '/' || CPBA.SEASONALRENT, '')) cmbSeasonalRent,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbrbSystematicReplacement',\n" + 
					 "                    PLPC.SRCMETHOD || '/' || CPBA.SRCMETHOD, '')) cbrbSystematicReplacement,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'dfPercOfSoilCount',\n" + 
					 "                    PLPC.SRCPERCENTAGESOILCOUNT || '/' || CPBA.SRCPERCENTAGESOILCOUNT, '')) dfPercOfSoilCount,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'dfPercOfCircInv',\n" + 
					 "                    PLPC.SRCPERCENTAGEINVENTORY || '/' || CPBA.SRCPERCENTAGEINVENTORY, '')) dfPercOfCircInv,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'dfPercOfBilledQty',\n" + 
					 "                    PLPC.SRCPERCENTAGEBILLEDQTY || '/' || CPBA.SRCPERCENTAGEBILLEDQTY, '')) dfPercOfBilledQty,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cmbCalculateEvery',\n" + 
					 "                    PLPC.SRCFREQUENCY || '/' || CPBA.SRCFREQUENCY, '')) cmbCalculateEvery,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbSRCChargeRent',\n" + 
					 "                    PLPC.SRCCHARGERENT || '/' || CPBA.SRCCHARGERENT, '')) cbSRCChargeRent,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbShowFOCInv',\n" + 
					 "                    PLPC.SHOWFOCRENTONINVOICE || '/' || CPBA.SHOWFOCRENTONINVOICE, '')) cbShowFOCInv,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbResetRvUponReissue',\n" + 
					 "                    PLPC.RESETRVUPONREISSUE || '/' || CPBA.RESETRVUPONREISSUE, '')) cbResetRvUponReissue,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbDeliverReplaceQty',\n" + 
					 "                    PLPC.DELIVERREPLACEMENTQTY || '/' || CPBA.DELIVERREPLACEMENTQTY, '')) cbDeliverReplaceQty,\n" + 
					 "          max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbChargeRentInactive',\n" + 
					 "\t\t\t\t\t\t\t\t\t\t\tPLPC.CHARGERENTINACTIVESEASON || '/' || CPBA.CHARGEWASHINACTIVESEASON, '')) cbChargeRentInactive,\n" + 
					 "\t\t\t\t\tmax(DECODE(CA.INTERNALNAME,\n" + 
					 "\t\t\t\t\t\t\t\t\t\t'cmbResidualValueScheme',\n" + 
					 "             \t\t  NVL(PLPC.RESIDUALVALUESCHEME_ID, 0)|| '/' || NVL(CPBA.RESIDUALVALUESCHEME_ID, 0), '')) cmbResidualValueScheme\n " + 
					 
					 "    from CONTRACTCUSTOMER          CC,\n" +
					 "         COMPLIANCYGROUPATTRIBUTES CGA,\n" +
					 "         CONTRACTATTRIBUTE         CA,\n" +
					 "         CONTRACTPRODUCT           CP\n" +
					 "    left outer join CONTRACTPRODUCTBILLING CPB\n" +
					 "      on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID\n" +
					 "    left outer join CONTRACTPRODUCTADDBILLING CPBA\n" +
					 "      on CP.CONTRACTPRODUCT_ID = CPBA.CONTRACTPRODUCT_ID,\n" +
					 "   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n" +
					 "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" +
					 "     and CGA.CONTRACT_ID = CC.CONTRACT_ID\n" +
					 "     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n" + 
					 "     and CP.CONTRACT_ID = CC.CONTRACT_ID\n" + 
					 "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" + 
					 "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" + 
					 "     and CA.GROUPNUMBER = ?\n" + 
					 "     and CC.CONTRACT_ID = ?\n" + 
					 "     and CC.CUSTOMER_LINK_ID = ?\n" + 
					 "   group by CP.CONTRACTPRODUCT_ID, \n" +
					 "            CP.PRODUCT_ID,\n" +
					 "            CP.SIZEDEFINITION_ID,\n" +
					 "            CP.FINISHINGMETHOD_ID,\n" +
					 "            PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
					 "            PLPC.DATEACTIVE,\n" +
					 "            PLPC.DATEINACTIVE,\n" +
					 "            PLPC.SYSTEMUSER_ID,\n" +
					 "            PLPC.TIMESTAMP,\n" +
					 "            CP.STARTDATE,\n" +
					 "            CP.ENDDATE,\n" +
					 "            CP.SYSTEMUSER_ID,\n" +
					 "            CP.TIMESTAMP ";
			 
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			long languageID = this.getSession().getCurrentLanguage().getID();
			
			// The three language IDs feed the description sub-selects of
			// getProductCompliancyStatusSelectFields, which come before the WHERE placeholders.
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			// attribute group number of the billing attributes
			stmt.setInt(index++, 10);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;

				DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
				
				// The first 19 columns are the fixed fields from
				// getProductCompliancyStatusSelectFields; the attribute columns start right after,
				// at the index handed on below.
				dto.setContractProductID(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));

				dto.setID(rs.getLong(index++));
				dto.setPlpcStartDate(rs.getDate(index++));
				dto.setPlpcEndDate(rs.getDate(index++));
				dto.setPlpcSystemUser(rs.getLong(index++));
				dto.setPlpcTimestamp(rs.getTimestamp(index++));

				dto.setContractProductStartDate(rs.getDate(index++));
				dto.setContractProductEndDate(rs.getDate(index++));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));

				StringBuilder nonCompliantAttributes = new StringBuilder("");
				
				this.processProductAttributesCompliancyStatus(rs, 
						                                      index, 
						                                      dto,
						                                      nonCompliantAttributes,
						                                      10);
				
				// The collected descriptions each start with a comma, so the first character is
				// cut. Example: ",A,B" becomes "A,B". A lone "," is kept as it is.
				dto.setNonCompliantAttributes(nonCompliantAttributes.length() > 1 ? 
						                      nonCompliantAttributes.substring(1) : 
						                      nonCompliantAttributes.toString());

				list.add(dto);
			} //while
			return list;
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return list;			
		} 
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Lists the contract's customers having at least one product list entry linked to one of its
	 * contract products, with customer number and name; the group by gives one row per customer.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getAllCustomersWithContractProducts(
			long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> contractCustomersWithProducts = new ArrayList<>();

		try {
			String sqlStatement = " select CC.CUSTOMER_LINK_ID, "
					+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, "
					+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME "
					+ " from CONTRACTCUSTOMER       CC, "
					+ "     CONTRACTPRODUCT        CP, "
					+ "     CONTRACTPRODUCTPLPC    CPLPC, "
					+ "     PRODUCTLISTPERCUSTOMER PLPC "
					+ "  where CP.CONTRACT_ID = CC.CONTRACT_ID " + "  "
					+ "and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
					+ "  "
					+ "and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
					+ "  " + "and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID " + "  "
					+ "and CC.CONTRACT_ID = ? "
					+ " group by CC.CUSTOMER_LINK_ID";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy contractCustomer = new DTOCustomerContractCompliancy(
						rs.getLong(1));
				contractCustomer.setNumber(rs.getLong(2));
				contractCustomer.setName(rs.getString(3));
				// Every customer returned here is marked as belonging to the pricing group.
				contractCustomer.setPricingGroup(true);
				contractCustomersWithProducts.add(contractCustomer);
			}
			return contractCustomersWithProducts;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return contractCustomersWithProducts;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Same comparison as getProductBillingCompliancyStatus for the order delivery attributes of
	 * compliancy group 12.
	 */
	@Override
	public List<DTOProductCompliancyStatus> getProductLogisticsCompliancyStatus(
			long contractID, long customerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOProductCompliancyStatus> list = new ArrayList<>();
		try {
			// The left outer join keeps products without an order delivery row; their contract
			// side is then empty, so the value looks like "value/".
			String sqlStatement = getProductCompliancyStatusSelectFields()
					+ "          max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'rbDelayedEvenExchange',\n"
					+ "                    PLPC.DELAYEDEVENEXCHANGE || '/' || CPOL.DELAYEDEVENEXCHANGE, '')) rbDelayedEvenExchange,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cbStraightEvenExchange',\n"
					+ "                    PLPC.STRAIGHTEVENEXCHANGE || '/' || CPOL.STRAIGHTEVENEXCHANGE, '')) cbStraightEvenExchange,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cbOrderViaWeb',\n"
					+ "                    PLPC.ORDERVIAWEB || '/' || CPOL.ORDERVIAWEB, '')) cbOrderViaWeb,           \n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cmbSoilCountMethod',\n"
					+ "                    PLPC.SOILCOUNTMETHOD || '/' || CPOL.SOILCOUNTMETHOD, '')) cmbSoilCountMethod,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cbCleanCounted',\n"
					+ "                    PLPC.CLEANCOUNT || '/' || CPOL.CLEANCOUNT, '')) cbCleanCounted,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cbCodeUniquely',\n"
					+ "                    PLPC.CODEUNIQUELY || '/' || CPOL.CODEUNIQUELY, '')) cbCodeUniquely,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cbOnSiteInventoryCount',\n"
					+ "                    PLPC.ONSITEINVENTORYCOUNT || '/' || CPOL.ONSITEINVENTORYCOUNT, '')) cbOnSiteInventoryCount,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cbAutomaticSales',\n"
					+ "                    PLPC.AUTOMATICSALES || '/' || CPOL.AUTOMATICSALES, '')) cbAutomaticSales,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cbCustomerRelated',\n"
					+ "                    PLPC.CUSTOMERRELATED || '/' || CPOL.CUSTOMERRELATED, '')) cbCustomerRelated,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cbAutoReplAfterLifeTime',\n"
					+ "                    PLPC.AUTOREPLAFTERLIFETIME || '/' || CPOL.AUTOREPLAFTERLIFETIME, '')) cbAutoReplAfterLifeTime,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cmbAllowReturnToStock',\n"
					+ "                    PLPC.ALLOWRETURNTOSTOCK || '/' || CPOL.ALLOWRETURNTOSTOCK, '')) cmbAllowReturnToStock,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cmbRaggedItemAction',\n"
					+ "                    PLPC.RAGGEDITEMACTION || '/' || CPOL.RAGGEDITEMACTION, '')) cmbRaggedItemAction, "
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'PLPCAutoSoilPercentage',\n"
					+ "                    PLPC.AUTOSOILPERCENTAGE || '/' || CPOL.AUTOSOILPERCENTAGE, '')) PLPCAutoSoilPercentage "
					+ "    from CONTRACTCUSTOMER          CC,\n"
					+ "         COMPLIANCYGROUPATTRIBUTES CGA,\n"
					+ "         CONTRACTATTRIBUTE         CA,\n"
					+ "         CONTRACTPRODUCT           CP\n"
					+ "   left outer join CONTRACTPRODUCTORDERDELIVERY CPOL\n"
					+ "      on CP.CONTRACTPRODUCT_ID = CPOL.CONTRACTPRODUCT_ID, "
					+ "   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n"
					+ "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n"
					+ "     and CGA.CONTRACT_ID = CC.CONTRACT_ID\n"
					+ "     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n"
					+ "     and CP.CONTRACT_ID = CC.CONTRACT_ID\n"
					+ "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
					+ "     and CA.GROUPNUMBER = ?\n"
					+ "     and CC.CONTRACT_ID = ?\n"
					+ "     and CC.CUSTOMER_LINK_ID = ?\n"
					+ "   group by CP.CONTRACTPRODUCT_ID, \n"
					+ "            CP.PRODUCT_ID,\n"
					+ "            CP.SIZEDEFINITION_ID,\n"
					+ "            CP.FINISHINGMETHOD_ID,\n"
					+ "            PLPC.PRODUCTLISTPERCUSTOMER_ID,\n"
					+ "            PLPC.DATEACTIVE,\n"
					+ "            PLPC.DATEINACTIVE,\n"
					+ "            PLPC.SYSTEMUSER_ID,\n"
					+ "            PLPC.TIMESTAMP,\n"
					+ "            CP.STARTDATE,\n"
					+ "            CP.ENDDATE,\n"
					+ "            CP.SYSTEMUSER_ID,\n"
					+ "            CP.TIMESTAMP ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setInt(index++, 12);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
				dto.setContractProductID(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));
				dto.setID(rs.getLong(index++)); // PLPC ID
				dto.setPlpcStartDate(rs.getDate(index++));
				dto.setPlpcEndDate(rs.getDate(index++));
				dto.setPlpcSystemUser(rs.getLong(index++));
				dto.setPlpcTimestamp(rs.getTimestamp(index++));
				dto.setContractProductStartDate(rs.getDate(index++));
				dto.setContractProductEndDate(rs.getDate(index++));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));

				StringBuilder nonCompliantAttributes = new StringBuilder("");
				processProductAttributesCompliancyStatus(rs, index, dto,
						nonCompliantAttributes,
						12);
				dto.setNonCompliantAttributes(nonCompliantAttributes.length() > 1 ? nonCompliantAttributes
						.substring(1) : nonCompliantAttributes.toString());
				list.add(dto);
			}
			return list;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Same comparison as getProductBillingCompliancyStatus for the miscellaneous attributes of
	 * compliancy group 13.
	 */
	@Override
	public List<DTOProductCompliancyStatus> getProductMiscellaneousCompliancyStatus(
			long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOProductCompliancyStatus> list = new ArrayList<>();
		try {
			String sqlStatement = getProductCompliancyStatusSelectFields()
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'txtCode',\n"
					+ "                    PLPC.CUSTOMCODE || '/' || CPM.CUSTOMCODE, '')) txtCode,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'txtDescription',\n"
					+ "                    PLPC.CUSTOMDESCRIPTION || '/' || CPM.CUSTOMDESCRIPTION, '')) txtDescription,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'dfEANNumber',\n"
					+ "                    PLPC.EANNUMBER || '/' || CPM.EANNUMBER, '')) dfEANNumber,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'txtNANNumber',\n"
					+ "                    PLPC.NANNUMBER || '/' || CPM.NANNUMBER, '')) txtNANNumber,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'srfSalesPerson',\n"
					+ "                    PLPC.SALESEMPLOYEE_ID || '/' || CPM.SALESEMPLOYEE_ID, '')) srfSalesPerson,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'srfSalesEmployee2',\n"
					+ "                    PLPC.SALESEMPLOYEE2_ID || '/' || CPM.SALESEMPLOYEE2_ID, '')) srfSalesEmployee2,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cbCommissionPayable',\n"
					+ "                    PLPC.COMMISSIONPAYABLE || '/' || CPM.COMMISSIONPAYABLE, '')) cbCommissionPayable,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cmbPurchaseOrderNumber',\n"
					+ "                    PLPC.CONTRACTPURCHASEORDER_ID || '/' || CPM.CONTRACTPURCHASEORDER_ID, '')) cmbPurchaseOrderNumber,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cmbPurchaseOrderLine',\n"
					+ "                    PLPC.CONTRACTPURCHASEORDERLINE_ID || '/' || CPM.CONTRACTPURCHASEORDERLINE_ID, '')) cmbPurchaseOrderLine,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cmbGainReason',\n"
					+ "                    PLPC.GAINREASON_ID || '/' || CPM.GAINREASON_ID, '')) cmbGainReason,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cmbGainCompetitor',\n"
					+ "                    PLPC.GAINCOMPETITOR_ID || '/' || CPM.GAINCOMPETITOR_ID, '')) cmbGainCompetitor,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cmbLostReason',\n"
					+ "                    PLPC.LOSTREASON_ID || '/' || CPM.LOSTREASON_ID, '')) cmbLostReason,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cmbLostCompetitor',\n"
					+ "                    PLPC.LOSTCOMPETITOR_ID || '/' || CPM.LOSTCOMPETITOR_ID, '')) cmbLostCompetitor,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'txtRemark',\n"
					+ "                    PLPC.REMARK || '/' || CPM.REMARK, '')) txtRemark  "

					+ "    from CONTRACTCUSTOMER          CC,\n"
					+ "         COMPLIANCYGROUPATTRIBUTES CGA,\n"
					+ "         CONTRACTATTRIBUTE         CA,\n"
					+ "         CONTRACTPRODUCT           CP\n"
					+ "    left outer join CONTRACTPRODUCTMISCELLANEOUS CPM\n"
					+ "      on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID,\n"
					+ "   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n"
					+ "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n"
					+ "     and CGA.CONTRACT_ID = CC.CONTRACT_ID\n"
					+ "     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n"
					+ "     and CP.CONTRACT_ID = CC.CONTRACT_ID\n"
					+ "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
					+ "     and CA.GROUPNUMBER = ?\n"
					+ "     and CC.CONTRACT_ID = ?\n"
					+ "     and CC.CUSTOMER_LINK_ID = ?\n"
					+ "   group by CP.CONTRACTPRODUCT_ID, \n"
					+ "            CP.PRODUCT_ID,\n"
					+ "            CP.SIZEDEFINITION_ID,\n"
					+ "            CP.FINISHINGMETHOD_ID,\n"
					+ "            PLPC.PRODUCTLISTPERCUSTOMER_ID,\n"
					+ "            PLPC.DATEACTIVE,\n"
					+ "            PLPC.DATEINACTIVE,\n"
					+ "            PLPC.SYSTEMUSER_ID,\n"
					+ "            PLPC.TIMESTAMP,\n"
					+ "            CP.STARTDATE,\n"
					+ "            CP.ENDDATE,\n"
					+ "            CP.SYSTEMUSER_ID,\n"
					+ "            CP.TIMESTAMP ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setInt(index++, 13);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
				dto.setContractProductID(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));
				dto.setID(rs.getLong(index++));
				dto.setPlpcStartDate(rs.getDate(index++));
				dto.setPlpcEndDate(rs.getDate(index++));
				dto.setPlpcSystemUser(rs.getLong(index++));
				dto.setPlpcTimestamp(rs.getTimestamp(index++));
				dto.setContractProductStartDate(rs.getDate(index++));
				dto.setContractProductEndDate(rs.getDate(index++));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));

				StringBuilder nonCompliantAttributes = new StringBuilder("");
				processProductAttributesCompliancyStatus(rs, index, dto,
						nonCompliantAttributes,
						13);
				dto.setNonCompliantAttributes(nonCompliantAttributes.length() > 1 ? nonCompliantAttributes
						.substring(1) : nonCompliantAttributes.toString());
				list.add(dto);
			}
			return list;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Walks the attribute columns from the given index to the last column, labels each with its
	 * group's field label and adds one attribute status per non-empty column. A mismatch marks the
	 * DTO non-compliant and appends ",label" to the list.
	 */
	private void processProductAttributesCompliancyStatus(ResultSet rs,
			int index, DTOProductCompliancyStatus dto,
			StringBuilder nonCompliantAttributes, int groupNumber)
			throws SQLException {

		for (; index <= rs.getMetaData().getColumnCount(); index++) {

			String attributeValues = rs.getString(index);
			String attributeName = rs.getMetaData().getColumnName(index);
			String attributeDescription = "";

			switch (groupNumber) {
			case 10: {
				// The column alias is shorter than the field name used for this label, so the full
				// name is looked up instead. Names are compared without case, so the alias matches
				// however the driver reports it.
				if (attributeName.equalsIgnoreCase("cbInvoiceFreqRelatedRentPrice"))
					attributeDescription = IContractBillingGroupFields
							.getFieldLabel("cbInvoiceFrequencyRelatedRentPrice");
				else
					attributeDescription = IContractBillingGroupFields
							.getFieldLabel(attributeName);
				break;
			}
			case 14: {
				attributeDescription = IContractBgProtectionGroupFields
						.getFieldLabel(attributeName);
				break;
			}
			case 12: {
				attributeDescription = IContractLogisticsGroupFields
						.getFieldLabel(attributeName);
				break;
			}
			case 13: {
				attributeDescription = IContractMiscellaneousGroupFields
						.getFieldLabel(attributeName);
				break;
			}
			}

			// An empty value means the attribute is not in the compliancy selection, so it is
			// skipped without a status entry.
			if (attributeValues == null || "".equals(attributeValues)) {
				continue;
			}

			// values are stored as "<plpc value>/<contract value>"
			String[] values = attributeValues.split("/");

			// split drops trailing empty parts. Example: "Y/Y" gives "Y" and "Y" (compliant); "Y/"
			// gives only "Y", so the contract value is "" (non-compliant); "/" gives no parts, so
			// both are "" (compliant).
			String plpcValue = values.length == 0 ? "" : values[0];
			String contractValue = values.length > 1 ? values[1] : "";

			DTOProductAttributeCompliancyStatus attributeCompliancyStatus = new DTOProductAttributeCompliancyStatus();
			attributeCompliancyStatus.setAttribute(attributeName);
			attributeCompliancyStatus
					.setAttributeDescription(attributeDescription);
			attributeCompliancyStatus.setPlpcValue(plpcValue);
			attributeCompliancyStatus.setContractValue(contractValue);

			dto.getAttributes().add(attributeCompliancyStatus);

			if (!plpcValue.equals(contractValue)) {
				nonCompliantAttributes.append(","
						+ attributeDescription);
				if (dto.isCompliant()) {
					dto.setCompliant(false);
				}
			}
		}
	}

	/**
	 * Returns the contract ID of a contract product, or -1 when it does not exist or the handler
	 * returns after an error.
	 */
	@Override
	public long getContractIDForContractProduct(long contractProductID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long contractID = -1;

		try {

			String sqlStatement = " select CP.CONTRACT_ID  "
					+ " from CONTRACTPRODUCT CP "
					+ " where CP.CONTRACTPRODUCT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, contractProductID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				contractID = rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);

		}

		return contractID;
	}

	/**
	 * Lists the customer's product list entries that match a contract product of the contract on
	 * product, size and finishing method, without any compliancy attributes. Matching is by these
	 * three values, not by the link table.
	 */
	@Override
	public List<DTOProductCompliancyStatus> getAllContractProductsForCompliancyStatus(long contractID, long customerID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		List<DTOProductCompliancyStatus> list = new ArrayList<DTOProductCompliancyStatus>();

		try {

			// The column order differs from getProductCompliancyStatusSelectFields: each ID is
			// followed by its own code and description. The reads below follow this order.
			String sqlStatement = 
					
					"  select CP.CONTRACTPRODUCT_ID,\n" + 
		            "         CP.PRODUCT_ID,\n" + 
		            "         (select P.CODE from PRODUCT P where P.PRODUCT_ID = CP.PRODUCT_ID),\n" + 
		            "         (select PD.DESCRIPTION from PRODUCT_DESC PD\n" + 
		            "           where PD.PRODUCT_ID = CP.PRODUCT_ID and PD.LANGUAGE_ID = ?),\n" + 
		            "         CP.SIZEDEFINITION_ID,\n" + 
		            "         (select SD.CODE from SIZEDEFINITION SD\n" + 
		            "           where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID),\n" + 
		            "         (select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD\n" + 
		            "           where SDD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID and SDD.LANGUAGE_ID = ?),\n" + 
		            "         CP.FINISHINGMETHOD_ID,\n" + 
		            "         (select FM.CODE from FINISHINGMETHOD FM\n" + 
		            "           where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID),\n" + 
		            "         (select FMD.DESCRIPTION from FINISHINGMETHOD_DESC FMD\n" + 
		            "           where FMD.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID and FMD.LANGUAGE_ID = ?),\n" + 
		            "         PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" + 
		            "         PLPC.DATEACTIVE,\n" + 
		            "         PLPC.DATEINACTIVE,\n" + 
		            "         PLPC.SYSTEMUSER_ID,\n" + 
		            "         PLPC.TIMESTAMP,\n" + 
		            "         CP.STARTDATE,\n" + 
		            "         CP.ENDDATE,\n" + 
		            "         CP.SYSTEMUSER_ID,\n" + 
		            "         CP.TIMESTAMP \n" + 
		            " from CONTRACTPRODUCT CP, PRODUCTLISTPERCUSTOMER PLPC\n" + 
		            " where CP.PRODUCT_ID = PLPC.PRODUCT_ID\n" + 
		            "   and CP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" + 
		            "   and CP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" + 
		            "   and CP.CONTRACT_ID = ? \n" + 
		            "   and PLPC.CUSTOMER_ID = ?\n";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			long languageID = this.getSession().getCurrentLanguage().getID();

			stmt.setLong(index++, languageID);

			stmt.setLong(index++, languageID);

			stmt.setLong(index++, languageID);

			stmt.setLong(index++, contractID);

			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();

			while (rs.next()) {

				index = 1;

				DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();

				dto.setContractProductID(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));
				// PLPC Contract Product fields
         		dto.setID(rs.getLong(index++));
		        dto.setPlpcStartDate(rs.getDate(index++));
		        dto.setPlpcEndDate(rs.getDate(index++));
		        dto.setPlpcSystemUser(rs.getLong(index++));
		        dto.setPlpcTimestamp(rs.getTimestamp(index++));

                // Contract Product fields
         		dto.setContractProductStartDate(rs.getDate(index++));
		        dto.setContractProductEndDate(rs.getDate(index++));
		        dto.setSystemUserID(rs.getLong(index++));
		        dto.setTimestamp(rs.getTimestamp(index++));

				list.add(dto);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);

		}

		return list;
	}

	/**
	 * Returns the category of the contract owning the contract product, or -1 when the product
	 * does not exist or the handler returns after an error.
	 */
	@Override
    public int getContractCategory(long contractProductID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
 
        PreparedStatement stmt = null;
 
        ResultSet rs = null;
 
        try {
             String sqlStatement = " select C.CATEGORY "
                 + " from CONTRACT C, CONTRACTPRODUCT CP "
                 + " where C.CONTRACT_ID = CP.CONTRACT_ID "
                 + " and CP.CONTRACTPRODUCT_ID = ?";
          
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProductID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            }
 
            return rs.getInt(1);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
	
	 /**
	  * True only when the row exists and RELEASED is Y; a missing row or a handled error gives
	  * false.
	  */
	 @Override
	    public boolean isReleased(long contractProductID) throws ServerArchipelException {
	        Connection con = Transaction.getConnection();
	 
	        PreparedStatement stmt = null;
	 
	        ResultSet rs = null;
	 
	        try {
	             String sqlStatement = " select CP.RELEASED "
	            		     + " from CONTRACTPRODUCT CP "
	            		     + " where CP.CONTRACTPRODUCT_ID = ?";
	            stmt = con.prepareStatement(sqlStatement);
	            stmt.setLong(1, contractProductID);
	            rs = stmt.executeQuery();
	            if (!rs.next()) {
	                return false;
	            }
	 
	            return "Y".equals(rs.getString(1));
	        } catch (SQLException e) {
	            ExceptionHandlerServer.handle(e);
	            return false;
	        } finally {
	            DbUtils.close(rs, stmt);
	        }
	    }
	  
	/**
	 * Lists the customers whose product list entries are linked to the given contract product, one
	 * row per customer; all are marked as belonging to the pricing group.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomersUsingContractProduct(long contractProductID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> contractCustomersUsingContractProduct = new ArrayList<DTOCustomerContractCompliancy>();

		try {

			String sqlStatement = " select CC.CUSTOMER_LINK_ID, "
					+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, "
					+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME "
					+ " from CONTRACTCUSTOMER       CC, "
					+ "     CONTRACTPRODUCT        CP, "
					+ "     CONTRACTPRODUCTPLPC    CPLPC, "
					+ "     PRODUCTLISTPERCUSTOMER PLPC "
					+ "  where CP.CONTRACT_ID = CC.CONTRACT_ID "
					+ "  and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
					+ "  and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
					+ "  and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID "
					+ "  and CP.CONTRACTPRODUCT_ID = ? "
					+ " group by CC.CUSTOMER_LINK_ID";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy contractCustomer = new DTOCustomerContractCompliancy(rs.getLong(1));
				contractCustomer.setNumber(rs.getLong(2));
				contractCustomer.setName(rs.getString(3));
				contractCustomer.setPricingGroup(true);

				contractCustomersUsingContractProduct.add(contractCustomer);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);

		}

		return contractCustomersUsingContractProduct;
	}

	/**
	 * Compares the budget protection settings of the customer's product list entries with those of
	 * the linked contract products under group 14. Products without a contract-side protection row
	 * are left out by the inner join.
	 */
	@Override
	public List<DTOProductCompliancyStatus> getProductBgProtectionComponentCompliancyStatus(long contractID,
			long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		List<DTOProductCompliancyStatus> list = new ArrayList<DTOProductCompliancyStatus>();

		try {

			// The five fixed aliases are the attribute names
			// processProductAttributesCompliancyStatus looks up under group 14. These columns are
			// built without DECODE, so every attribute is always compared, and a missing product
			// list protection row gives values like "/Y".
			String sqlStatement =
					getProductCompliancyStatusSelectFields()
					+ "        max(PLPCBP.MMPSPECIFICPERCENTAGE || '/' || CPBP.MMPSPECIFICPERCENTAGE) MMP,\n"
					+ "        max(PLPCBP.GARMENTSETUP || '/' || CPBP.GARMENTSETUP) GSP,\n"
					+ "        max(PLPCBP.GARMENTMAINTENANCE || '/' || CPBP.GARMENTMAINTENANCE) GMP,\n"
					+ "        max(PLPCBP.GARMENTLOSS || '/' || CPBP.GARMENTLOSS) GLP,\n"
					+ "        max(PLPCBP.GARMENTREPAIR || '/' || CPBP.GARMENTREPAIR) GRP\n"
					+ "   from CONTRACTCUSTOMER            CC,\n"
					+ "        CONTRACTPRODUCT             CP,\n"
					+ "        CONTRACTPRODUCTPLPC         CPLPC,\n"
					+ "        CONTRACTPRODUCTBGPROTECTION CPBP,\n"
					+ "        PRODUCTLISTPERCUSTOMER      PLPC\n"
					+ "   left outer join CUSTOMERBGPROTECTIONPRICE CBPP\n"
					+ "     on CBPP.CUSTOMER_ID = PLPC.CUSTOMER_ID\n"
					+ "    and CBPP.PRODUCT_ID = PLPC.PRODUCT_ID\n"
					+ "    and CBPP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n"
					+ "   left outer join PLPCBUDGETPROTECTION PLPCBP\n" 
					+ "     on PLPCBP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "  where CP.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID\n"
					+ "    and CP.CONTRACT_ID = CC.CONTRACT_ID\n"
					+ "    and CPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID\n"
					+ "    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "    and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n"
					+ "    and CC.CONTRACT_ID = ?\n"
					+ "    and CC.CUSTOMER_LINK_ID = ?\n" + "  group by CP.CONTRACTPRODUCT_ID,\n"
					+ "           CP.PRODUCT_ID,\n" + "           CP.SIZEDEFINITION_ID,\n"
					+ "           CP.FINISHINGMETHOD_ID,\n" + "           PLPC.PRODUCTLISTPERCUSTOMER_ID,\n"
					+ "           PLPC.DATEACTIVE,\n" + "           PLPC.DATEINACTIVE,\n"
					+ "           PLPC.SYSTEMUSER_ID,\n" + "           PLPC.TIMESTAMP,\n"
					+ "           CP.STARTDATE,\n" + "           CP.ENDDATE,\n" + "           CP.SYSTEMUSER_ID,\n"
					+ "           CP.TIMESTAMP ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			long languageID = this.getSession().getCurrentLanguage().getID();

			stmt.setLong(index++, languageID);

			stmt.setLong(index++, languageID);

			stmt.setLong(index++, languageID);

			stmt.setLong(index++, contractID);

			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();

			while (rs.next()) {

				index = 1;

				DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();

				dto.setContractProductID(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));
				// PLPC Contract Product fields
         		dto.setID(rs.getLong(index++));
		        dto.setPlpcStartDate(rs.getDate(index++));
		        dto.setPlpcEndDate(rs.getDate(index++));
		        dto.setPlpcSystemUser(rs.getLong(index++));
		        dto.setPlpcTimestamp(rs.getTimestamp(index++));

                // Contract Product fields
         		dto.setContractProductStartDate(rs.getDate(index++));
		        dto.setContractProductEndDate(rs.getDate(index++));
		        dto.setSystemUserID(rs.getLong(index++));
		        dto.setTimestamp(rs.getTimestamp(index++));

				StringBuilder nonCompliantAttributes = new StringBuilder("");

				this.processProductAttributesCompliancyStatus(rs, index, dto, nonCompliantAttributes, 14);

				dto.setNonCompliantAttributes(
						nonCompliantAttributes.length() > 1 ? nonCompliantAttributes.substring(1) : nonCompliantAttributes.toString());

				list.add(dto);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);

		}

		return list;
	}

	/**
	 * Returns the 19 shared leading columns of the compliancy queries: contract product, product,
	 * size and finishing method IDs, their codes and language descriptions, the product list
	 * entry's ID, dates, user and timestamp, then the contract product's dates, user and
	 * timestamp. It ends with a comma so callers append their attribute columns, and its three
	 * language placeholders always come first.
	 */
	private String getProductCompliancyStatusSelectFields() {
		String sqlStatement = "  select CP.CONTRACTPRODUCT_ID,\n" + "        CP.PRODUCT_ID,\n"
				+ "        CP.SIZEDEFINITION_ID,\n" + "        CP.FINISHINGMETHOD_ID,\n"
				+ "        (select P.CODE from PRODUCT P where P.PRODUCT_ID = CP.PRODUCT_ID),\n"
				+ "        (select PD.DESCRIPTION\n" + "           from PRODUCT_DESC PD\n"
				+ "          where PD.PRODUCT_ID = CP.PRODUCT_ID\n" + "            and PD.LANGUAGE_ID = ?),\n"
				+ "        (select SD.CODE\n" + "           from SIZEDEFINITION SD\n"
				+ "          where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID),\n"
				+ "        (select SDD.DESCRIPTION\n" + "           from SIZEDEFINITION_DESC SDD\n"
				+ "          where SDD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n"
				+ "            and SDD.LANGUAGE_ID = ?),\n" + "        (select FM.CODE\n"
				+ "           from FINISHINGMETHOD FM\n"
				+ "          where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID),\n"
				+ "        (select FMD.DESCRIPTION\n" + "           from FINISHINGMETHOD_DESC FMD\n"
				+ "          where FMD.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\n"
				+ "            and FMD.LANGUAGE_ID = ?),\n" + "        PLPC.PRODUCTLISTPERCUSTOMER_ID,\n"
				+ "        PLPC.DATEACTIVE,\n" + "        PLPC.DATEINACTIVE,\n" + "        PLPC.SYSTEMUSER_ID,\n"
				+ "        PLPC.TIMESTAMP,\n" + "        CP.STARTDATE,\n" + "        CP.ENDDATE,\n"
				+ "        CP.SYSTEMUSER_ID,\n" + "        CP.TIMESTAMP,\n";

		return sqlStatement;
	}

	/**
	 * Compares image care between the customer's product list entries and the linked contract
	 * products, using the contract's price lists of price type 9. The query's COMPLIANT column
	 * decides overall compliance.
	 */
	@Override
	public List<DTOProductCompliancyStatus> getProductImageCareCompliancyStatus(long contractID,
			long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		List<DTOProductCompliancyStatus> result = new ArrayList<DTOProductCompliancyStatus>();

		try {

			// COMPLIANT is the minimum over the joined price rows of a case that gives 0 when the
			// image care values differ, when the insurance price list has no customer price list
			// entry for this customer, or when a customer-specific image care price exists;
			// otherwise it gives 1. One 0 makes the whole product non-compliant.
			String sqlStatement = getProductCompliancyStatusSelectFields()
					+ "        PLPC.IMAGECARE PLPC_IC,\n" 
					+ "        CPIC.IMAGECARE CONTRACT_IC,\n"
					+ "        min(case\n"
					+ "         when CPIC.IMAGECARE <> PLPC.IMAGECARE then\n"
					+ "          0\n"
					+ "         when NVL(PRLPC.CUSTOMER_ID, 0) = 0 then\n"
					+ "          0\n"
					+ "         when exists\n"
					+ "          (select 1\n" 
					+ "                 from CUSTOMERIMAGECAREPRICE CICP\n" 
					+ "                where CICP.CUSTOMER_ID = ?\n"
					+ "                  and CICP.PRODUCT_ID = PLPC.PRODUCT_ID\n" 
					+ "                  and CICP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID) then\n" 
					+ "          0\n"
					+ "         else\n" 
					+ "          1\n" + "       end) COMPLIANT\n" 
					+ "  from CONTRACTPRODUCT          CP,\n"
					+ "       CONTRACTPRODUCTPLPC      CPPLPC,\n" 
					+ "       PRODUCTLISTPERCUSTOMER   PLPC,\n"
					+ "       CONTRACTPRODUCTIMAGECARE CPIC,\n" 
					+ "       CONTRACTPRICELIST        CPL,\n"
					+ "       GENERALINSURANCEPRICE    GPL\n" 
					+ "  left join PRICELISTPERCUSTOMER PRLPC\n"
					+ "    on GPL.GENERALPRICELIST_ID = PRLPC.GENERALPRICELIST_ID\n"
					+ "   and PRLPC.CUSTOMER_ID = ?\n" 
					+ " where CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n"
					+ "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "   and CPPLPC.CONTRACTPRODUCT_ID = CPIC.CONTRACTPRODUCT_ID\n"
					+ "   and CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n"
					+ "   and CPL.PRICETYPE = ?\n" 
					+ "   and CPL.CONTRACT_ID = ?\n" 
					+ "   and CP.CONTRACT_ID = ?\n"
					+ "   and PLPC.CUSTOMER_ID = ?\n" 
					+ "  group by CP.CONTRACTPRODUCT_ID,\n"
					+ "           CP.PRODUCT_ID,\n" 
					+ "           CP.SIZEDEFINITION_ID,\n"
					+ "           CP.FINISHINGMETHOD_ID,\n"
					+ "           PLPC.PRODUCTLISTPERCUSTOMER_ID,\n"
					+ "           PLPC.DATEACTIVE,\n" 
					+ "           PLPC.DATEINACTIVE,\n"
					+ "           PLPC.SYSTEMUSER_ID,\n"
					+ "           PLPC.TIMESTAMP,\n" 
					+ "           CP.STARTDATE,\n"
					+ "           CP.ENDDATE,\n" 
					+ "           CP.SYSTEMUSER_ID,\n"
					+ "           CP.TIMESTAMP,\n" 
					+ "           CPIC.IMAGECARE,\n"
					+ "           PLPC.IMAGECARE\n";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			long languageID = this.getSession().getCurrentLanguage().getID();

			stmt.setLong(index++, languageID);

			stmt.setLong(index++, languageID);

			stmt.setLong(index++, languageID);

			// The customer is bound first for the customer image care price check and then for the
			// customer price list join, matching the order of the placeholders in the text.
			stmt.setLong(index++, customerID);
			
			stmt.setLong(index++, customerID);

			// price type of the image care price list
			stmt.setInt(index++, 9);

			stmt.setLong(index++, contractID);

			stmt.setLong(index++, contractID);

			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();

			while (rs.next()) {

				index = 1;

				DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();

				dto.setContractProductID(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));
				// PLPC Contract Product fields
         		dto.setID(rs.getLong(index++));
		        dto.setPlpcStartDate(rs.getDate(index++));
		        dto.setPlpcEndDate(rs.getDate(index++));
		        dto.setPlpcSystemUser(rs.getLong(index++));
		        dto.setPlpcTimestamp(rs.getTimestamp(index++));

                // Contract Product fields
         		dto.setContractProductStartDate(rs.getDate(index++));
		        dto.setContractProductEndDate(rs.getDate(index++));
		        dto.setSystemUserID(rs.getLong(index++));
		        dto.setTimestamp(rs.getTimestamp(index++));

		        // Both image care values are whole numbers;
		        // processProductImageCareCompliancyStatus splits them into per-component values.
		        int plpcValue = rs.getInt(index++);
		        int contractValue = rs.getInt(index++);

				boolean isCompliant = rs.getInt(index++) == 1;

				StringBuilder nonCompliantAttributes = this.processProductImageCareCompliancyStatus(dto, plpcValue, contractValue, isCompliant);

				dto.setNonCompliantAttributes(
						nonCompliantAttributes.length() > 1 ? nonCompliantAttributes.substring(1) : nonCompliantAttributes.toString());

				result.add(dto);
			}

		} catch (Exception e) {
			
			ExceptionHandlerServer.handle(e);
			
		} finally {

			DbUtils.close(rs, stmt);

		}

		return result;
	}

	/**
	 * Processes the compliancy status codes and adds the data to the DTOProductCompliancyStatus object.
	 * @return the descriptions of the non-compliant attributes, each preceded by a comma
	 */
	private StringBuilder processProductImageCareCompliancyStatus(DTOProductCompliancyStatus dto, int plpcValue, int contractValue, boolean isCompliant) {
		// Splits both values into per-component values and adds one attribute status per
		// component. A component is listed as non-compliant only when one side is Y and the other
		// N; a null on either side is not listed. The DTO's compliant flag follows only the given
		// query result.
		Map<IContractImageCareGroupFields.FIELDS, String> plpcComponentValues = IContractImageCareGroupFields.getComponentValues(plpcValue);
		Map<IContractImageCareGroupFields.FIELDS, String> contractComponentValues = IContractImageCareGroupFields.getComponentValues(contractValue);
		StringBuilder nonCompliantAttributes = new StringBuilder("");
		for (IContractImageCareGroupFields.FIELDS component : IContractImageCareGroupFields.FIELDS.values()) {
			String attributeName = component.getName();
			String attributeDescription = IContractImageCareGroupFields.getFieldLabel(component.getName());
			DTOProductAttributeCompliancyStatus componentCompliancyStatus = new DTOProductAttributeCompliancyStatus();
			componentCompliancyStatus.setAttribute(attributeName);
			componentCompliancyStatus.setAttributeDescription(attributeDescription);
			componentCompliancyStatus.setPlpcValue(plpcComponentValues.get(component));
			componentCompliancyStatus.setContractValue(contractComponentValues.get(component));
			dto.getAttributes().add(componentCompliancyStatus);
			if ("Y".equals(componentCompliancyStatus.getPlpcValue()) && "N".equals(componentCompliancyStatus.getContractValue()) 
					|| "N".equals(componentCompliancyStatus.getPlpcValue()) && "Y".equals(componentCompliancyStatus.getContractValue())) {
				nonCompliantAttributes.append(new StringBuilder(",").append(attributeDescription));
			}
		}
		if (!isCompliant && dto.isCompliant()) {
			dto.setCompliant(false);
		}
		return nonCompliantAttributes;
	}
	
	/**
	 * Finds a contract product for a customer on any of its contracts, with no date filter. An
	 * exact size match, ranked 1, comes before a match on the "*" size, ranked 2; the first row
	 * wins and -1 means no match.
	 */
	@Override
	public long getContractProductForPLPC(long customerLinkID, long productID,
			long sizeDefinitionID, long finishingMethodID)
					throws ServerArchipelException {
		Connection            con     = Transaction.getConnection();
		PreparedStatement     stmt    = null;
		ResultSet             rs      = null;
		String                sqlStatement;
		//Actual product match has precedence over the '*' one.
		long contractProductID = -1;
		try { 
			// union all keeps both ranks, and ordering by the rank column puts exact matches
			// first.
			sqlStatement = " select CP.CONTRACTPRODUCT_ID, 1\n"
					+"  from CONTRACT C, CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC\n"
					+" where CC.CONTRACT_ID = C.CONTRACT_ID\n"
					+"   and C.CONTRACT_ID = CP.CONTRACT_ID\n"
					+"   and CC.CUSTOMER_LINK_ID = ?\n"
					+"   and CP.PRODUCT_ID = ?\n"
					+"   and CP.SIZEDEFINITION_ID = ?\n"
					+"   and CP.FINISHINGMETHOD_ID = ?\n"
					+"union all\n"
					+"select CP.CONTRACTPRODUCT_ID, 2\n"
					+"  from CONTRACT C, CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC,  SIZEDEFINITION SD\n"
					+" where CC.CONTRACT_ID = C.CONTRACT_ID\n"
					+"   and C.CONTRACT_ID = CP.CONTRACT_ID\n"
					+"   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n"
					+"   and CC.CUSTOMER_LINK_ID = ?\n"
					+"   and CP.PRODUCT_ID = ?\n"
					+"   and SD.CODE = '*'\n"
					+"   and CP.FINISHINGMETHOD_ID = ?\n"
					+ " order by 2 asc\n";
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			stmt.setLong(index++, customerLinkID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, customerLinkID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, finishingMethodID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				contractProductID = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractProductID;
	}

	/**
	 * Returns the first contract price list of the given price type that has a sales price for the
	 * product and size started by the given date, skipping general price lists that are linked to
	 * any customer price list. The hit is fully loaded; null means none was found or an error was
	 * handled.
	 */
	@Override
	public ContractPriceList getContractPriceListForContractAndPriceType(
			ContractProduct contractProduct,Date startDate, long pricetypeid)
					throws ServerArchipelException {
		Connection            con     = Transaction.getConnection();
		PreparedStatement     stmt    = null;
		ResultSet             rs      = null;
		String                sqlStatement;
		try { 
			sqlStatement = " select CPL.CONTRACTPRICELIST_ID "
					+" from GENERALSALESPRICE GSP, CONTRACTPRICELIST CPL "
					+" where CPL.CONTRACT_ID = ? "
					+" and CPL.PRICETYPE = ? "
					+" and CPL.GENERALPRICELIST_ID = GSP.GENERALPRICELIST_ID "
					+" and GSP.PRODUCT_ID = ? "
					+" and GSP.SIZEDEFINITION_ID = ? "
					+" and GSP.STARTDATE <= ? "
					+" and not exists "
					+" (select 1 "
					+" from PRICELISTPERCUSTOMER PLPC "
					+" where PLPC.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID) " ;
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			stmt.setLong(index++, contractProduct.getContract().getID());
			stmt.setLong(index++,pricetypeid);
			stmt.setLong(index++,contractProduct.getProduct().getID());
			stmt.setLong(index++,contractProduct.getSizeDefinition().getID());
			stmt.setDate(index++,startDate);
			rs = stmt.executeQuery();
			if (rs.next())  {
				ContractPriceList contractPriceList = new ContractPriceList(rs.getLong(1));
				genericLoadInfo(contractPriceList);
				return contractPriceList;
			}	
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Returns the first general sales price of price type 4 for the contract, product and size
	 * started by the given date, fully loaded, or null. Only prices without a size billing group
	 * or with the product size's standard group count; the query has no ordering.
	 */
	@Override
	public GeneralSalesPrice getGeneralSalesPriceForContractProduct(
			ContractProduct contractProduct,Date startDate)
					throws ServerArchipelException {
		Connection            con     = Transaction.getConnection();
		PreparedStatement     stmt    = null;
		ResultSet             rs      = null;
		String                sqlStatement;
		try { 
			sqlStatement = " select GSP.GENERALSALESPRICE_ID "
					+" from GENERALSALESPRICE GSP, CONTRACTPRICELIST CPL "
					+" where CPL.CONTRACT_ID = ? "
					+" and CPL.PRICETYPE = ? "
					+" and CPL.GENERALPRICELIST_ID = GSP.GENERALPRICELIST_ID "
					+" and GSP.PRODUCT_ID = ? "
					+" and GSP.SIZEDEFINITION_ID = ? "
					+" and GSP.STARTDATE <= ? "
					+" and (GSP.SIZEBILLINGGROUP_ID is null or " 
							+"     GSP.SIZEBILLINGGROUP_ID = " 
							+"     (select SBG.SIZEBILLINGGROUP_ID " 
							+"        from PRODUCTSIZE PS, SIZEBILLINGGROUP SBG" 
							+"        where PS.PRODUCT_ID = GSP.PRODUCT_ID " 
							+"        and PS.SIZEDEFINITION_ID = GSP.SIZEDEFINITION_ID " 
							+"        and PS.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID " 
							+"        and SBG.STANDARD = ?))" ; 
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			stmt.setLong(index++, contractProduct.getContract().getID());
			stmt.setLong(index++,4L);
			stmt.setLong(index++,contractProduct.getProduct().getID());
			stmt.setLong(index++,contractProduct.getSizeDefinition().getID());
			stmt.setDate(index++,startDate);
			stmt.setString(index++,"Y");
			rs = stmt.executeQuery();
			if (rs.next()) {
				GeneralSalesPrice generalSalesPrice = new GeneralSalesPrice(rs.getLong(1));
				genericLoadInfo(generalSalesPrice);
				return generalSalesPrice;
			}	
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}	  
	
	/**
	 * Marks a contract product as released and stamps the session user and current time; nothing
	 * here sets it back to unreleased.
	 */
	@Override
	public void updateRelease (
			long contractproductID
			) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String  sqlStatement = null ;
		try {
			sqlStatement = 
		" update CONTRACTPRODUCT CPR " +
		"   set CPR.RELEASED = ? , CPR.SYSTEMUSER_ID = ?, CPR.TIMESTAMP = ? " +
		" where CPR.CONTRACTPRODUCT_ID = ? ";

			int index=1;
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setString(index++,"Y");
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, contractproductID);
			
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * True when at least one customer of the contract has no product list entry for this product,
	 * size and finishing method that is linked to this contract product. rownum = 1 stops after
	 * the first such customer; a handled error gives false.
	 */
	@Override
	public boolean isProductNotDefinedForAllCustomers(ContractProduct contractProduct)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		String sqlStatement;
		try {
			sqlStatement = """
 select 1
  from CONTRACTCUSTOMER CC
 where CC.CONTRACT_ID = ?
   and not exists
 (select 1
          from CONTRACTPRODUCTPLPC CPLPC
         where CPLPC.CONTRACTPRODUCT_ID = ?
           and CPLPC.PRODUCTLISTPERCUSTOMER_ID = any
         (select PLPC.PRODUCTLISTPERCUSTOMER_ID
                  from PRODUCTLISTPERCUSTOMER PLPC
                 where PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID
                   and PLPC.PRODUCT_ID = ?
                   and PLPC.SIZEDEFINITION_ID = ?
                   and PLPC.FINISHINGMETHOD_ID = ?))
and rownum = 1""";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, contractProduct.getContract().getID());
			stmt.setLong(idx++, contractProduct.getID());
			stmt.setLong(idx++, contractProduct.getProduct().getID());
			stmt.setLong(idx++, contractProduct.getSizeDefinition().getID());
			stmt.setLong(idx++, contractProduct.getFinishingMethod().getID());
			rs = stmt.executeQuery();
			result = rs.next();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns the contract product linked to the product list entry on a contract the entry's
	 * customer is currently on, with the contract's code and description, or null. Only the first
	 * row is used.
	 */
	@Override
	public ContractProduct getActiveContractForPLPC(long plpc_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContractProduct contractProduct = null;
		String sqlStatement;
		try {
			// The customer's contract period must have started by the later of today and the
			// customer's active date, and must end after today.
			sqlStatement = """
select CP.CONTRACTPRODUCT_ID, C.CONTRACT_ID, C.CODE, C.DESCRIPTION
  from CONTRACT               C,
       CONTRACTCUSTOMER       CC,
       PRODUCTLISTPERCUSTOMER PLPC,
       CONTRACTPRODUCT        CP,
       CONTRACTPRODUCTPLPC    CPL
 where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID
   and CC.STARTDATE <= (select GREATEST(?, C2.DATEACTIVE)
          from CUSTOMER C2
         where C2.CUSTOMER_ID = PLPC.CUSTOMER_ID)
   and CC.ENDDATE > ?
   and CC.CONTRACT_ID = C.CONTRACT_ID
   and CP.CONTRACTPRODUCT_ID = CPL.CONTRACTPRODUCT_ID
   and CP.CONTRACT_ID = C.CONTRACT_ID
   and CPL.PRODUCTLISTPERCUSTOMER_ID = ?
   and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?
""";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, plpc_id);
			stmt.setLong(index++, plpc_id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				contractProduct = new ContractProduct(rs.getLong(index++));
				contractProduct.setContract(new Contract(rs.getLong(index++)));
				contractProduct.getContract().setCode(rs.getString(index++));
				// The last column is read without advancing the index, since nothing follows it.
				contractProduct.getContract().setDescription(rs.getString(index));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractProduct;
	}

	/**
	 * Same ranking as getContractProductForPLPC but within one contract: an exact size match wins
	 * over the "*" size, and -1 means no match.
	 */
	@Override
	public long getContractProductForContractAndPLPC(long contractID, long productID, long sizeDefinitionID,
													 long finishingMethodID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long contractProductID = -1;
		String sqlStatement;
		try {
			sqlStatement = """
	 select CP.CONTRACTPRODUCT_ID, 1
	  from CONTRACTPRODUCT CP
	 where CP.CONTRACT_ID = ?
	   and CP.PRODUCT_ID = ?
	   and CP.SIZEDEFINITION_ID = ?
	   and CP.FINISHINGMETHOD_ID = ?
	union all
	select CP.CONTRACTPRODUCT_ID, 2
	  from CONTRACTPRODUCT CP, SIZEDEFINITION SD
	 where CP.CONTRACT_ID = ?
	   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID
	   and CP.PRODUCT_ID = ?
	   and SD.CODE = ?
	   and CP.FINISHINGMETHOD_ID = ?
	 order by 2 asc
	""";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, productID);
			stmt.setString(index++, "*");
			stmt.setLong(index++, finishingMethodID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				contractProductID = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractProductID;
	}
	/**
	 * True when no row of the product list link table references this contract product ID; rownum
	 * = 1 limits the check to one row. A handled error gives false.
	 */
	@Override
	public boolean isContractProductNotUsed(ContractProduct contractProduct) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		String sqlStatement;
		try {
			sqlStatement = """
	 select 1
	  from CONTRACTPRODUCT CP
	  where not exists
	 (select 1
	          from CONTRACTPRODUCTPLPC CPLPC
	         where CPLPC.CONTRACTPRODUCT_ID = ?)
	 and rownum = 1""";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProduct.getID());
			rs = stmt.executeQuery();
			result = rs.next();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Moves the end date of every contract product that ends with the contract to the first
	 * invoice date plus the contract duration in months. Example: a 12-month duration gives the
	 * first invoice date plus 12 months. Products with another end date are not changed.
	 */
	@Override
	public void updateContractProductsEndDates(ContractDTO contract, long firstInvoiceDateLong, boolean updateEndDates) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = """
	 update CONTRACTPRODUCT CP
	   set CP.ENDDATE = ?, CP.SYSTEMUSER_ID = ?, CP.TIMESTAMP = ?
	 where CP.CONTRACT_ID = ?
	   and CP.ENDDATE = ?
	""";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, ABSUtil.getDatePlusMonths(ABSUtil.fromLongToDate(firstInvoiceDateLong), contract.getDuration()));
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, contract.getID());
			// Only products whose end equals the contract's current end date are moved, so
			// products cut short earlier keep their own end.
			stmt.setDate(index++, contract.getEndDate());
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// A failure while closing is handled separately so it does not hide the result of the
			// update.
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
}
