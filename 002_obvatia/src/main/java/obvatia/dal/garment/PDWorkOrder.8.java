package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder
{
	@Override
	public ArrayList getCollectionForWeb(SelectionCriteria sc, Language language, boolean onlyCount) throws ServerArchipelException
	{
		Connection        con         = Transaction.getConnection();
		if (language == null)
			language = this.getSession().getCurrentLanguage();
        PreparedStatement stmt        = null;
        ResultSet         rs          = null;
        ArrayList         al          = null;
        PreparedStatement stmtCentral = null;
        ResultSet         rsCentral   = null;
        ArrayList         alCentral   = null;
                    
        try
        {
        	String sqlStatement = "";
        	if (onlyCount)
        		sqlStatement = "SELECT COUNT(1) ";
        	else
        		sqlStatement = "SELECT A.WORKORDER_ID," +
	                           "A.WORKORDERNUMBER," +
	                           "A.WEAREREMPLOYMENT_LINK_ID," +
	                           "A.STATUS_ID," +
	                           "A.BUSINESSUNIT_ID," +
	                           "A.ROUTE_ID," +
	                           "A.REQUESTDATE," +
	                           "A.ENTRYDATE," +
	                           "A.NEEDEDDATE," +
	                           "A.EXPECTEDCOMPLETEDATE," +
	                           "A.COMPLETIONDATE," +
	                           "A.REFERENCENUMBER, " +
	                           "A.REMARK," +
	                           "A.CUSTOMEROWNED," +
	                           "A.BILLTOCUSTOMERRELATED," +
	                           "A.DELIVERFROM," +
	                           "A.ALLOWPHASEDELIVERY," +
	                           "A.LABELSPRINTED," +
	                           "A.EMBLEMPICKLISTPRINTED," +
	                           "A.PICKLISTPRINTED," +
                               "A.CUSTOMER_LINK_ID," +
                               "customer.name," +
                               "A.SYSTEMUSER_ID," +
                               "A.TIMESTAMP, " +
                               "S.CODE," +
                               PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " AS " + "STATUSDESC , " +
                               "S.STATUSTYPE, S.FACTORYDESCRIPTION , " +
                               "B.SEQUENCENUMBER, " +
                               "R.ROUTENUMBER," +
                               "R.DESCRIPTION," +
                               "R.drivingday_id, " +
                               PersistenceDelegate.getCFsDescriptionSubSelect("r.drivingday_id", "day") + ", " +
                               "A.ORDERED," +
                               "A.ORIGIN, " +
                               "A.PICKDATE, " +
                               "A.PICKUSER_ID, " +
                               "C.WEARER_ID, " +
                               "C.WEARERNUMBER, " +
                               "C.FULLNAME, " +
                               "C.SEARCHNAME, " +
                               "C.CUSTOMEREMPLOYEENUMBER, " +
                               "A.INVOICEHEADER_ID ," +
                               "invoiceheader.invoicenumber, " +
                               "BB.DISTRIBUTIONPOINT_ID, " +
                               "dpoint.description, " +
                               "dpoint.distributionpointnumber,  " +
                               " p.department_id, " +
                               "dept.departmentnumber, " +
                               "dept.description, " +
                               "A.DIRECTINVOICE,  " +
                               "A.INVOICEBUSINESSUNIT_ID, " +
                               "customer.Customernumber, " +
                               "A.REASONCODE_ID, " +
                               "RC.CODE, " +
                               getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", language.getID() + "") + "," +
                               "A.STARTRENTFROM, " +
                               "A.STARTRENTDATE, " +
                               "A.WORKORDERPICKED, " +
                               "A.MOUNTINGORDER_ID, " +
                               "(SELECT W.WORKORDERNUMBER FROM WORKORDER W WHERE A.MOUNTINGORDER_ID = W.WORKORDER_ID)," +
                               "A.MOUNTINGORDERSALES , " +
                               "A.STOPNUMBER, " +
                               "A.LASTPRINTED_DATE, " +
                               "A.LASTPRINTEDSYSTEMUSER_ID, " +
                               "A.AVAILABILITY, A.DRIVERSALES, " +
                               "A.FIXEDSTOCKROOM, A.EXPRESSORDER ," +
                               "A.AVAILABILITYTIMESTAMP, " +
                               "A.APPROVEDBYCUSTOMER, A.WEBORDERAPPROVALDATE, A.WEBORDERAPPROVALUSER, " +
                               "WEBORDERCANCELTIMESTAMP, A.WEBORDERCANCELUSER, A.WEBUSER, " +
                               "RC.INVENTORYTRIGGER ";
        	
        	sqlStatement += " FROM WORKORDER A " + 
                     "    left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID " + 
                     "    left outer join customer on A.customer_link_id = customer.customer_id " + 
                     " left outer join invoiceheader on A.invoiceheader_id = invoiceheader.invoiceheader_id " + 
                     "    left outer join weareremployment_link B on A.weareremployment_link_id = B.WEAREREMPLOYMENT_LINK_ID " +  
                     "    left outer join  " +
                     "          ( weareremployment BB left outer join wearer C  " + 
                     "                           on BB.wearer_id = C.wearer_id ) " + 
                     "          on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID " +     
                     "    left outer join (  distributionpoint_link dpoint left outer join " + 
                     "              ( distributionpoint p left outer join department dept  " + 
                     "                   on dept.department_id = p.department_id ) " +                    
                     "                  on dpoint.distributionpoint_id = p.distributionpoint_id ) " + 
                     "    on BB.distributionpoint_id = dpoint.distributionpoint_link_id " +                    
                     ", STATUS S, REASONCODE RC " + 
                     "WHERE S.STATUS_ID = A.STATUS_ID AND A.REASONCODE_ID = RC.REASONCODE_ID ";
                     
                                          	
        	// Each status flag adds its own alternatives, joined by OR; existStatusCond records
        	// whether a prior alternative exists, so " OR" is written only between terms. Example:
        	// new and completed both "Y" give "S.CODE = '10' OR (S.CODE = '30')".
        	boolean existStatusCond = false;
        	String statusCode = "";
        	
        	// per web only, the status conditions are more than one
        	if (sc!=null && sc.getConditionForField("status_new")!=null)
        	{
        		SelectionCriteria.ConditionObject co = sc.getConditionForField("status_new");
        		sc.removeCondition(sc.getConditionForField("status_new"));
            	// The value is cast to String, so a status flag must carry a String; a null value
            	// throws here and the exception goes to the handler below.
            	if (co != null && ((String) co.value).equals("Y"))
            	{
	        		statusCode += "  S.CODE = '" + "10" + "' ";
	        		existStatusCond = true;
	        	}
        	}
        	
        	if (sc!=null && sc.getConditionForField("status_inprogress")!=null)
        	{
        		SelectionCriteria.ConditionObject co = sc.getConditionForField("status_inprogress");
        		sc.removeCondition(sc.getConditionForField("status_inprogress"));
            	if (co != null && ((String) co.value).equals("Y"))
            	{
            		if (existStatusCond)
            			statusCode += " OR";
            		else
            			existStatusCond = true;
	        		statusCode += " S.CODE = '" + "15" + "' OR S.CODE = '" + "20" + "' OR S.CODE = '" + "25" + "'";
	        	}        		
        	}
        	
        	Date completedDate = null;
        	if (sc!=null && sc.getConditionForField("status_completed")!=null)
        	{
        		SelectionCriteria.ConditionObject co = sc.getConditionForField("status_completed");
        		sc.removeCondition(sc.getConditionForField("status_completed"));
            	if (co != null && ((String) co.value).equals("Y"))
            	{
            		// The completed date is read only when the completed flag is "Y"; otherwise
            		// the completeddate condition stays in the criteria and reaches getSQLWhere.
            		co = sc.getConditionForField("completeddate");
            		if (co != null)
            		{
            			completedDate = (Date) co.value;
            			sc.removeCondition(co);
            		}
            		if (existStatusCond)
            			statusCode += " OR";
            		else
            			existStatusCond = true;
	        		statusCode += " (S.CODE = '" + "30" + "'" + (completedDate != null ? 
	        				" AND (A.COMPLETIONDATE >= ?)" : "") + ")";
	        	}        		
        	}	
        	
        	if (sc!=null && sc.getConditionForField("status_cancelled")!=null)
        	{
        		SelectionCriteria.ConditionObject co = sc.getConditionForField("status_cancelled");
        		sc.removeCondition(sc.getConditionForField("status_cancelled"));
        		
            	if (co != null && ((String) co.value).equals("Y"))
            	{
            		if (existStatusCond)
            			statusCode += " OR";
            		else
            			existStatusCond = true;
	        		statusCode += " (S.CODE = '" + "40" + "' AND A.WEBORDERCANCELUSER is null)";
	        	}        		
        	}

        	// Unlike the other flags, canceled_on_web is removed only when its value is "Y"; any
        	// other value is left for getSQLWhere.
        	if (sc!=null && sc.getConditionForField("canceled_on_web")!=null)
        	{        		
        		SelectionCriteria.ConditionObject co = sc.getConditionForField("canceled_on_web");
            	if (co != null && ((String) co.value).equals("Y"))
            	{
            		if (existStatusCond)
            			statusCode += " OR";
            		else
            			existStatusCond = true;
	        		statusCode += " (S.CODE = '" + "40" + "' AND A.WEBORDERCANCELUSER is not null)";
	        		sc.removeCondition(sc.getConditionForField("canceled_on_web"));
	        	}        		
        	}

        	// Both approval flags use status code 05 and split on APPROVEDBYCUSTOMER: waiting for
        	// approval is anything but 1, waiting for customer approval is exactly 1.
        	if (sc!=null && sc.getConditionForField("status_waitForApprove")!=null)
        	{
        		SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitForApprove");
        		sc.removeCondition(sc.getConditionForField("status_waitForApprove"));
        		
            	if (co != null && ((String) co.value).equals("Y"))
            	{
            		if (existStatusCond)
            			statusCode += " OR";
            		else
            			existStatusCond = true;
            		//APPROVEDBYCUSTOMER is not 1 (not waiting for approval by customer)
	        		statusCode += " (S.CODE = '" + "05" + "' AND A.APPROVEDBYCUSTOMER != 1) ";
	        	}        		
        	}

        	if (sc!=null && sc.getConditionForField("status_waitForCustomerApprove")!=null)
        	{
        		SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitForCustomerApprove");
        		sc.removeCondition(sc.getConditionForField("status_waitForCustomerApprove"));
        		
            	if (co != null && ((String) co.value).equals("Y"))
            	{
            		if (existStatusCond)
            			statusCode += " OR";
            		else
            			existStatusCond = true;
            		//APPROVEDBYCUSTOMER = 1 (WaitForApproval by Customer)
	        		statusCode += " (S.CODE = '" + "05" + "' AND A.APPROVEDBYCUSTOMER = 1)";
	        	}        		
        	}
        	
        	SelectionCriteria.ConditionObject co = null;
        	// values of the web search conditions, bound in the order of their placeholders
        	ArrayList<Object> webValues = new ArrayList<>();
        	
        	if (sc!=null && sc.getConditionForField("webSearchProduct")!=null)
        	{
        		co = sc.getConditionForField("webSearchProduct");
        		if (co!=null)
        		{
        			sqlStatement += " AND EXISTS (SELECT WOL.WORKORDERLINE_ID\n"
						+ "          FROM WORKORDERLINE WOL\n"
						+ "         WHERE WOL.WORKORDER_ID = A.WORKORDER_ID\n"
						+ "          AND WOL.PRODUCT_LINK_ID = ?)";
        			webValues.add(co.value);
        			sc.removeCondition(sc.getConditionForField("webSearchProduct"));
        		} 
        	}
        	
        	if (sc!=null && sc.getConditionForField("webSearchCustomer")!=null)
        	{
        		co = sc.getConditionForField("webSearchCustomer");
        		if (co!=null)
        		{
        			sqlStatement += " AND A.CUSTOMER_LINK_ID = ? ";
        			webValues.add(co.value);
        			sc.removeCondition(sc.getConditionForField("webSearchCustomer"));
        		}  
        	}

        	if (sc!=null && sc.getConditionForField("webSearchCreatingWebUser")!=null)
        	{
        		co = sc.getConditionForField("webSearchCreatingWebUser");
        		if (co!=null)
        		{
        			sqlStatement += " AND A.WEBUSER = ? ";
        			// The creating web user is bound as its String form, so a non-String value is
        			// compared as text.
        			webValues.add(String.valueOf(co.value));
        			sc.removeCondition(sc.getConditionForField("webSearchCreatingWebUser"));
        		}  
        	}
        	
        	if (sc!=null && sc.getConditionForField("webSupervisor")!=null)
        	{
        		co = sc.getConditionForField("webSupervisor");
        		if (co!=null)
        		{
        			// The same login name fills both placeholders: one matches the supervising web
        			// user, the other limits approver level 1 to orders that user created; level 2
        			// sees every order of the customer.
        			sqlStatement += " AND exists (select 1 from webusercustomer wuc, webuser wu where " +
        			                " wuc.customer_id = A.customer_link_id\r\n"
        					      + "   and wuc.webuser_id = wu.webuser_id\r\n"
        					      + "   and wu.loginname = ?" +
        			                "   and (wuc.workorderapprover = 2 or\r\n"
        					      + "       (wuc.workorderapprover = 1 and A.webuser = ?)))" +
        			                " and S.CODE = '" + "05" + "' AND A.APPROVEDBYCUSTOMER in (1,2)";
        			webValues.add(String.valueOf(co.value));
        			webValues.add(String.valueOf(co.value));
        			
        			sc.removeCondition(sc.getConditionForField("webSupervisor"));
        		}  
        	}
        	
        	String sqlWhere = this.getSQLWhere(sc);
        	if (sqlWhere != null)
        		sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
        	
        	
        	// The status alternatives are ORed inside one bracket so that they combine with the
        	// other conditions by AND as a single term; without the bracket the OR would escape
        	// and widen the whole WHERE clause.
        	if (existStatusCond)
        		sqlStatement += " and (  " + statusCode + "  ) ";

        	stmt = con.prepareStatement(sqlStatement);
        	int i = 1;
        	if (!onlyCount)
        	{
	        	// The two language placeholders come first: both sit in the select list, ahead of
	        	// every placeholder the joins and WHERE clauses add, so they are bound only when
	        	// the select list is present.
	        	stmt.setLong(i++, language.getID()); // bound twice, once per language placeholder in the select list
	        	stmt.setLong(i++, language.getID());
        	}
        	
        	// Web search values follow the language ids because their placeholders were appended
        	// to the WHERE clause before the status block and before getSQLWhere; the list order
        	// matches placeholder order, product then customer then creating web user then
        	// supervisor twice.
        	for (Object value : webValues)
        	{
        		// A null search value is bound as a typed VARCHAR null, since setObject cannot
        		// infer a SQL type from null.
        		if (value == null)
        			stmt.setNull(i++, Types.VARCHAR);
        		else
        			stmt.setObject(i++, value);
        	}
        	
        	// The completion date placeholder sits inside the status block, which is appended
        	// after getSQLWhere, yet it is bound before doBindVariables; this ordering holds only
        	// when getSQLWhere adds no placeholders while a completed date is set.
        	if (completedDate != null)
        		stmt.setDate(i++, completedDate);
        	
        	// doBindVariables receives the next free index; the post-increment here has no further
        	// effect since no later binding follows.
        	if (sqlWhere != null)
        		this.doBindVariables(i++, stmt, sc);

        	
        	rs = stmt.executeQuery();

            // In count mode the query returns one row, so the list holds a single Integer.
            al = new ArrayList(rs.getFetchSize());

            int idx = 1;
            
            while (rs.next()) 
            {
                // Every row is read strictly in select-list order; each optional block must
                // advance idx by exactly as many columns as it would read, or all later columns
                // shift.
                idx = 1;                    
                
                if (onlyCount)
                {
                	int cnt = rs.getInt(1);
                	al.add(Integer.valueOf(cnt));
                }
                else
                {
                                        
                	long id = rs.getLong(idx++);
                	WorkOrder workorder = new WorkOrder(id);
                	workorder.setWorkOrderNumber(rs.getLong(idx++));
	                long id3 = rs.getLong(idx++);
	                if (rs.wasNull())
	                	workorder.setWearerEmployment(null);
	                else
	                	workorder.setWearerEmployment(new WearerEmployment(id3));
	                
	                long id4 = rs.getLong(idx++);
	                if (rs.wasNull())
	                	workorder.setStatus(null);
	                else
	                	workorder.setStatus(new Status(id4));
	                
	                long id5 = rs.getLong(idx++);
	                if (rs.wasNull())
	                	workorder.setBusinessUnit(null);
	                else
	                	workorder.setBusinessUnit(new BusinessUnit(id5));
	
	                long id6 = rs.getLong(idx++);
	                if (rs.wasNull())
	                	workorder.setRoute(null);
	                else
	                	workorder.setRoute(new Route(id6));
	                
	                workorder.setRequestDate(rs.getDate(idx++));
	                workorder.setEntryDate(rs.getDate(idx++));
	                workorder.setNeededDate(rs.getDate(idx++));
	                workorder.setExpectedCompleteDate(rs.getDate(idx++));
	                workorder.setCompletionDate(rs.getDate(idx++));
	                
	                workorder.setReferenceNumber(rs.getString(idx++));
	                workorder.setRemark(rs.getString(idx++));
	                workorder.setCustomerOwned("Y".equals(rs.getString(idx++)));
	                workorder.setBillToCustomerRelated("Y".equals(rs.getString(idx++)));	                	                
	                workorder.setDeliverFrom(rs.getLong(idx++));
	                // These flag columns call equals on the fetched string directly, so a NULL in
	                // them throws instead of reading as false.
	                workorder.setAllowPhasedDelivery(rs.getString(idx++).equals("Y") );
	                workorder.setLabelsPrinted(rs.getString(idx++).equals("Y") );
	                workorder.setEmblemPickListPrinted(rs.getString(idx++).equals("Y") );
	                workorder.setPickListPrinted(rs.getString(idx++).equals("Y") );
	                
	                // When there is no customer the name column is skipped so idx stays aligned.
	                long id21 = rs.getLong(idx++);
	                if (!rs.wasNull())
	                {
	                	Customer c = new Customer(id21);
	                	c.setName(rs.getString(idx++));
	                	workorder.setCustomer(c);
	                }
	                else
	                	idx++;
	                
	                workorder.setSystemUserID(rs.getLong(idx++));
	                workorder.setTimestamp(rs.getTimestamp(idx++));
	                
	                // getStatus is used without a null check; the inner join on STATUS guarantees
	                // a status id on every row.
	                workorder.getStatus().setCode(rs.getString(idx++));
                    String statusDesc = rs.getString(idx++);
                    workorder.getStatus().setStatusType(rs.getString(idx++));
                    // The description in the session language wins; when it is missing the factory
                    // description column is used, otherwise that column is skipped.
                    if (statusDesc==null)
                    	statusDesc = rs.getString(idx++);
                    else
                    	idx++;
                    
                    workorder.getStatus().addDescription(new DescriptionObject('X', null, statusDesc));
	                	
	                // The sequence number comes from the employment link join and is read only
	                // when an employment id exists.
	                if (workorder.getWearerEmployment()!=null)
	                	workorder.getWearerEmployment().setSequenceNumber(rs.getShort(idx++));
	                else
	                	idx++;
	                if (workorder.getRoute()!=null)
	                {
	                	workorder.getRoute().setRouteNumber(rs.getInt(idx++));
	                	workorder.getRoute().setDescription(rs.getString(idx++));
	                    Day d = new Day(rs.getLong(idx++));
	                    d.setAllDescriptions(language, rs.getString(idx++));
	                    workorder.getRoute().setDrivingDay(d);
	                }
	                else
	                {
	                	// Four route columns are skipped: route number, description, driving day
	                	// id and its description.
	                	idx++;
	                	idx++;
	                	idx++;
	                	idx++;
	                }
	                
	                // ORDERED	
	                workorder.setOrdered(rs.getString(idx++).equals("Y"));               
	                workorder.setOrigin(rs.getInt(idx++));                 
	                workorder.setPickDate(rs.getDate(idx++));
	                workorder.setPickUserID(rs.getLong(idx++));
	                
	                // Five wearer columns follow; with an employment but no wearer only the id was
	                // read, so four remain to skip, while without an employment all five are
	                // skipped.
	                if (workorder.getWearerEmployment()!=null)
	                {
	                	long wearerId = rs.getLong(idx++);
		                if (!rs.wasNull())
		                {
		                	workorder.getWearerEmployment().setWearer(new Wearer(wearerId));
		                	workorder.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
		                	workorder.getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
		                	workorder.getWearerEmployment().getWearer().setSearchName(rs.getString(idx++));
		                	workorder.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
		                }
		                else
		                {
		                	workorder.getWearerEmployment().setWearer(null);
		                	idx++;
		                	idx++;
		                	idx++;
		                	idx++;
	                	}
	                }
	                else
	                {
	                	idx++;
	                	idx++;
	                	idx++;
	                	idx++;
	                	idx++;
	                }
	                long ihID = rs.getLong(idx++);
	                if (!rs.wasNull())
	                {
	                	InvoiceHeader ih = new InvoiceHeader(ihID);
	                	ih.setInvoiceNumber(rs.getLong(idx++));	                	
	                	workorder.setInvoiceHeader(ih);
	                }
	                else
	                	idx++;
	                
	                // Five distribution point columns follow: id, description, number, department
	                // id, number, description; skipping a missing point passes the remaining five,
	                // skipping a missing department passes two.
	                long id41 = rs.getLong(idx++);
	                if (!rs.wasNull())
	                {
		                workorder.setDistributionPoint(new DistributionPoint(id41));
		                workorder.getDistributionPoint().setDescription(rs.getString(idx++));
		                workorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
		                
		                long id44 = rs.getLong(idx++);
			            if (!rs.wasNull())
			            {
			            	Department d = new Department(id44);
			            	d.setNumber(rs.getLong(idx++));
			            	d.setDescription(rs.getString(idx++));
			            	workorder.getDistributionPoint().setDepartment(d);
			            }
			            else
			            {
			            	idx++;
			            	idx++;
	
			            }
	                }
	                else
	                {
	                	workorder.setDistributionPoint(null);
	                	idx++;
	                	idx++;
	                	idx++;
	                	idx++;
	                	idx++;
	                }
	                
	                // DIRECTINVOICE & INVOICEBUSINESSUNIT
	                workorder.setDirectInvoice(rs.getString(idx++).equals("Y"));
	                long invoiceBusinessUnit = rs.getLong(idx++);
	                if (!rs.wasNull())
	                	workorder.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnit));
	                
	                // The customer number is read only for an existing customer, keeping the
	                // column in step with the earlier customer id.
	                if (workorder.getCustomer()!=null)
	                	workorder.getCustomer().setNumber(rs.getLong(idx++));
	                else
	                	idx++;
	                	
	                // The reason code always exists because REASONCODE is inner joined.
	                workorder.setReasonCode(new ReasonCode(rs.getLong(idx++)));
	                workorder.getReasonCode().setCode(rs.getString(idx++));
	                workorder.getReasonCode().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
	                
	                workorder.setStartRentFrom(rs.getInt(idx++));
	                workorder.setStartRentDate(rs.getDate(idx++));
	                workorder.setWorkOrderPicked("Y".equals(rs.getString(idx++)));
	                // The mounting order number comes from a subselect and is read only when a
	                // mounting order id is present.
	                long mountingOrder = rs.getLong(idx++);
	                if (!rs.wasNull())
	                {
		                WorkOrder wo = new WorkOrder(mountingOrder);
		                wo.setWorkOrderNumber(rs.getLong(idx++));
		                workorder.setMountingOrder(wo);
	                }
	                else
	                	idx++;
	                workorder.setMountingOrderSales("Y".equals(rs.getString(idx++)));
	                
	                // A NULL stop number is kept as null rather than the 0 getInt returns.
	                int stopNr = rs.getInt(idx++);
	                if (!rs.wasNull())
	                	workorder.setStopNumber(stopNr);
	                else
	                	workorder.setStopNumber(null);
	                workorder.setLastPrintedDate(rs.getDate(idx++));
	                workorder.setLastPrintedSystemUserID(rs.getLong(idx++));
	                workorder.setAvailability(rs.getInt(idx++));
	                workorder.setDriverSales("Y".equalsIgnoreCase(rs.getString(idx++)));
	                workorder.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(idx++)));
	                workorder.setExpressOrder("Y".equalsIgnoreCase(rs.getString(idx++)));
	                // alCentral is never filled in this method, so this block does not run.
	                if (alCentral != null && alCentral.size() > 0)
	                {
	                	int index = alCentral.indexOf(workorder);
	                	if (index > 0)
	                	{
	                		WorkOrder wo = (WorkOrder)alCentral.get(index);
	                		workorder.setProcessingStockRoom(wo.getProcessingStockRoom());
	                		alCentral.remove(index);
	                	}
	                }
	                workorder.setAvailabilityTimestamp(rs.getTimestamp(idx++));
	                // APPROVEDBYCUSTOMER is kept as its raw number, and the boolean is true only
	                // for 2.
	                int iApprovedByCustomer = rs.getInt(idx++);
	                workorder.setApprovedByCustomer(iApprovedByCustomer==2);
	                workorder.setiApprovedByCustomer(iApprovedByCustomer);
	                workorder.setWebOrderApprovalDate(rs.getTimestamp(idx++));
	                workorder.setWebOrderApprovalUser(rs.getString(idx++));
	                workorder.setWebOrderCancelTimeStamp(rs.getTimestamp(idx++));
	                workorder.setWebOrderCancelUser(rs.getString(idx++));
	                workorder.setWebUserName(rs.getString(idx++));
	                workorder.getReasonCode().setInventoryTrigger(rs.getInt(idx++));	               
	                al.add(workorder);

                }
            }
           
       	
        } 
        catch (Exception e) 
        {
			// Any failure goes to the handler; if it returns, the method returns al, which is null
			// if the failure came before the list was created.
			ExceptionHandlerServer.handle(e);
		} 
        finally
        {
        	// The result set and statement are closed in the finally block whether the query
        	// succeeded or not.
        	try {DbUtils.close(rs, stmt);
        		 if (rsCentral!=null)
        			 	rsCentral.close();  
        		 if (stmtCentral!=null)
    					stmtCentral.close();
        	} catch(Exception ex){ ExceptionHandlerServer.handle(ex); }
        }
        return al;
	}
}
