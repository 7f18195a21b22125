/*
 * Reads and writes special charges on top of the generic PersistenceDelegate. The constructor
 * fills the inherited SQL strings for the SPECIALCHARGE table. readDataIntoObject and
 * getCollection turn rows into SpecialCharge objects, and createOrStore binds an object's fields
 * back for an insert or an update. A charge also owns rows in SPECIALCHARGETAX (a tax group per
 * tax-defining country), PLANTSPECIALCHARGE (the auto-add flag per plant), INVOICELINETYPECHARGE,
 * description rows and, when the FLEXFIELDS module is present, dialog flex fields; the
 * actionsAfter hooks rewrite these after the main row is saved, and actionsBeforeRemovePO deletes
 * the tax and plant rows. The plant comes from the session's business unit or a fallback plant,
 * the tax country from the session's tax definition, and most failures are passed to
 * ExceptionHandlerServer, with null or a partial result returned.
 */
package obvatia.dal.billing;

import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Per-call data such as the plant, language and tax country are read from getSession() inside each
 * method rather than kept in fields.
 */
@Repository
final public class PDSpecialCharge extends PersistenceDelegate<SpecialCharge> implements IPDSpecialCharge {
	
	/**
	 * Bound to SPECIALCHARGE_DESC in initialize; loads and stores the translated descriptions
	 * keyed by special charge ID, right after the main row is read or written.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	
	/**
	 * Supplies the fallback plant through getFirstPlant when the session has no current business
	 * unit.
	 */
	private IPDPlant pdPlant;
	
	/**
	 * Supplies the taxable country that filters the tax group subselects and the SPECIALCHARGETAX
	 * load.
	 */
	private IPDCountry pdCountry;
	
	/**
	 * Loads and syncs the invoice line types linked to a charge, using the INVOICELINETYPECHARGE
	 * statements declared at the end of the class.
	 */
	private IPDInvoiceLineType pdInvoiceLineType;
	
	/**
	 * Loads and removes the dialog flex fields of a charge; it is only called when hasFlexFields
	 * reports the module.
	 */
	private IPDDialogFlexFields pdDialogFlexFields;

	/**
	 * The column and placeholder order of these strings is fixed by readDataIntoObject and
	 * createOrStore, so a column added here must be added at the same position there.
	 */
	@Autowired
	public PDSpecialCharge(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
    
		// Eighteen columns: the ID, then the seventeen that readDataIntoObject reads from index 2.
		// AUTOADDTONEWCUSTOMER comes from the joined PLANTSPECIALCHARGE row and is null when the
		// plant has no row, which maps to false.
		TABLE_FIELDS = " SPECIALCHARGE.specialcharge_id, frequency, PLANTSPECIALCHARGE.autoaddtonewcustomer, includininvoiceminimum, SPECIALCHARGE.startdate, \n newpercentage , oldpercentage, newamount, oldamount, fixedamount, SPECIALCHARGE.code, turnovergroup_id , \n SPECIALCHARGE.systemuser_id, SPECIALCHARGE.timestamp,  SPECIALCHARGE.MINIMUMAMOUNT, SPECIALCHARGE.MAXIMUMAMOUNT, MININVOICEAMOUNT, MAXINVOICEAMOUNT \n";

		// Seventeen placeholders in the order createOrStore binds them on create, with the ID
		// first; AUTOADDTONEWCUSTOMER is not in this table and is written by
		// createOrStorePlantSpecialCharge.
		CREATE = 
			"insert into SPECIALCHARGE (specialcharge_id, frequency, includininvoiceminimum, startdate, newpercentage , oldpercentage, newamount, oldamount, fixedamount, code, " + 
			"turnovergroup_id , systemuser_id, timestamp, MINIMUMAMOUNT, MAXIMUMAMOUNT, MININVOICEAMOUNT, MAXINVOICEAMOUNT) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?)";
    
		// Sixteen SET placeholders, then the ID in the WHERE clause, which is why createOrStore
		// binds the ID last on update.
		STORE = 
			"update SPECIALCHARGE set frequency = ?, includininvoiceminimum = ?, startdate = ?,  newpercentage = ?, " +
			"oldpercentage = ?, newamount = ?, oldamount = ?, fixedamount = ?, code = ?,  turnovergroup_id = ?, " +
			"systemuser_id = ?, timestamp = ?, MINIMUMAMOUNT = ?, MAXIMUMAMOUNT = ?, MININVOICEAMOUNT = ?, MAXINVOICEAMOUNT = ? " +
			"where specialcharge_id = ?"; 
    
		// loadInfo binds the plant ID first and the special charge ID second; because the plant
		// condition sits in the outer join, a charge with no row for that plant is still returned.
		LOAD = new StringBuilder("select ")
				.append(TABLE_FIELDS)
				.append(" from SPECIALCHARGE left outer join PLANTSPECIALCHARGE on SPECIALCHARGE.SPECIALCHARGE_id = PLANTSPECIALCHARGE.SPECIALCHARGE_id ")
				.append("and PLANTSPECIALCHARGE.PLANT_ID = ? \n")
				.append(" where SPECIALCHARGE.specialcharge_id = ? ")
				.toString();
    
		// Removes only the main row; the tax and plant rows are deleted in actionsBeforeRemovePO.
		REMOVE = "delete from SPECIALCHARGE where specialcharge_id = ?";
    
		// FOR UPDATE locks the charge row until the transaction ends, while returning the user and
		// timestamp of the last write.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from SPECIALCHARGE where specialcharge_id = ?  for update";		
	}

	/**
	 * Runs once after construction, so the helper knows its description table before any load or
	 * store.
	 */
	@PostConstruct
    public void initialize() {
		pdDescriptionObject.initialize("SPECIALCHARGE_DESC");
    }

	// select and create a Vector from ResultSet
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Builds the list query with the per-plant flag, the tax group of the taxable country and
		// the turnover group description, then appends the caller's criteria. Each row is mapped
		// fully, including turnover group data, tax group data and descriptions. The special
		// criterion allowPercentageOrFrequency_5 is removed from sc first, so the caller's
		// criteria object is changed by this call.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		boolean allowPercentageOrFrequency_5 = false;
		long plantID = 0L;
		
