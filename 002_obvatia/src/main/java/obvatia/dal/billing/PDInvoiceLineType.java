/*
 * Reads and writes invoice line types and their related rows (tax group per country, non-fixed
 * special charges, subtypes, turnover groups and customer tax/turnover definitions) through plain
 * JDBC on the connection returned by Transaction.getConnection. The constructor fills the
 * inherited SQL strings. loadInfo, readDataIntoObject and createOrStore bind and read columns in
 * exactly the order those strings list them. initialize must run before any description is loaded
 * or stored, because it binds the two description helpers to their tables. Most read paths treat
 * type 11 specially when the EASYCARE module is present, replacing stored descriptions with a
 * resource bundle text. Failures go to ExceptionHandlerServer; if that call returns, a method
 * falls back to a default or to the partly built result.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerInvLineTypeTaxTurnoverDef;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SalesJournalGroup;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInvLineTypeTaxDef;
import obvatia.bl.customer.CustomerInvLineTypeTogDef;
import obvatia.bl.customer.Language;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomerInvLineTypeTaxDef;
import obvatia.dal.customer.IPDCustomerInvLineTypeTogDef;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLineType extends PersistenceDelegate<InvoiceLineType>
		implements IPDInvoiceLineType {
    
    /**
     * Handles the language descriptions of invoice line types; initialize binds it to
     * INVOICELINETYPE_DESC.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;
    /**
     * Handles the language descriptions of invoice line subtypes; initialize binds it to
     * INVOICELINESUBTYPE_DESC. getDescriptionForInvoiceLineSubtypeBasedOnTypes reads through it.
     */
    private final DescriptionObjectPDHelper pdDescObjectForSubType;
    /**
     * Reads the special charge columns of each row in getInvLineTypeSpecialCharges and returns the
     * index of the next column.
     */
    private IPDSpecialCharge pdSpecialCharge;
    /**
     * Resolves the taxable country that narrows the tax queries in getCollection and
     * loadAllInvoiceLineTypeTax.
     */
    private IPDCountry pdCountry;
    /**
     * Maps the session's business unit to its country in getCountryIDFromSession.
     */
    private IPDBusinessUnit pdBusinessUnit;

    /**
     * Tax rows of one line type, limited to countries flagged DEFINETAX='Y'. The left outer join
     * keeps a row whose tax group is missing, with null code and description. The text ends in a
     * condition with trailing spaces, so callers can append an extra AND clause and then
     * ORDER_BY_InvoiceLineTypeTAX. Columns 4 to 6 are the tax group id, code and description.
     */
    private static final String LOAD_InvoiceLineTypeTAX =
	"select INVOICELINETYPE_ID, " +
	"INVOICELINETYPETAX.COUNTRY_ID, COUNTRY.CODE, " +
	"        INVOICELINETYPETAX.TAXGROUP_ID, TAXGROUP.CODE, TAXGROUP.DESCRIPTION, " +
	"INVOICELINETYPETAX.SYSTEMUSER_ID, INVOICELINETYPETAX.TIMESTAMP " +
	"from INVOICELINETYPETAX left outer join TAXGROUP on (" +
	"INVOICELINETYPETAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID), " +
	"COUNTRY " +
	"where INVOICELINETYPE_ID = ? " +
	"and INVOICELINETYPETAX.COUNTRY_ID = COUNTRY.COUNTRY_ID " +
	"and COUNTRY.DEFINETAX='Y'  ";
    /**
     * Appended last, after any country filter, because ORDER BY must follow all WHERE conditions.
     */
    private static final String ORDER_BY_InvoiceLineTypeTAX =
	"order by COUNTRY.CODE ";
    /**
     * Parameter order is line type, country, tax group, user, timestamp. createOrStoreTax binds
     * the two keys first on this path.
     */
    private static final String ADD_InvoiceLineTypeTAX =
	"insert into INVOICELINETYPETAX(INVOICELINETYPE_ID, COUNTRY_ID, " +
	"TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
    /**
     * The key columns come last here, so createOrStoreTax binds tax group, user and timestamp
     * first and the two keys afterwards.
     */
    private static final String MODIFY_InvoiceLineTypeTAX =
	"update INVOICELINETYPETAX set TAXGROUP_ID = ?, SYSTEMUSER_ID = ?, " +
	"TIMESTAMP = ? where INVOICELINETYPE_ID = ? and COUNTRY_ID = ?";

    /**
     * Link rows between a line type and its special charges, restricted to charges whose
     * FIXEDAMOUNT is 'N'.
     */
    public static final String LOAD_SPECIALCHARGEINVOICE =
	"select INVOICELINETYPECHARGE.INVOICELINETYPE_ID, " +
	"INVOICELINETYPECHARGE.SPECIALCHARGE_ID, " +
	"        INVOICELINETYPECHARGE.SYSTEMUSER_ID, INVOICELINETYPECHARGE.TIMESTAMP " +
	"from INVOICELINETYPECHARGE, SPECIALCHARGE " +
	"where INVOICELINETYPECHARGE.INVOICELINETYPE_ID = ? " +
	"    and INVOICELINETYPECHARGE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID " +
	"    and SPECIALCHARGE.FIXEDAMOUNT = 'N' ";
    public static final String ADD_SPECIALCHARGEINVOICE =
	"insert into INVOICELINETYPECHARGE(INVOICELINETYPE_ID, " +
	"SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
    public static final String REMOVE_SPECIALCHARGEINVOICE =
	"delete from INVOICELINETYPECHARGE where INVOICELINETYPE_ID = ? " +
	"and SPECIALCHARGE_ID = ?";
    
    IPDCustomerInvLineTypeTaxDef pdCustomerInvLineTypeTaxDef;
    IPDCustomerInvLineTypeTogDef pdCustomerInvLineTypeTogDef;

    /**
     * Receives two separate helper instances because each is later bound to a different
     * description table. The SQL built here puts invoicelinetype_id first in CREATE and LOAD and
     * last in STORE's WHERE. createOrStore and loadInfo rely on that placement.
     */
    @Autowired
	public PDInvoiceLineType( DescriptionObjectPDHelper pdDescriptionObject, DescriptionObjectPDHelper pdDescObjectForSubType) {
		super();
		this.pdDescriptionObject = pdDescriptionObject;
		this.pdDescObjectForSubType = pdDescObjectForSubType;
		
		// After the id, the column order is exactly the order in which readDataIntoObject reads:
		// twelve columns from includeinminimumcalc to includepocheck.
		TABLE_FIELDS =
		    "invoicelinetype_id, includeinminimumcalc, factorydescription, " +
		    "type, turnovergroup_id, taxtype , defineturnovergroup, " +
		    "definespecialcharge, systemuser_id, timestamp, eannumber, " +
		    "supressprinting, includepocheck";

		// Thirteen placeholders: the new id plus the twelve value columns, in TABLE_FIELDS order.
		CREATE =
		    "insert into INVOICELINETYPE (invoicelinetype_id," +
		    " includeinminimumcalc, factorydescription, type, " +
		    "turnovergroup_id, taxtype , defineturnovergroup, " +
		    "definespecialcharge, systemuser_id, timestamp, eannumber, " +
		    "supressprinting, includepocheck) values " +
		    "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

		// Twelve value placeholders, then the id in the WHERE clause. createOrStore binds the id
		// last when storing.
		STORE =
		    "update INVOICELINETYPE set " +
		    "includeinminimumcalc = ?, factorydescription = ?, " +
		    "type = ?, turnovergroup_id = ?,  " +
		    "taxtype = ?, defineturnovergroup = ?, " +
		    "definespecialcharge = ?, systemuser_id = ?, " +
		    "timestamp = ?, eannumber = ?,  supressprinting = ?, " +
		    "includepocheck = ?  where invoicelinetype_id = ?";

		// Column 1 of the result is the id, so loadInfo starts reading the other fields at index
		// 2.
		LOAD = new StringBuilder("select ").append(TABLE_FIELDS).append(
		"  from INVOICELINETYPE where invoicelinetype_id = ? ").toString();

		REMOVE = "delete from INVOICELINETYPE where invoicelinetype_id = ?";
	}

	/**
	 * Runs once after injection and before the helpers are used. Without it, loading or storing
	 * descriptions has no table to work on.
	 */
	@PostConstruct
	public void initialize() {		
		pdDescriptionObject.initialize("INVOICELINETYPE_DESC");
		pdDescObjectForSubType.initialize("INVOICELINESUBTYPE_DESC");
	}
    
    /**
     * Returns the country of the session's current business unit, or -1 when there is no session
     * or no current business unit. It feeds the US-style taxable country lookup.
     */
    public long getCountryIDFromSession() throws ServerArchipelException {
	if (getSession() != null && getSession().getCurrentBusinessUnit() != null) {
	    return pdBusinessUnit.getCountryIDFromBU(getSession().getCurrentBusinessUnit().getID());
	}
	return -1L;
    }
    
    /**
     * Any exception from the module lookup counts as "module absent". A read then keeps the stored
     * descriptions instead of failing.
     */
    private boolean hasEasyCare() {
	try {
	    return AppServer.getInstance().hasModule("EASYCARE");	    
	} catch(Exception e) {
	    return false;
	}
    }

	/**
	 * Combines two queries with UNION. The first gives each line type that has a tax row for a
	 * taxable country, together with that tax group. The second gives every other line type, with
	 * nulls in the tax columns. When a taxable country is resolved, both halves are limited to it,
	 * so each line type normally appears once.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		// Under US tax definition the taxable country depends on the session's business unit
		// country; otherwise a general taxable country is used. A null country drops the country
		// filter entirely.
		boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());
		Country country = isTaxDefinitionUS ? pdCountry.getTaxableCountry(getCountryIDFromSession(), false) : pdCountry.getTaxableCountry();
		try {			
			// The WHERE conditions on t and x discard line types that have no matching tax row,
			// despite the outer joins. That is why the second statement adds those line types
			// back. The country id is concatenated as a number, not bound.
			String sqlStatement1 = new StringBuilder
			("SELECT i.INVOICELINETYPE_ID, i.INCLUDEINMINIMUMCALC, i.FACTORYDESCRIPTION, i.TYPE, ")
			.append("\ti.TURNOVERGROUP_ID, i.TAXTYPE, i.DEFINETURNOVERGROUP, i.DEFINESPECIALCHARGE, ")
			.append("\ti.SYSTEMUSER_ID, i.TIMESTAMP,  ")
			.append("\tt.TAXGROUP_ID, x.CODE, x.DESCRIPTION, i.EANNUMBER, i.SUPRESSPRINTING, i.INCLUDEPOCHECK ")
			.append("  FROM invoicelinetype i left outer join (invoicelinetypetax t  ")
			.append("\t\t\t\t\t\t\t\t\t\t\t\tleft outer join taxgroup x on (t.taxgroup_id=x.taxgroup_id))  ")
			.append("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ton (i.invoicelinetype_id=t.invoicelinetype_id), country c ")
			.append(" WHERE c.country_id=t.country_id ")
			.append(" AND c.country_id=x.country_id ")
			.append(country != null ? " AND C.COUNTRY_ID = " +country.getID() : "")
			.append(" AND c.definetax='Y' ").toString();			
			
			// The subquery's i refers to the outer invoicelinetype row, which makes this a per-row
			// check: "no taxable tax row exists". The three null columns line up with TAXGROUP_ID,
			// CODE and DESCRIPTION so both halves have sixteen columns.
			String sqlStatement2 = new StringBuilder("SELECT i.INVOICELINETYPE_ID, i.INCLUDEINMINIMUMCALC, i.FACTORYDESCRIPTION, i.TYPE, i.TURNOVERGROUP_ID, i.TAXTYPE, i.DEFINETURNOVERGROUP, i.DEFINESPECIALCHARGE, i.SYSTEMUSER_ID, i.TIMESTAMP, null, null, null, i.EANNUMBER, i.SUPRESSPRINTING, i.INCLUDEPOCHECK ")
			.append(" FROM invoicelinetype i ")
			.append("WHERE i.invoicelinetype_id NOT IN (SELECT i.invoicelinetype_id ")
			.append(" FROM invoicelinetypetax t left outer join taxgroup x on (t.taxgroup_id=x.taxgroup_id), country c  ")
			.append("WHERE i.invoicelinetype_id=t.invoicelinetype_id AND        c.country_id=t.country_id AND c.country_id=x.country_id AND c.definetax='Y' ")
			.append(country != null ? " AND C.COUNTRY_ID = " +country.getID() : "")
			.toString();
			// Closes the NOT IN parenthesis. The optional country filter was appended before it,
			// so the filter applies inside the subquery.
			sqlStatement2 = sqlStatement2.concat(" )");
			
			String sqlStatement = new StringBuilder(sqlStatement1+" "+"UNION").append(" ").append(sqlStatement2).toString();

			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();

			// getFetchSize is the driver's fetch hint, not the row count, so it only sizes the
			// list initially.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {

				long id = rs.getLong(1);

				InvoiceLineType invoicelinetype = new InvoiceLineType(id);
				invoicelinetype.setIncludeInMinimumCalc("Y".equals(rs.getString(2)));
	                        invoicelinetype.setType(rs.getInt(4));
	                        // For type 11 with EASYCARE installed, the factory description comes
	                        // from the InvoiceLineType_Res bundle key invoiceLineTypeEasyCare
	                        // instead of column 3.
	                        if(invoicelinetype.getType() == 11 && hasEasyCare()) {
	                            invoicelinetype.setFactoryDescription(getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare"));
	                        } else {
	                            invoicelinetype.setFactoryDescription(rs.getString(3));
	                        }

				// getLong returns 0 for SQL NULL, so wasNull is the only way to tell "no turnover
				// group" from id 0. A present group is fully loaded with genericLoadInfo, which
				// costs one query per row.
				long idTurnoverGroup = rs.getLong(5);
				if (rs.wasNull()) {
					invoicelinetype.setTurnoverGroup(null);
				} else {
					invoicelinetype.setTurnoverGroup(new TurnoverGroup(idTurnoverGroup));
					genericLoadInfo(invoicelinetype.getTurnoverGroup());
				}

				invoicelinetype.setTaxType(rs.getInt(6));
				invoicelinetype.setDefineTurnoverGroup("Y".equals(rs.getString(7)));
				invoicelinetype.setDefineSpecialCharge("Y".equals(rs.getString(8)));
				invoicelinetype.setSystemUserID(rs.getLong(9));
				invoicelinetype.setTimestamp(rs.getTimestamp(10));
				// A TaxGroup is always attached. For rows from the second half of the UNION,
				// column 11 is null and reads as 0, so the object has id 0 with null code and
				// description.
				TaxGroup tg = new TaxGroup(rs.getLong(11));
				tg.setCode(rs.getString(12));
				tg.setDescription(rs.getString(13));
				invoicelinetype.setTaxGroup(tg);
				invoicelinetype.setEANNumber(rs.getLong(14));
				invoicelinetype.setSuppressPrinting(rs.getInt(15));
				invoicelinetype.setIncludePOCheck("Y".equals(rs.getString(16)));
                                // For EasyCare rows, one description (code 'X', current session
                                // language, bundle text) replaces the whole description list.
                                // Other rows load their stored descriptions, one extra query per
                                // line type.
                                if(invoicelinetype.getType() == 11 && hasEasyCare()) {
                                    DescriptionObject desc = new DescriptionObject('X',
                                        new Language(getSession().getCurrentLanguage().getID()), 
                                        getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare"));
                                    
                                    ArrayList descriptions = new ArrayList();
                                    descriptions.add(desc);
                                    invoicelinetype.setAllDescriptions(descriptions);                            
                                } else {
                                    invoicelinetype.setAllDescriptions(pdDescriptionObject.loadDescriptions(invoicelinetype.getID()));
                                }
				al.add(invoicelinetype);

			}

                        return al;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after an exception. al is then null if the failure
		// came before the query ran, or holds the rows read so far.
		return al;
	}

        /**
         * -1 means "no contract purchase order", which skips the exclusion subquery.
         */
        @Override                
	public ArrayList getAllInvoiceLineTypeChild(SelectionCriteria sc) throws ServerArchipelException {
            return getAllInvoiceLineTypeChild(sc, -1);
        }

        @Override
	public ArrayList getAllInvoiceLineTypeChild(SelectionCriteria sc, long contractPurchaseOrderID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
            // "0=0" lets every optional condition be appended with a leading AND.
            String sqlStatement = "SELECT invoicelinetype_id, type, taxtype, factorydescription, systemuser_id, timestamp "
                + "FROM invoicelinetype WHERE 0=0 ";
            if (contractPurchaseOrderID != -1) {
                sqlStatement += " and invoicelinetype_id not in\n" +
                "       (select cpoilt.invoicelinetype_id\n" +
                "          from contractpoinvoicelinetype cpoilt\n" +
                "         where cpoilt.contractpurchaseorder_id = ?)";
            }

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                    sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(
                     sqlWhere).toString());
            }

            stmt = con.prepareStatement(sqlStatement);

            // Placeholders are numbered in SQL text order. The contract order id comes first, so
            // the criteria start binding at 2 when it is present and at 1 when it is absent.
            int index = 1;
            if (contractPurchaseOrderID != -1) {
                stmt.setLong(index++, contractPurchaseOrderID);
            }
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                    long id = rs.getLong(1);

                    InvoiceLineType invoicelinetype = new InvoiceLineType(id);
                    invoicelinetype.setType(rs.getInt(2));
                    invoicelinetype.setTaxType(rs.getInt(3));
                    // Same EasyCare substitution as in getCollection: the factory description and
                    // the single description both come from the bundle text.
                    if(invoicelinetype.getType() == 11 && hasEasyCare()) {
                        invoicelinetype.setFactoryDescription(getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare"));

                        DescriptionObject desc = new DescriptionObject('X',
                            new Language(getSession().getCurrentLanguage().getID()), 
                            getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare"));

                        ArrayList descriptions = new ArrayList();
                        descriptions.add(desc);
                        invoicelinetype.setAllDescriptions(descriptions);                            
                    } else {
                        invoicelinetype.setFactoryDescription(rs.getString(4));
                        invoicelinetype.setAllDescriptions(pdDescriptionObject.loadDescriptions(invoicelinetype.getID()));
                    }
                    invoicelinetype.setSystemUserID(rs.getLong(5));
                    invoicelinetype.setTimestamp(rs.getTimestamp(6));
                    al.add(invoicelinetype);
            }

            return al;

        } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
        /**
         * Lists line types linked to the plant that are not used in any budget definition of the
         * customer overlapping the requested period. Then it applies the selection criteria.
         */
        @Override
	public ArrayList getAllInvoiceLineTypeChildPerPlant(SelectionCriteria sc, long plantId, java.sql.Date customerBudgetDefStartDate, java.sql.Date customerBudgetDefEndDate, long customerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		// A null start or end means "open": it becomes the application's minimum or maximum date,
		// so the overlap test still has two bounds.
		if (customerBudgetDefStartDate == null) {
			customerBudgetDefStartDate = ABSUtil.getABSMinDate();
		}
		if (customerBudgetDefEndDate == null) {
			customerBudgetDefEndDate = ABSUtil.getABSMaxDate();
		}

		try {
            // A budget definition overlaps when it starts or ends inside the range, or when the
            // whole range lies inside it. Example: range days 10–20 and definition days 1–30.
            // Neither definition date falls in the range, but both range dates fall between 1 and
            // 30, so the line type is excluded.
            String sqlStatement = "SELECT ivl.invoicelinetype_id,\n" +
            "  ivl.type,\n" +
            "  ivl.factorydescription,\n" +
            "  ivl.systemuser_id,\n" +
            "  ivl.TIMESTAMP\n" +
            "FROM invoicelinetype ivl\n" +
            "WHERE EXISTS\n" +
            "  (SELECT *\n" +
            "  FROM plantinvoicelinetype pi\n" +
            "  WHERE pi.invoicelinetype_id= ivl.invoicelinetype_id\n" +
            "  AND pi.plant_id            = ?\n" +
            "  )\n" +
            "  and not exists (\n" +
            "  select 1 from customerbudgetinvlinetype cbilt, customerbudgetdefinition cbd\n" +
            "  where cbilt.invoicelinetype_id = ivl.invoicelinetype_id\n" +
            "  and cbd.customerbudgetdefinition_id=cbilt.customerbudgetdefinition_id\n" +
            "  and( ((cbd.startdate between ? and ?)\n" +
            "  or (cbd.enddate between ? and ?))\n" +
            "  or ((? between cbd.startdate and cbd.enddate)\n" +
            "  and (? between cbd.startdate and cbd.enddate)))   and cbd.customer_id = ? )";

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                    sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(
                     sqlWhere).toString());
            }

            stmt = con.prepareStatement(sqlStatement);

            // Binds in placeholder order: plant, three start/end pairs for the three between
            // tests, then customer. After eight binds i is 9, where the criteria variables begin.
            int i = 1;
            stmt.setLong(i++, plantId);
            stmt.setDate(i++, customerBudgetDefStartDate);
            stmt.setDate(i++, customerBudgetDefEndDate);
            stmt.setDate(i++, customerBudgetDefStartDate);
            stmt.setDate(i++, customerBudgetDefEndDate);
            stmt.setDate(i++, customerBudgetDefStartDate);
            stmt.setDate(i++, customerBudgetDefEndDate);
            stmt.setLong(i++, customerID);

            if (sqlWhere != null) {
                doBindVariables(i, stmt, sc);
            }

            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                    long id = rs.getLong(1);

                    InvoiceLineType invoicelinetype = new InvoiceLineType(id);
                    invoicelinetype.setType(rs.getInt(2));
                    if(invoicelinetype.getType() == 11 && hasEasyCare()) {
                        invoicelinetype.setFactoryDescription(getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare"));

                        DescriptionObject desc = new DescriptionObject('X',
                            new Language(getSession().getCurrentLanguage().getID()), 
                            getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare"));

                        ArrayList descriptions = new ArrayList();
                        descriptions.add(desc);
                        invoicelinetype.setAllDescriptions(descriptions);                            
                    } else {
                        invoicelinetype.setFactoryDescription(rs.getString(3));
                        invoicelinetype.setAllDescriptions(pdDescriptionObject.loadDescriptions(invoicelinetype.getID()));
                    }
                    invoicelinetype.setSystemUserID(rs.getLong(4));
                    invoicelinetype.setTimestamp(rs.getTimestamp(5));
                    al.add(invoicelinetype);
            }

            return al;

        } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

    /**
     * Expects stmt to be the LOAD statement. It binds the id to the single placeholder and raises
     * an SQLException carrying NO_DATA_FOUND when the row is missing. Reading starts at column 2
     * because column 1 is the id. Only the result set is closed here; the statement belongs to the
     * caller. A failure while closing is logged, not thrown.
     */
    @Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineType po) throws Exception {

		ResultSet rs = null;
		try {
                        
			InvoiceLineType invoicelinetype = po;
			stmt.setLong(1, invoicelinetype.getID());

			rs = stmt.executeQuery();
			if (!rs.next()) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, po, 2); 
                        
                        // Same EasyCare rule as the list methods, applied after readDataIntoObject
                        // has set the type.
                        if(invoicelinetype.getType() == 11 && hasEasyCare()) {
                            DescriptionObject desc = new DescriptionObject('X',
                                new Language(getSession().getCurrentLanguage().getID()), 
                                getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare"));

                            ArrayList descriptions = new ArrayList();
                            descriptions.add(desc);
                            invoicelinetype.setAllDescriptions(descriptions);                            
                        } else {
                            invoicelinetype.setAllDescriptions(pdDescriptionObject.loadDescriptions(invoicelinetype.getID()));
                        }

		} finally {
                    try{
                        DbUtils.close(rs);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}

		}
	}
	
    /**
     * Completes an already loaded line type: its tax group for the taxable country, its non-fixed
     * special charges, its full turnover group and its subtypes. Each step runs separate queries.
     */
    @Override
	public void loadDetails(InvoiceLineType po) throws ServerArchipelException {
		
		InvoiceLineType inv = po;
		
		loadAllInvoiceLineTypeTax(inv);
		// The id is narrowed to int because getInvLineTypeSpecialCharges takes an int, which it
		// binds as INVOICELINETYPE_ID.
		inv.setSpecialCharges(getInvLineTypeSpecialCharges((int)inv.getID()));	
		if (inv.getTurnoverGroup() != null) {
			genericLoadInfo(inv.getTurnoverGroup());
		}
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("INVOICELINETYPE", 1, Long.valueOf(inv.getID()), 9);
        inv.setSubType(genericGetAll(sc, InvoiceLineSubType.class));
	}

    /**
     * Sets the tax group from the first tax row for the line type, with rows ordered by country
     * code. If no row matches, the object's tax group is left as it was. The country filter is
     * inserted before ORDER BY, using the same country resolution as getCollection.
     */
    private void loadAllInvoiceLineTypeTax(InvoiceLineType invoiceLineType) throws ServerArchipelException {
	Connection con = Transaction.getConnection();
	PreparedStatement stmtLoadAll = null;
	ResultSet rs = null;

	boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());
	Country country = isTaxDefinitionUS ? pdCountry.getTaxableCountry(getCountryIDFromSession(), false) : pdCountry.getTaxableCountry();

	try {
	    stmtLoadAll = con.prepareStatement(
		(country != null ?
		new StringBuilder(LOAD_InvoiceLineTypeTAX).append(" AND COUNTRY.COUNTRY_ID = ").append(String.valueOf(country.getID())).append(ORDER_BY_InvoiceLineTypeTAX).toString() :
		new StringBuilder(LOAD_InvoiceLineTypeTAX).append(ORDER_BY_InvoiceLineTypeTAX).toString())
	    );
	    stmtLoadAll.setLong(1, invoiceLineType.getID());

	    rs = stmtLoadAll.executeQuery();
	    if (rs.next()) {
		TaxGroup tg = new TaxGroup(rs.getLong(4));
		tg.setCode(rs.getString(5));
		tg.setDescription(rs.getString(6));
		invoiceLineType.setTaxGroup(tg);
	    }

	} catch(SQLException sqle) {
	    ExceptionHandlerServer.handle(sqle);
	} finally {
	    try {
		if (rs != null)  rs.close();
		if (stmtLoadAll != null)     stmtLoadAll.close();
	    } catch(SQLException sqle) {
		ExceptionHandlerServer.handle(sqle);
	    }
	}
    }

    /**
     * Reads the twelve TABLE_FIELDS columns that follow the id, starting at idx. It returns the
     * index just after them so callers can keep reading, for example idx 2 returns 14. The
     * turnover group is set only by id, not loaded.
     */
    @Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineType po, int idx) throws SQLException {

		InvoiceLineType invoicelinetype = po;
		invoicelinetype.setIncludeInMinimumCalc("Y".equals(rs.getString(idx++)));
		invoicelinetype.setFactoryDescription(rs.getString(idx++));
		invoicelinetype.setType(rs.getInt(idx++));
                // Must come after the type is read, since the override depends on it. It replaces
                // the factory description read two columns earlier.
                if(invoicelinetype.getType() == 11 && hasEasyCare()) {
                    invoicelinetype.setFactoryDescription(getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare"));
                }

		long idTurnoverGroup = rs.getLong(idx++);
		if (rs.wasNull()) {
			invoicelinetype.setTurnoverGroup(null);
		} else {
			invoicelinetype.setTurnoverGroup(new TurnoverGroup(idTurnoverGroup));
		}

		invoicelinetype.setTaxType(rs.getInt(idx++));
		invoicelinetype.setDefineTurnoverGroup("Y".equals(rs.getString(idx++)));
		invoicelinetype.setDefineSpecialCharge("Y".equals(rs.getString(idx++)));
		invoicelinetype.setSystemUserID(rs.getLong(idx++));
		invoicelinetype.setTimestamp(rs.getTimestamp(idx++));
		invoicelinetype.setEANNumber(rs.getLong(idx++));
		invoicelinetype.setSuppressPrinting(rs.getInt(idx++));
		invoicelinetype.setIncludePOCheck("Y".equals(rs.getString(idx++)));
		return idx;
	}

	/**
	 * Binds CREATE or STORE. On create, it takes the next table id, binds it first and sets it on
	 * the object. On store, the object's id is bound last for the WHERE. Booleans become 'Y'/'N',
	 * and a missing turnover group becomes a NUMERIC NULL. The timestamp is always the current
	 * time, not the object's.
	 */
	public long createOrStore(java.sql.PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {

		long id = 0L;
		int index = 1;
		InvoiceLineType invoicelinetype = (InvoiceLineType) po;

		if (createOperation) {
            id = getTableNextID(Transaction.getConnection(), "INVOICELINETYPE");
			stmt.setLong(index++, id);
			po.setID(id);
		}
		stmt.setString(index++, invoicelinetype.isIncludeInMinimumCalc() ? "Y" : "N");
		stmt.setString(index++, invoicelinetype.getFactoryDescription());
		stmt.setInt(index++, invoicelinetype.getType());
		if (invoicelinetype.getTurnoverGroup() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, invoicelinetype.getTurnoverGroup().getID());
		}
		stmt.setInt(index++, invoicelinetype.getTaxType());
		stmt.setString(index++, invoicelinetype.isDefineTurnoverGroup() ? "Y" : "N");
		stmt.setString(index++, invoicelinetype.isDefineSpecialCharge() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, invoicelinetype.getEANNumber());
		stmt.setInt(index++, invoicelinetype.getSuppressPrinting());
		stmt.setString(index++, invoicelinetype.isIncludePOCheck() ? "Y" : "N");

		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();

		// when storing and no rows modified
		if (!createOperation && rows == 0) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		// Reading the id back from the object covers the store case, where the local id was never
		// assigned.
		id = invoicelinetype.getID();
		// Descriptions are written after the main row so they use the final id.
		pdDescriptionObject.storeDescriptions(id, sysUserID, invoicelinetype.getAllDescriptions());

		return id;
	}
    
    @Override
    public long create( PreparedStatement stmt, InvoiceLineType po, long sysUserID ) throws Exception {
	return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store( PreparedStatement stmt, InvoiceLineType po, long sysUserID ) throws Exception {
	createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * The tax link row is written only after the main row exists, because it needs the line type
     * id.
     */
    @Override
	protected void actionsAfterCreatePO(InvoiceLineType obj) throws ServerArchipelException {
		InvoiceLineType inv = obj;
		createOrStoreTax(inv);
	}
	
    @Override
    protected void actionsAfterStorePO(InvoiceLineType obj) throws ServerArchipelException {
		InvoiceLineType inv = obj;
		createOrStoreTax(inv);
    }

    /**
     * Does nothing without a tax group. Otherwise it first tries an insert. If that ends in
     * UniqueConstrainedException, a row for this line type and country is taken to exist, and the
     * update runs instead. Any other failure is only logged, so the surrounding create or store
     * still succeeds.
     */
    private void createOrStoreTax(PersistentObject obj) throws ServerArchipelException {
		InvoiceLineType type = (InvoiceLineType)obj;
		if (type.getTaxGroup() == null) {
			return;
		}

		try {
			createOrStoreTax(obj, true);
		} catch (UniqueConstrainedException uce) {
			createOrStoreTax(obj, false);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
	}

	/**
	 * Inserts or updates the tax row keyed by line type and the tax group's country, so the tax
	 * group must carry a country. The shared values sit between the keys in ADD and after nothing
	 * in MODIFY, so the keys are bound first on create and last on update.
	 */
	private void createOrStoreTax(PersistentObject obj, boolean createOperation) throws ServerArchipelException {
        
		InvoiceLineType type = (InvoiceLineType)obj;
		
		PreparedStatement stmt = null;
		String sql = "";
		long sysUserID = 0L;

		try {
			sysUserID = getSysUserID();


			Connection con = Transaction.getConnection();
			if (createOperation) {
				sql = ADD_InvoiceLineTypeTAX;
			} else {
				sql = MODIFY_InvoiceLineTypeTAX;
			}

			stmt = con.prepareStatement(sql);

			int index = 1;

			if (createOperation) {
				stmt.setLong(index++, type.getID());
				stmt.setLong(index++, type.getTaxGroup().getCountry().getID());
			}
			stmt.setLong(index++, type.getTaxGroup().getID());
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

			if (!createOperation) {
				stmt.setLong(index++, type.getID());
				stmt.setLong(index++, type.getTaxGroup().getCountry().getID());
			}

			stmt.execute();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "system", " ", true, false);
		} finally {
			DbUtils.close(stmt);
		}

	}

        /**
         * Defaults to loading the full object, details included.
         */
        @Override
	public InvoiceLineType getInvoiceLineTypeForType(int type) throws ServerArchipelException {
            return getInvoiceLineTypeForType(type, true);
        }

    /**
     * Returns the first line type with the given type, or null when none exists. With
     * loadAllObject, the select also includes a description subselect whose language placeholder
     * comes before TYPE, so the language is bound first. The object is then filled and completed
     * with loadDetails. Otherwise only the id is set.
     */
    @Override
	public InvoiceLineType getInvoiceLineTypeForType(int type, boolean loadAllObject) throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = new StringBuilder(
			"SELECT ")
			.append(loadAllObject ? new StringBuilder(String.valueOf(getTableFields())).append(", ").append(PersistenceDelegate.getCFsDescriptionSubSelect("INVOICELINETYPE.INVOICELINETYPE_ID", "INVOICELINETYPE", "?")).toString() : " INVOICELINETYPE_ID ")
			.append("\tFROM INVOICELINETYPE ")
			.append(" WHERE TYPE = ? ").toString();

			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int indx = 1;

			if (loadAllObject) {
				stmt.setLong(indx++, getSession().getCurrentLanguage().getID());
			}

			stmt.setInt(indx++, type);

			rs = stmt.executeQuery();

			if (!rs.next()) return null;

			InvoiceLineType invoiceLineType = new InvoiceLineType(rs.getLong(1));
                        
                        if (loadAllObject) {
				// readDataIntoObject returns the index of the column after the table fields, which
				// is the description subselect's column.
				int idx = readDataIntoObject(rs, invoiceLineType, 2);
                                
                                invoiceLineType.addDescription(new DescriptionObject('U', 
                                    getSession().getCurrentLanguage(), rs.getString(idx++)));
                                loadDetails(invoiceLineType);
                        }

			return invoiceLineType;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Returns the turnover group of the first line type with the given type, or null when no row
	 * matches, including when that line type has no turnover group, because of the inner join. The
	 * sales journal group is set only by id.
	 */
	@Override
	public TurnoverGroup getTurnoverGroupOfInvoiceLineType(int type) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = con.prepareStatement("SELECT T.TURNOVERGROUP_ID, T.SALESJOURNALGROUP_ID, T.CODE, T.LEGACYCODE, "+ 
										" T.ACTIVE, T.SYSTEMUSER_ID, T.TIMESTAMP FROM INVOICELINETYPE I, TURNOVERGROUP T WHERE "+
										"I.TYPE = ? AND I.TURNOVERGROUP_ID = T.TURNOVERGROUP_ID");
			stmt.setInt(1, type);
			rs = stmt.executeQuery();
			if (!rs.next()) return null;
			
			TurnoverGroup tg = new TurnoverGroup(rs.getLong(1));
			tg.setSalesJournalGroup(new SalesJournalGroup(rs.getLong(2)));
			tg.setCode(rs.getString(3));
			tg.setLegacyCode(rs.getString(4));
			tg.setActive(rs.getString(5).equals("Y") );
			tg.setSystemUserID(rs.getLong(6));
			tg.setTimestamp(rs.getTimestamp(7));
			
			return tg;
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

        /**
         * The int argument is bound to INVOICELINETYPE_ID, and loadDetails passes the line type id
         * here. Bind order is language, current plant for the outer join, then line type.
         * pdSpecialCharge reads from column 2 and returns the index of the description column.
         * With no rows the result is an empty list, not null.
         */
        @Override
	public ArrayList getInvLineTypeSpecialCharges(int type) throws ServerArchipelException {
	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList all = new ArrayList(); 
		
		try {
			stmt = con.prepareStatement("select " + getGenericTableFields(SpecialCharge.class) + ", " +
					PersistenceDelegate.getCFsDescriptionSubSelect("SPECIALCHARGE.SPECIALCHARGE_ID", "SPECIALCHARGE", "?") +
					"  from INVOICELINETYPECHARGE, SPECIALCHARGE "+
					"  left outer join PLANTSPECIALCHARGE on SPECIALCHARGE.SPECIALCHARGE_id = PLANTSPECIALCHARGE.SPECIALCHARGE_id and PLANTSPECIALCHARGE.PLANT_ID = ? "+
					" where INVOICELINETYPECHARGE.INVOICELINETYPE_ID = ? "+
					"   and INVOICELINETYPECHARGE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID "+
					"   and SPECIALCHARGE.FIXEDAMOUNT = 'N'"); 
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setInt(3, type);

			rs = stmt.executeQuery();
			
			while (rs.next()) {
				int idx = 1;
				SpecialCharge sp = new SpecialCharge(rs.getLong(idx++));
				idx = pdSpecialCharge.readDataIntoObject(rs, sp, idx);
				
				sp.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
				
				all.add(sp);
			}
			
			return all;
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return all;
	}
        
        /**
         * Maps only three property names, matched case-sensitively, to their columns. Any other
         * name, including a different capitalization, throws IllegalArgumentException.
         */
        @Override
    public String getDBColumnByProperty(String property) {
        if(property.equals("defineSpecialCharge"))
            return "DEFINESPECIALCHARGE";
        if(property.equals("type"))
            return "TYPE";
        if(property.equals("includePoCheck"))
            return "INCLUDEPOCHECK";
        throw new IllegalArgumentException("Wrong property : " + property);
    }
	
	/**
	 * Counts turnover group definitions of the invoice line type whose tax group differs
	 * from the given one and that have no customer tax definition for the same line type.
	 */
        @Override
	public long getNoOfCustGDefTaxChangedForInvoiceLineType(long invLineTypeID, long newTaxID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// count(a.customer_id) counts definition rows, not distinct customers, so a customer
			// with two matching turnover definitions adds 2.
			String sqlStatement = "select count(a.customer_id) from customerinvlinetypetogdef a, turnovergroup tg where "+
									"a.invoicelinetype_id = ? "+
									"      and a.turnovergroup_id = tg.turnovergroup_id "+
									"      and tg.taxgroup_id <> ? "+
									"      and not exists (select * from customerinvlinetypetaxdef b "+
									"          where b.customer_id = a.customer_id and b.invoicelinetype_id = a.invoicelinetype_id) "; 
			stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invLineTypeID);
            stmt.setLong(2, newTaxID);
			
			rs = stmt.executeQuery();
			// An aggregate query returns one row even when nothing matches, so the count is
			// normally read from the result.
			if (!rs.next()) return 0;
			
			long cnt = rs.getLong(1);
			
			return cnt;
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	
        @Override
	public ArrayList getCustomerInvLineTypeTaxTurnoverDef(long customerID, long invoiceLineTypeID) throws ServerArchipelException {	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = null;
		
		try {
			// The language id is concatenated into the description subselect. Only the customer id
			// and the optional line type id are bound, in that order.
			String sqlStatement = "select a.invoicelinetype_id,a.type, " +
			getCFsDescriptionSubSelect("a.invoicelinetype_id", "invoicelinetype", ""+getSession().getCurrentLanguage().getID()) + 
			",(select c.taxgroup_id from invoicelinetypetax b, taxgroup c, customer d " +
			"where b.invoicelinetype_id = a.invoicelinetype_id and b.taxgroup_id = c.taxgroup_id and " +
			"c.country_id = d.country_id and d.customer_id = ?) " +
			" from invoicelinetype a "+
			"where ((a.type <> 15 and a.type <> 18) or a.defineturnovergroup = 'Y') ";
			if (invoiceLineTypeID > 0) {
				sqlStatement += " and a.invoicelinetype_id = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			if (invoiceLineTypeID > 0) {
				stmt.setLong(2, invoiceLineTypeID);
			}
			rs = stmt.executeQuery();
			all = new ArrayList();
			
			while (rs.next()) {
				// The definition object reuses the line type id as its own id.
				CustomerInvLineTypeTaxTurnoverDef obj = new CustomerInvLineTypeTaxTurnoverDef(rs.getLong(1));
				obj.setCustomer(new Customer(customerID));
				obj.setInvLineType(new InvoiceLineType(rs.getLong(1)));
				obj.getInvLineType().setType(rs.getInt(2));
				obj.getInvLineType().addDescription(new DescriptionObject('X',
													getSession().getCurrentLanguage(), rs.getString(3)));
				// No tax group in the customer's country reads as SQL NULL. wasNull then leaves
				// the tax group unset rather than creating id 0.
				long taxGroupId = rs.getLong(4);
				if (!rs.wasNull()) {
					obj.getInvLineType().setTaxGroup(new TaxGroup(taxGroupId));
				}
				
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("customer", 1, Long.valueOf(customerID), 9);
				sc.addCondition("invoiceLineType", 1, 
				Long.valueOf(obj.getInvLineType().getID()), 9);				
				
				ArrayList taxes = genericGetAll(sc, CustomerInvLineTypeTaxDef.class);
				
				if ((taxes != null) && (taxes.size() > 0)) {
					// Only the first customer tax definition found is kept.
					obj .setTax((CustomerInvLineTypeTaxDef)taxes.get(0));
				}
				
				SelectionCriteria sc2 = new SelectionCriteria();
				sc2.addCondition("customer", 1, Long.valueOf(customerID), 9);
				sc2.addCondition("invoiceLineType", 1, 
				Long.valueOf(obj.getInvLineType().getID()), 9);				
				
				ArrayList turnovers = genericGetAll(sc2, CustomerInvLineTypeTogDef.class);
				
				obj.setTurnovergroups(turnovers);				
				
				all.add(obj);
			}
						
			return all;
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return all;
	}
	
    @Override
    public Hashtable getDescriptionForInvoiceLineSubtypeBasedOnTypes(int invoicelineType, int invoicelineSubTypeMin, int invoicelineSubTypeMax, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Hashtable hs = new Hashtable();
		
		try {
			new StringBuilder("")
			.append(PersistenceDelegate.getCFsDescriptionSubSelect("i.invoicelinesubtype_id", "invoicelinesubtype", ""+getSession().getCurrentLanguage().getID())).toString();
			
			String sqlStatement = "SELECT I.SUBTYPE, I.INVOICELINESUBTYPE_ID FROM INVOICELINESUBTYPE I, INVOICELINETYPE IL\nWHERE I.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\nAND Il.TYPE = ? \nAND I.SUBTYPE >= ? AND I.SUBTYPE <= ? ";
			
			String sqlWhere = getSQLWhere(sc); 
            if (sqlWhere != null)
                {
            	sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
                }
			sqlStatement = sqlStatement.concat("\nORDER BY I.SUBTYPE ASC");
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setInt(1, invoicelineType);
			stmt.setInt(2, invoicelineSubTypeMin);
			stmt.setInt(3, invoicelineSubTypeMax);
			
			if (sqlWhere != null) {
	            // The three fixed placeholders come first, so criteria variables start at 4.
	            doBindVariables(4, stmt, sc);
            }
			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				InvoiceLineSubType ils = new InvoiceLineSubType(rs.getLong(2));
				ils.setAllDescriptions(pdDescObjectForSubType.loadDescriptions(rs.getLong(2)));
				hs.put(String.valueOf(rs.getInt(1)), ils);
			}
			return hs;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return hs;
    }

	@Override
	public ArrayList getInvoiceLineSubtypePerType(long invLineTypeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList ar = null;
		
		try {
			String sqlStatement = "select ils.invoicelinesubtype_id, ils.subtype, ils.turnovergroup_id \n" +
			"from invoicelinesubtype ils\n" +
			"where ils.invoicelinetype_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invLineTypeID);
			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				InvoiceLineSubType ils = new InvoiceLineSubType(rs.getLong(1));
				ils.setSubtype(rs.getLong(2));
				
				long turnoverGroupID = rs.getLong(3);
				if (turnoverGroupID > 0) {
					ils.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
					genericLoadInfo(ils.getTurnoverGroup());
				}
				
				if (ar == null) {
					ar = new ArrayList();
				}
				ar.add(ils);
			}
			
			return ar;
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ar;
	}

    /**
     * Builds a bare line type and lets loadAllInvoiceLineTypeTax fill its tax group. When no tax
     * row matches, the result is whatever tax group the new object starts with.
     */
    @Override
    public TaxGroup getDefaultMiscTaxGroup(long invLineTypeID) throws ServerArchipelException {
        InvoiceLineType lt = new InvoiceLineType(invLineTypeID);
        loadAllInvoiceLineTypeTax(lt);
        return lt.getTaxGroup();
    }

    @Override
    public String getDescriptionByType(int invoiceLineType, long plantLanguageID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = new StringBuilder(
			"select ").append(PersistenceDelegate.getCFsDescriptionSubSelect("INVOICELINETYPE.INVOICELINETYPE_ID", "INVOICELINETYPE", "?")).append(" FROM INVOICELINETYPE WHERE TYPE = ? ").toString();

			stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantLanguageID);
			stmt.setInt(2, invoiceLineType);

			rs = stmt.executeQuery();
			if (!rs.next()) return "";
			return rs.getString(1);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return "";
    }

    @Override
    public int getTaxType(long invLineTypeID) throws ServerArchipelException {
        // The id is concatenated into the SQL. The single returned value goes through
        // ABSUtil.toInt with 0 as its second argument.
        String sql = "select ilt.taxtype from invoicelinetype ilt where ilt.invoicelinetype_id = " + invLineTypeID;
        return ABSUtil.toInt(selectOneColumnGeneric(sql), 0);
    }
        
    @Override
    public int getTypeForInvoiceLineTypeId(Connection conn, long invoiceLineTypeId) throws ServerArchipelException {
	// Runs on the connection passed in instead of the transaction's connection.
	String sql = "select ilt.type from invoicelinetype ilt where ilt.invoicelinetype_id = " + invoiceLineTypeId;
	return ABSUtil.toInt(selectOneColumnGeneric(conn, sql), 0);
    }

}
