package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTOOrderPriority;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder 	extends		PersistenceDelegate<WorkOrder>
                            	implements	IPDWorkOrder {
	
	@Override
	public ArrayList<DTOWorkOrderSalesNotesTable> getAllWorkordersForMaintainSalesNotes(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		Language language = getSession().getCurrentLanguage();
		
		PreparedStatement 						 stmt					= null;
		ResultSet 								 rs 					= null;
		ArrayList<DTOWorkOrderSalesNotesTable>   al 					= null;
		
		PreparedStatement 						 stmtCentral 			= null;
		ResultSet 								 rsCentral 				= null;
		ArrayList<DTOWorkOrderSalesNotesTable>   alCentral 				= null;
		
		boolean fromsalesnote = false;
		boolean justSalesOrCreditNotes = false;
		boolean BUOrInvoiceBU = false;
		
		int settingEmblemsOnSalesNote = 0; // Needed to know what the total net amount has to be.
		try {
			settingEmblemsOnSalesNote = AppServer.getIntSettingValue("EMBLEMSONSALESNOTE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
				
		boolean hasSalesForce = false;
		try {
			hasSalesForce = AppServer.getInstance().hasModule("SALESFORCE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		if (sc != null && sc.getConditionForField("justSalesOrCreditNotes") != null) {
			justSalesOrCreditNotes = true;
			sc.removeCondition(sc.getConditionForField("justSalesOrCreditNotes"));
		}
				
		boolean forPickListNumber = false;
		if (sc != null && sc.getConditionForField("pl.picklistnumber") != null) {
			forPickListNumber = true;
		}
	
		//Specialized condition
		long wearerID = -1;
		if (sc != null && sc.getConditionForField("wearer") != null) {
			wearerID = ((Long)sc.getConditionForField("wearer").value).longValue();
		}// check wearer
		
		final boolean filterOnPriorityCode = sc != null && sc.getConditionForField("ORDERPRIORITY_CODE") != null;

		fromsalesnote = sc != null && ((sc.getConditionForField("fromsalesnote")) != null);

		try {
			String sqlStatement = new StringBuilder(512).append("SELECT ")
				.append("A.WORKORDER_ID,A.WORKORDERNUMBER,")
				.append("A.WEAREREMPLOYMENT_LINK_ID,A.STATUS_ID,A.BUSINESSUNIT_ID,A.ROUTE_ID,")
				.append("A.REQUESTDATE,A.ENTRYDATE,A.NEEDEDDATE,A.EXPECTEDCOMPLETEDATE,A.COMPLETIONDATE,")
				.append("A.REFERENCENUMBER, A.REMARK,A.CUSTOMEROWNED,A.BILLTOCUSTOMERRELATED,A.DELIVERFROM,")
				.append("A.ALLOWPHASEDELIVERY,A.LABELSPRINTED,A.EMBLEMPICKLISTPRINTED,A.PICKLISTPRINTED,")
				.append("A.CUSTOMER_LINK_ID,A.SYSTEMUSER_ID,A.TIMESTAMP, ")
				.append("S.CODE,")
				// StatusDesc
				.append(getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS"))
				.append(" AS STATUSDESC , ")
				// SequenceNumber
				.append(!fromsalesnote ? "B.SEQUENCENUMBER, " : "0, ")
				// RouteNumber, RouteDescription
				.append("R.ROUTENUMBER,R.DESCRIPTION, A.ORDERED, A.ORIGIN, ")
				.append("A.PICKDATE, A.PICKUSER_ID, ")
				.toString();
				
			// WearerID, WearerNumber, WearerName
			// Using null values to avoid joins
			String cols = "C.WEARER_ID, C.WEARERNUMBER, C.FULLNAME, "; 
			if (fromsalesnote) {
				cols = " null, null, null, "; 
			}
			
			sqlStatement += cols;
			
			sqlStatement += " R.drivingday_id, "
				.concat(getCFsDescriptionSubSelect("r.drivingday_id", "day"))
				.concat(", ")
				.concat("customer.name,")
				.concat("A.INVOICEHEADER_ID ,")
				.concat("invoiceheader.invoicenumber, ")
				.concat("A.distributionpoint_link_id, dpoint.description, dpoint.distributionpointnumber,  ")
				.concat(" p.department_id, dept.departmentnumber, dept.description, ")
				.concat(" A.DIRECTINVOICE, A.CREDITWORKORDER_ID, ")
				.concat(justSalesOrCreditNotes ? "( select creditWO.WORKORDERNUMBER from WORKORDER creditWO where creditWO.WORKORDER_ID = A.CREDITWORKORDER_ID) as creditnn, " : "0 as creditnn, ")
				.concat(" A.INVOICEBUSINESSUNIT_ID, customer.Customernumber, ")
				.concat(" A.REASONCODE_ID, RC.CODE, ").concat(getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", String.valueOf(language.getID())))
				.concat(",A.STARTRENTFROM, A.STARTRENTDATE, A.WORKORDERPICKED, ")
				.concat(" A.MOUNTINGORDER_ID, A.MOUNTINGORDERSALES , ")
				.concat("(SELECT W.WORKORDERNUMBER FROM WORKORDER W WHERE A.MOUNTINGORDER_ID = W.WORKORDER_ID)")
				.concat(", A.STOPNUMBER ")
				.concat(", A.SALESEMPLOYEE1_ID , (SELECT TO_CHAR(E.EMPLOYEENUMBER) || '*' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE1_ID) EMP1 ")
				.concat(", A.SALESEMPLOYEE2_ID , (SELECT TO_CHAR(E.EMPLOYEENUMBER) || '*' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE2_ID) EMP2 ")
				.concat(", A.LASTPRINTED_DATE, A.LASTPRINTEDSYSTEMUSER_ID ")
				.concat(", A.AVAILABILITY, A.DRIVERSALES ");
			
			cols = ", C.SEARCHNAME, C.CUSTOMEREMPLOYEENUMBER ";
			if (fromsalesnote) {
				cols = ", null, null "; // Searchname
			}
			
			sqlStatement += cols;
			
			sqlStatement += ", A.FIXEDSTOCKROOM, A.EXPRESSORDER "
				.concat(", S.STATUSTYPE, S.FACTORYDESCRIPTION ")
				.concat(", A.AVAILABILITYTIMESTAMP, RC.INVENTORYTRIGGER, A.PROCESSINGSTOCKROOM_ID, ");

			// Processing stockroom: code;name;managed by BU;BU code;plant code
			sqlStatement += " (SELECT S.CODE || ';' || S.NAME || ';' || S.MANAGEDBYBU_ID || ';' || BU.CODE  || ';' || P.CODE\n"
					.concat("          FROM STOCKROOM S, BUSINESSUNIT BU, PLANT P\n")
					.concat("         WHERE S.STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID \n")
					.concat("           AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID and BU.PLANT_ID = P.Plant_Id) ");

			sqlStatement += ", A.REPLACEMENT, A.ORDERPRIORITY_ID, A.WOREFERENCENUMBER_ID"
					+ ", WORN.REFERENCENUMBER, WORN.DESCRIPTION ";
			
			
			if (sc != null && ((sc.getConditionForField("fromsalesnote")) != null)) {
				// Used in sales notes
				sqlStatement += ", " // SalesPrice (Product + Service)
				 .concat("(SELECT SUM(ROUND(WOL.SALESPRICE * (100 - WOL.DISCOUNTPERCENTAGE) / 100, CR.DECIMALS ) ")
				 .concat(" * (WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED))  ")
				 .concat("  FROM WORKORDERLINE WOL ")
				 .concat(" WHERE WOL.WORKORDER_ID = A.WORKORDER_ID) ");

				 if (settingEmblemsOnSalesNote == 1) {
				 	// Amount of the emblems on the work order lines
					sqlStatement += ", ".concat("(SELECT SUM(ROUND(WOLE.SALESPRICE * (100 - WOL.DISCOUNTPERCENTAGE) / 100,\n")
							.concat("                         CR.DECIMALS) * WOLE.QTYREQUESTED)\n")
							.concat("          FROM WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE\n")
							.concat("          WHERE WOL.WORKORDER_ID=A.WORKORDER_ID\n")
							.concat("          AND WOLE.WORKORDERLINE_ID= WOL.WORKORDERLINE_ID\n")
							.concat("          AND WOLE.PRODUCT_ID IS NOT NULL\n")
							.concat("          AND WOLE.SIZEDEFINITION_ID IS NOT NULL) ")
							;
				 }
			
				// add columns for values needed to change currency decimals
				sqlStatement += ", CR.CODE, CR.DECIMALS ";
				sqlStatement += ", ".concat("opr.prioritycode, opr.sequencenumber, opr.active, opr.prioritycolor ");
				sqlStatement += ", ".concat(getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID", "orderpriority", String.valueOf(language.getID()))).concat(" ");
				
				
				if (hasSalesForce) {
					sqlStatement += ", A.OPPORTUNITY ";
				}
								
				fromsalesnote = true;
				sc.removeCondition(sc.getConditionForField("fromsalesnote"));
			}
			
			sqlStatement += ",  A.OFFER, A.BLOCKED, A.DEBTOR_ID ".concat((hasTrade() ? (
				",( select DEBTOR.NAME ||'*'|| DEBTOR.CUSTOMERNUMBER" // DebtorName, DebtorNumber
				.concat(" from customer debtor where debtor.customer_id=a.debtor_id),\n   A.CONTACTPERSON_ID,\n ") // Contactpersonnumber, Contactpersonname
				.concat(" (select  CP.NAME||'*'|| CP.CONTACTPERSONNUMBER")
				.concat(" from contactperson cp where a.contactperson_id = cp.contactperson_id),A.COMMUNICATIONMETHOD_ID")
				.concat(", (SELECT CM.CODE FROM COMMUNICATIONMETHOD CM WHERE CM.COMMUNICATIONMETHOD_ID  = A.COMMUNICATIONMETHOD_ID), ")
				.concat(getCFsDescriptionSubSelect("A.COMMUNICATIONMETHOD_ID", "COMMUNICATIONMETHOD", String.valueOf(language.getID()))).concat(" ")
				.concat(",A.SHIPMENTTYPE_ID")
				.concat(", (SELECT ST.CODE FROM SHIPMENTTYPE ST WHERE ST.SHIPMENTTYPE_ID  = A.SHIPMENTTYPE_ID), ")
				.concat(getCFsDescriptionSubSelect("A.SHIPMENTTYPE_ID", "SHIPMENTTYPE", String.valueOf(language.getID()))).concat(" ")
				.concat(", A.DELIVERYTERM_ID, (SELECT DT.CODE FROM DELIVERYTERM DT WHERE DT.DELIVERYTERM_ID  = A.DELIVERYTERM_ID), ")
				.concat(getCFsDescriptionSubSelect("A.DELIVERYTERM_ID", "DELIVERYTERM", String.valueOf(language.getID()))).concat(" ")
				.concat(", A.THEORETICALWEIGHT, A.TRANSPORTCOSTS") // theoreticalWeight, transportCosts
				) : (
						"") ))
						
				.concat(", A.BLOCKEDFORINVOICING, A.ALLOWPARTIALINVOICING, A.EXTERNALREMARK, A.DISCOUNTPERCENTAGE, A.RESPLAUNDRYEMPLOYEE_ID ")
			;


			if (hasTrade() && fromsalesnote) {
				sqlStatement += 
					(", (SELECT COUNT(1) FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL" +
					 " WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID AND WOL.WORKORDER_ID = A.WORKORDER_ID AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 ), " +
					 "(SELECT COUNT(1) FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL" +
					 " WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID AND WOL.WORKORDER_ID = A.WORKORDER_ID AND NVL(GSH.INVOICEHEADER_ID, 0) > 0) ");
			}

			// Active PickListNumbers
			if (fromsalesnote && sc.getVisibleColumns() != null && sc.getVisibleColumns().contains(58)) {
				sqlStatement += new StringBuilder(512)
						.append(" , (SELECT ")
						.append(isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" : "stragg(x.picklistnumber)")
						.append(" picklistnumber ")
						.append("  FROM ")
						.append("  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id ")
						.append("  FROM PICKLIST           PL, ")
						.append("       PICKLISTLINE       PLL, ")
						.append("       PICKLISTLINEORIGIN PLO, ")
						.append("       WORKORDERLINE      WOL, ")
						.append("       WORKORDER          B, ")
						.append("       STATUS S ")
						.append(" WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID ")
						.append("   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID ")
						.append("   AND UPPER(PLO.BASELINETABLE) = '").append("WORKORDERLINE").append("'")
						.append("   AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = '").append("PL")
						.append("' AND S.CODE <> '").append("40")
						.append("' AND S.CODE <> '").append("60").append("'")
						.append("   AND PLO.BASELINETYPE = B.ORIGIN ")
						.append("   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID ")
						.append("   AND WOL.WORKORDER_ID = B.WORKORDER_ID ")
						.append(isOracle112Compatible() ? "" : "order by picklistnumber desc")
						.append(") x ")
						.append("   where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id")
						.append(" group by A.WORKORDER_ID) ")
						.toString();
			} else {
				sqlStatement += " ,null ";
			}
			
			// Completed PickListNumbers
			if (fromsalesnote && sc.getVisibleColumns() != null && sc.getVisibleColumns().contains(61)) {
				sqlStatement += new StringBuilder(512)
						.append(" , (SELECT ")
						.append(isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" : "stragg(x.picklistnumber)")
						.append(" picklistnumber ")
						.append("  FROM ") 
						.append("  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id ")
						.append("  FROM PICKLIST           PL, ")
						.append("       PICKLISTLINE       PLL, ") 
						.append("       PICKLISTLINEORIGIN PLO, ")
						.append("       WORKORDERLINE      WOL, ")
						.append("       WORKORDER          B, ")
						.append("       STATUS S ")
						.append(" WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID ")
						.append("   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID ")
						.append("   AND UPPER(PLO.BASELINETABLE) = '").append("WORKORDERLINE").append("'")
						.append("   AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = '")
						.append("PL").append("' AND S.CODE = '")
						.append("60").append("'")
						.append("   AND PLO.BASELINETYPE = B.ORIGIN ")
						.append("   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID ")
						.append("   AND WOL.WORKORDER_ID = B.WORKORDER_ID ")
						.append(isOracle112Compatible() ? "" : "order by picklistnumber desc")
						.append(") x ")
						.append("   where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id")
						.append(" group by A.WORKORDER_ID) ")
						.toString();
			} else {
				sqlStatement += " ,null ";
			}
			
			//  Creation User and TimeStamp
			sqlStatement += ", A.CREATIONUSER_ID, A.CREATIONTIMESTAMP ";

			sqlStatement += " FROM WORKORDER A "
				.concat("    left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID ")
			;
			
			sqlStatement += "    left outer join WOREFERENCENUMBER WORN on A.WOREFERENCENUMBER_ID = WORN.WOREFERENCENUMBER_ID "
			;

			if (fromsalesnote) {
				sqlStatement += "    left outer join (customer join CURRENCY CR on CR.CURRENCY_ID = customer.CURRENCY_ID )on A.customer_link_id = customer.customer_id "
				;
			} else {
				sqlStatement += "    left outer join customer on A.customer_link_id = customer.customer_id "
				;
			}

			if (fromsalesnote || filterOnPriorityCode) {
				sqlStatement += "    LEFT OUTER JOIN orderpriority opr ON a.orderpriority_id = opr.orderpriority_id ";
			}

			sqlStatement += "    left outer join invoiceheader on A.invoiceheader_id = invoiceheader.invoiceheader_id "
			;
			
			// Wearer
			if (!fromsalesnote) {
				sqlStatement += "    left outer join weareremployment_link B on A.weareremployment_link_id = B.WEAREREMPLOYMENT_LINK_ID "
				.concat("    left outer join  ")
				.concat("          ( weareremployment BB left outer join wearer C  ")
				.concat("                           on BB.wearer_id = C.wearer_id ) ")
				.concat("          on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID ")
				;
			}
			sqlStatement += "    left outer join (  distributionpoint_link dpoint left outer join "
				.concat("              ( distributionpoint p left outer join department dept  ")
				 .concat("                   on dept.department_id = p.department_id ) ")
				 .concat("                  on dpoint.distributionpoint_id = p.distributionpoint_id ) ")
				 .concat("    on A.distributionpoint_link_id = dpoint.distributionpoint_link_id ")
				;
			
			if (forPickListNumber) {
				sqlStatement += ", PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL";
			}

			// Status
			sqlStatement += ", STATUS S, REASONCODE RC "
					.concat("WHERE S.STATUS_ID = A.STATUS_ID AND A.REASONCODE_ID = RC.REASONCODE_ID ");
			

			if (sc != null && ((sc.getConditionForField("BUOrInvoiceBU")) != null)) {
				BUOrInvoiceBU = true;
				sqlStatement += new StringBuilder(256)
						.append(" and (A.BUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ?) ")
						.toString()
						;
				sc.removeCondition(sc.getConditionForField("BUOrInvoiceBU"));

			}

			if (sc != null && ((sc.getConditionForField("all_notes")) != null)) {
				sqlStatement += new StringBuilder(256)
						.append(" and (A.ORIGIN = ").append(String.valueOf(6))
						.append(" OR A.ORIGIN = ").append(String.valueOf(7))
						.append(" ) ")
						.toString()
						;
				sc.removeCondition(sc.getConditionForField("all_notes"));

			} 
			boolean existStatusCond = false;
			String statusCode = "";
			if (sc != null && ((sc.getConditionForField("status_new")) != null)) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("status_new");
				sc.removeCondition(sc.getConditionForField("status_new"));
				if (co != null && ((String) co.value).equals("Y")) {
					statusCode += new StringBuilder(256)
							.append("  S.CODE = '")
							.append("10")
							.append("' ")
							.toString()
							;

					existStatusCond = true;
				}
			}

			if (sc != null && ((sc.getConditionForField("status_inprogress")) != null)) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("status_inprogress");
				sc.removeCondition(sc.getConditionForField("status_inprogress"));
				if (co != null && ((String) co.value).equals("Y")) {
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += new StringBuilder(256)
							.append(" S.CODE = '")
							.append("15")
							.append("' OR S.CODE = '")
							.append("20")
							.append("' OR S.CODE = '")
							.append("25")
							.append("'")
							.toString()
							;
				}
			}
			
			Date completedDate = null;
			if (sc != null && ((sc.getConditionForField("status_completed")) != null)) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("status_completed");
				sc.removeCondition(sc.getConditionForField("status_completed"));
				if (co != null && ((String) co.value).equals("Y")) {
					co = sc.getConditionForField("completeddate");
					if (co != null) {
						completedDate = (Date) co.value;
						sc.removeCondition(co);
					}
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += new StringBuilder(256)
							.append(" (S.CODE = '")
							.append("30")
							.append("'")
							.append(completedDate != null ? " AND (A.COMPLETIONDATE >= ?)" : "")
							.append(")")
							.toString()
							;
				}
			}
			if (sc != null && ((sc.getConditionForField("status_cancelled")) != null)) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("status_cancelled");
				sc.removeCondition(sc.getConditionForField("status_cancelled"));
				if (co != null && ((String) co.value).equals("Y")) {
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += new StringBuilder(256)
							.append(" S.CODE = '")
							.append("40")
							.append("'")
							.toString()
							;
				}
			}
			if (sc != null && ((sc.getConditionForField("status_waitingforapproval")) != null)) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitingforapproval");
				sc.removeCondition(sc.getConditionForField("status_waitingforapproval"));
				if (co != null && ((String) co.value).equals("Y")) {
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += new StringBuilder(256)
							.append(" S.CODE = '")
							.append("05")
							.append("'")
							.toString()
							;

				}
				
			}
			if (sc != null && ((sc.getConditionForField("status_waitForApprove")) != null)) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitForApprove");
				sc.removeCondition(sc.getConditionForField("status_waitForApprove"));
				if (co != null && ((String) co.value).equals("Y")) {
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += new StringBuilder(256)
							.append("  S.CODE = '")
							.append("05")
							.append("' ")
							.toString()
							;

				}
				
			}
			
			if (existStatusCond) {
				sqlStatement += new StringBuilder(256)
					.append(" and (  ")
					.append(statusCode)
					.append("  ) ")
					.toString()
					;
			}
			
			// SalesEmployee1
			SelectionCriteria.ConditionObject co = null;
			if (sc != null && ((sc.getConditionForField("salEmp1.number")) != null)) {
				co = sc .getConditionForField("salEmp1.number");
				if (co != null) {
					sqlStatement += new StringBuilder(256)
							.append(" AND A.SALESEMPLOYEE1_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = ")
							.append(getSession().getCurrentBusinessUnit().getPlant().getID())
							.append(" AND ").append(getOneWhereClause("salEmp1.number", "E.EMPLOYEENUMBER", co.relOperator, new StringBuilder("'").append(co.value.toString().replace("'", "''")).append("'").toString()))
							.append(" ) ")
							.toString()
							;

					sc.removeCondition(sc.getConditionForField("salEmp1.number"));
				}
			} // salesemployee1.name
			if (sc != null && ((sc.getConditionForField("salEmp1.name")) != null)) {
				co = sc .getConditionForField("salEmp1.name");
				if (co != null) {
					sqlStatement += new StringBuilder(256)
							.append(" AND A.SALESEMPLOYEE1_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = ")
							.append(getSession().getCurrentBusinessUnit().getPlant().getID())
							.append(" AND ").append(getOneWhereClause("salEmp1.name", "UPPER(E.NAME)", co.relOperator, new StringBuilder("'").append(co.value.toString().toUpperCase().replace("'", "''")).append("' )").toString()))
							.toString()
							;

					sc.removeCondition(sc.getConditionForField("salEmp1.name"));
				}
			}
			

			// SalesEmployee2
			if (sc != null && ((sc.getConditionForField("salEmp2.number")) != null)) {
				co = sc .getConditionForField("salEmp2.number");
				if (co != null) {
					sqlStatement += new StringBuilder(256)
							.append(" AND A.SALESEMPLOYEE2_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = ")
							.append(getSession().getCurrentBusinessUnit().getPlant().getID())
							.append(" AND ").append(getOneWhereClause("salEmp2.number", "E.EMPLOYEENUMBER", co.relOperator, new StringBuilder("'").append(co.value.toString().replace("'", "''")).append("'").toString()))
							.append(" ) ")
							.toString()
							;

					sc.removeCondition(sc.getConditionForField("salEmp2.number"));
				}
			}
			
			if (sc != null && ((sc.getConditionForField("salEmp2.name")) != null)) {
				co = sc .getConditionForField("salEmp2.name");
				if (co != null) {
					sqlStatement += new StringBuilder(256)
							.append(" AND A.SALESEMPLOYEE2_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE  E.PLANT_ID = ")
							.append(getSession().getCurrentBusinessUnit().getPlant().getID())
							.append(" AND ").append(getOneWhereClause("salEmp2.name", "UPPER(E.NAME)", co.relOperator, new StringBuilder("'").append(co.value.toString().toUpperCase().replace("'", "''")).append("' )").toString()))
							.toString()
							;

					sc.removeCondition(sc.getConditionForField("salEmp2.name"));
				}
			}
			
			boolean hasWebSearchProduct = false;
			Object webSearchProduct = null;
			if (sc != null && ((sc.getConditionForField("webSearchProduct")) != null)) {
				co = sc .getConditionForField("webSearchProduct");
				if (co != null) {
					hasWebSearchProduct = true;
					webSearchProduct = co.value;
					sqlStatement += new StringBuilder(256)
							.append("AND EXISTS (SELECT WOL.WORKORDERLINE_ID\n")
							.append("          FROM WORKORDERLINE WOL\n")
							.append("         WHERE WOL.WORKORDER_ID = A.WORKORDER_ID\n")
							.append("          AND WOL.PRODUCT_LINK_ID = ?")
							.append(")")
							.toString()
							;

					sc.removeCondition(sc.getConditionForField("webSearchProduct"));
				}
			}
	      

			setRetrieveDataOption((byte) 0);
			if (sc != null) {
			  co = sc.getConditionForField("retrieveDataOption");
				if (co != null) {
					setRetrieveDataOption((Byte)co.value);
					sc.removeCondition(co);
				}
			}
			
			boolean skipRetrieveDataOption = false;
			if (sc != null) {
				co = sc.getConditionForField("skipRetrieveDataOption");
				if (co != null) {
					skipRetrieveDataOption = (Boolean)co.value;
			    sc.removeCondition(co);
				}
			}	
			
			if (!skipRetrieveDataOption) {			
				if (getRetrieveDataOption() != 0 && getRetrieveDataOption() != 2) {
					sqlStatement += new StringBuilder()
						.append(" AND A.businessunit_id IN (select ssbu.businessunit_id from stockroomsservicingbu ssbu, stockroom sr2 where ssbu.stockroom_id = sr2.stockroom_id and sr2.managedbybu_id = ?) ")
						.append(" AND A.processingstockroom_id IN (SELECT stockroom.stockroom_id FROM stockroom WHERE stockroom.managedbybu_id = ?)").toString()
							;
				} else {
					sqlStatement += new StringBuilder()
							.append(" AND A.businessunit_id = ? ").toString()
							;
				}
			} 

			int notesInvoiceStatus = -1;
			if (sc != null) {
				co = sc.getConditionForField("notesInvoiceStatus");
				if (co != null) {
					notesInvoiceStatus = (Integer) co.value;
					sc.removeCondition(co);
				}
			}	
			

			// Add PickListNumber condition at the end, it is already in the criteria
			if (forPickListNumber) {
				sqlStatement += "   AND PL.PICKLIST_ID = PLL.PICKLIST_ID "
						.concat("   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID ")
						.concat("   AND UPPER(PLO.BASELINETABLE) = '").concat("WORKORDERLINE").concat("' ")
						.concat("   AND PLO.BASELINETYPE = A.ORIGIN ")
						.concat("   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID ")
						.concat("   AND WOL.WORKORDER_ID = A.WORKORDER_ID ");
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(
						new StringBuilder().append(" AND ").append(sqlWhere).toString()
						);
			}
			
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, language.getID());
			stmt.setLong(i++, language.getID());
			if (BUOrInvoiceBU) {
				stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
			}
			
			if (completedDate != null) {
				stmt.setDate(i++, completedDate);
			}
			
			if (hasWebSearchProduct) {
				stmt.setObject(i++, webSearchProduct);
			}
			
			if (!skipRetrieveDataOption) {	
				stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());

				if (getRetrieveDataOption() == 1) {
					stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
				} 			
			}
			
			if (sqlWhere != null) {
				doBindVariables(i++, stmt, sc);
			}

			rs = stmt.executeQuery();
			
			al = new ArrayList<DTOWorkOrderSalesNotesTable>(rs.getFetchSize());
	    
			if (wearerID > 0 && hasCentralStock()) {
				String sqlStatementCentral =
						"SELECT WO.WORKORDER_ID, S.STOCKROOM_ID, S.CODE STOCKCODE, S.NAME, BU.BUSINESSUNIT_ID, BU.CODE BUCODE, P.PLANT_ID, P.CODE PLANTCODE "
						+ " FROM "
						+ "WORKORDER WO, "
						+ "STOCKROOM S, "
						+ "BUSINESSUNIT BU, "
						+ "PLANT P, "
						+ "WEAREREMPLOYMENT WE "
						+ " WHERE WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID "
						+ " AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID "
						+ " AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID "
						+ " AND P.PLANT_ID = BU.PLANT_ID "
						+ " AND WE.WEARER_ID = ?";

				stmtCentral = con.prepareStatement(sqlStatementCentral);
				stmtCentral.setLong(1, wearerID);
		
				rsCentral = stmtCentral.executeQuery();

				 // Processing stockrooms of the wearer's work orders
				alCentral = new ArrayList<DTOWorkOrderSalesNotesTable>();
				while (rsCentral.next()) {
				   int j = 1;
				   DTOWorkOrderSalesNotesTable wo = new DTOWorkOrderSalesNotesTable(rsCentral.getLong(j++));
				   j++; // stockroom_id
				   wo.setProcessingStockRoomCode(rsCentral.getString(j++));
				   wo.setProcessingStockRoomName(rsCentral.getString(j++));
				   alCentral.add(wo);
				}
				rsCentral.close();
				stmtCentral.close();
			}
	    
			while (rs.next()) {
				long id = rs.getLong(1);
				DTOWorkOrderSalesNotesTable workorder = new DTOWorkOrderSalesNotesTable(id);
				workorder.setWorkOrderNumber(rs.getLong(2));

				long id5 = rs.getLong(5);
				if (!rs.wasNull()) {
					workorder.setBusinessUnitID(id5);
				}

				long id6 = rs.getLong(6);
				if (!rs.wasNull()) {
					workorder.setRouteID(id6);
				}

				workorder.setRequestDate(rs.getDate(7));
				workorder.setEntryDate(rs.getDate(8));
				workorder.setNeededDate(rs.getDate(9));
				workorder.setExpectedCompleteDate(rs.getDate(10));
				workorder.setCompletionDate(rs.getDate(11));
				workorder.setReferenceNumber(rs.getString(12));
				workorder.setRemark(rs.getString(13));
				workorder.setDeliverFrom(rs.getLong(16));
				workorder.setPickListPrinted(rs.getString(20).equals("Y"));

				long id21 = rs.getLong(21);
				if (!rs.wasNull()) {
					workorder.setCustomerName(rs.getString(38));
					workorder.setCustomerID(id21);
				}
				workorder.setSystemUserID(rs.getLong(22));
				workorder.setTimestamp(rs.getTimestamp(23));
				workorder.setStatusCode(rs.getString(24));
				if (workorder.getRouteID() > 0) {
					workorder.setRouteNumber(rs.getInt(27));
					long d = rs.getLong(36);
					DTOCodeDesc dto = new DTOCodeDesc(d);
					dto.setDescription(rs.getString(37));
					workorder.setDTODrivingDay(dto);
				}
				workorder.setOrigin(rs.getInt(30));
				rs.getLong(39); 
				if (!rs.wasNull()) {
					workorder.setInvoiceHeaderNumber(rs.getLong(40));
				}
							        
				long id41 = rs.getLong(41);
				if (!rs.wasNull()) {
					DTOCodeDesc distrib = new DTOCodeDesc(id41);
					distrib.setDescription(rs.getString(42));
					distrib.setCode(String.valueOf(rs.getLong(43)));
					workorder.setDTODistributionPoint(distrib);
					long id44 = rs.getLong(44);
					if (!rs.wasNull()) {
						DTOCodeDesc d = new DTOCodeDesc(id44);
						d.setCode(String.valueOf(rs.getLong(45)));
						d.setDescription(rs.getString(46));
						workorder.setDTODepartment(d);
					}
				} else {
					workorder.setDTODistributionPoint(null);
				}
				workorder.setDirectInvoice(rs.getString(47).equals("Y"));
				rs.getLong(48); //creditworkorder
				if (justSalesOrCreditNotes && !rs.wasNull()) {
					workorder.setCreditWorkOrderNumber(rs.getLong(49)); // creditnotenumber
				}
				
				long invoiceBusinessUnit = rs.getLong(50);
				if (!rs.wasNull()) {
					workorder.setInvoiceBusinessUnitID(invoiceBusinessUnit);
				}
				if (workorder.getCustomerName() != null) {
					workorder.setCustomerNumber(rs.getLong(51));
				}

				DTOCodeDesc reasonC = new DTOCodeDesc(rs.getLong(52));
				reasonC.setCode(rs.getString(53));
				reasonC.addDescription(new DescriptionObject('X', language,rs.getString(54)));
				workorder.setDTOReasonCode(reasonC);
				
				workorder.setWorkOrderPicked("Y".equals(rs.getString(57)));
				
				rs.getLong(58);
				if (!rs.wasNull()) {
					workorder.setMountingOrderNumber(rs.getLong(60));
				}
				workorder.setMountingOrderSales("Y".equals(rs.getString(59)));
				rs.getLong(62);
				if (!rs.wasNull()) {
					String salEmployee = rs.getString(63);
			
					int pos = salEmployee.lastIndexOf("*");
					long salNumber = ABSUtil.toLong(salEmployee.substring(0, pos), 0);
					String salName = salEmployee.substring(pos + 1);
					workorder.setSalesEmployee1Name(salName);
					workorder.setSalesEmployee1Number(salNumber);
				}
				
				rs.getLong(64);
				if (!rs.wasNull()) {
					String salEmployee = rs.getString(65);
					int pos = salEmployee.lastIndexOf("*");
					long salNumber = ABSUtil.toLong(salEmployee.substring(0, pos), 0);
					String salName = salEmployee.substring(pos + 1);
					workorder.setSalesEmployee2Name(salName);
					workorder.setSalesEmployee2Number(salNumber);
				}
				workorder.setAvailability(rs.getInt(68));
				workorder.setDriverSales("Y".equalsIgnoreCase(rs.getString(69)));
				if (alCentral != null && alCentral.size() > 0) {
					int index = alCentral.indexOf(workorder);
					if (index >= 0) {
						DTOWorkOrderSalesNotesTable wo = alCentral.get(index);
						workorder.setProcessingStockRoomName(wo.getProcessingStockRoomName());
						workorder.setProcessingStockRoomCode(wo.getProcessingStockRoomCode());
						alCentral.remove(index);
					}
				}
				workorder.setAvailabilityTimestamp(rs.getTimestamp(76));
				
				int idx = 78;
				rs.getLong(idx++);
				if (!rs.wasNull()) {
					String stockroomDetails = rs.getString(idx++);
					
					int pos1 = stockroomDetails.indexOf(';');
					int pos2 = stockroomDetails.indexOf(';', pos1 + 1);
					workorder.setProcessingStockRoomCode(stockroomDetails.substring(0, pos1));
					workorder.setProcessingStockRoomName(stockroomDetails.substring(pos1 + 1, pos2));
					int pos3 = stockroomDetails.indexOf(';', pos2 + 1);
					workorder.setProcessingStockRoomManagedByBUID(Long.parseLong(stockroomDetails.substring(pos2 + 1, pos3)));
				} else {
					idx++; // stockroom details
				}	

				idx++; // REPLACEMENT
				long opId = rs.getLong(idx++);
				if (rs.wasNull()) {workorder.setDTOOrderPriority(null);} else {
					workorder.setDTOOrderPriority(new DTOOrderPriority(opId));
				}
				
				long woRefId = rs.getLong(idx++);
				if (rs.wasNull()) {workorder.setDTOWorkOrderReferenceNumber(null);} else {
					workorder.setDTOWorkOrderReferenceNumber(new DTOCodeDesc(woRefId));
				}
				if (workorder.getDTOWorkOrderReferenceNumber() != null) {
					workorder.getDTOWorkOrderReferenceNumber().setCode(String.valueOf(rs.getLong(idx++)));
					workorder.getDTOWorkOrderReferenceNumber().setDescription(rs.getString(idx++));
				} else {
					idx++; idx++; 
				}
				
				if (fromsalesnote) {
					double totalAmount =   rs.getDouble(idx++);
					double totalEmblemAmount = 0;
					if (settingEmblemsOnSalesNote == 1) {
						totalEmblemAmount = rs.getDouble(idx++);
					}
					double totalNetAmount = totalAmount + totalEmblemAmount;

					workorder.setTotalNetAmount(totalNetAmount);
					if (workorder.getCustomerName() != null) {
						workorder.setCustomerCurrencyCode(rs.getString(idx++));
						workorder.setCustomerCurrencyDecimals(rs.getInt(idx++));
					} else {
						idx++;idx++;
					}
					if (workorder.getDTOOrderPriority() != null) {
						workorder.getDTOOrderPriority().setCode(rs.getString(idx++));
						workorder.getDTOOrderPriority().setSequenceNumber(rs.getShort(idx++));
						workorder.getDTOOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
						workorder.getDTOOrderPriority().setPriorityColor(rs.getString(idx++));
						workorder.getDTOOrderPriority()
						.addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
					} else {
						idx++; idx++; idx++; idx++; idx++;
					}
					
					if (hasSalesForce) {
						workorder.setOpportunity(rs.getString(idx++));
					}
				} else {
					idx++; idx++; idx++; idx++; idx++; idx++; idx++; idx++;
				}
				workorder.setOffer("Y".equals(rs.getString(idx++)));
				workorder.setBlocked("Y".equals(rs.getString(idx++)));
				// Debtor Customer
				id = rs.getLong(idx++);
				boolean hasDebtor = false;
				if (!rs.wasNull()) {
					hasDebtor = true;
				}
				if (hasTrade()) {
					// DebtorName, DebNumber
					if (hasDebtor) {
						String debtorDetails = rs.getString(idx++);
						if (!rs.wasNull()) {
							int pos1 = debtorDetails.indexOf('*');
							workorder.setDebtorName(debtorDetails.substring(0, pos1));
							long debtorNumber = ABSUtil.toLong(debtorDetails.substring(pos1 + 1), 0);
							workorder.setDebtorNumber(debtorNumber);
						}
					} else idx++;
					// Contactperson
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						String ccDetails = rs.getString(idx++);
						int pos1 = ccDetails.indexOf('*'); 
						int ccNumber = ABSUtil.toInt(ccDetails.substring(pos1 + 1), 0);
						workorder.setContactPersonNumber(ccNumber);
						workorder.setContactPersonName(ccDetails.substring(0, pos1));
					} else idx++;
					// communicationmethod
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						DTOCodeDesc commMethod =  new DTOCodeDesc(id, rs.getString(idx++));
						DescriptionObject descObj = new DescriptionObject();
						descObj.setLanguage(getSession().getCurrentLanguage());
						descObj.setDescription(rs.getString(idx++));
						commMethod.addDescription(descObj);
						workorder.setDTOCommunicationMethod(commMethod);
					} else {
						idx++;  idx++;
					}
					// shipmenttype
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						DTOCodeDesc shipmentType =  new DTOCodeDesc(id, rs.getString(idx++), getSession().getCurrentLanguage(), rs.getString(idx++));
						workorder.setDTOShipmentType(shipmentType);
					} else {
						idx++;  idx++;
					}
					// deliveryterm
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						DTOCodeDesc deliveryT =  new DTOCodeDesc(id, rs.getString(idx++), getSession().getCurrentLanguage(),rs.getString(idx++));
						workorder.setDTODeliveryTerms(deliveryT);
					} else {
						idx++;  idx++;
					}
					rs.getDouble(idx++);
					rs.getDouble(idx++);
				}
				idx++; idx++; idx++; idx++; // blockedForInvoicing, allowPartialInvoicing, externalremark, discountpercentage
				// ResponsibleLaundryEmployee
				id = rs.getLong(idx++);

				if (hasTrade() && fromsalesnote) {
					boolean noInvoices = (rs.getInt(idx++) > 0) ? true : false;
					boolean invoices = (rs.getInt(idx++) > 0) ? true : false;
					int invoiceStatus = -1;
					if (!invoices) {
						invoiceStatus = 0;
					} else {
						if (noInvoices) {
							invoiceStatus = Integer.parseInt("1");
						} else {
							if (workorder.getStatusCode().equals("30")) {
								invoiceStatus = Integer.parseInt("2");
							} else {
								invoiceStatus = Integer.parseInt("1");
							}
						}
					}
					workorder.setInvoiceStatus(invoiceStatus);
					if (notesInvoiceStatus == -1 || notesInvoiceStatus == invoiceStatus) {
						// PickListNumber
						workorder.setActivePickListNumbers(rs.getString(idx++)); // only incomplete picklistlines
						workorder.setHistoryPickListNumbers(rs.getString(idx++)); // only completed picklistlines

						workorder.setCreationUserID(rs.getLong(idx++));
						workorder.setCreationTimestamp(rs.getTimestamp(idx++));
						al.add(workorder);
					}
				} else {
						// PickListNumber
						workorder.setActivePickListNumbers(rs.getString(idx++)); // only incomplete picklistlines
						workorder.setHistoryPickListNumbers(rs.getString(idx++)); // only completed picklistlines
					
					workorder.setCreationUserID(rs.getLong(idx++));
					workorder.setCreationTimestamp(rs.getTimestamp(idx++));
					al.add(workorder);
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if (rsCentral != null) {
					rsCentral.close();
				}
				if (stmtCentral != null) {
					stmtCentral.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} 
		}
		return al;
	}

}