		// With US tax definition, the taxable country is looked up from the country of the current
		// business unit's plant; otherwise pdCountry gives its own taxable country. A null country
		// drops the country filter from the tax subselect.
		boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());
		Country country = isTaxDefinitionUS ? pdCountry.getTaxableCountry(getSession().getCurrentBusinessUnit().getPlant().getCountry().getID(), false) : pdCountry.getTaxableCountry();
		
		try {
			// Plant for the PLANTSPECIALCHARGE join: the current business unit's plant, or else
			// the first plant from pdPlant.
			if (getSession().getCurrentBusinessUnit() != null)
				plantID	= getSession().getCurrentBusinessUnit().getPlant().getID();
			else 
				plantID = pdPlant.getFirstPlant().getID();
	
			// is there allowPercentageOrFrequency_5 variable in the criteria:
			if (sc != null) {
				// The flag is taken out before getSQLWhere runs, since getDBColumnByProperty has
				// no mapping for it and would throw; it becomes a fixed condition further down.
				SelectionCriteria.ConditionObject co = sc.getConditionForField("allowPercentageOrFrequency_5");
				if (co != null) {
					allowPercentageOrFrequency_5 = ((Boolean) co.value).booleanValue();
					sc.removeCondition(co);
				}
			}
        
			// Column positions the loop relies on: 1 ID, 2 to 11 scalar fields, 12 turnover group,
			// 13 and 14 user and timestamp, 15 tax group subselect, 16 to 19 minimum, maximum,
			// minimum invoice and maximum invoice amounts. "where 0 = 0" lets every further
			// condition start with " and ".
			String sqlStatement = new StringBuilder("SELECT a.SPECIALCHARGE_ID, a.FREQUENCY, psc.AUTOADDTONEWCUSTOMER, ")
				.append(" a.INCLUDININVOICEMINIMUM, a.STARTDATE, a.NEWPERCENTAGE, a.OLDPERCENTAGE, ") 
				.append(" a.NEWAMOUNT, a.OLDAMOUNT, a.FIXEDAMOUNT, a.CODE, tg.TURNOVERGROUP_ID, a.SYSTEMUSER_ID, a.TIMESTAMP, ") 
				
				// I need the taxable country id, as there could be 2 or more records in SPECIALCHARGETAX:
				.append(" (select b.TAXGROUP_ID") 
				.append("   FROM SPECIALCHARGETAX b, TAXGROUP c ,country d ") 
				.append("   where a.SPECIALCHARGE_ID=b.SPECIALCHARGE_ID and b.TAXGROUP_ID=c.TAXGROUP_ID and b.country_id = d.country_id ")
				.append((country != null) ? (" AND D.COUNTRY_ID = " + country.getID()) : "")
				.append("   and d.definetax = 'Y'),")
				.append(" a.MINIMUMAMOUNT, a.MAXIMUMAMOUNT, a.MININVOICEAMOUNT, a.MAXINVOICEAMOUNT ")
				
				.append(" from specialcharge a ")
				.append("       left outer join plantspecialcharge psc on a.specialcharge_id = psc.specialcharge_id and psc.plant_id = ? ")
				.append("       left outer join turnovergroup tg on a.TURNOVERGROUP_ID = tg.turnovergroup_id ")
				.append("       left outer join turnovergroup_desc tg_desc on a.TURNOVERGROUP_ID = tg_desc.turnovergroup_id ")
				.append("and tg_desc.LANGUAGE_ID = ?  ")				
				.append(" where 0 = 0 ")
				.toString();
			
			// getSQLWhere maps the criteria through getDBColumnByProperty; null means there is no
			// condition to add.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder(" and ").append(sqlWhere).toString());
			}
			// Example: with the flag set, a charge of frequency 3 with FIXEDAMOUNT 'Y' is
			// excluded, while frequency 5 or a non-fixed charge passes.
			if (allowPercentageOrFrequency_5)
				sqlStatement = sqlStatement.concat(" and (a.FREQUENCY = 5 or a.FIXEDAMOUNT = 'N') ");
			 
			// Placeholders 1 and 2 are the plant and language in the joins; criteria values start
			// at 3.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			if (sqlWhere != null) {
				// The taxGroupCode and taxGroupDesc expressions carry their own country
				// placeholder, so a country condition holding the taxable country ID is added at
				// that field's index, letting doBindVariables bind the ID in the position of that
				// placeholder.
				int index = sc.getIndexForField("taxGroupCode");
				if (index >= 0)
					sc.addCondition("country", 1, Long.valueOf(country.getID()), 9, index);
				index = sc.getIndexForField("taxGroupDesc");
				if (index >= 0)
					sc.addCondition("country", 1, Long.valueOf(country.getID()), 9, index);
				doBindVariables(3, stmt, sc);
			}
			rs = stmt.executeQuery();

			// The fetch size only sets the starting capacity; it is not the row count.
			al = new ArrayList(rs.getFetchSize());
			while(rs.next()) {
				long id = rs.getLong(1);
				SpecialCharge specialcharge = new SpecialCharge(id);

				specialcharge.setFrequency(rs.getInt(2));
				specialcharge.setAutoAddToNewCustomer("Y".equals(rs.getString(3)));
				specialcharge.setIncludeInInvoiceMinimum("Y".equals(rs.getString(4)));
				specialcharge.setStartDate(rs.getDate(5));
				specialcharge.setNewPercentage(rs.getDouble(6));
				specialcharge.setOldPercentage(rs.getDouble(7));
				specialcharge.setNewAmount(rs.getDouble(8));
				specialcharge.setOldAmount(rs.getDouble(9));
				specialcharge.setFixedAmount("Y".equals(rs.getString(10)));
				specialcharge.setCode(rs.getString(11));
            
				// wasNull after getLong tells a missing turnover group apart from an ID of 0.
				long idTurnoverGroup = rs.getLong(12);
				if (rs.wasNull())
					specialcharge.setTurnoverGroup(null);
				else {
					specialcharge.setTurnoverGroup(new TurnoverGroup(idTurnoverGroup));
					// The list path loads the turnover group's own data for each row;
					// readDataIntoObject sets only its ID.
					genericLoadInfo(specialcharge.getTurnoverGroup());
				}
            
				specialcharge.setSystemUserID(rs.getLong(13));
				specialcharge.setTimestamp(rs.getTimestamp(14));
				// Column 15 is read once only to test wasNull, then read again to build the
				// TaxGroup, whose details come from genericLoadInfo.
				rs.getLong(15);
				if (!rs.wasNull()) {
					TaxGroup tg = new TaxGroup(rs.getLong(15));
					genericLoadInfo(tg);
					specialcharge.setTaxGroup(tg);
				}
				else
					specialcharge.setTaxGroup(null);
            
				// In this list path, a null minimum or maximum clears the has flag and sets the
				// amount to 0.0; readDataIntoObject sets -999.0 in the same case.
				double min = rs.getDouble(16);
				if (rs.wasNull()) {
					specialcharge.setHasMinim(false);
					specialcharge.setMinimumAmount(0.0);
				} else {
					specialcharge.setHasMinim(true);
					specialcharge.setMinimumAmount(min);            
				} 
				double max = rs.getDouble(17);
				if (rs.wasNull()) {
					specialcharge.setHasMaxim(false);
					specialcharge.setMaximumAmount(0.0);
				} else {
					specialcharge.setHasMaxim(true);
					specialcharge.setMaximumAmount(max);            
				} 
				// A null invoice limit becomes -999.0, the value createOrStore writes back as
				// NULL.
				double minInv = rs.getDouble(18);
				if (rs.wasNull())
					specialcharge.setMinInvoiceAmount(-999.0);
				else
					specialcharge.setMinInvoiceAmount(minInv);
				double maxInv = rs.getDouble(19);
				if (rs.wasNull())
					specialcharge.setMaxInvoiceAmount(-999);
				else
					specialcharge.setMaxInvoiceAmount(maxInv);
				
				// Descriptions are loaded with a separate helper call for each row.
				specialcharge.setAllDescriptions(pdDescriptionObject.loadDescriptions(specialcharge.getID()));
            
				al.add(specialcharge);
			}
			return al;
		}
		catch(Exception e) {
			// The handler receives the exception, then the rows built so far are returned, or null
			// if the failure came before the list existed.
			ExceptionHandlerServer.handle(e);
			return al;
		}
		finally {
			// Only the result set and statement are closed; the connection belongs to the
			// Transaction.
			DbUtils.close(rs, stmt);
		}
	}

	// load from table the object with the attributes of this.object
	public void loadInfo(PreparedStatement stmt, SpecialCharge po) throws Exception {
		// Runs the inherited LOAD statement passed in by the caller: it binds the plant and the
		// charge ID, copies columns 2 onward through readDataIntoObject, then loads the
		// descriptions. A missing row raises an SQLException carrying NO_DATA_FOUND.
		SpecialCharge specialcharge = po;
		long plantID = 0L;
		if (getSession().getCurrentBusinessUnit() != null)
			plantID	= getSession().getCurrentBusinessUnit().getPlant().getID();
		else {
    	
			// Fallback plant here is the first plant in code order, read with its own statement,
			// which the finally block closes.
			Statement stmtPlant = null;
			ResultSet rsPlant = null;
			try{
				stmtPlant = Transaction.getConnection().createStatement();
				rsPlant = stmtPlant.executeQuery("select plant_id from plant order by code");
				rsPlant.next();
				plantID = rsPlant.getLong(1);
			} finally {
				if (rsPlant != null) rsPlant.close();
				if (stmtPlant != null) stmtPlant.close();
			}		
		}
		stmt.setLong(1, plantID);
		stmt.setLong(2, specialcharge.getID());
    
		ResultSet rs = stmt.executeQuery();
		try {
			// Only the first matching row is used.
			if (rs.next()) {
				readDataIntoObject(rs, specialcharge, 2); // column 1 is the special charge id
				specialcharge.setAllDescriptions(pdDescriptionObject.loadDescriptions(specialcharge.getID()));
			}
			else
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		} finally {
			// Only the result set is closed; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SpecialCharge po, int  idx) throws SQLException {
		// Reads seventeen consecutive columns from idx and returns the next unread index, so a
		// caller can read further columns after it. Example: starting at 2 on LOAD's eighteen
		// columns returns 19. The turnover group gets only its ID; loadDetails loads the rest.
		SpecialCharge specialcharge = po;
		specialcharge.setFrequency(rs.getInt(idx++));
		specialcharge.setAutoAddToNewCustomer("Y".equals(rs.getString(idx++)));
		specialcharge.setIncludeInInvoiceMinimum("Y".equals(rs.getString(idx++)));
		specialcharge.setStartDate(rs.getDate(idx++));
		specialcharge.setNewPercentage(rs.getDouble(idx++));
		specialcharge.setOldPercentage(rs.getDouble(idx++));
		specialcharge.setNewAmount(rs.getDouble(idx++));
		specialcharge.setOldAmount(rs.getDouble(idx++));
		specialcharge.setFixedAmount("Y".equals(rs.getString(idx++)));
		specialcharge.setCode(rs.getString(idx++));
        
		long idTurnoverGroup = rs.getLong(idx++);
		if (rs.wasNull())
			specialcharge.setTurnoverGroup(null);
		else
			specialcharge.setTurnoverGroup(new TurnoverGroup(idTurnoverGroup));
        
		specialcharge.setSystemUserID(rs.getLong(idx++));
		specialcharge.setTimestamp(rs.getTimestamp(idx++));
        
		// A null minimum or maximum clears the has flag and sets -999.0; createOrStore decides on
		// NULL from the has flag, not from this amount.
		double min = rs.getDouble(idx++);
		if (rs.wasNull()) {
			specialcharge.setHasMinim(false);
			specialcharge.setMinimumAmount(-999.0);
		} else {
			specialcharge.setHasMinim(true);
			specialcharge.setMinimumAmount(min);            
		} 
		double max = rs.getDouble(idx++);
		if (rs.wasNull()) {
			specialcharge.setHasMaxim(false);
			specialcharge.setMaximumAmount(-999.0);
		} else {
			specialcharge.setHasMaxim(true);
			specialcharge.setMaximumAmount(max);            
		} 
		// -999.0 marks a null invoice limit; createOrStore turns that value back into NULL, so a
		// limit of exactly -999.0 is stored as NULL.
		double minInv = rs.getDouble(idx++);
		if (rs.wasNull())
			specialcharge.setMinInvoiceAmount(-999.0);
		else
			specialcharge.setMinInvoiceAmount(minInv);
		double maxInv = rs.getDouble(idx++);
		// The int -999 widens to -999.0, matching the comparison in createOrStore.
		if (rs.wasNull())
			specialcharge.setMaxInvoiceAmount(-999);
		else
			specialcharge.setMaxInvoiceAmount(maxInv);
		
		// Example: idx 2 in, 19 out after the maximum invoice amount.
		return idx;

	}

	public void loadDetails(SpecialCharge po) throws ServerArchipelException {
		// Fills the parts that are not in the main row: the tax group, the invoice line types, the
		// turnover group's data and, with the FLEXFIELDS module, the flex fields stored under the
		// "SpecialCharge" name. It relies on the ID and the turnover group ID that a load has
		// already set.
		SpecialCharge sc = po;
        
		loadAllSpecialChargeTax(sc);
		
		// Uses LOAD_INVOICELINETYPECHARGE with the charge ID and builds objects of the named
		// class.
		sc.setInvoiceLineTypes(
				pdInvoiceLineType.loadRelatedChildren(
						PDSpecialCharge.LOAD_INVOICELINETYPECHARGE, 
						sc.getID(), 
						"obvatia.bl.billing.InvoiceLineType"));
        
		if (sc.getTurnoverGroup() != null)
			genericLoadInfo(sc.getTurnoverGroup());
		
		if(hasFlexFields())
			sc.setAllDialogFlexFields(pdDialogFlexFields.loadAll(sc.getID(), "SpecialCharge"));
	}
    
	public void loadAllSpecialChargeTax(PersistentObject po) throws ServerArchipelException {
		// Loads the tax group for the taxable country, chosen the same way as in getCollection.
		// Only the first row in country code order is taken; with no row, the tax group already on
		// the object is left unchanged. The new TaxGroup carries ID, code, description and a
		// Country holding only its ID.
		SpecialCharge sc = (SpecialCharge)po;
		// get connection
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
        
		boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());
		Country country = isTaxDefinitionUS ? pdCountry.getTaxableCountry(getSession().getCurrentBusinessUnit().getPlant().getCountry().getID(), false) : pdCountry.getTaxableCountry();

		try {
			// The country ID is appended as text before the ORDER BY, which leaves the charge ID
			// as the only placeholder.
			stmtLoadAll = con.prepareStatement((country != null) ?
					new StringBuilder(LOAD_SpecialChargeTAX).append(" AND COUNTRY.COUNTRY_ID = ").append(String.valueOf(country.getID())).append(ORDER_BY_SpecialChargeTAX).toString() :
					(LOAD_SpecialChargeTAX + ORDER_BY_SpecialChargeTAX)
			);
			stmtLoadAll.setLong(1, sc.getID());
			rs = stmtLoadAll.executeQuery();
	
			if(rs.next()) {
				// Column numbers follow LOAD_SpecialChargeTAX: 2 country ID, 4 tax group ID, 5
				// code, 6 description.
				TaxGroup tg = new TaxGroup(rs.getLong(4));
				tg.setCode(rs.getString(5));
				tg.setDescription(rs.getString(6));
				tg.setCountry(new Country(rs.getLong(2)));
				sc.setTaxGroup(tg);
			}
		}
		catch(SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		}
		finally {
			// Errors while closing also go to the handler.
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null)
					stmtLoadAll.close();
			}
			catch(SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
		}
	}

	// do an insert or an update with the attributes of this.object into table SPECIALCHARGE
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		// Shared by create and store with the same statement order. Example: on create, the ID
		// binds at 1, the frequency at 2 and the maximum invoice amount at 17; on update, the
		// frequency binds at 1, the maximum invoice amount at 16 and the ID at 17 for the WHERE.
		// Returns the new ID on create and 0 on update.
		long id = 0;
		SpecialCharge specialcharge = (SpecialCharge)po;
		int index = 1;
		if(createOperation) {
			// The new ID comes from getTableNextID and is set on the object before the insert, so
			// the after-create hooks see it.
			id = getTableNextID(Transaction.getConnection(),"SPECIALCHARGE");
			stmt.setLong(index++, id);
			((PersistentObject)specialcharge).setID(id);
		}
		stmt.setInt(index++, specialcharge.getFrequency());
		stmt.setString(index++, specialcharge.isIncludeInInvoiceMinimum() ? "Y" : "N");
		stmt.setDate(index++, specialcharge.getStartDate());
		stmt.setDouble(index++, specialcharge.getNewPercentage());
		stmt.setDouble(index++, specialcharge.getOldPercentage());
		stmt.setDouble(index++, specialcharge.getNewAmount());
		stmt.setDouble(index++, specialcharge.getOldAmount());
		stmt.setString(index++, specialcharge.isFixedAmount() ? "Y" : "N");
		stmt.setString(index++, specialcharge.getCode());
		if (specialcharge.getTurnoverGroup() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, specialcharge.getTurnoverGroup().getID());
		stmt.setLong(index++, sysUserID);
		// The timestamp is the server clock at write time, not the object's stored timestamp.
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));

		// Minimum and maximum are written from the has flags; the invoice limits are written from
		// the -999.0 marker below.
		if (specialcharge.isHasMinim())
			stmt.setDouble(index++, specialcharge.getMinimumAmount());		
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
				
		if (specialcharge.isHasMaxim())
			stmt.setDouble(index++, specialcharge.getMaximumAmount());		
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);

		if (specialcharge.getMinInvoiceAmount() != -999.0)
		    stmt.setDouble(index++, specialcharge.getMinInvoiceAmount());		
		else
		    stmt.setNull(index++, java.sql.Types.NUMERIC);
		
		if (specialcharge.getMaxInvoiceAmount() != -999.0)
		    stmt.setDouble(index++, specialcharge.getMaxInvoiceAmount());		
		else
		    stmt.setNull(index++, java.sql.Types.NUMERIC);

		if(!createOperation)
			stmt.setLong(index++, po.getID());
        
		int rows = stmt.executeUpdate();
		// An update that touches no row throws NO_DATA_FOUND, signalling that the charge row no
		// longer exists.
		if(!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		// On create, id equals the ID just set on the object, so both branches store descriptions
		// under the same key.
		if(createOperation)
			pdDescriptionObject.storeDescriptions(id, sysUserID, specialcharge.getAllDescriptions());
		else
			pdDescriptionObject.storeDescriptions(specialcharge.getID(), sysUserID, specialcharge.getAllDescriptions());
		return id;
	}

	// do an insert with the attributes of the object into table SPECIALCHARGE
	public long create(PreparedStatement stmt, SpecialCharge po, long sysUserID) throws Exception {
		// Insert path; see createOrStore for the bind order.
		return createOrStore(stmt, po, sysUserID, true);
	}

	// do an update with the attributes of this.object into table SPECIALCHARGE
	public void store(PreparedStatement stmt, SpecialCharge po, long sysUserID) throws Exception {
		// Update path; the returned 0 is discarded.
		createOrStore(stmt, po, sysUserID, false);
	}
    
	///////////////////////////////////////////////////////////////////////////
	// actionsAfterCreatePO
	///////////////////////////////////////////////////////////////////////////
	public void actionsAfterCreatePO(SpecialCharge obj) throws ServerArchipelException {
		// Runs after the main row is inserted, so the charge ID already exists. It upserts the tax
		// row and the plant row, syncs invoice line types with the add and remove statements,
		// then, with flex fields, deletes all stored ones for this charge and dialog and writes
		// the object's list again.
		SpecialCharge sc = obj;
        
		createOrStoreSpecialChargeTax(sc);
		createOrStorePlantSpecialCharge(sc);

		pdInvoiceLineType.updateRelatedChildren(
				PDSpecialCharge.ADD_INVOICELINETYPECHARGE, 
				PDSpecialCharge.REMOVE_INVOICELINETYPECHARGE, 
				sc.getID(), 
				sc.getInvoiceLineTypes());

		if(hasFlexFields()) {
			
			// The dialog ID is looked up in DIALOGS by the code "SpecialCharge".
			long dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "SpecialCharge");
			 
			// remove flexfields
			pdDialogFlexFields.removeAllDialogFlexFields(obj.getID(), dialogID);
						
			// add flexfields
			if(obj.getAllDialogFlexFields() != null && obj.getAllDialogFlexFields().size() > 0) {
				// Each flex field is pointed at this dialog and charge and given db flag 'I'
				// before genericStoreAll writes the list, following the delete above.
				Iterator<DialogFlexFields> it = obj.getAllDialogFlexFields().iterator();
				while(it.hasNext()) {
					DialogFlexFields dff = it.next();
					dff.setDialog(new Dialogs(dialogID));
					dff.setEntityID(obj.getID());
					dff.setDbFlag('I');
				}
				genericStoreAll(obj.getID(), obj.getAllDialogFlexFields());
			}
		}
	}
    
	///////////////////////////////////////////////////////////////////////////
	// actionsAfterStorePO
	///////////////////////////////////////////////////////////////////////////	
	public void actionsAfterStorePO(SpecialCharge obj) throws ServerArchipelException {
		// Same steps as after create; because the flex fields are deleted and written again, an
		// empty or null list leaves none stored for the charge.
		SpecialCharge sc = obj;
        
		createOrStoreSpecialChargeTax(sc);
		createOrStorePlantSpecialCharge(sc);
		
		pdInvoiceLineType.updateRelatedChildren(
				PDSpecialCharge.ADD_INVOICELINETYPECHARGE, 
				PDSpecialCharge.REMOVE_INVOICELINETYPECHARGE, 
				sc.getID(), 
				sc.getInvoiceLineTypes());
		
		if(hasFlexFields()) {
						
			// the dialog id
			long dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "SpecialCharge");
			 
			// remove flexfields
			pdDialogFlexFields.removeAllDialogFlexFields(obj.getID(), dialogID);
						
			// add flexfields
			if(obj.getAllDialogFlexFields() != null && obj.getAllDialogFlexFields().size() > 0) {
				// Same re-pointing and 'I' flag as after create.
				Iterator<DialogFlexFields> it = obj.getAllDialogFlexFields().iterator();
				while(it.hasNext()) {
					DialogFlexFields dff = it.next();
					dff.setDialog(new Dialogs(dialogID));
					dff.setEntityID(obj.getID());
					dff.setDbFlag('I');
				}
				genericStoreAll(obj.getID(), obj.getAllDialogFlexFields());
			}
		}
	}

	//  creates or stores the special charge tax
	private void createOrStoreSpecialChargeTax(PersistentObject obj) throws ServerArchipelException {
		// Tries the insert first and runs the update only when a UniqueConstrainedException comes
		// out of it, meaning a row for this charge and country already exists.
		try {
			createOrStoreSpecialChargeTax(obj, true);
		}
		catch(UniqueConstrainedException uce) {            
			createOrStoreSpecialChargeTax(obj, false);
		}
	}

	//  creates or stores the special charge tax
	private void createOrStoreSpecialChargeTax(PersistentObject obj, boolean createOperation) throws ServerArchipelException {
		// Does nothing when the charge has no tax group. The charge, the tax group's country and
		// the tax group are bound; the update form binds the charge and country again at 6 and 7
		// as its key, so the tax group must carry a country.
		SpecialCharge specialcharge = (SpecialCharge)obj;

		if (specialcharge.getTaxGroup() == null)
			return;

		PreparedStatement stmt = null;
		long sysUserID = 0;
		try {
			sysUserID = getSysUserID();
			Connection con = Transaction.getConnection();
			if(createOperation)
				stmt = con.prepareStatement(ADD_SpecialChargeTAX);
			else
				stmt = con.prepareStatement(MODIFY_SpecialChargeTAX);
            
			stmt.setLong(1, specialcharge.getID());
			stmt.setLong(2, specialcharge.getTaxGroup().getCountry().getID());
			stmt.setLong(3, specialcharge.getTaxGroup().getID());
			stmt.setLong(4, sysUserID);
			stmt.setTimestamp(5, new java.sql.Timestamp(System.currentTimeMillis()));

			// The update's WHERE key is the same charge and country that are bound in its SET.
			if(!createOperation) {
				stmt.setLong(6, specialcharge.getID());
				stmt.setLong(7, specialcharge.getTaxGroup().getCountry().getID());
			}
			stmt.execute();
		} catch (Exception ex) {    	 
			// The wrapper's update fallback only runs if this handler call lets a
			// UniqueConstrainedException out.
			ExceptionHandlerServer.handle(ex,"system"," ",true,false);
		} finally {
			DbUtils.close(stmt);
		}
	}

	//  creates or stores the special charge plant charge
	private void createOrStorePlantSpecialCharge(PersistentObject obj) throws ServerArchipelException {
		// Same insert-then-update pattern for the PLANTSPECIALCHARGE row of the current plant;
		// unlike the tax row, it runs even without a tax group.
		try {
			createOrStorePlantSpecialCharge(obj, true);
		}
		catch(UniqueConstrainedException uce) {            
			createOrStorePlantSpecialCharge(obj, false);
		}
	}

	//  creates or stores the special charge plant charge
	private void createOrStorePlantSpecialCharge(PersistentObject obj, boolean createOperation) throws ServerArchipelException {
		SpecialCharge specialcharge = (SpecialCharge)obj;

		PreparedStatement stmt = null;
		long sysUserID = 0;
		long plantID = 0;
		try {
			sysUserID = getSysUserID();
			Connection con = Transaction.getConnection();
			// Plant: the current business unit's plant, or else the first plant from pdPlant.
			if (getSession().getCurrentBusinessUnit() != null)
				plantID	= getSession().getCurrentBusinessUnit().getPlant().getID();
			else 
				plantID = pdPlant.getFirstPlant().getID();
			
			if(createOperation)
				stmt = con.prepareStatement(ADD_PlantSpecialCharge);
			else
				stmt = con.prepareStatement(MODIFY_PlantSpecialCharge);
            
			stmt.setLong(1, specialcharge.getID());
			stmt.setLong(2, plantID);
			// Only the auto-add flag is stored per plant, as Y or N.
			stmt.setString(3, specialcharge.isAutoAddToNewCustomer() ? "Y" : "N");
			stmt.setLong(4, sysUserID);
			stmt.setTimestamp(5, new java.sql.Timestamp(System.currentTimeMillis()));

			if(!createOperation) {
				stmt.setLong(6, specialcharge.getID());
				stmt.setLong(7, plantID);
			}
			stmt.executeUpdate();
		} catch (Exception ex) {    	 
			ExceptionHandlerServer.handle(ex,"system"," ",true,false);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// actionsBeforeRemovePO
	///////////////////////////////////////////////////////////////////////////
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// The object is built from the ID alone; when its tax group or that group's country is
		// missing, load fills it in. If the loaded charge still has no tax group, the method
		// returns before either delete, so the PLANTSPECIALCHARGE row is not removed here.
		SpecialCharge sc = new SpecialCharge(id);
        
		PreparedStatement stmt = null;
		long plantID = 0L;
		try {
			Connection con = Transaction.getConnection();
			
			if (getSession().getCurrentBusinessUnit() != null)
				plantID	= getSession().getCurrentBusinessUnit().getPlant().getID();
			else 
				plantID = pdPlant.getFirstPlant().getID();
			
			if (sc.getTaxGroup() == null || sc.getTaxGroup().getCountry() == null)
				load(sc);
			if (sc.getTaxGroup() == null)
				return;
            
			// Deletes the tax row for the tax group's country, then the plant row for the current
			// plant, both on the transaction's connection.
			stmt = con.prepareStatement(REMOVE_SpecialChargeTAX);
            
			stmt.setLong(1, sc.getID());
			stmt.setLong(2, sc.getTaxGroup().getCountry().getID());
            
			stmt.executeUpdate();
			// Each statement is closed after use; the finally block closes the last one again if
			// an error came first.
			stmt.close();
			
			stmt = con.prepareStatement(REMOVE_PlantSpecialCharge);
            
			stmt.setLong(1, sc.getID());
			stmt.setLong(2, plantID);
            
			stmt.executeUpdate();
			stmt.close();
			
		} catch (Exception ex) {    	 
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	// get the special charges for the given prduct group and the given financing method
	public ArrayList getAllPGFMSpecialCharges(long productGroupID, long finMethID) throws ServerArchipelException {
		// Collects the charge IDs linked to the product group in PRODUCTGROUPCHARGE or to the
		// method in FINISHINGMETHODCHARGE; UNION drops an ID found in both. Each charge is loaded
		// and given db flag 'I'. Returns null if the failure came before the list was created.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = " SELECT DISTINCT SPECIALCHARGE_ID " +
					" FROM PRODUCTGROUPCHARGE where PRODUCTGROUP_ID = ? " +
					" UNION " +
					" SELECT DISTINCT SPECIALCHARGE_ID " +
					" FROM FINISHINGMETHODCHARGE where FINISHINGMETHOD_ID = ? " ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productGroupID);
			stmt.setLong(2, finMethID);
			rs = stmt.executeQuery();

			al =  new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				SpecialCharge specialcharge = new SpecialCharge(rs.getLong(1));
				loadInfo(specialcharge);
				specialcharge.setDbFlag('I');
				al.add(specialcharge);
			}

		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	// maps a property name to its SQL column expression
	public String getDBColumnByProperty(String property) {
		// The columns use the aliases of getCollection's query (a, psc, tg, tg_desc), so the
		// result is only valid inside that statement. "description" becomes a subselect in the
		// current language, the two tax group entries carry a country placeholder that
		// getCollection binds, and unknown properties throw IllegalArgumentException.
		if (property.equals("autoAddToNewCustomer"))
			return "psc.AUTOADDTONEWCUSTOMER";
		else if (property.equals("fixedAmount"))
			return "a.FIXEDAMOUNT";
		else if (property.equals("frequency"))
			return "a.FREQUENCY";
		else if (property.equals("startDate"))
			return "a.STARTDATE";
		else if (property.equals("code"))
			return "a.CODE";
		else if (property.equals("description"))
			return PersistenceDelegate.getCFsDescriptionSubSelect("a.SPECIALCHARGE_ID", "SPECIALCHARGE", String.valueOf(getSession().getCurrentLanguage().getID()));
		else if (property.equals("newAmount"))
			return "a.NEWAMOUNT";
		else if (property.equals("newPercentage"))
			return "a.NEWPERCENTAGE";
		else if (property.equals("includeInInvoiceMinimum"))
			return "a.INCLUDININVOICEMINIMUM";
		else if (property.equals("maxAmount"))
			return "a.MAXIMUMAMOUNT";
		else if (property.equals("minAmount"))
			return "a.MINIMUMAMOUNT";
		else if (property.equals("oldAmount"))
			return "a.OLDAMOUNT";
		else if (property.equals("oldPercentage"))
			return "a.OLDPERCENTAGE";
		else if (property.equals("turnoverGroup"))
			return "tg_desc.description";
		else if (property.equals("turnoverGroupCode"))
			return "tg.code";
		else if (property.equals("taxGroupCode"))
			return " (select c.code FROM SPECIALCHARGETAX b, TAXGROUP c, country d\n" +
					"   where a.SPECIALCHARGE_ID = b.SPECIALCHARGE_ID and b.TAXGROUP_ID = c.TAXGROUP_ID\n" +
					"     and b.country_id = d.country_id and d.country_id = ? and d.definetax = 'Y')";
		else if (property.equals("taxGroupDesc"))
			return " (select c.description FROM SPECIALCHARGETAX b, TAXGROUP c, country d\n" +
					"   where a.SPECIALCHARGE_ID = b.SPECIALCHARGE_ID and b.TAXGROUP_ID = c.TAXGROUP_ID\n" +
					"     and b.country_id = d.country_id and d.country_id = ? and d.definetax = 'Y')";
		else
			throw new IllegalArgumentException("Wrong property : " + property);
	}
    
	/**
	* Returns the number of customers having the given special charge defined according to branch's country tax rules
	* and having VAT tax group different from the given one
	* the customer - specialCharge distinct combination is counted
	* 
	* @param long specialChargeID
	* @param long newTaxID
	* @return long
	* @exception throws ServerArchipelException
	**/
	public long getNoOfCustGDefTaxChangedForSpecialCharge(long specialChargeID, long newTaxID) throws ServerArchipelException {
		// Counts distinct customers in customerspecialchargetogdef for the charge whose turnover
		// group's tax group differs from newTaxID. Customers with a customerspecialcharge row for
		// the same charge whose tax group is null or 0 are skipped, since nvl turns null into 0.
		// Returns 0 on error.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select count(distinct a.customer_id) from customerspecialchargetogdef a, turnovergroup tg where a.specialcharge_id = ? " +
					"      and a.turnovergroup_id = tg.turnovergroup_id " + 
					"      and tg.taxgroup_id <> ? " + 
					"      and not exists (select 1 from customerspecialcharge b " +
					"           where nvl(b.taxgroup_id, 0) = 0 and b.customer_id = a.customer_id " +
					"                 and b.specialcharge_id = a.specialcharge_id)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, specialChargeID);
			stmt.setLong(2, newTaxID);
			rs = stmt.executeQuery();			
			// A COUNT without GROUP BY yields one row, so the no-row branch is only a guard.
			if (!rs.next())
				return 0L;
			else {
				long cnt = rs.getLong(1);
				return cnt;
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0L;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	* Returns the VAT tax group of the given special charge acoording to country defined tax rules
	* and to the country of the customer
	* 
	* @param long customerID, long specialChargeID
	* @return TaxGroup
	* @exception throws ServerArchipelException
	**/
	public TaxGroup getSpecialChargeTaxGroup(long customerID, long specialChargeID) throws ServerArchipelException {
		// Joins the customer's country with SPECIALCHARGETAX; the TaxGroup returned holds only its
		// ID. Returns null when the customer's country has no row for the charge, and also on
		// error.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select a.taxgroup_id from customer c,specialchargetax a where c.customer_id = ? and a.country_id = c.country_id and a.specialcharge_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, specialChargeID);
			rs = stmt.executeQuery();			
			if (!rs.next())
				return null;
			else 
				return new TaxGroup(rs.getLong(1));
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	public ArrayList getAllSpecialChargesForClientInvoiceCategory() throws ServerArchipelException {
		// Takes fixed-amount charges whose start date is on or before today, in code order, and
		// loads each one. The list is created on the first row, so the method returns null when
		// nothing matches.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = null;
		try {
			// Today is a date from the server clock.
			java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
			String sqlStatement = "select sc.specialcharge_id from specialcharge sc where sc.startdate <= ?  " +
					"     and sc.fixedamount = 'Y' order by sc.code ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, today);
			rs = stmt.executeQuery();
			while (rs.next()) {
				rs.getLong(1);
				SpecialCharge sc = new SpecialCharge(rs.getLong(1));
				loadInfo(sc);
				if (all == null)
					all = new ArrayList();
				all.add(sc);
			}
			return all;
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return all;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	private boolean hasFlexFields() {
		// Any exception while asking AppServer counts as the module being absent, so flex field
		// handling is skipped instead of failing.
		boolean hasFlexFields;
		try{ 
			hasFlexFields = AppServer.getInstance().hasModule("FLEXFIELDS");
		} catch (Exception ex) {
			hasFlexFields = false;
		}
		return hasFlexFields;	
	}

	public ArrayList<Long> getAllSpecialChargeIDForProcessing(long generalPriceListID, java.sql.Date priceListPerCustomerEndDate, long customerID) throws ServerArchipelException {
		// Returns the IDs of charges in the given general price list whose start date is on or
		// before the given date and that the customer does not already have in
		// customerspecialcharge. There is no DISTINCT, so a charge is listed once per qualifying
		// price row. An empty list means none were found; null means the handler got an error.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> specialChargeIDs = new ArrayList<Long>();
		try {
			String sqlStatement = "select gscp.specialcharge_id  " +
				" from generalspecialchargeprice gscp " +
				" where gscp.generalpricelist_id = ? " +
				"   and gscp.startdate <= ? " +
				"   and not exists " +
				" (select 1  " +
				"         from customerspecialcharge csc " +
				"         where csc.customer_id = ? " +
				"           and csc.specialcharge_id = gscp.specialcharge_id) ";

			// Bind order: price list, date, customer.
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, generalPriceListID);
			stmt.setDate(index++, priceListPerCustomerEndDate);
			stmt.setLong(index++,customerID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				specialChargeIDs.add(rs.getLong(1));
			}
			return specialChargeIDs;
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/***
	 * Gets the special charges defined for the given customer general price list (the latest version found) depending on the given customer,
	 * that should be added automatically to that customer (they are not in the customer special charges list)
	 * 
	 * @param customerID - the customer ID
	 * @return ArrayList<SpecialCharge>
	 * @throws ServerArchipelException
	 */
	public ArrayList<SpecialCharge> getAllSpecialChargesForSpecialChargeControl(long customerID) throws ServerArchipelException {
		// Requires the price list to be linked to the customer in PRICELISTPERCUSTOMER, with both
		// the link and the list of price type 10 and the link active today. For each charge, only
		// the price row with the latest start date in that list is used.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SpecialCharge> al = null;
		try {
			String sqlStatement =
				" select GSCP.SPECIALCHARGE_ID, GSCP.PRICE, GSCP.PERCENTAGE\r\n" + 
				"  from GENERALSPECIALCHARGEPRICE GSCP,\r\n" + 
				"       PRICELISTPERCUSTOMER      PLC,\r\n" + 
				"       GENERALPRICELIST          GPL\r\n" + 
				" where GSCP.GENERALPRICELIST_ID = PLC.GENERALPRICELIST_ID\r\n" + 
				"   and PLC.CUSTOMER_ID = ?\r\n" + 
				"   and PLC.PRICETYPE = ?\r\n" + 
				"   and PLC.DATEACTIVE <= ?\r\n" + 
				"   and PLC.DATEINACTIVE > ?\r\n" + 
				"   and PLC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\r\n" + 
				"   and GPL.PRICETYPE = ?\r\n" + 
				"   and not exists (select 1\r\n" + 
				"          from CUSTOMERSPECIALCHARGE CSC\r\n" + 
				"         where CSC.SPECIALCHARGE_ID = GSCP.SPECIALCHARGE_ID\r\n" + 
				"           and CSC.CUSTOMER_ID = ?)\r\n" + 
				"   and GSCP.STARTDATE =\r\n" + 
				"       (select max(GCP.STARTDATE)\r\n" + 
				"          from GENERALSPECIALCHARGEPRICE GCP\r\n" + 
				"         where GCP.GENERALPRICELIST_ID = GSCP.GENERALPRICELIST_ID\r\n" + 
				"           and GCP.SPECIALCHARGE_ID = GSCP.SPECIALCHARGE_ID)";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			// The same date is bound for both ends, so the link must have DATEACTIVE on or before
			// today and DATEINACTIVE after it; a link that becomes inactive today is excluded.
			Date currentDate = new Date(System.currentTimeMillis());
			stmt.setLong(index++, customerID); // PLC.CUSTOMER_ID
			// The same price type 10 is bound for the customer link and, at 5, for the list
			// itself.
			stmt.setInt(index++, 10); // PLC.PRICETYPE
			stmt.setDate(index++, currentDate); //PLC.DATEACTIVE
			stmt.setDate(index++, currentDate); //PLC.DATEINACTIVE
			stmt.setInt(index++, 10); // GPL.PRICETYPE	
			stmt.setLong(index++, customerID); // CSC.CUSTOMER_ID
			
			rs = stmt.executeQuery();
			al = new ArrayList<SpecialCharge>(rs.getFetchSize());
			while (rs.next()) {
				SpecialCharge specialCharge = new SpecialCharge(rs.getLong(1));
				loadInfo(specialCharge);
				// The price row's price and percentage overwrite both the old and new values set
				// by loadInfo, so the returned charge carries the price list values rather than
				// those of the SPECIALCHARGE row.
				double amount = rs.getDouble(2);				
				specialCharge.setOldAmount(amount);
				specialCharge.setNewAmount(amount);
				double percentage = rs.getDouble(3);			
				specialCharge.setOldPercentage(percentage);
				specialCharge.setNewPercentage(percentage);
				al.add(specialCharge);
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	public SpecialCharge getSpecialChargeByCode(String scCode) throws ServerArchipelException {
		// Loads the first charge whose CODE matches; returns null when none matches or when an
		// error occurred.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SpecialCharge sc = null;
		try {
			String sqlStatement = "select SC.SPECIALCHARGE_ID from SPECIALCHARGE SC where SC.CODE = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, scCode);
			rs = stmt.executeQuery();
			if (rs.next()) {
				sc = new SpecialCharge(rs.getLong(1));
				loadInfo(sc);
			}
			
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return sc;
	}
	 
	/**
	 * The left outer join to TAXGROUP keeps a tax row whose tax group is missing, with null code
	 * and description; only countries with DEFINETAX = 'Y' are included. Callers append an
	 * optional country filter and ORDER_BY_SpecialChargeTAX.
	 */
	private static final String LOAD_SpecialChargeTAX = "select SPECIALCHARGE_ID, SPECIALCHARGETAX.COUNTRY_ID, COUNTRY.CODE, SPECIALCHARGETAX.TAXGROUP_ID, TAXGROUP.CODE," + 
        "         TAXGROUP.DESCRIPTION, SPECIALCHARGETAX.SYSTEMUSER_ID, SPECIALCHARGETAX.TIMESTAMP" +
        "     from SPECIALCHARGETAX left outer join TAXGROUP on (SPECIALCHARGETAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID), COUNTRY" +
        "     where SPECIALCHARGE_ID = ? and " +
        "          SPECIALCHARGETAX.COUNTRY_ID = COUNTRY.COUNTRY_ID and " +
        "          COUNTRY.DEFINETAX = 'Y' ";

	/**
	 * Ordering by country code decides which row loadAllSpecialChargeTax keeps when several
	 * remain.
	 */
	private static final String ORDER_BY_SpecialChargeTAX = " order by COUNTRY.CODE ";

	/**
	 * Placeholder order matches createOrStoreSpecialChargeTax: charge, country, tax group, user,
	 * timestamp.
	 */
	private static final String ADD_SpecialChargeTAX = "insert into SPECIALCHARGETAX(SPECIALCHARGE_ID, COUNTRY_ID, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";

	/**
	 * The key columns are set again to the same values bound in the WHERE: placeholders 1 and 2
	 * equal 6 and 7.
	 */
	private static final String MODIFY_SpecialChargeTAX = "update SPECIALCHARGETAX set SPECIALCHARGE_ID = ?, COUNTRY_ID = ?, TAXGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SPECIALCHARGE_ID = ? and COUNTRY_ID = ?";

	/**
	 * Bound with the charge and the tax group's country in actionsBeforeRemovePO.
	 */
	private static final String REMOVE_SpecialChargeTAX = "delete from SPECIALCHARGETAX where SPECIALCHARGE_ID = ? and COUNTRY_ID = ? ";
	
	/**
	 * Used by loadDetails through pdInvoiceLineType with the charge ID.
	 */
	public static final String LOAD_INVOICELINETYPECHARGE = "select SPECIALCHARGE_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP from INVOICELINETYPECHARGE where SPECIALCHARGE_ID = ? ";
    
	/**
	 * Used with REMOVE_INVOICELINETYPECHARGE by updateRelatedChildren to bring the links in line
	 * with the object's list.
	 */
	public static final String ADD_INVOICELINETYPECHARGE = "insert into INVOICELINETYPECHARGE(SPECIALCHARGE_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
    
	public static final String REMOVE_INVOICELINETYPECHARGE = "delete from INVOICELINETYPECHARGE where SPECIALCHARGE_ID = ? and INVOICELINETYPE_ID = ? ";
    
	/**
	 * Counts invoice line type links of a given line type held by special charges other than the
	 * given one: the first placeholder is the type, the second the charge ID to exclude.
	 */
	public static final String CHECKDUPLICATE_SC_INVOICELINETYPECHARGE = 
		"select count(*) " +
		" from InvoiceLineTypecharge iltc, Invoicelinetype ilt " +
		" where iltc.invoicelinetype_id=ilt.invoicelinetype_id " +
		" and ilt.type=? and iltc.specialcharge_id<>? ";
	
	/**
	 * Placeholder order matches createOrStorePlantSpecialCharge: charge, plant, flag, user,
	 * timestamp.
	 */
	private static final String ADD_PlantSpecialCharge = "insert into PLANTSPECIALCHARGE (SPECIALCHARGE_ID, PLANT_ID, AUTOADDTONEWCUSTOMER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";

	/**
	 * As with the tax update, placeholders 1 and 2 repeat the key bound at 6 and 7.
	 */
	private static final String MODIFY_PlantSpecialCharge = "update PLANTSPECIALCHARGE set SPECIALCHARGE_ID = ?, PLANT_ID = ?, AUTOADDTONEWCUSTOMER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SPECIALCHARGE_ID = ? and PLANT_ID = ?";

	/**
	 * Bound with the charge and the current plant in actionsBeforeRemovePO.
	 */
	private static final String REMOVE_PlantSpecialCharge = "delete from PLANTSPECIALCHARGE where SPECIALCHARGE_ID = ? and PLANT_ID = ? ";

}
