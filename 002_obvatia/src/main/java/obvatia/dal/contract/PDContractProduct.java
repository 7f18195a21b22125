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

@Repository
public final class PDContractProduct extends PersistenceDelegate<ContractProduct> implements IPDContractProduct 
{
	private IPDContractCompliancy pdContractCompliancy;
	private IPDContractCustomer pdContractCustomer;

	public PDContractProduct()
	{
		CREATE=getSQLInsert();
		STORE=getSQLUpdate();
		REMOVE=getSQLDelete();
		LOAD=getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO=getLockAndGetUpdateInfo();
	}

	@Override
	public ArrayList<ContractProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList<ContractProduct> al = null;

		boolean hasContractManagementBrand = false; 
		try
		{
			// A failure to query the module is only logged, so the list still loads as if the
			// brand module were absent.
			hasContractManagementBrand = AppServer.getInstance().hasModule("CONTRACTMANAGEMENTBRAND");
		}
		catch (Exception e) 
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		try {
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
	
		String sqlWhere = getSQLWhere(sc);
		if (sqlWhere!=null) sqlStatement=sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
		
			long languageID = getSession().getCurrentLanguage().getID();
			stmt = con.prepareStatement(sqlStatement);
			// The first four placeholders are the language IDs of the four description
			// sub-selects, in select-list order; criteria binding therefore starts at 5 and must
			// shift if a sub-select is added before the WHERE clause.
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);
			stmt.setLong(4, languageID);
			
			if (sqlWhere!=null) doBindVariables(5, stmt, sc);

