package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Repository loading route transactions for the check-in screen. Each row of one wide query is
 * mapped into a RouteTransaction graph by reading columns strictly in select-list order.
 */
@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements
		IPDRouteTransaction
{

	/**
	 * Returns one RouteTransaction per row whose type has category 2 and ALLOWMANUALAPPROVAL_YN
	 * 'Y', tied to a customer either directly or through its stop. Runtime exceptions propagate.
	 * Other exceptions go to ExceptionHandlerServer, and the result is then whatever was built
	 * before the failure, or null if the list was never created.
	 */
	@Override
	public ArrayList<RouteTransaction> getOrderTransactionsForCheckInScreen(SelectionCriteria conditions)
    		throws ServerArchipelException
    {
		ArrayList<RouteTransaction> ret = null;

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
        	// must have a condition
            if (conditions == null || conditions.getConditions() == null || conditions.getConditions().size() == 0)
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            
            con = Transaction.getConnection();
            
            String sqlStatement = "select RT.ROUTETRANSACTION_ID,\n" +
					"       RT.OLDPLPC_ID,\n" + 
					"       OLDPRODUCT.PRODUCT_ID,\n" +
					"       OLDPRODUCT.TYPEOFMERCHANDISE,\n" +
					"       OLDPLPC.BILLINGMETHOD,\n" +
					"       OLDPLPC.MINIMUMTURNAROUND,\n" +
					"       PACK_PRICE.RENT_PRICE(OLDPLPC.CUSTOMER_ID,\n" + 
					"                             OLDPLPC.PRODUCT_ID,\n" + 
					"                             OLDPLPC.SIZEDEFINITION_ID,\n" + 
					"                             OLDPLPC.FINISHINGMETHOD_ID,\n" +
					"                             sysdate,\n" + 
					"                             WINV.CHANGESPERWEEK) OLDRENTPRICE,\n" +
					"       RTT.ROUTETRANSACTIONTYPE_ID,\n" +
					"       NVL((select DESCRIPTION\n" + 
					"             from ROUTETRANSACTIONTYPE_DESC\n" + 
					"            where ROUTETRANSACTIONTYPE_DESC.ROUTETRANSACTIONTYPE_ID =\n" +
					"                  RT.ROUTETRANSACTIONTYPE_ID\n" + 
					"              and LANGUAGE_ID = ?),\n" + 
					"           RTT.FACTORYDESCRIPTION),\n" +
					"       RT.APPROVALSTATUS,\n" +
					"       RTT.APPROVEMANUALLY_YN,\n" +
					"       S.STOP_ID,\n" +
					"       S.STOPNUMBER,\n" +
					"       C.CUSTOMER_ID,\n" +
					"       C.CUSTOMERNUMBER,\n" +
					"       C.NAME,\n" +
					"       RCODE.REASONCODE_ID,\n" +
					"       RCODE.CODE,\n" + 
					"       (select DESCRIPTION\n" + 
					"          from REASONCODE_DESC\n" + 
					"         where REASONCODE_DESC.REASONCODE_ID = RCODE.REASONCODE_ID\n" + 
					"           and LANGUAGE_ID = ?),\n" +
					"       DP.DELIVERYPOINT_ID,\n" +
					"       DP.CODE,\n" +
					"       DP.DESCRIPTION,\n" +
					"       W.WEARER_ID,\n" + 
					"       (case\n" + 
					"         when (RT.ROUTETRANSACTIONTYPE_ID = ?) then\n" + 
					"          RT.NUMBERVALUE7\n" + 
					"         else\n" + 
					"          W.WEARERNUMBER\n" + 
					"       end) WEARERNUMBER,\n" +
					"       RT.NUMBERVALUE1 QTYEDITABLE,\n" +
					"       RT.NUMBERVALUE2 CHGEDITABLE,\n" +
					"       PACK_PRICE.RENT_PRICE(NEWPLPC.CUSTOMER_ID,\n" + 
					"                             NEWPLPC.PRODUCT_ID,\n" + 
					"                             NEWPLPC.SIZEDEFINITION_ID,\n" + 
					"                             NEWPLPC.FINISHINGMETHOD_ID,\n" +
					"                             sysdate,\n" + 
					"                             RT.NUMBERVALUE2) NEWRENTPRICE,\n" +
					"       WINV.WEARERINVENTORY_ID,\n" +
					"       WINV.CHANGESPERWEEK,\n" +
					"       WINV.CIRCINVENTORY,\n" +
					"       RT.NUMBERVALUE6 EMBLEMTEMPLATE_ID,\n" +
					"       RT.DOUBLEVALUE1 ADJAMT,\n" +
					"       RT.DOUBLEVALUE2 BASEAMT,\n" +
					"       (case\n" + 
					"         when (RT.ROUTETRANSACTIONTYPE_ID = ?) then\n" +
					"          RT.STRINGVALUE1\n" + 
					"         else\n" + 
					"          W.FULLNAME\n" + 
					"       end) WEARERFULLNAME,\n" +
					"       (case\n" + 
					"         when (RT.ROUTETRANSACTIONTYPE_ID = ?) then\n" +
					"          RT.STRINGVALUE2\n" + 
					"         else\n" + 
					"          W.EMBLEMNAME\n" + 
					"       end) WEAREREMBLEMNAME,\n" +
					"       (case\n" + 
					"         when (RT.ROUTETRANSACTIONTYPE_ID = ?) then\n" +
					"          RT.STRINGVALUE3\n" + 
					"         else\n" + 
					"          W.SEARCHNAME\n" +
					"       end) WEARERSEARCHNAME,\n" +
					"       (case\n" + 
					"         when (RT.ROUTETRANSACTIONTYPE_ID = ?) then\n" + 
					"          RT.STRINGVALUE4\n" + 
					"         else\n" + 
					"          W.FIRSTNAME\n" + 
					"       end) WEARERFIRSTNAME,\n" +
					"       (case\n" + 
					"         when (RT.ROUTETRANSACTIONTYPE_ID = ?) then\n" + 
					"          RT.STRINGVALUE5\n" + 
					"         else\n" + 
					"          W.REMARK\n" + 
					"       end) WEARERREMARK,\n" +
					"       (case\n" + 
					"         when (RT.ROUTETRANSACTIONTYPE_ID = ?) then\n" + 
					"          RT.STRINGVALUE8\n" + 
					"         else\n" + 
					"          W.CUSTOMEREMPLOYEENUMBER\n" + 
					"       end) CUSTOMEREMPLOYEENUMBER,\n" +
					"       RT.NUMBERVALUE9,\n" +
					"       W.SEX,\n" +
					"       RT.STRINGVALUE6 WORKORDERREF,\n" +
					"       RT.STRINGVALUE7 WORKORDERREMARK,\n" +
					"       WE.WEAREREMPLOYMENT_ID,\n" +
					"       (case\n" + 
					"         when (RT.ROUTETRANSACTIONTYPE_ID = ?) then\n" + 
					"          RT.STRINGVALUE9\n" + 
					"         else\n" + 
					"          LO.BANK\n" +
					"       end) WEARERBANK,\n" + 
					"       (case\n" + 
					"         when (RT.ROUTETRANSACTIONTYPE_ID = ?) then\n" + 
					"          RT.STRINGVALUE10\n" + 
					"         else\n" + 
					"          LO.LOCKER\n" + 
					"       end) WEARERLOCKER,\n" +
					"       ET.CODE,\n" +
					"       ET.DESCRIPTION,\n" +
					
					"       NEWPLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
					"       NEWPLPC.MINIMUMTURNAROUND,\n" +
					"       NEWPLPC.STRAIGHTEVENEXCHANGE,\n" +
					"       NEWPLPC.DEEDELIVERYSCHEME_ID,\n" +
					"       NVL(PWI.PRODUCT_ID, RT.NUMBERVALUE3) PRODUCT_ID,\n" +
					"       NVL(PWI.CODE, P.CODE) PROD_CODE,\n" +
					"       NVL(PWI.TYPEOFMERCHANDISE, P.TYPEOFMERCHANDISE) TOM," +
					"       (select PD.DESCRIPTION\n" + 
					"          from PRODUCT_DESC PD\n" + 
					"         where (PD.PRODUCT_ID = P.PRODUCT_ID OR PD.PRODUCT_ID = PWI.PRODUCT_ID)\n" + 
					"           and PD.LANGUAGE_ID = ?),\n" +
					"       NVL(SDWI.SIZEDEFINITION_ID, RT.NUMBERVALUE4) SIZEDEFINITION_ID,\n" +
					"       NVL(SDWI.CODE, SD.CODE) SD_CODE,\n" +
					"       (select SDD.DESCRIPTION\n" + 
					"          from SIZEDEFINITION_DESC SDD\n" + 
					"         where (SDD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID OR SDD.SIZEDEFINITION_ID = SDWI.SIZEDEFINITION_ID)\n" + 
					"           and SDD.LANGUAGE_ID = ?),\n" + 
					"       NVL(FMWI.FINISHINGMETHOD_ID, RT.NUMBERVALUE5) FINISHINGMETHOD_ID,\n" +
					"       NVL(FMWI.CODE, FM.CODE) FM_CODE,\n" +
					"       (select FDD.DESCRIPTION\n" + 
					"          from FINISHINGMETHOD_DESC FDD\n" + 
					"         where (FDD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID OR FDD.FINISHINGMETHOD_ID = FMWI.FINISHINGMETHOD_ID)\n" + 
					"           and FDD.LANGUAGE_ID = ?),\n" + 
					
					"       RT.CREATIONSYSTEMUSER_ID,\n" +
					"       RT.PDACREATIONTIMESTAMP,\n" +
					"       RT.IMPORTEDTIMESTAMP,\n" +
					"       RT.APPROVEDBYSYSTEMUSER_ID,\n" +
					"       RT.APPROVALTIMESTAMP,\n" +
					"       RT.SYSTEMUSER_ID,\n" +
					"       RT.TIMESTAMP,\n" +
					"       RT.PROCESSEDBYUSER_ID,\n" +
					"       RT.PROCESSEDTIMESTAMP,\n" +
					"       RT.PROCESSEDSTATUS,\n" +
					"       RT.PROCESSERRORMESSAGE,\n" +
					"       RT.WORKORDERNUMBER,\n" +
					"       RT.DOUBLEVALUE3,\n" +
        			"       (select QGD.DESCRIPTION\n" + 
        			"          from QUALITYGRADE_DESC QGD\n" + 
        			"         where QGD.QUALITYGRADE_ID = QG.QUALITYGRADE_ID\n" + 
        			"           and QGD.LANGUAGE_ID = ?)\n" +
					"  from ROUTETRANSACTION RT\n" + 
					"  left outer join REASONCODE RCODE\n" + 
					"    on RT.REASONCODE_ID = RCODE.REASONCODE_ID\n" + 
					"  left outer join WEARER W\n" + 
					"    on RT.WEARER_ID = W.WEARER_ID\n" + 
					"  left outer join WEARERINVENTORY WINV\n" + 
					"    on RT.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID\n" +
					"  left outer join WEAREREMPLOYMENT WE\n" + 
					"    on WE.WEAREREMPLOYMENT_ID = WINV.WEAREREMPLOYMENT_ID\n" + 
					"  left outer join LOCKER LO\n" + 
					"    on LO.LOCKER_ID = WE.LOCKER_ID\n" + 
					"  left outer join EMBLEMTEMPLATE ET\n" + 
					"    on ET.EMBLEMTEMPLATE_ID = RT.NUMBERVALUE6\n" + 
					"  left outer join PRODUCTLISTPERCUSTOMER NEWPLPC\n" + 
					"    on NEWPLPC.PRODUCTLISTPERCUSTOMER_ID = RT.PLPC_ID\n" + 
					"  left outer join PRODUCTLISTPERCUSTOMER OLDPLPC\n" + 
					"    on OLDPLPC.PRODUCTLISTPERCUSTOMER_ID = RT.OLDPLPC_ID\n" + 
					"  left outer join PRODUCT OLDPRODUCT\n" + 
					"    on OLDPRODUCT.PRODUCT_ID = OLDPLPC.PRODUCT_ID\n" + 
					"  left outer join STOP S\n" + 
					"    on S.STOP_ID = RT.STOP_ID\n" + 
					"  left outer join DELIVERYPOINT DP\n" + 
					"    on S.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n" + 
					"  left outer join PRODUCT P\n" + 
					"    on P.PRODUCT_ID = RT.NUMBERVALUE3\n" + 
					"  left outer join SIZEDEFINITION SD\n" + 
					"    on SD.SIZEDEFINITION_ID = RT.NUMBERVALUE4\n" + 
					"  left outer join FINISHINGMETHOD FM\n" + 
					"    on FM.FINISHINGMETHOD_ID = RT.NUMBERVALUE5\n" + 
					"  left outer join WEARERINVENTORY WI\n" + 
					"    on RT.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\n" + 
					"  left outer join PRODUCT PWI\n" + 
					"    on PWI.PRODUCT_ID = WI.PRODUCT_ID" +
					" and rt.routetransactiontype_id in (?, ?, ?, ?)\n" + 
					"  left outer join SIZEDEFINITION SDWI\n" + 
					"    on WI.SIZEDEFINITION_ID = SDWI.SIZEDEFINITION_ID" +
					" and rt.routetransactiontype_id in (?, ?, ?, ?)\n" + 
					"  left outer join FINISHINGMETHOD FMWI\n" + 
					"    on WI.FINISHINGMETHOD_ID = FMWI.FINISHINGMETHOD_ID" +
					" and rt.routetransactiontype_id in (?, ?, ?, ?)" +
					"\n" + 
    				"  left outer join QUALITYGRADE QG\n" + 
    				"    on QG.QUALITYGRADE_ID = RT.DOUBLEVALUE3, " +

					"ROUTETRANSACTIONTYPE RTT\n" +
					"  left outer join ROUTETRANSACTIONTYPE_DESC RTT_D\n" + 
					"    on RTT_D.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID\n" + 
					"   and RTT_D.LANGUAGE_ID = ?, CUSTOMER C\n" +
					" where RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID\n" +
					"   and RTT.ROUTETRANSACTIONCATEGORY_ID = 2\n" + 
					"   and (RT.CUSTOMER_LINK_ID = C.CUSTOMER_ID or\n" + 
					"       S.CUSTOMER_LINK_ID = C.CUSTOMER_ID)\n" + 
					"   and RTT.ALLOWMANUALAPPROVAL_YN = 'Y'" +
					" \n";
			
            // The route control filter is appended as a literal rather than bound, so it adds no
            // placeholder and leaves the bind sequence below unchanged. The condition is removed
            // from the caller's criteria object, which mutates the argument.
            SelectionCriteria.ConditionObject co = conditions.getConditionForField("ROUTECONTROL_ID");
            if (co != null)
            {
	        	// Expects the condition value to be a Long; any other type fails the cast with a
	        	// RuntimeException, which is rethrown.
	        	sqlStatement += " and rt.routecontrol_id = " + ((Long)co.value).longValue();    
	        	conditions.removeCondition(co); // we don't want it another time
            }
            
            // Bind order must follow the '?' order in the SQL text exactly. The expected count is
            // 28: 2 language ids, then 9 type ids for the CASE columns, then 4 language ids for
            // the product, size, finishing and quality-grade descriptions, then 3 x 4 type ids for
            // the PWI/SDWI/FMWI joins, then 1 language id for RTT_D. Adding or moving a
            // placeholder shifts every later bind.
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// Nine CASE expressions use the same type id. For that type, wearer number, names,
			// remark, employee number, bank and locker come from the transaction's own
			// NUMBERVALUE7 and STRINGVALUE columns instead of the WEARER and LOCKER rows.
			for (int i = 0; i < 9; i++)	// reference to the wearer (name, number, ...)
				stmt.setInt(index++, 300);
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	        // Each of the PWI, SDWI and FMWI joins has its own IN list of four type ids. Only for
	        // those types are product, size and finishing taken from the wearer inventory in
	        // preference to NUMBERVALUE3, NUMBERVALUE4 and NUMBERVALUE5.
	        for (int i = 0; i < 3; i++)	// reference to the wearer used for displaying P - S - F
	        {
	        	// 4 routetransactiontypes
	        	stmt.setInt(index++, 801);
	        	stmt.setInt(index++, 805);
	        	stmt.setInt(index++, 806);
	        	stmt.setInt(index++, 807);
	        }
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());

            rs = stmt.executeQuery();
            // Column reading relies on idx staying aligned with the select list. Every branch that
            // skips a nested object must advance idx by exactly the number of columns it would
            // otherwise have read.
            int idx = 1; // starting column for each record
            RouteTransaction rt = null;
            ret = new ArrayList<RouteTransaction>();
             
            while (rs.next())
            {
            	idx = 1;
            	rt = new RouteTransaction(rs.getLong(idx++)); // ROUTETRANSACTION_ID,
            	if (!rs.wasNull())
            	{
            		rt.setOldPlpc(new ProductListPerCustomer(rs.getLong(idx++))); // OLDPLPC_ID,
            		rt.getOldPlpc().setProduct(new Product(rs.getLong(idx++))); // PRODUCT_ID,
            		rt.getOldPlpc().getProduct().setTypeOfMerchandise(rs.getInt(idx++)); // TYPEOFMERCHANDISE,
            		rt.getOldPlpc().setBillingMethod(rs.getInt(idx++)); // BILLINGMETHOD,
            		rt.getOldPlpc().setMinimumTurnAround(rs.getDouble(idx++)); // MINIMUMTURNAROUND,
            		rt.setOldProductPrice(rs.getDouble(idx++)); // OLDRENTPRICE,
            	}
            	else
            	{
            		rt.setOldPlpc(null);
            		rt.setOldProductPrice(0.0f);
            		// Skips OLDPLPC_ID, PRODUCT_ID, TYPEOFMERCHANDISE, BILLINGMETHOD,
            		// MINIMUMTURNAROUND and OLDRENTPRICE. That is 6 columns, so
            		// ROUTETRANSACTIONTYPE_ID is read from column 8.
            		idx +=6;
            	}
            	rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++))); // ROUTETRANSACTIONTYPE_ID,
            	rt.getRouteTransactionType().addDescription(new 
            			DescriptionObject('X', getSession().getCurrentLanguage(),
            			rs.getString(idx++)));
            	rt.setApprovalStatus(rs.getInt(idx++)); // APPROVALSTATUS,
            	// APPROVEMANUALLY_YN must be non-null here, or equalsIgnoreCase throws a
            	// NullPointerException.
            	rt.getRouteTransactionType().setApproveManually_YN(rs.getString(idx++).equalsIgnoreCase("Y")); // APPROVEMANUALLY_YN,
            	// If the stop is null, its STOPNUMBER column is skipped so CUSTOMER_ID stays
            	// aligned.
            	long stopID = rs.getLong(idx++); 
            	if (!rs.wasNull())
            	{
            		rt.setStop(new Stop(stopID));
            		rt.getStop().setStopNumber(rs.getInt(idx++)); // STOPNUMBER
            	}
            	else
            	{
            		rt.setStop(null);
            		idx++;
            	}
            	long customerID = rs.getLong(idx++); 
            	if (!rs.wasNull())
            	{
            		rt.setCustomerLink(new CustomerLink(customerID)); // CUSTOMER_ID
            		rt.getCustomerLink().setCustomerNumber(rs.getLong(idx++)); // CUSTOMERNUMBER            			
            		rt.getCustomerLink().setName(rs.getString(idx++)); // NAME            			
            	}
            	else
            	{
            		rt.setCustomerLink(null); 
            		idx = 2;
            	}
            	rt.setReasonCode(new ReasonCode(rs.getLong(idx++))); // REASONCODE_ID,
            	rt.getReasonCode().setCode(rs.getString(idx++)); // CODE,
            	rt.getReasonCode().addDescription(new 
            			DescriptionObject('X', getSession().getCurrentLanguage(),
            			rs.getString(idx++)));
            	long deliveryPointID = rs.getLong(idx++); // DELIVERYPOINT_ID,
            	// The delivery point is attached only when both it and the stop exist. Otherwise
            	// its two columns are skipped.
            	if (!rs.wasNull() && rt.getStop() != null)
            	{
                	rt.getStop().setDeliveryPoint(new DeliveryPoint(deliveryPointID)); // DELIVERYPOINT_ID
                	rt.getStop().getDeliveryPoint().setCode(rs.getString(idx++)); // CODE
                	rt.getStop().getDeliveryPoint().setDescription(rs.getString(idx++)); // DESCRIPTION
            	}
            	else
            	{
                	idx++; // CODE
                	idx++; // DESCRIPTION
            	}
            	// A Wearer object is always set, empty when there is no wearer. The column reads
            	// that follow depend on it being non-null, including the CASE values for
            	// wearerless transaction types.
            	long wearerID = rs.getLong(idx++); // WEARER_ID
            	if (!rs.wasNull())
            		rt.setWearer(new Wearer(wearerID));
            	else 
            		rt.setWearer(new Wearer());
            	rt.getWearer().setWearerNumber(rs.getLong(idx++)); // WEARERNUMBER            			
            	rt.setNumberValue1(rs.getLong(idx++)); // QTYEDITABLE
            	rt.setNumberValue2(rs.getLong(idx++)); // CHGEDITABLE
            	rt.setNewProductPrice(rs.getDouble(idx++)); // NEWRENTPRICE,
            	long id = rs.getLong(idx++); // WEARERINVENTORY_ID
            	if (!rs.wasNull())
            	{
            		rt.setWearerInventory(new WearerInventory(id)); // WEARERINVENTORY_ID
                	rt.getWearerInventory().setChangesPerWeek(rs.getInt(idx++)); // CHANGESPERWEEK            			
                	rt.getWearerInventory().setCircInventory(rs.getInt(idx++)); // CIRCINVENTORY            			
            	}
            	else
            	{
            		// An empty WearerInventory is always set, because the emblem template is
            		// stored on it in the next step.
            		rt.setWearerInventory(new WearerInventory());
                	idx++; // CHANGESPERWEEK            			
                	idx++; // CIRCINVENTORY            			
            	}
            	id = rs.getLong(idx++); // EMBLEMTEMPLATE_ID,          	
            	if (!rs.wasNull())
                	rt.getWearerInventory().setEmblemTemplate(new EmblemTemplate(id)); // EMBLEMTEMPLATE_ID
            	else
            		rt.getWearerInventory().setEmblemTemplate(null); // EMBLEMTEMPLATE_ID
            	rt.setDoubleValue1(rs.getDouble(idx++)); // ADJAMT
            	rt.setDoubleValue2(rs.getDouble(idx++)); // BASEAMT
            	rt.getWearer().setFullName(rs.getString(idx++)); 
            	rt.getWearer().setEmblemName(rs.getString(idx++)); 
            	rt.getWearer().setSearchName(rs.getString(idx++)); 
            	rt.getWearer().setFirstName(rs.getString(idx++));
            	rt.getWearer().setRemark(rs.getString(idx++));
            	rt.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
            	rt.setNumberValue9(rs.getLong(idx++));
        	    String wearerSex = rs.getString(idx++);
                // Sex is only set when the column is non-null, which keeps charAt off a null
                // string.
                if (!rs.wasNull()) // we have a wearer           		 
                	rt.getWearer().setSex(wearerSex.charAt(0));
            	rt.setStringValue6(rs.getString(idx++)); // STRINGVALUE6 WORKORDERREF,
            	rt.setStringValue7(rs.getString(idx++)); // STRINGVALUE7 WORKORDERREMARK,
	            id = rs.getLong(idx++); // WEAREREMPLOYMENT_ID
	            // A WearerEmployment with an empty Locker is always added. Bank and locker may
	            // come from the transaction strings rather than a LOCKER row, so they are read
	            // even without an employment id.
	            WearerEmployment we = null;
	            if (!rs.wasNull()) // we have a wearer employment
	                we = new WearerEmployment(id);
	            else 
	            	we = new WearerEmployment();
	            we.setLocker(new Locker());
	            we.getLocker().setBank(rs.getString(idx++)); // BANK
	            we.getLocker().setLocker(rs.getString(idx++)); // LOCKER
	            rt.getWearer().setWearerEmployments(new ArrayList<WearerEmployment>());
	            rt.getWearer().getWearerEmployments().add(we);
        		// The emblem template code and description are read only if NUMBERVALUE6 was
        		// non-null. Otherwise their two columns are skipped.
        		if (rt.getWearerInventory().getEmblemTemplate() != null)
        		{
        			rt.getWearerInventory().getEmblemTemplate().setCode(rs.getString(idx++)); // CODE,
        			rt.getWearerInventory().getEmblemTemplate().setDescription(rs.getString(idx++)); // DESCRIPTION,            				
        		}
        		else
        		{
        			idx++;
        			idx++;
        		}

            	id = rs.getLong(idx++); // PRODUCTLISTPERCUSTOMER_ID
               	// A PLPC id of 0 is treated like null: an empty ProductListPerCustomer is set so
               	// later setProduct, setSizeDefinition and setFinishingMethod calls have a target.
               	// The skip of 3 covers MINIMUMTURNAROUND, STRAIGHTEVENEXCHANGE and
               	// DEEDELIVERYSCHEME_ID.
               	if (!rs.wasNull() && id > 0)
               	{
               		// if id == 0, there is no new plpc found
               		rt.setPlpc(new ProductListPerCustomer(id));
                	rt.getPlpc().setMinimumTurnAround(rs.getDouble(idx++)); // MINIMUMTURNAROUND,
               		// STRAIGHTEVENEXCHANGE must be non-null whenever a PLPC id above 0 is found.
               		rt.getPlpc().setStraightEvenExchange(rs.getString(idx++).equalsIgnoreCase("Y")); // STRAIGHTEVENEXCHANGE,
                	rt.getPlpc().setDeeDeliveryScheme(new DeliveryScheme(rs.getLong(idx++))); // DEEDELIVERYSCHEME_ID,
               	}
               	else
               	{
               		rt.setPlpc(new ProductListPerCustomer());
               		idx+=3;
               	}
                id = rs.getLong(idx++); // PRODUCT_ID
               	// The product id comes from NVL(PWI.PRODUCT_ID, RT.NUMBERVALUE3); 0 or null leaves
               	// an empty Product. The skip of 3 covers code, type of merchandise and
               	// description.
               	if (!rs.wasNull() && id > 0)
               	{
                	rt.getPlpc().setProduct(new Product(id));
                	rt.getPlpc().getProduct().setCode(rs.getString(idx++)); // PROD_CODE,
                	rt.getPlpc().getProduct().setTypeOfMerchandise(rs.getInt(idx++)); // TOM,
                	rt.getPlpc().getProduct().addDescription(new DescriptionObject('X', 
                			getSession().getCurrentLanguage(), rs.getString(idx++))); // DESCRIPTION
               	}
               	else
               	{
               		rt.getPlpc().setProduct(new Product());
               		idx+=3;
               	}
               	id = rs.getLong(idx++); // SIZEDEFINITION_ID
               	// The skip of 2 covers SD_CODE and the size description.
               	if (!rs.wasNull() && id > 0)
               	{
                	rt.getPlpc().setSizeDefinition(new SizeDefinition(id));
                	rt.getPlpc().getSizeDefinition().setCode(rs.getString(idx++)); // SD_CODE,
                	rt.getPlpc().getSizeDefinition().addDescription(new DescriptionObject('X', 
                			getSession().getCurrentLanguage(), rs.getString(idx++))); // DESCRIPTION
               	}
               	else
               	{
               		rt.getPlpc().setSizeDefinition(new SizeDefinition());
               		idx+=2;                		
               	}
               	id = rs.getLong(idx++); // FINISHINGMETHOD_ID
               	// Unlike product and size, a finishing method id of 0 is still accepted; only SQL
               	// null counts as absent.
               	if (!rs.wasNull()) // we have a finishing method
               	{
               		rt.getPlpc().setFinishingMethod(new FinishingMethod(id));
                	rt.getPlpc().getFinishingMethod().setCode(rs.getString(idx++)); // FM_CODE,
                	rt.getPlpc().getFinishingMethod().addDescription(new DescriptionObject('X', 
                			getSession().getCurrentLanguage(), rs.getString(idx++))); // DESCRIPTION
               	}
               	else
               	{
               		rt.getPlpc().setFinishingMethod(new FinishingMethod());
               		idx+=2;                		
               	}
            	rt.setCreationSystemUserID(rs.getLong(idx++)); // CREATIONSYSTEMUSER_ID,
            	rt.setPdaCreationTimestamp(rs.getTimestamp(idx++)); // PDACREATIONTIMESTAMP,
            	rt.setImportedTimestamp(rs.getTimestamp(idx++)); // IMPORTEDTIMESTAMP,
            	rt.setApprovedBySystemUserID(rs.getLong(idx++)); // APPROVEDBYSYSTEMUSER_ID,
            	rt.setApprovalTimestamp(rs.getTimestamp(idx++)); // APPROVALTIMESTAMP,
            	rt.setSystemUserID(rs.getLong(idx++)); // SYSTEMUSER_ID,
            	rt.setTimestamp(rs.getTimestamp(idx++)); // TIMESTAMP,
            	rt.setProcessedBySystemUserID(rs.getLong(idx++)); // PROCESSEDBYUSER_ID
            	rt.setProcessedTimestamp(rs.getTimestamp(idx++)); // PROCESSEDTIMESTAMP
            	rt.setProcessStatus(rs.getInt(idx++)); // PROCESSEDSTATUS
            	rt.setProcessErrorMessage(rs.getString(idx++)); // PROCESSERRORMESSAGE
            	rt.setWorkOrderNumber(rs.getLong(idx++)); // WORKORDERNUMBER
            	rt.setDoubleValue3(rs.getDouble(idx++)); // QUALITYGRADE_ID

            	// The quality-grade description is the last column, so leaving it unread when
            	// DOUBLEVALUE3 is 0 or negative needs no idx adjustment. Any column added after it
            	// would make this conditional read misalign.
            	if (rt.getDoubleValue3() > 0)
            		rt.setQualityGradeDesc(rs.getString(idx++));
            	
            	// Frequency is derived from the already filled transaction, so it must run after
            	// all columns are mapped.
            	int freq = determineFrequency(rt);
            	rt.setFrequency(freq);
                            	
            	ret.add(rt);
            }           
        }
        catch (RuntimeException re)
        {
            throw re;
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            // Only the result set and statement are closed here; the connection obtained from
            // Transaction is not closed by this method. Close failures go to the handler instead
            // of masking the result.
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handle(ex);    
            }
        }

        return ret;
    }	
}
