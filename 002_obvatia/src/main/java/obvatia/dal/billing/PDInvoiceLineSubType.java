/*
 * Persists invoice line subtypes, each made of an invoice line type, a numeric subtype, a factory
 * description and an optional turnover group, together with the per-country tax group rows that
 * belong to them. The constructor fills the inherited SQL strings, which the base class prepares
 * and hands to create, store and loadInfo, while createOrStore binds the row columns. After a
 * create or store, the hooks actionsAfterCreatePO and actionsAfterStorePO write the tax row
 * through createOrStoreTax. Reads restrict tax data to the taxable country chosen for the session.
 * Descriptions come from the description helper, except for certain subtypes of line type 11,
 * which get fixed resource-bundle texts when hasEasyCare is true.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceLineSubType extends PersistenceDelegate<InvoiceLineSubType> implements IPDInvoiceLineSubType {
	/**
	 * Bound to the INVOICELINESUBTYPE_DESC table by initialize; loads and stores per-language
	 * descriptions keyed by the subtype ID.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;	
	/**
	 * Supplies the taxable country that narrows the tax rows read by getCollection and
	 * loadAllInvoiceLineSubTypeTax.
	 */
	private IPDCountry pdCountry;
	/**
	 * Turns the session's current business unit into a country ID for getCountryIDFromSession.
	 */
	private IPDBusinessUnit pdBusinessUnit;
	
	/**
	 * The SQL strings set here are inherited fields used by the base class. STORE binds
	 * description, user, timestamp and turnover group, then the ID, in the order createOrStore
	 * uses when createOperation is false. LOAD's first column is the ID, which loadInfo skips.
	 */
	@Autowired
	public PDInvoiceLineSubType(DescriptionObjectPDHelper pdDescriptionObject) {
		super();
		this.pdDescriptionObject = pdDescriptionObject;
		
		CREATE = 
			"";
		STORE = 
			"update invoicelinesubtype set  " + 
			"					factorydescription = ? , systemuser_id =?, timestamp =?, turnovergroup_id = ?" +
			"					where invoicelinesubtype_id = ? ";
		LOAD =
		"select ilst.invoicelinesubtype_id, ilst.invoicelinetype_id, ilt.type, ilst.subtype, ilst.factorydescription, ilst.systemuser_id, ilst.timestamp, \n " + 
		"	ilst.turnovergroup_id" + 
		"	from invoicelinesubtype ilst, invoicelinetype ilt \n" + 
		"where ilst.invoicelinesubtype_id = ? and ilt.invoicelinetype_id = ilst.invoicelinetype_id ";
		REMOVE = "";
		// FOR UPDATE keeps the row locked until the transaction ends and returns the user and
		// timestamp that createOrStore writes.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Runs after construction, so the helper knows its table before any description is loaded or
	 * stored.
	 */
	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("INVOICELINESUBTYPE_DESC");
	}
	
	@Override
	public long create(PreparedStatement stmt, InvoiceLineSubType po, long sysUserID) throws Exception {
		// Returns the new ID that createOrStore draws from the table sequence and also sets on the
		// object.
		return createOrStore(stmt, po, sysUserID, true);
	}
	
	@Override
	public void store(PreparedStatement stmt, InvoiceLineSubType obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}
	
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("INVOICELINETYPE"))
			return "i.invoicelinetype_id";
		else
			throw new IllegalArgumentException("Wrong property : " + property);	
	}
	
	@Override
	public ArrayList<InvoiceLineSubType> getCollection(
		SelectionCriteria sc)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<InvoiceLineSubType> al = null;
		try{
			// Under the US tax definition the taxable country depends on the country of the
			// session's business unit; otherwise one taxable country is used. A null country drops
			// the country filter from both halves.
			boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(
				getSession());
			Country country = (isTaxDefinitionUS) ? 
				this.pdCountry.getTaxableCountry(getCountryIDFromSession(), false) :
				this.pdCountry.getTaxableCountry();
			// subtypes with a tax definition for the taxable country
			String sqlStatement1 =
				"select i.invoicelinesubtype_id, i.invoicelinetype_id, ilt.type, i.subtype, " +
				"			i.factorydescription, i.systemuser_id, i.timestamp, " +
				"		    tug.turnovergroup_id, tug.code, t.taxgroup_id, x.code, x.description " +
				"   from invoicelinesubtype i" +
				"   left outer join turnovergroup tug on tug.turnovergroup_id = i.turnovergroup_id" +
				"   left outer join invoicelinetype ilt on ilt.invoicelinetype_id = i.invoicelinetype_id "+ 
				"   left outer join (invoicelinesubtypetax t " +
				"        left outer join taxgroup x on (t.taxgroup_id=x.taxgroup_id)) " +
				"    on (i.invoicelinesubtype_id=t.invoicelinesubtype_id), country c " +
				" where c.country_id=t.country_id " +
				"   and c.country_id=x.country_id " +
			    ((country!=null) ? " and c.country_id = "+country.getID() : "") +
				" and c.definetax='Y' ";
			// subtypes without a tax definition
			String sqlStatement2 =
				"select i.invoicelinesubtype_id, i.invoicelinetype_id, ilt.type, i.subtype, " +
				"			i.factorydescription, i.systemuser_id, i.timestamp, " +
				"		    tug.turnovergroup_id, tug.code, null, null, null " +
				"   from invoicelinesubtype i" +
				"   left outer join turnovergroup tug on tug.turnovergroup_id = i.turnovergroup_id" +
				"   left outer join invoicelinetype ilt on ilt.invoicelinetype_id = i.invoicelinetype_id "+ 
				" where i.invoicelinesubtype_id not in (" +
				"select i.invoicelinesubtype_id " +
				" from invoicelinesubtypetax t " +
				"left outer join taxgroup x on (t.taxgroup_id=x.taxgroup_id), country c" +
				" where i.invoicelinesubtype_id=t.invoicelinesubtype_id and " +
				"       c.country_id=t.country_id and c.country_id=x.country_id and " +
				"c.definetax='Y' " +
			    ((country!=null) ? " and c.country_id = "+country.getID() : "") +
				")";
			// The same criteria clause is appended to both halves, so a placeholder in it appears
			// once in each half of the UNION. The two setObject calls below bind the first
			// criteria value to parameters 1 and 2.
			String sqlWhere1 = getSQLWhere(sc);
			if(sqlWhere1 != null)
			{
				sqlStatement1 = sqlStatement1.concat(" and "+sqlWhere1);
			}
			if(sqlWhere1 != null)
			{
				sqlStatement2 = sqlStatement2.concat(" and "+sqlWhere1);
			}
			// The NOT IN subquery uses the same conditions as the first half, so a subtype comes
			// from one half or the other. UNION also removes rows that are exact duplicates.
			String sqlStatement = sqlStatement1 + " UNION " + sqlStatement2;
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setObject(1,getBinding(0,sc));
			stmt.setObject(2,getBinding(0,sc));
			rs = stmt.executeQuery();
			
			// The fetch size is only a driver hint and serves here as the starting capacity; zero
			// simply gives a list that grows.
			al = new ArrayList<InvoiceLineSubType>(rs.getFetchSize());
			while (rs.next())
			{
				InvoiceLineSubType ilst;
				long id = rs.getLong(1);			
				ilst = new InvoiceLineSubType(id);
					// Built locally so that its type can choose the description below.
					InvoiceLineType ilt = new InvoiceLineType(rs.getLong(2)); 
					ilt.setType(rs.getInt(3));
					
				ilst.setSubtype(rs.getLong(4));
				ilst.setCode(rs.getString(5));		
				
				ilst.setSystemUserID(rs.getLong(6));
				ilst.setTimestamp(rs.getTimestamp(7));
				
				// EasyCare subtypes get a fixed description from the resource bundle
				DescriptionObject desc = null;
				// For line type 11, subtypes 0 and 19 to 25 each map to one bundle key, in the
				// session's current language. For example, subtype 20 reads "descEasyCareLoss".
				// Other subtypes leave desc null.
				if (hasEasyCare() && (ilt.getType() == 11)) {
					switch((int)ilst.getSubtype()) {
					case 0:
						desc = new DescriptionObject(
							'X', 
							new Language(getSession().getCurrentLanguage().getID()), 
							getResourceBundle("InvoiceLineSubType_Res").getString("descEasyCarePricePerProduct"));
						break;
					case 19:
						desc = new DescriptionObject(
							'X', 
							new Language(getSession().getCurrentLanguage().getID()), 
							getResourceBundle("InvoiceLineSubType_Res").getString("descEasyCareRep"));
						break;
					case 20:
						desc = new DescriptionObject(
							'X', 
							new Language(getSession().getCurrentLanguage().getID()), 
							getResourceBundle("InvoiceLineSubType_Res").getString("descEasyCareLoss"));
						break;
					case 21:
						desc = new DescriptionObject(
								'X', 
								new Language(getSession().getCurrentLanguage().getID()), 
								getResourceBundle("InvoiceLineSubType_Res").getString("descEasyCareRepLoss"));
							break;
					case 22:
						desc = new DescriptionObject(
								'X', 
								new Language(getSession().getCurrentLanguage().getID()), 
								getResourceBundle("InvoiceLineSubType_Res").getString("descEasyCareResVal"));
							break;
					case 23:
						desc = new DescriptionObject(
								'X', 
								new Language(getSession().getCurrentLanguage().getID()), 
								getResourceBundle("InvoiceLineSubType_Res").getString("descEasyCareRelResVal"));
							break;
					case 24:
						desc = new DescriptionObject(
								'X', 
								new Language(getSession().getCurrentLanguage().getID()), 
								getResourceBundle("InvoiceLineSubType_Res").getString("descEasyCareResValLoss"));
							break;
					case 25:
						desc = new DescriptionObject(
								'X', 
								new Language(getSession().getCurrentLanguage().getID()), 
								getResourceBundle("InvoiceLineSubType_Res").getString("descEasyCareRepLossResVal"));
							break;
					}
				}
				// A fixed text replaces the whole description list and also overwrites the code
				// read from factorydescription.
				if (desc != null) {
					ArrayList<DescriptionObject> descriptions = new ArrayList<DescriptionObject>();
					descriptions.add(desc);
					ilst.setAllDescriptions(descriptions);
					ilst.setCode(desc.getDescription());
				} else {
					// Otherwise stored descriptions are loaded by ID, one extra query per row.
					ilst.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(ilst.getID()));
				}
					
				// Columns 8 to 12 are turnover ID, turnover code, tax group ID, tax group code and
				// tax description.
				int idx = 8; 
				// create turnover group  
				long turnOverID = rs.getLong(idx++);
				// The null branch still advances idx past the code column, so later reads stay
				// aligned. Example: with a null turnover group, reading column 8 leaves idx at 9,
				// the skip makes it 10, and the tax group ID is then read from column 10.
				if (rs.wasNull()) {
					ilst.setTurnoverGroup(null);
					idx++;
				} else {
					ilst.setTurnoverGroup(new TurnoverGroup(turnOverID));
					ilst.getTurnoverGroup().setCode(rs.getString(idx++));
				}
				// create tax group
				long taxgroupID = rs.getLong(idx++);
				// Skipping code and description on null leaves idx at 13 on both paths.
				if (rs.wasNull()) {
					ilst.setTaxGroup(null);
					idx++;
					idx++;
				} else {
					ilst.setTaxGroup(new TaxGroup(taxgroupID));
					ilst.getTaxGroup().setCode(rs.getString(idx++));
					ilst.getTaxGroup().setDescription(rs.getString(idx++));
				}
				al.add(ilst);
			}
			return al;
		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
			return al;
		}finally{
			DbUtils.close(rs, stmt);
		}
	}
    
    /**
     * Any failure while asking the server counts as the module being absent, so descriptions fall
     * back to the stored ones.
     */
    private boolean hasEasyCare() {
    	try {
    		return AppServer.getInstance().hasModule("EASYCARE");
    	} catch (Exception e) {
    		return false;
    	}
    }
	
	@Override
	public void loadDetails(
		InvoiceLineSubType po)
		throws ServerArchipelException {
		InvoiceLineSubType ilst = po;
		if (ilst.getTurnoverGroup() != null)
			genericLoadInfo(ilst.getTurnoverGroup());
		loadAllInvoiceLineSubTypeTax(po);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineSubType obj) throws Exception{
		ResultSet rs = null;
		try {
			int index = 2;
			InvoiceLineSubType il = obj;
		
			stmt.setLong(1, il.getID());
			rs = stmt.executeQuery();
		
			if (!rs.next())
				throw new SQLException("", "",ExceptionHandlerServer.NO_DATA_FOUND);
			
			// Columns 2 and 3 hold the line type ID and its type; the type only decides the
			// description below.
			InvoiceLineType ilt = new InvoiceLineType(rs.getLong(index++)); 
			ilt.setType(rs.getInt(index++));
			il.setSubtype(rs.getLong(index++));
			il.setCode(rs.getString(index++));			
			il.setSystemUserID(rs.getLong(index++));
			il.setTimestamp(rs.getTimestamp(index++));
			
			// EasyCare subtypes get a fixed description from the resource bundle
			DescriptionObject desc = null;
			// Same description rule as in getCollection.
			if (hasEasyCare() && (ilt.getType() == 11)) {
				switch((int)il.getSubtype()) {
				case 0:
					desc = new DescriptionObject(
						'X', 
						new Language(getSession().getCurrentLanguage().getID()), 
						getResourceBundle("InvoiceLineSubType_Res").getString("descEasyCarePricePerProduct"));
					break;
				case 19:
					desc = new DescriptionObject(
						'X', 
						new Language(getSession().getCurrentLanguage().getID()), 
						getResourceBundle("InvoiceLineSubType_Res").getString("descEasyCareRep"));
					break;
				case 20:
					desc = new DescriptionObject(
						'X', 
						new Language(getSession().getCurrentLanguage().getID()), 
						getResourceBundle("InvoiceLineSubType_Res").getString("descEasyCareLoss"));
					break;
				case 21:
					desc = new DescriptionObject(
							'X', 
							new Language(getSession().getCurrentLanguage().getID()), 
							getResourceBundle("InvoiceLineSubType_Res").getString("descEasyCareRepLoss"));
						break;
				case 22:
					desc = new DescriptionObject(
							'X', 
							new Language(getSession().getCurrentLanguage().getID()), 
							getResourceBundle("InvoiceLineSubType_Res").getString("descEasyCareResVal"));
						break;
				case 23:
					desc = new DescriptionObject(
							'X', 
							new Language(getSession().getCurrentLanguage().getID()), 
							getResourceBundle("InvoiceLineSubType_Res").getString("descEasyCareRelResVal"));
						break;
				case 24:
					desc = new DescriptionObject(
							'X', 
							new Language(getSession().getCurrentLanguage().getID()), 
							getResourceBundle("InvoiceLineSubType_Res").getString("descEasyCareResValLoss"));
						break;
				case 25:
					desc = new DescriptionObject(
							'X', 
							new Language(getSession().getCurrentLanguage().getID()), 
							getResourceBundle("InvoiceLineSubType_Res").getString("descEasyCareRepLossResVal"));
						break;
					
				}
			}
			if (desc != null) {
				ArrayList<DescriptionObject> descriptions = new ArrayList<DescriptionObject>();
				descriptions.add(desc);
				il.setAllDescriptions(descriptions);
				il.setCode(desc.getDescription());
			} else {
				il.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(il.getID()));
			}
				
			// create turnover group  
			long turnOverID = rs.getLong(index++);
			if (rs.wasNull())
				il.setTurnoverGroup(null);
			else 
				il.setTurnoverGroup(new TurnoverGroup(turnOverID));
		} finally {
			// Close failures are only logged, so they cannot replace an exception from the try
			// block.
			try{
				DbUtils.close(rs);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,ex.getMessage());
			}
		}
	}

	/**
	 * On create the new ID is bound first, followed by code, user, timestamp and turnover group.
	 * On store those four come first and the ID last, matching STORE. Returns the new ID on create
	 * and 0 on store. Descriptions are written after the row, under the object's ID.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		InvoiceLineSubType invoiceLineSubType = (InvoiceLineSubType) po;
		int index = 1;
		if(createOperation){
			try {
				// Any failure to get the next ID is replaced by an SQLException with a localized
				// message, and the object's ID is left unchanged.
				id = getTableNextID(Transaction.getConnection(), "InvoiceLineSubType");
			}catch(Exception ex){
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));						
			}
			// Set the identifier of the new entity.
			invoiceLineSubType.setID(id);
			stmt.setLong(index++, invoiceLineSubType.getID());
		}
		stmt.setString(index++, invoiceLineSubType.getCode());
		stmt.setLong(index++, sysUserID);
		// The current server time is written, not the object's own timestamp.
		stmt.setTimestamp(index++, (new Timestamp(java.lang.System.currentTimeMillis())));
		// A missing turnover group is written as a NUMERIC SQL NULL.
		if (invoiceLineSubType.getTurnoverGroup() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else 
			stmt.setLong(index++, invoiceLineSubType.getTurnoverGroup().getID());
		
		if(!createOperation )
			stmt.setLong(index++, po.getID());
		
		int rows = stmt.executeUpdate();
		
		
		// An update that hits no row is reported with the same NO_DATA_FOUND code loadInfo uses.
		if(!createOperation && rows == 0)
			throw new SQLException("", "",ExceptionHandlerServer.NO_DATA_FOUND);
		// store the description
		pdDescriptionObject.storeDescriptions(invoiceLineSubType.getID(), sysUserID, invoiceLineSubType.getAllDescriptions());
		
		return id;
	}

	/**
	 * Static because the constructor calls it before the object is fully built.
	 */
	private static String getLockAndGetUpdateInfo() 
	{		
		return "select SYSTEMUSER_ID, TIMESTAMP " + 
			 "from invoicelinesubtype where invoicelinesubtype_id = ? for update ";
	}
	
	/**
	 * Get the description for an invoice line subtype (parentID), 
	 * in a specific language.
	* @param parentID    	    long
	* @param languageID  	    long
	*/
	public String getDescription(long parentID, long languageID) throws ServerArchipelException {
		// Exceptions go to the handler, and null is returned if it does not throw.
		try {
			return pdDescriptionObject.getDescription(parentID, languageID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
	}
	
	@Override
	public String getDescription(int subtype, long type, long languageID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
				"select nvl(il.description, INVOICELINESUBTYPE.FACTORYDESCRIPTION) \n" +
				"from INVOICELINESUBTYPE left outer join INVOICELINESUBTYPE_DESC il\n" +
				" on il.invoicelinesubtype_id = INVOICELINESUBTYPE.INVOICELINESUBTYPE_ID and il.language_id = ?\n" +
				"where INVOICELINESUBTYPE.SUBTYPE = ?\n" +
				"and INVOICELINESUBTYPE.INVOICELINETYPE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setInt(2, subtype);
			stmt.setLong(3, type);
			
			rs = stmt.executeQuery();
			if(!rs.next())
				return "";
			
			return rs.getString(1);			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return "";
		} finally {
			DbUtils.close(rs, stmt);
		}
	}	
	
	/**
	 * The COUNTRY join keeps only countries with DEFINETAX 'Y'. Callers append an optional country
	 * filter and then ORDER_BY_InvoiceLineSubTypeTAX, so the filter must come first.
	 */
	private static final String LOAD_InvoiceLineSubTypeTAX = 
		"select INVOICELINESUBTYPE_ID, INVOICELINESUBTYPETAX.COUNTRY_ID, COUNTRY.CODE, " +
		"        INVOICELINESUBTYPETAX.TAXGROUP_ID, TAXGROUP.CODE, TAXGROUP.DESCRIPTION, " +
		"INVOICELINESUBTYPETAX.SYSTEMUSER_ID, INVOICELINESUBTYPETAX.TIMESTAMP " +
		"from " +
		"INVOICELINESUBTYPETAX left outer join TAXGROUP on " +
		"(INVOICELINESUBTYPETAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID), COUNTRY " +
		"where INVOICELINESUBTYPE_ID = ? " +
		"and INVOICELINESUBTYPETAX.COUNTRY_ID = COUNTRY.COUNTRY_ID " +
		"and COUNTRY.DEFINETAX='Y'  ";
	private static final String ORDER_BY_InvoiceLineSubTypeTAX = 
		"order by COUNTRY.CODE ";
	/**
	 * Bind order: subtype, country, tax group, user, timestamp.
	 */
	private static final String ADD_InvoiceLineSubTypeTAX =
		"insert into INVOICELINESUBTYPETAX(INVOICELINESUBTYPE_ID, COUNTRY_ID, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
	/**
	 * Bind order: tax group, user, timestamp, then subtype and country as the key.
	 */
	private static final String MODIFY_InvoiceLineSubTypeTAX = 
		"update INVOICELINESUBTYPETAX set TAXGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
		"where INVOICELINESUBTYPE_ID = ? and COUNTRY_ID = ?";
	/**
	 * Bind order: subtype, country.
	 */
	private static final String DELETE_InvoiceLineSubTypeTAX = 
		"delete from INVOICELINESUBTYPETAX where INVOICELINESUBTYPE_ID = ? and COUNTRY_ID = ?";		
	/** 
	 * Load the tax group of the invoice line subtype for the taxable country.
	 * @param po InvoiceLineSubType
	 * @throws ServerArchipelException 
	 */
	public void loadAllInvoiceLineSubTypeTax(PersistentObject po) throws ServerArchipelException{
		InvoiceLineSubType type = (InvoiceLineSubType)po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(
	    	getSession());
		Country country = (isTaxDefinitionUS) ? 
				this.pdCountry.getTaxableCountry(getCountryIDFromSession(), false) :
				this.pdCountry.getTaxableCountry();
		try{
			// The country ID is placed into the text ahead of the ORDER BY clause, leaving the
			// subtype ID as the only parameter.
			String statement = LOAD_InvoiceLineSubTypeTAX 
			+ ((country!=null) ? " AND COUNTRY.COUNTRY_ID = " + String.valueOf(country.getID()) +
					ORDER_BY_InvoiceLineSubTypeTAX : ORDER_BY_InvoiceLineSubTypeTAX);
			stmtLoadAll = con.prepareStatement(statement);
			stmtLoadAll.setLong(1, type.getID());
			rs = stmtLoadAll.executeQuery();
			if (rs.next())
			{
				TaxGroup tg = new TaxGroup(rs.getLong(4));
				tg.setCode(rs.getString(5));
				tg.setDescription(rs.getString(6));
				type.setTaxGroup(tg);
			}					
		}catch(SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
		} 
		finally{
			try{
				if (rs != null)
	           		rs.close();
				if (stmtLoadAll != null)
					stmtLoadAll.close();
			}catch(SQLException sqle){
				ExceptionHandlerServer.handle(sqle);
			}
		}
	}

	/**
	 * Returns -1 when there is no session or no current business unit; otherwise asks
	 * pdBusinessUnit for the unit's country.
	 */
	public long getCountryIDFromSession() throws ServerArchipelException
	{
		Session session = getSession();
		if (session != null && session.getCurrentBusinessUnit() != null)
		{
			return this.pdBusinessUnit.getCountryIDFromBU(
				getSession().getCurrentBusinessUnit().getID());
		}
		else
			return -1;
	}
	
	@Override
	protected void actionsAfterCreatePO(InvoiceLineSubType obj) throws ServerArchipelException{
		InvoiceLineSubType inv = obj;	
		if (inv.getTaxGroup()==null)
			return;	
		createOrStoreTax(inv, true);
	}
	
	@Override
	protected void actionsAfterStorePO(InvoiceLineSubType obj) throws ServerArchipelException {
		// insert the tax row; if it already exists, update it instead
		// without a tax group the tax row is deleted
		InvoiceLineSubType inv = obj;
		// With a tax group an insert is tried first, and a UniqueConstrainedException reaching
		// this point triggers a second attempt as an update. Without a tax group the tax row is
		// deleted. Other exceptions are only logged, so the store itself still succeeds.
		try {
			if (inv.getTaxGroup() != null)
				createOrStoreTax(inv, true);
			else
				createOrStoreTax(inv, false);
		} catch (UniqueConstrainedException uce) {
			createOrStoreTax(inv, false);	
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
	}
	
	/**
	 * The SQL is chosen from the flag and the tax group: insert when creating, update when a tax
	 * group exists, and delete otherwise. The tax group's country must be set for insert and
	 * update.
	 */
	private void createOrStoreTax(PersistentObject obj, boolean createOperation) throws ServerArchipelException{
		InvoiceLineSubType type = (InvoiceLineSubType)obj;
		PreparedStatement stmt = null;
		String sql = "";
		long sysUserID = 0;
		try {
			sysUserID = getSysUserID();
			Connection con = Transaction.getConnection();
			if (createOperation)
				sql = ADD_InvoiceLineSubTypeTAX;
			else if (type.getTaxGroup() != null)
				sql = MODIFY_InvoiceLineSubTypeTAX;
			else 
				sql = DELETE_InvoiceLineSubTypeTAX;
			stmt = con.prepareStatement(sql);
			int index = 1;
			// Insert and delete both take the subtype ID as their first parameter.
			if (createOperation || type.getTaxGroup() == null)
				stmt.setLong(index++, type.getID());
			if (type.getTaxGroup() != null) {
				// Insert binds: ID, tax group country, tax group ID, user, timestamp. Update
				// binds: tax group ID, user, timestamp, then ID and tax group country as the key.
				if (createOperation)
					stmt.setLong(index++, type.getTaxGroup().getCountry().getID());
				stmt.setLong(index++, type.getTaxGroup().getID());
				stmt.setLong(index++, sysUserID);
				stmt.setTimestamp(index++, (new Timestamp(java.lang.System.currentTimeMillis())));
				if (!createOperation) {
					stmt.setLong(index++, type.getID());	
					stmt.setLong(index++, type.getTaxGroup().getCountry().getID());
				}
			} else {
				// For delete the country comes from the plant of the session's current business
				// unit, not from a tax group.
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getCountry().getID());
			}
			stmt.execute();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex,"system"," ",true,false);
		} finally{
			DbUtils.close(stmt);	
		}
	}
}