			rs = stmt.executeQuery();
			// getFetchSize is only a driver hint and may be zero; the list grows as needed either
			// way.
			al = new ArrayList<ContractProduct>(rs.getFetchSize());
			ContractProduct contractproduct = null;
			while (rs.next() )
			{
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
				ProductGroup pg = new ProductGroup();
				pg.setCode(rs.getString(index++));
				pg.setDescription(rs.getString(index++));
				contractproduct.getProduct().setProductGroup(pg);
				contractproduct.setStartDate(rs.getDate(index++));
				contractproduct.setEndDate(rs.getDate(index++));
				contractproduct.setSystemUserID(rs.getLong(index++));
				contractproduct.setTimestamp(rs.getTimestamp(index++));
				contractproduct.setReleased("Y".equals(rs.getString(index++)));
				// These two flags are computed from the already-populated ID and product, so they
				// must stay after the product and contract are set, but they read no columns and
				// do not advance the index.
				contractproduct.setNotDefinedForAllCustomers(isProductNotDefinedForAllCustomers(contractproduct));
				contractproduct.setNotUsed(isContractProductNotUsed(contractproduct));
				// SALESONLY and BRANDLESS are the last two columns of the list query; the read
				// order here must match the select order exactly, since columns are fetched by
				// position.
				contractproduct.getProduct().setSalesOnly("Y".equals(rs.getString(index++)));
				contractproduct.setBrandless("Y".equals(rs.getString(index++)));
				
				// Available customers are only looked up for released products that are not
				// defined for every customer; the brand filter applies only when the brand module
				// is active and the product is branded.
				if (contractproduct.isReleased() && contractproduct.isNotDefinedForAllCustomers())
					contractproduct.setExistsAvailableCustomers(pdContractCustomer.existsAvailableContractCustomersForAddingProduct(contractproduct.getContract().getID(), contractproduct.getID(), hasContractManagementBrand && !contractproduct.isBrandless()));
				
				al.add(contractproduct);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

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
			// The record ID is bound after the four language IDs because its placeholder is the
			// last one in the single-record select.
			stmt.setLong(index++, contractproduct.getID());	
			rs = stmt.executeQuery();
			if (rs.next()) 
			{
				// Column 1 is the contract product ID, already known from the caller, so reading
				// starts at column 2.
				index = 2;

				contractproduct.setContract(new Contract(rs.getLong(index++)));
				contractproduct.setProduct(new Product(rs.getLong(index++)));
				contractproduct.getProduct().setCode(rs.getString(index++));
				contractproduct.getProduct().setDescription(rs.getString(index++));
				contractproduct.getProduct().setTypeOfMerchandise(rs.getInt(index++));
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
				// MATERIALMAINTENANCEPROTECTION, PACK and CHARGELOSSFORPOOL exist only in the
				// single-record select, so this column order differs from the list query and the
				// two must not be aligned by copying.
				contractproduct.getProduct().setMaterialMaintenanceProtection(rs.getInt(index++));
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

	@Override
	public void loadDetails(ContractProduct contractproduct) throws ServerArchipelException
	{
		contractproduct.setDtoContractForContractProduct(getAllContractInfoForContractProduct(contractproduct.getContract().getID()));
	}

	/**
	 * Binds insert and update parameters in one pass. On create the new ID is bound first,
	 * matching the insert column list; on update it is bound last, matching the WHERE placeholder.
	 * Returns the new ID on create and 0 on update.
	 */
	public long createOrStore(PreparedStatement stmt,ContractProduct contractproduct,long sysUserID,boolean createOperation) throws Exception 
	{
		long id = 0;
		int index = 1;
		if (createOperation) 
		{
			try {
				// The next ID is taken before the insert and stored on the object so follow-up
				// rows created after insert can reference it.
				id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCT");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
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
		// The timestamp is always the server's current time, not the object's, so every write
		// refreshes it for the lock-and-compare check.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, contractproduct.isReleased() ? "Y" : "N");
		if (!createOperation) stmt.setLong(index++, contractproduct.getID());
		int rows=stmt.executeUpdate();
		// On update, zero affected rows means the record was deleted meanwhile; on insert the row
		// count is not checked.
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
	 * Creates the dependent rows every contract product needs: billing, additional billing, order
	 * delivery and miscellaneous, plus budget protection and image care when those modules are
	 * active. Each takes the compliancy rule for its product group key from 10 to 15, or 999 when
	 * the contract has none for that key.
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
		ContractProductBilling cpb = new ContractProductBilling(obj.getID());
		Integer ruleInteger = compliancyRules.get(10);
		int rule = ruleInteger != null ? ruleInteger : 999;
		cpb.setCompliancyRule(rule);
		ruleInteger = compliancyRules.get(11);
		rule = ruleInteger != null ? ruleInteger : 999;
		cpb.setCompliancyRulePricing(rule);
		cpb.setProduct(obj.getProduct());
		// Sales-only products get billing method 4 regardless of the compliancy rule.
		if(cpb.getProduct().isSalesOnly())
			cpb.setBillingMethod(4);
		genericCreate(cpb,ContractProductBilling.class);
		
		ContractProductAddBilling cpab = new ContractProductAddBilling(obj.getID());
		List<ResidualValueScheme> possibleResidualValueSchemes = genericGetAll(null,ResidualValueScheme.class);
		// A residual value scheme is preset only when exactly one exists; with none or several the
		// choice is left open.
		if (possibleResidualValueSchemes != null && possibleResidualValueSchemes.size() == 1)
			cpab.setResidualValueScheme(possibleResidualValueSchemes.get(0));
		genericCreate(cpab, ContractProductAddBilling.class);

		ContractProductOrderDelivery cpod = new ContractProductOrderDelivery(obj.getID());
		// This rule is applied to the order delivery row only after the contract misc row has been
		// loaded or created below.
		ruleInteger = compliancyRules.get(12);
		rule = ruleInteger != null ? ruleInteger : 999;
		
		ContractComponentMisc cm = new ContractComponentMisc(obj.getContract().getID());
		// Soil-count settings come from the contract-level misc row; if loading it fails, a
		// default row is created and its values are used instead.
		try {
			genericLoad(cm,ContractComponentMisc.class);
		} catch (Exception e) {
			// OK - if entry for contractcomponentmisc does not exist
			genericCreate(cm,ContractComponentMisc.class);
		}
		
		cpod.setSoilCountMethod(cm.isSoilCount() ? 1 : 0);
		cpod.setAutoSoilPercentage(cm.getAutoSoilPercentage());
		cpod.setCompliancyRule(rule);
		// Unique coding is switched on only for merchandise type 2.
		cpod.setCodeUniquely(obj.getProduct().getTypeOfMerchandise() == 2);
		genericCreate(cpod,ContractProductOrderDelivery.class);
		
		ContractProductMiscellaneous cpm = new ContractProductMiscellaneous(obj.getID());
		ruleInteger = compliancyRules.get(13);
		rule = ruleInteger != null ? ruleInteger : 999;
		cpm.setCompliancyRule(rule);
		Contract contract = obj.getContract();
		// A product on an unbranded contract is marked brandless, which the list query later uses
		// to skip the brand filter.
		cpm.setBrandless(!contract.isBranded());
		genericCreate(cpm,ContractProductMiscellaneous.class);
		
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

	private static String getSQLUpdate(){
		return 
				 " update CONTRACTPRODUCT " 
				+" set  CONTRACT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, RELEASED = ? " 
				+" where CONTRACTPRODUCT_ID = ? "; 
	}

	private static String getSQLDelete(){
		return " delete from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ? ";
	}
	
	private static String getLockAndGetUpdateInfo(){
		// Locks the row until the transaction ends and returns the last writer and timestamp for
		// the concurrency check.
		return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ? for update ";
	}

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
			// greatest keeps the end date from falling before the start date; for example, start
			// 2024-03-01 with a new end of 2024-01-31 stores 2024-03-01. Only products whose end
			// date reached at least the old contract end are moved.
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
	
	@Override
	public void updateContractProductsForTerminatedContract(Contract contract,
			long newTerminationDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try
		{
			Date newTerminationDate = ABSUtil.fromLongToDate(newTerminationDateLong);
			// Products ending on or after the termination date are cut back to it, again never
			// before their own start date; products already ending earlier are left unchanged.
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

}
