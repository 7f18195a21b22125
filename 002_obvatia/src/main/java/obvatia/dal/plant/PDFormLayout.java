/*
 * Persists form layouts in FORMLAYOUT and keeps their multilingual descriptions through the
 * description helper, which is pointed at FORMLAYOUT_DESC after injection. The constructor fills
 * the inherited CREATE, LOAD, STORE and REMOVE statements, and create, loadInfo and store bind
 * their placeholders in the same column order. After a create or store, the hook writes the
 * companion FORMLAYOUTSTATEMENT row for "ST" layouts. For a default layout, the hook also turns
 * off the default flag on other layouts of that type. The collection queries come from
 * getSQLForGetCollectionMethod, which limits form types to the installed modules and, for the
 * customer-screen map, joins the statement table.
 */
package obvatia.dal.plant;

import obvatia.bl.DescriptionObject;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.FormLayoutStatement;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDFormLayout extends PersistenceDelegate<FormLayout> implements IPDFormLayout {

    /**
     * Reads and writes the descriptions of a layout, keyed by the layout's ID.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;
	/**
	 * Used only by getMapByFormLayoutType, to decide whether "ST" layouts that charge statement
	 * handling stay in the result.
	 */
	private IPDPlantInvoiceLineType pdPlantInvoiceLineType;

	@Autowired
	public PDFormLayout(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;

		// The ID comes first here, matching create's binding of indices 1 to 7.
		CREATE = "insert into FORMLAYOUT (formlayout_id, formtype, code, systemuser_id, timestamp, reportname , defaultlayout)"
				+ " values (?, ?, ?, ?, ?, ?, ?)";
		// Column positions must match loadInfo, which reads columns 2 to 7 and leaves column 1
		// unread.
		LOAD   = "select formlayout_id, formtype, code, systemuser_id, timestamp, reportname , defaultlayout"
				+ " from FORMLAYOUT" + " where formlayout_id = ? ";
		// The six SET placeholders come before the ID, matching the index sequence in store.
		STORE  = "update FORMLAYOUT set formtype = ?, code = ?, systemuser_id = ?, timestamp = ?,  reportname = ?, defaultlayout = ?  "
				+ " where formlayout_id = ?";
		REMOVE = "delete from FORMLAYOUT where formlayout_id = ?";
		
	}
	@PostConstruct
	public void initialize()
	{
		// Runs once dependencies are injected, so every later description load or store uses
		// FORMLAYOUT_DESC.
		pdDescriptionObject.initialize("FORMLAYOUT_DESC");
	}
	protected void actionsAfterCreatePO(final FormLayout obj) throws ServerArchipelException
    {
        // Creation reuses the update follow-up, so a newly created default layout also demotes the
        // others of its type.
        actionsAfterStorePO(obj);
    }

    protected void actionsAfterStorePO(final FormLayout obj)
            throws ServerArchipelException
    {
    	FormLayout  form = obj;
        // A statement row is written only for type "ST" layouts that have a statement attached.
        if(form.getType().equals("ST") && (form.getFormLayoutStatement() != null))
        {
            // The statement row is keyed by the layout's ID, so the ID is copied over before the
            // row is written.
            form.getFormLayoutStatement().setID(form.getID());

            // A DB flag of 'I' inserts a new statement row; any other flag updates the existing
            // one.
            if(form.getFormLayoutStatement().getDbFlag() == 'I')
            	genericCreate(form.getFormLayoutStatement());
            else
            	genericStore(form.getFormLayoutStatement());
        }

        // Only a default layout triggers the demotion of the others.
        if(!form.isDefault())
            return;

        // only one default layout per form type: clear the flag on the others
        SelectionCriteria sc = new SelectionCriteria();
        // The criteria combine this layout's ID and its form type; the loop below still skips any
        // result that is not flagged default.
        sc.addCondition("id", 2, new Long(form.getID()), 9);
        sc.addCondition("type", 1, form.getType(), 9);
        // This goes through getSQLForGetCollectionMethod, so the installed-module form type filter
        // applies here too.
        final ArrayList restLayouts = getCollection(sc);
        if(restLayouts == null || restLayouts.size() == 0)
            return;
        FormLayout fl;
        // Each layout still flagged default is cleared and saved on its own.
        for(final Iterator it = restLayouts.iterator(); it.hasNext(); )
        {
            fl = (FormLayout)it.next();
            if(!fl.isDefault())
                continue;
            fl.setDefault(false);
            store(fl);
        }

    }
	@SuppressWarnings("unchecked")
	@Override
	public void store(PreparedStatement stmt, FormLayout obj, long sysUserID)
			throws Exception {
		FormLayout formLayout = obj;
		// Binding order follows STORE: type, code, user, timestamp, report name, default flag,
		// then the ID for the WHERE clause.
		int index = 1;
        stmt.setString(index++, formLayout.getType());
        stmt.setString(index++, formLayout.getCode());
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is always the server clock at save time, not the object's own
        // timestamp.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setString(index++, formLayout.getReportName());
        // The flag is stored as "Y" or "N"; readers treat anything other than "Y" as false.
        stmt.setString(index++, formLayout.isDefault() ? "Y" : "N");
        stmt.setLong(index++, obj.getID());

		int rows = stmt.executeUpdate();
		// Zero updated rows means no row has this ID, which is reported as an SQLException
		// carrying NO_DATA_FOUND.
		if (rows == 0)
			throw new SQLException("", "",
					ExceptionHandlerServer.NO_DATA_FOUND);
		// Descriptions are written only after the layout row update has matched a row.
		pdDescriptionObject.storeDescriptions(formLayout.getID(), sysUserID, formLayout.getAllDescriptions());
	}
	@SuppressWarnings("unchecked")
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try
        {
            // The helper returns the SQL, whether the criteria produced a WHERE clause, and
            // whether only the current-language description was requested.
            Object[] sqlParts = getSQLForGetCollectionMethod(sc);
            String sqlStatement = (String)sqlParts[0];
            boolean sqlWhereNotNull = ((Boolean)sqlParts[1]).booleanValue();
            boolean loadOnlyCurrentDesc = ((Boolean)sqlParts[2]).booleanValue();

           stmt = con.prepareStatement(sqlStatement);
           // Binding happens only when the criteria produced a WHERE clause; the module filter
           // uses literal values and adds no placeholders.
           if(sqlWhereNotNull)
               doBindVariables(stmt, sc);
           rs = stmt.executeQuery();
           // The fetch size is only the list's starting capacity.
           al = new ArrayList(rs.getFetchSize());
           while(rs.next())
           {
               long id = rs.getLong(1);
               FormLayout fl = new FormLayout(id);
               fl.setType(rs.getString(2));
               fl.setCode(rs.getString(3));
               fl.setSystemUserID(rs.getLong(4));
               fl.setTimestamp(rs.getTimestamp(5));
               fl.setReportName(rs.getString(6));
               fl.setDefault(rs.getString(7).equals("Y"));
            
               // In current-description mode, column 8 holds the sub-selected description for the
               // session language. Otherwise, all descriptions are loaded with a separate lookup
               // for each row.
               if(loadOnlyCurrentDesc)
                   fl.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(8)));
               else
                  fl.setAllDescriptions(pdDescriptionObject.loadDescriptions(id));
               
               al.add(fl);
           }
           return al;
        }
        catch(Exception e)
        {
           // On any exception the handler is called; if it returns, the method returns a list that
           // may be null or only partly filled.
           ExceptionHandlerServer.handle(e);
           return al;
        }
        finally
        {
            // Only the result set and statement are closed; the connection belongs to the
            // transaction.
            DbUtils.close(rs, stmt);
        }
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public HashMap getMapByFormLayoutType(SelectionCriteria sc)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        HashMap map = null;
        try{
        	// The result decides whether the query drops "ST" layouts that charge statement
        	// handling.
        	boolean isStatementFeeDefined = pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(33);
            // Passing true for forCustomerScreen adds the outer join and the two statement
            // columns.
            Object[] sqlParts = getSQLForGetCollectionMethod(sc, true, isStatementFeeDefined);
            String sqlStatement = (String)sqlParts[0];
            boolean sqlWhereNotNull = ((Boolean)sqlParts[1]).booleanValue();
            boolean loadOnlyCurrentDesc = ((Boolean)sqlParts[2]).booleanValue();

           stmt = con.prepareStatement(sqlStatement);
           if(sqlWhereNotNull)
               doBindVariables(stmt, sc);
           rs = stmt.executeQuery();
           map = new HashMap();
           while(rs.next())
           {
           	   // Column positions shift with the description column. With it, columns 1 to 7 are
           	   // the layout, 8 is the description, 9 is charge handling and 10 is usage. Without
           	   // it, charge handling is 8 and usage is 9.
           	   int index = 1;
               long id = rs.getLong(index++);
               FormLayout fl = new FormLayout(id);
               fl.setType(rs.getString(index++));
               fl.setCode(rs.getString(index++));
               fl.setSystemUserID(rs.getLong(index++));
               fl.setTimestamp(rs.getTimestamp(index++));
               fl.setReportName(rs.getString(index++));
               fl.setDefault(rs.getString(index++).equals("Y"));
            
               if(loadOnlyCurrentDesc)
                   fl.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
               else
               {
                  // No description column is selected here, so the statement columns follow
                  // directly after the layout columns.
                  fl.setAllDescriptions(pdDescriptionObject.loadDescriptions(id));
               }
               // Every layout gets a statement object. When no statement row joined,
               // "Y".equals(null) gives false and getInt gives 0.
               fl.setFormLayoutStatement(new FormLayoutStatement(id));
               fl.getFormLayoutStatement().setChargeStatementHandling("Y".equals(rs.getString(index++)));
               fl.getFormLayoutStatement().setUsage(rs.getInt(index++));
               // Layouts are grouped by form type, and each list keeps the query's row order.
               ArrayList list = (ArrayList)map.get(fl.getType());
               if(list == null)
               {
	               list = new ArrayList();
	               list.add(fl);
            	   map.put(fl.getType(), list);
               }
               else
               {
	               list.add(fl);
               }
           }
           return map;
        }
        catch(SQLException e)
        {
           // Only SQLException is caught here; other exceptions propagate to the caller.
           ExceptionHandlerServer.handle(e);
           return map;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
	}

    private Object[] getSQLForGetCollectionMethod(SelectionCriteria sc)
            throws ServerArchipelException {
    	// Plain collection: no statement join and no statement-fee filter.
    	return getSQLForGetCollectionMethod(sc, false, false);
    }
	
    private Object[] getSQLForGetCollectionMethod(SelectionCriteria sc, boolean forCustomerScreen, boolean isStatementFeeDefined)
            throws ServerArchipelException
    {
        boolean loadOnlyCurrentDesc = false;
        if(sc != null)
        {
            // loadOnlyCurrentDescription is a flag, not a column, and getDBColumnByProperty has no
            // mapping for it. It is removed from the caller's criteria before getSQLWhere builds
            // the WHERE clause, so the criteria object is changed.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("loadOnlyCurrentDescription");
            if(co != null && (co.value instanceof Boolean) && ((Boolean)co.value).booleanValue())
                loadOnlyCurrentDesc = true;
            sc.removeCondition(co);
        }
        // The language ID is embedded as a literal in the description sub-select.
        long languageID = getSession().getCurrentLanguage().getID();
        // The description column comes before the statement columns; getMapByFormLayoutType
        // depends on this order.
        String sqlStatement = "select FL.FORMLAYOUT_ID, FL.FORMTYPE, FL.CODE, FL.SYSTEMUSER_ID, FL.TIMESTAMP, FL.REPORTNAME, FL.DEFAULTLAYOUT "
                + (loadOnlyCurrentDesc ? (", " + getCFsDescriptionSubSelect("FL.FORMLAYOUT_ID", "FORMLAYOUT", "" + languageID)) : "")
                + (forCustomerScreen ? ", FLS.CHARGESTATEMENTHANDLING, FLS.USAGE " : "")
                + "from FORMLAYOUT FL ";
        
        // The outer join keeps layouts that have no statement row.
        if (forCustomerScreen)
        	sqlStatement = sqlStatement + " left outer join FORMLAYOUTSTATEMENT FLS on FL.FORMLAYOUT_ID = FLS.FORMLAYOUT_ID ";
        
        // A null result means the criteria produced no conditions, and nothing gets bound.
        String sqlWhere = getSQLWhere(sc);
        if(sqlWhere != null)
            sqlStatement = sqlStatement.concat("WHERE " + sqlWhere);
        final boolean hasBKL = AppServer.getInstance().hasModule("BKLBASIS");
        final boolean hasWIS = AppServer.getInstance().hasModule("WISBASIS");
        final boolean hasFAK = AppServer.getInstance().hasModule("FAKT");
        final boolean hasRAS = AppServer.getInstance().hasModule("RAS");
        final boolean hasMAG = AppServer.getInstance().hasModule("MAG");
        final boolean hasPWB = AppServer.getInstance().hasModule("PWBBASIS");
        final boolean hasCappedClientInvoices = AppServer.getInstance().hasModule("CAPPEDCLIENTINVOICES");
        final boolean hasResidentialFlatRate  = AppServer.getInstance().hasModule("CLIENTCEILINGAMOUNT");
        
        // restrict the form types to those of the installed modules
        String sqlWhereModule = "";
        boolean addOR = false;
        // The form-type filter is added only when at least one of these modules is missing; with
        // all six present, every type is returned.
        if(!hasBKL || !hasWIS || !hasFAK || !hasRAS || !hasMAG || !hasPWB)
        {
        	// When the criteria already produced a WHERE clause, the module clause is joined with
        	// "and"; otherwise it starts the clause.
        	if(sqlWhere != null)
        		sqlWhereModule = " and (";
        	else
        		sqlWhereModule = " (";
        	// Each installed module adds its form types with OR. For example, with only FAK and
        	// RAS present, the clause becomes ( (FORMTYPE = 'IN') OR (FORMTYPE = 'CI') OR
        	// (FORMTYPE = 'ST') ).
        	if(hasBKL || hasWIS)
            {
        		sqlWhereModule = sqlWhereModule +  " (FORMTYPE = '" + "DN" + "') OR "
        				+ " (FORMTYPE = '" + "CN" + "') ";
        		addOR = true;
            }
        	if(hasFAK || hasRAS)
        	{
        		if(addOR)
        			sqlWhereModule += " OR ";
        		sqlWhereModule = sqlWhereModule +  " (FORMTYPE = '" + "IN" + "') OR "
        				+ " (FORMTYPE = '" + "CI" + "') ";
        		addOR = true;
        	}
        	if(hasRAS)
            {
        		if(addOR)
        			sqlWhereModule += " OR ";
        		sqlWhereModule = sqlWhereModule +  " (FORMTYPE = '" + "ST" + "') ";
        		addOR = true;
            }
        	if(hasMAG)
        	{
        		if(addOR)
        			sqlWhereModule += " OR ";
        		sqlWhereModule = sqlWhereModule +  " (FORMTYPE = '" + "PO" + "') ";
        		addOR = true;
        	}
        	if(hasPWB)
        	{
        		if(addOR)
        			sqlWhereModule += " OR ";
        		sqlWhereModule = sqlWhereModule +  " (FORMTYPE = '" + "DC" + "') ";
        		addOR = true;
        	}
        	// "IC" needs both PWB and FAK; "EX" below needs PWB plus either of the two
        	// client-invoice modules.
        	if(hasPWB && hasFAK)
        	{
        		if(addOR)
        			sqlWhereModule += " OR ";
        		sqlWhereModule = sqlWhereModule +  " (FORMTYPE = '" + "IC" + "') ";
        		addOR = true;
        	}        	
        	if(hasPWB && (hasCappedClientInvoices || hasResidentialFlatRate))
        	{
        		if(addOR)
        			sqlWhereModule += " OR ";
        		sqlWhereModule = sqlWhereModule +  " (FORMTYPE = '" + "EX" + "') ";
        		addOR = true;
        	}       	
        	sqlWhereModule += " ) ";
        	
        	// A WHERE keyword is added only when the criteria gave none and at least one form type
        	// was added.
        	sqlStatement = sqlStatement + (sqlWhere != null ? " " : (addOR ? " WHERE " : "")) + (addOR ? sqlWhereModule : " ");
        }
        // Keeps "ST" layouts only when their charge handling is "N" or they have no statement row,
        // since NVL treats a missing row as "N".
        if (forCustomerScreen && !isStatementFeeDefined)
        	sqlStatement = sqlStatement + ((sqlWhere != null || addOR) ? " and " : " where ") 
        			+ "(FL.FORMTYPE <> '" + "ST" + "' or NVL(FLS.CHARGESTATEMENTHANDLING, 'N') = 'N')";
        // Callers read this array by position: index 0 is the SQL, 1 is the bind flag and 2 is the
        // description flag.
        Object[] arrayOfObject = new Object[3];
        arrayOfObject[0] = sqlStatement;
        arrayOfObject[1] = Boolean.valueOf(sqlWhere != null);
        arrayOfObject[2] = Boolean.valueOf(loadOnlyCurrentDesc);
        
        return arrayOfObject;
    }
    @Override
	public void loadInfo(PreparedStatement stmt, FormLayout obj)
			throws Exception {
		FormLayout  form = obj;
		// The single placeholder is the layout ID. When no row is found, an SQLException carrying
		// NO_DATA_FOUND is thrown.
		stmt.setLong(1, form.getID());
		ResultSet rs = null;
		try
		{
		 rs = stmt.executeQuery();
		 if(!rs.next())
			 throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		 form.setType(rs.getString(2));
		 form.setCode(rs.getString(3));
		 form.setSystemUserID(rs.getLong(4));
		 form.setTimestamp(rs.getTimestamp(5));
		 form.setReportName(rs.getString(6));
		 form.setDefault(rs.getString(7).equals("Y"));
		 
		 form.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
		}
		finally 
		{
			DbUtils.close(rs);
		}
	}
	@Override
	public long create(PreparedStatement stmt, FormLayout obj,
			long sysUserID) throws Exception {
		FormLayout  form = obj;
		long id= 0;
		// The new ID is fetched on the transaction's connection before binding, then returned to
		// the caller.
		id = getTableNextID(Transaction.getConnection(), "FORMLAYOUT");
		stmt.setLong(1, id);
		stmt.setString(2, form.getType());
		stmt.setString(3, form.getCode());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		stmt.setString(6, form.getReportName());
		stmt.setString(7, form.isDefault() ? "Y" : "N");
		// The insert's row count is not checked, unlike in store.
		stmt.execute();
		// Descriptions are stored under the newly generated ID.
		pdDescriptionObject.storeDescriptions(id, sysUserID, form.getAllDescriptions());
		return id;
	}
	@Override
	public String getDBColumnByProperty(String property) {
		// Maps criteria property names to columns; any other name throws IllegalArgumentException.
		if (property.equals("type")) {
			return "FORMTYPE";
		} else if (property.equals("id")) {
			return "FORMLAYOUT_ID";
		}
		else if (property.equals("defaultlayout"))
		{
			return "DEFAULTLAYOUT";
		}
		else
			throw new IllegalArgumentException("Wrong property : " + property);
	}
	 @Override
	 public void loadDetails(final FormLayout fl) throws ServerArchipelException
	    {
	        // Only "ST" layouts carry statement details. If no statement row exists,
	        // NoDataFoundException is swallowed and the layout's statement is left unchanged.
	        if(fl.getType().equals("ST"))
	            try
	            {
	                FormLayoutStatement fls = new FormLayoutStatement(fl.getID());
	                genericLoad(fls, false);
	                fl.setFormLayoutStatement(fls);
	            }
	            catch(final NoDataFoundException e) { }
	    }
}
