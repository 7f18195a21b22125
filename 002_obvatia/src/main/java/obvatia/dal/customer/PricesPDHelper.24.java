package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.RepairType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each caller its own helper instance, so per-call state such as the session
 * read through getSession() is not shared between callers.
 */
@Service
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {

	/**
	 * Builds one query for the chosen price list type, binds its parameters and returns one
	 * business object per row. The element class depends on priceUpdateListType. Rent lists return
	 * CustomerRentPrice, 5/6 return WeighingCategoryPerCustomer, 9 returns RepairType, 10 returns
	 * EmblemTemplateLine, 11 returns WearerEmployment, 12 returns WearerInventory, 20 returns
	 * SpecialCharge and 25 returns WearerFunction. All other handled types return
	 * ProductListPerCustomer. Each from/to pair is an inclusive range that applies only when its
	 * matching "all" flag is false. Exceptions go to ExceptionHandlerServer, so the caller can get
	 * null back instead of a thrown error.
	 */
	@Override
	public ArrayList getProductsForPriceUpdatePLPC(long customerID,
			int priceType,
			int priceUpdateListType,
			boolean allProductGroups,
			boolean allProducts,
			boolean allSizes,
			boolean allFinishingMethods,
			boolean allWeighingCategories,
			boolean allRepairTypes,
			boolean allSpecialCharges,
			boolean allWearerFunction,
			String fromProductGroupCode,
			String toProductGroupCode,
			String fromProductCode,
			String toProductCode,
			String fromSizeCode,
			String toSizeCode,
			String fromFinishingMethodCode,
			String toFinishingMethodCode,
			String fromWeighingCategoryCode,
			String toWeighingCategoryCode,

			long fromChanges,
			long toChanges,
			long fromFrequency,
			long toFrequency,
			String fromRepairTypeCode,
			String toRepairTypeCode,
			String fromSpecialChargeCode,
			String toSpecialChargeCode,
			String fromWearerFunctionCode,
			String toWearerFunctionCode,
			Date startDate,
			boolean includeInactive,
			Date undoPriceUpdateDate,
			boolean allBudgetComponents,
			int  fromBudgetComponent,
			int  toBudgetComponent)
	throws ServerArchipelException {

		ArrayList al =null;
		Connection con=null;  
		PreparedStatement stmt =null;
		ResultSet rs =null;

		String sqlStatement="";
		String orderby="";
		String orderby2="";
		String priceTypeName="";
		int next;

		// Product descriptions are selected in the session language and attached under that same
		// language further down.
		long languageID=getSession().getCurrentLanguage().getID();

		// the statement depends on the kind of price list being updated
		switch(priceUpdateListType){
		case 1:
		case 13:
		case 15:
		case 24:

			// Column order here is product id/code, size id/code, finishing method id/code,
			// description, then plpc id. The read loop relies on that order. The undo subquery
			// places its "?" inside this statement, which is why these types are excluded from the
			// generic STARTDATE filter further down.
			sqlStatement=
					"select distinct   " +
					"p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE , f.FINISHINGMETHOD_ID, f.CODE, " +
					PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+", " + 
							"x.PRODUCTLISTPERCUSTOMER_ID " +
							" from PRODUCTLISTPERCUSTOMER x " +
							", PRODUCT p " +
							", PRODUCTGROUP g " +
							", SIZEDEFINITION s " +
							", FINISHINGMETHOD f "+
							"where " +
							(includeInactive 
									? "" 
											: "x.DATEACTIVE <= ? and x.DATEINACTIVE >= ? and ") +
											"x.CUSTOMER_ID=? " +
											"and x.PRODUCT_ID=p.PRODUCT_ID "+
											"and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID "+
											"and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "+
											"and x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID " +
											(undoPriceUpdateDate != null 
													? "and exists (select 1 \n" +
															"  from customerwashprice cwp \n" +
															" where cwp.productlistpercustomer_id = x.productlistpercustomer_id\n" +
															"   and cwp.startdate = ?) "
															: "" )
											;	

			orderby2 =	"p.CODE, s.CODE, f.CODE";
			break;


		case 2:
		case 3:
		case 4:
		case 14:
		case 16:
		case 17:
		case 21:
		case 22:
		case 23:

			// Rent lists select rent rows joined to their product list line. TYPEOFRENT is bound
			// after customer_id from the rentType mapping below. The read loop takes the ten
			// columns in this select order.
			sqlStatement=
					"select distinct   " +
					"p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE , f.FINISHINGMETHOD_ID, f.CODE , " +
					"x.CHANGESPERWEEK , x.invoicefrequencynumber, " +
					PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+", " +
							"plpc.PRODUCTLISTPERCUSTOMER_ID " +
							" from PRODUCTLISTPERCUSTOMER plpc " +
							", CUSTOMERRENTPRICE x " +
							", PRODUCT p " +
							", PRODUCTGROUP g " +
							", SIZEDEFINITION s " +
							", FINISHINGMETHOD f "+
							"where plpc.PRODUCTLISTPERCUSTOMER_ID = x.PRODUCTLISTPERCUSTOMER_ID " +
							(includeInactive 
									? "" 
											: " and plpc.DATEACTIVE <= ? and plpc.DATEINACTIVE >= ? ") +
											"and plpc.CUSTOMER_ID=? " +
											"and plpc.PRODUCT_ID=p.PRODUCT_ID "+
											"and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID "+
											"and plpc.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "+
											"and plpc.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID "+
											"and x.TYPEOFRENT=? "

											;	

			orderby2 =	"p.CODE, s.CODE, f.CODE, x.CHANGESPERWEEK";
			break;


		case 5:
		case 6:
			priceTypeName="WEIGHT";
			// The table name is built as CUSTOMER + WEIGHT + PRICE. Type 6 selects non-soil prices
			// (SOIL='N'), and type 5 selects soil prices.
			sqlStatement=
					"select distinct " +
					"t.WEIGHINGCATEGPERCUSTOMER_ID, w.WEIGHINGCATEGORY_ID, w.CODE " +
					"from CUSTOMER"+priceTypeName+"PRICE x " +
					", WEIGHINGCATEGPERCUSTOMER t " +
					", WEIGHINGCATEGORY w " +
					"where t.CUSTOMER_ID=? "+
					"and x.WEIGHINGCATEGPERCUSTOMER_ID = t.WEIGHINGCATEGPERCUSTOMER_ID "+
					"and t.WEIGHINGCATEGORY_ID=w.WEIGHINGCATEGORY_ID " +
					"and w.ACTIVE='Y' " +
					"and x.SOIL="+(priceUpdateListType==6 ?  "'N'" :  "'Y'")+
					" ";

			orderby2 =	"w.CODE ";
			break;
		case 7:
		case 8:
		case 18:
			// The type picks which CUSTOMER...PRICE table is queried. The three variants share one
			// statement shape.
			switch(priceUpdateListType){
			case 7:
				priceTypeName="SALES";
				break;
			case 8:
				priceTypeName="REPLACEMENT";
				break;
			case 18:
				priceTypeName="IMAGECARE";
				break;
			}
			// The plpc date placeholders sit inside the exists clause, after x.CUSTOMER_ID. That
			// is why the dates for these types are bound after customer_id and not before it.
			sqlStatement=
					"select distinct " +
					"  p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE, " +
					PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+
					"from CUSTOMER"+priceTypeName+"PRICE x " +
					", PRODUCT p " +
					", PRODUCTGROUP g " +
					", SIZEDEFINITION s " +
					"where x.CUSTOMER_ID=? "+
					"and x.PRODUCT_ID=p.PRODUCT_ID "+
					"and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID "+
					"and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID " +
					" and exists (select 1 from productlistpercustomer plpc \n" + 
					"                  where plpc.customer_id = x.customer_id \n" + 
					"                        and plpc.product_id = x.product_id \n" + 
					"                        and plpc.sizedefinition_id = x.sizedefinition_id \n" + 
					(includeInactive 
							? "" 
									: " and plpc.dateactive <= ? and plpc.dateinactive >= ? \n") +
									"                 )"
									; 

			orderby2 =	"p.CODE, s.CODE";
			break;

		case 9:
			priceTypeName="REPAIR";
			sqlStatement=
					"select distinct " +
					"x.REPAIRTYPE_ID, t.CODE " +
					"from CUSTOMER"+priceTypeName+"PRICE x " +
					", REPAIRTYPE t " +
					"where x.CUSTOMER_ID=? "+
					"and x.REPAIRTYPE_ID = t.REPAIRTYPE_ID " +
					"and t.ACTIVE='Y' " ;

			orderby2 =	"t.CODE ";
			break;
		case 10:
			// Emblem lines are reached through their template's customer. The undo date is checked
			// in the line price subquery, so type 10 is also excluded from the generic STARTDATE
			// filter.
			sqlStatement=
					"select distinct " +
					"x.EMBLEMTEMPLATELINE_ID , p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE, " +
					PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) +
					" from EMBLEMTEMPLATELINE x " +
					", EMBLEMTEMPLATE t " +
					", PRODUCT p " +
					", PRODUCTGROUP g " +
					", SIZEDEFINITION s " +
					"where t.CUSTOMER_ID=? "+

					"and x.EMBLEMTEMPLATE_ID=t.EMBLEMTEMPLATE_ID "+
					"and x.PRODUCT_ID=p.PRODUCT_ID "+
					"and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID "+
					"and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID " +
					(undoPriceUpdateDate != null 
							? "and exists (select 1 \n" +
									"  from emblemtemplatelineprice etlp \n" +
									" where etlp.emblemtemplateline_id = x.emblemtemplateline_id\n" +
									"   and etlp.startdate = ?) "
									: "" )
									;	

			orderby2 =	"p.CODE, s.CODE";
			break;

			// wearer employment prices
		case 11:
			
			// The two wearer date placeholders come before customer_id. Both are bound with
			// startDate, which keeps only wearers active on that day.
			sqlStatement=
					"select distinct we.weareremployment_id, w.wearer_id, w.wearernumber, w.fullname, we.sequencenumber " +
					"\tfrom customer c, wearer w, weareremployment we, wearerempprice x " +
					"\twhere c.customer_id = w.customer_id and " +
					"\t\t\t\tw.wearer_id = we.wearer_id and " +
					"\t\t\t\twe.weareremployment_id = x.weareremployment_id and " +
					"\t\t\t\tw.dateactive <= ? and ? <= w.dateinactive and " +
					"\t\t\t\tc.customer_id = ? and " +
					"\t\t\t\t(c.garmentrentspecification = 3 or c.garmentrentspecification = 5)";

			orderby2 =	"w.wearernumber, we.sequencenumber";
			break;

			// wearer inventory prices
		case 12:
			// Four date placeholders, for wearer and then inventory, come before customer_id. This
			// case uses the complementary garmentrentspecification condition to case 11.
			sqlStatement=
					"select distinct wi.wearerinventory_id, we.weareremployment_id, w.wearer_id, w.wearernumber, w.fullname, " +
					"\t\t\t\tp.product_id, p.code, s.sizedefinition_id, s.code, f.finishingmethod_id, f.code, "+
					PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+
					"\tfrom customer c, wearer w, weareremployment we, wearerinventory wi, wearerinvprice x, " +
					"\t\t\t\tproduct p, sizedefinition s, finishingmethod f "+
					"\twhere c.customer_id = w.customer_id and " +
					"\t\t\t\tw.wearer_id = we.wearer_id and " +
					"\t\t\t\twe.weareremployment_id = wi.weareremployment_id and " +
					"\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and " +
					"\t\t\t\twi.product_id = p.product_id and " +
					"\t\t\t\twi.sizedefinition_id = s.sizedefinition_id and " +
					"\t\t\t\twi.finishingmethod_id = f.finishingmethod_id and " +
					"\t\t\t\tw.dateactive <= ? and ? <= w.dateinactive and " +
					"\t\t\t\twi.dateactive <= ? and ? <= wi.dateinactive and " +
					"\t\t\t\tc.customer_id = ? and " +
					"\t\t\t\t(c.garmentrentspecification != 3 and c.garmentrentspecification != 5)";
			orderby2 =	"w.wearernumber, p.CODE, s.CODE, f.CODE";
			break;
		case 19:
		case 27:
			// When no insurance price product applies, no statement is built for 19/27. The
			// binding and reading blocks repeat the same check to stay consistent with that.
			if (hasCustomerInsurancePriceProduct()) {
				sqlStatement=
						"select distinct pro.product_id,\n" + 
								"                pro.code,\n" + 
								"                sd.sizedefinition_id,\n" + 
								"                sd.code,\n" + 
								"                fm.finishingmethod_id,\n" + 
								"                fm.code, \n" +
								PersistenceDelegate.getCFsDescriptionSubSelect(" pro.product_id", "product", String.valueOf(languageID)) +
								"  from productlistpercustomer plpc,\n" + 
								"       plpcinsuranceprice  x,\n" + 
								"       product                pro,\n" + 
								"       sizedefinition         sd,\n" + 
								"       finishingmethod        fm\n" +
								" where plpc.productlistpercustomer_id = x.productlistpercustomer_id\n" + 
								"   and plpc.customer_id = ?\n" + 
								"   and plpc.product_id = pro.product_id\n" + 
								"   and plpc.sizedefinition_id = sd.sizedefinition_id\n" + 
								"   and plpc.finishingmethod_id = fm.finishingmethod_id"+
								(includeInactive 
										? "" 
												: " and plpc.dateactive <= ? and plpc.dateinactive >= ? ")
								;
				orderby2 =	"pro.code, sd.code, fm.code";
			}
			break;
		case 20:
			priceTypeName="SPECIALCHARGE";
			sqlStatement=
					"select distinct " +
					"x.SPECIALCHARGE_ID, t.CODE " +
					"from CUSTOMER"+priceTypeName+"PRICE x " +
					", SPECIALCHARGE t " +
					"where x.CUSTOMER_ID= ? "+
					"and x.SPECIALCHARGE_ID = t.SPECIALCHARGE_ID and t.fixedamount = 'Y' " ;

			orderby2 =	"t.CODE ";
			break;


		case 25:
			sqlStatement=
					"select distinct t.wearerfunction_id, t.code\n" + 
					"from defaultwearerprice x, wearerfunction t\n" + 
					"where x.wearerfunction_id = t.wearerfunction_id\n" + 
					"and t.customer_id = ? \n"; 

			orderby2 =	"t.CODE ";
			break;

		case 26:
			// The column layout is the same as cases 19/27, so these rows are read by the shared
			// product list branch.
			sqlStatement=
					"select distinct pro.product_id,\n" + 
							"                pro.code,\n" + 
							"                sd.sizedefinition_id,\n" + 
							"                sd.code,\n" + 
							"                fm.finishingmethod_id,\n" + 
							"                fm.code, \n" +
							PersistenceDelegate.getCFsDescriptionSubSelect(" pro.product_id", "product", String.valueOf(languageID)) +
							"  from productlistpercustomer plpc,\n" + 
							"       customereasycareprice  x,\n" + 
							"       product                pro,\n" + 
							"       sizedefinition         sd,\n" + 
							"       finishingmethod        fm\n" +
							" where plpc.productlistpercustomer_id = x.productlistpercustomer_id\n" + 
							"   and plpc.customer_id = ?\n" + 
							"   and plpc.product_id = pro.product_id\n" + 
							"   and plpc.sizedefinition_id = sd.sizedefinition_id\n" + 
							"   and plpc.finishingmethod_id = fm.finishingmethod_id"+
							(includeInactive 
									? "" 
											: " and plpc.dateactive <= ? and plpc.dateinactive >= ? ")
							;
			orderby2 =	"pro.code, sd.code, fm.code";
			break;

		case 28:			
			// The extra PRICECOMPONENT column follows the description. The component range is
			// bound right after customer_id, before the plpc dates.
			sqlStatement=
					"select distinct P.PRODUCT_ID, \n"+
							"                P.CODE, \n"+
							"                SD.SIZEDEFINITION_ID, \n"+
							"                SD.CODE, \n"+
							PersistenceDelegate.getCFsDescriptionSubSelect(" p.product_id", "product", String.valueOf(languageID)) +
							"                , CBP.PRICECOMPONENT \n"+
							"  from CUSTOMERBGPROTECTIONPRICE CBP, \n"+
							"       PRODUCTLISTPERCUSTOMER    PLPC, \n"+
							"       PRODUCT                   P, \n"+
							"       SIZEDEFINITION            SD \n"+
							" where CBP.CUSTOMER_ID = PLPC.CUSTOMER_ID \n"+
							"   and CBP.PRODUCT_ID = PLPC.PRODUCT_ID \n"+
							"   and CBP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID \n"+
							"   and CBP.CUSTOMER_ID = ? \n"+
							"   and PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID \n"+
							"   and PLPC.PRODUCT_ID = P.PRODUCT_ID \n"+
							(allBudgetComponents 
									? "" 
											: "and cbp.pricecomponent >= ? and cbp.pricecomponent <= ? ")+
											(includeInactive 
													? "" 
															: " and plpc.dateactive <= ? and plpc.dateinactive >= ? ") ;

			orderby2 =	"p.code, sd.code ";
			break;


		}


		// The generic undo filter applies to x.STARTDATE for every type whose undo check is not
		// already embedded in its statement. Its value is bound after rentType, matching its
		// position after the case's own conditions.
		if( undoPriceUpdateDate != null && 
				priceUpdateListType != 1 &&
				priceUpdateListType != 13 &&
				priceUpdateListType != 24 &&
				priceUpdateListType != 15 &&
				priceUpdateListType != 10 )
			sqlStatement +="and x.STARTDATE = ? ";

		// Range filters reference aliases g, p, s, f, t and w. A flag may be false only for list
		// types whose statement defines that alias.
		if(!(allProductGroups))
			sqlStatement+="and g.CODE>=? and g.CODE<=? ";

		if(!(allProducts) )
			sqlStatement+="and p.CODE>=? and p.CODE<=? ";

		if(!(allSizes))
			sqlStatement +="and s.CODE>=? and s.CODE<=? ";

		if(!(allFinishingMethods))
			sqlStatement +="and f.CODE>=? and f.CODE<=? ";

		// Only types 3 and 4 get a changes-per-week range. Type 3 binds fromChanges/toChanges and
		// type 4 binds fromFrequency/toFrequency to it.
		if ( priceUpdateListType == 3 
				|| priceUpdateListType == 4)
			sqlStatement +="and x.CHANGESPERWEEK>=? and x.CHANGESPERWEEK<=? ";

		// Repair types, special charges and wearer functions all use alias t, so each of these
		// three flags adds its own t.CODE range.
		if (!(allRepairTypes))
			sqlStatement+="and t.CODE>=? and t.CODE<=? ";

		if (!(allWeighingCategories))
			sqlStatement+="and w.CODE>=? and w.CODE<=? ";

		if (!(allSpecialCharges))
			sqlStatement+="and t.CODE>= ? and t.CODE<= ? ";

		if (!(allWearerFunction))
			sqlStatement+="and t.CODE>= ? and t.CODE<= ? ";


		// Every case must set orderby2. An empty value would leave a bare "order by".
		orderby=" order by " +orderby2;

		sqlStatement+=orderby;
		try{
			con=Transaction.getConnection();
			stmt=con.prepareStatement(sqlStatement);

			// Parameter indexes start at 1 and increase only through next++, in the order the
			// placeholders were appended.
			next=1;
			// Only these types put the plpc date pair before customer_id. The pair is bound only
			// when the statement contains it, which is when inactive lines are excluded.
			if( !includeInactive && 
					(priceUpdateListType == 1 
					|| priceUpdateListType == 2
					|| priceUpdateListType == 3
					|| priceUpdateListType == 4
					|| priceUpdateListType == 21
					|| priceUpdateListType == 16
					|| priceUpdateListType == 13
					|| priceUpdateListType == 14
					|| priceUpdateListType == 17
					|| priceUpdateListType == 22
					|| priceUpdateListType == 23
					|| priceUpdateListType == 24
					|| priceUpdateListType == 15 )
			) {
				stmt.setDate(next++, startDate);
				stmt.setDate(next++, startDate);
			}

			if (priceUpdateListType == 11 || priceUpdateListType == 12 ) {
				stmt.setDate(next++, startDate);
				stmt.setDate(next++, startDate);
			}

			// Type 12 gets a second date pair for the inventory validity window, after the wearer
			// pair bound just above.
			if(priceUpdateListType == 12) {
				stmt.setDate(next++, startDate);
				stmt.setDate(next++, startDate);
			}

			// customer_id
			stmt.setLong(next++, customerID);
			if (priceUpdateListType == 28 && !allBudgetComponents){
				stmt.setInt(next++, fromBudgetComponent);
				stmt.setInt(next++, toBudgetComponent);				
			}

			// For these types the plpc date pair follows customer_id, and for 28 also the
			// component range, so it is bound here and not in the earlier block.
			if( !includeInactive && 
					(priceUpdateListType == 7
					|| priceUpdateListType == 8 
					|| priceUpdateListType == 18 
					|| priceUpdateListType == 26
					|| priceUpdateListType == 27
					|| priceUpdateListType == 28
					|| ( priceUpdateListType == 19
								&& hasCustomerInsurancePriceProduct()) )
			) {
				stmt.setDate(next++, startDate);
				stmt.setDate(next++, startDate);
			}

			// type of rent for each rent price list
			int rentType= 0;
			if ( priceUpdateListType ==2)
				rentType=1;
			else
				if ( priceUpdateListType ==3)
					rentType=2;
				else
					if ( priceUpdateListType ==4)
						rentType=4;
					else
						if ( priceUpdateListType ==16)
							rentType=7;
						else
							if ( priceUpdateListType ==21)
								rentType=8; 
							else
								if ( priceUpdateListType == 17)
									rentType=5;
								else 
									if ( priceUpdateListType == 14)
										rentType=6;
									else 
										if ( priceUpdateListType == 22)
											rentType=9;
										else 
											if ( priceUpdateListType == 23)
												rentType=10;



			if ( rentType > 0)
				stmt.setLong(next++,rentType);

			if( undoPriceUpdateDate != null )
				stmt.setDate(next++, undoPriceUpdateDate);

			if(!(allProductGroups)){
				stmt.setString(next++, fromProductGroupCode);
				stmt.setString(next++, toProductGroupCode);
			}

			if(!(allProducts)){
				stmt.setString(next++, fromProductCode);
				stmt.setString(next++, toProductCode);
			}

			if(!(allSizes)){
				stmt.setString(next++, fromSizeCode);
				stmt.setString(next++, toSizeCode);
			}

			if(!(allFinishingMethods)){
				stmt.setString(next++, fromFinishingMethodCode);
				stmt.setString(next++, toFinishingMethodCode);
			}

			if ( priceUpdateListType == 3){
				stmt.setLong(next++, fromChanges);
				stmt.setLong(next++, toChanges);
			}

			if ( priceUpdateListType == 4 ){
				stmt.setLong(next++, fromFrequency);
				stmt.setLong(next++, toFrequency);
			}

			if (!(allRepairTypes)){
				stmt.setString(next++, fromRepairTypeCode);
				stmt.setString(next++, toRepairTypeCode);
			}

			if (!(allWeighingCategories)){
				stmt.setString(next++, fromWeighingCategoryCode);
				stmt.setString(next++, toWeighingCategoryCode);
			}

			if (!(allSpecialCharges)){
				stmt.setString(next++, fromSpecialChargeCode);
				stmt.setString(next++, toSpecialChargeCode);
			}

			if (!(allWearerFunction)){
				stmt.setString(next++, fromWearerFunctionCode);
				stmt.setString(next++, toWearerFunctionCode);
			}


			rs=stmt.executeQuery();
			// The fetch size is only an initial capacity hint. The list grows as rows are added.
			al=new ArrayList(rs.getFetchSize());

			while(rs.next()){
				// Column reading restarts at 1 for each row.
				next=1;

				// Types listed here produce ProductListPerCustomer rows and are read in the else
				// branch. Type 19 only joins them when an insurance price product exists, matching
				// the statement built above.
				if ( priceUpdateListType != 1 &&
						priceUpdateListType != 7 &&
						priceUpdateListType != 8 &&
						priceUpdateListType != 13 &&
						priceUpdateListType != 18 &&
						priceUpdateListType != 24 &&
						priceUpdateListType != 15 &&
						priceUpdateListType != 26 &&
						priceUpdateListType != 27 &&
						priceUpdateListType != 28 &&
						( ! ( priceUpdateListType == 19 && hasCustomerInsurancePriceProduct()) )) {
					if ( priceUpdateListType ==2 ||
							priceUpdateListType ==3 ||
							priceUpdateListType ==4 ||
							priceUpdateListType ==21 ||
							priceUpdateListType ==16 ||
							priceUpdateListType ==14 ||
							priceUpdateListType ==17 ||
							priceUpdateListType ==22 ||
							priceUpdateListType ==23 
					) {
						CustomerRentPrice rentPrice = new CustomerRentPrice();
						ProductListPerCustomer plpc= new ProductListPerCustomer();
						plpc.setProduct(new Product(rs.getLong(next++)));
						plpc.getProduct().setCode(rs.getString(next++));

						plpc.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
						plpc.getSizeDefinition().setCode(rs.getString(next++));

						plpc.setFinishingMethod(new FinishingMethod(rs.getLong(next++)));
						plpc.getFinishingMethod().setCode(rs.getString(next++));

						// The rent type comes from the list type, not from the row. Every element
						// of one call carries the same value.
						rentPrice.setTypeOfRent(rentType);
						rentPrice.setChangesPerWeek(rs.getInt(next++));
						rentPrice.setInvoiceFrequencyNumber(rs.getInt(next++));

						String desc=rs.getString(next++);
						plpc.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));

						plpc.setID(rs.getLong(next++));
						rentPrice.setProductListPerCustomer(plpc);
						al.add(rentPrice);

					}
					else {
						if ( priceUpdateListType ==9 ){

							RepairType repairType =new RepairType();
							repairType.setID(rs.getLong(next++));
							repairType.setCode(rs.getString(next++));
							al.add(repairType);
						}else
							if ( priceUpdateListType ==10 ){

								EmblemTemplateLine emblem =new EmblemTemplateLine();
								emblem.setID(rs.getLong(next++));
								emblem.setProduct(new Product(rs.getLong(next++)));
								emblem.getProduct().setCode(rs.getString(next++));

								emblem.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
								emblem.getSizeDefinition().setCode(rs.getString(next++));

								String desc=rs.getString(next++);
								emblem.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));

								al.add(emblem);

							} else
								if (priceUpdateListType ==5 ||
										priceUpdateListType ==6){

									WeighingCategoryPerCustomer w= new WeighingCategoryPerCustomer(rs.getLong(next++));
									w.setWeighingCategory(new WeighingCategory(rs.getLong(next++)));
									w.getWeighingCategory().setCode(rs.getString(next++));
									// Invoice method 2 goes with soil list type 5 and 3 goes with
									// non-soil type 6.
									w.setInvoiceMethod(priceUpdateListType ==5 ? 2 : 3);
									al.add(w);
								}else
									if		(priceUpdateListType ==11 ){

										// Wearer rows are read by fixed column index because their
										// column layout never varies.
										WearerEmployment we = new WearerEmployment(rs.getLong(1));
										Wearer w = new Wearer(rs.getLong(2));
										we.setWearer(w);
										w.setWearerNumber(rs.getLong(3));
										w.setFullName(rs.getString(4));
										we.setSequenceNumber(rs.getShort(5));
										al.add(we);

									}else
										if		(priceUpdateListType == 12 ){
											WearerInventory wi = new WearerInventory(rs.getLong(1));
											WearerEmployment we = new WearerEmployment(rs.getLong(2));
											Wearer w = new Wearer(rs.getLong(3));
											wi.setWearerEmployment(we);
											we.setWearer(w);
											w.setWearerNumber(rs.getLong(4));

											w.setFullName(rs.getString(5));

											Product p = new Product(rs.getLong(6));
											p.setCode(rs.getString(7));

											SizeDefinition s = new SizeDefinition(rs.getLong(8));
											s.setCode(rs.getString(9));

											FinishingMethod f = new FinishingMethod(rs.getLong(10));
											f.setCode(rs.getString(11));


											wi.setProduct(p);

											wi.setSizeDefinition(s);
											wi.setFinishingMethod(f);
											// the description follows the eleven columns read above
											String desc=rs.getString(12);
											p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));
											al.add(wi);

										} else if		(priceUpdateListType ==20 ){

											SpecialCharge specialCharge =new SpecialCharge(rs.getLong(1));
											specialCharge.setCode(rs.getString(2));
											al.add(specialCharge);
										} else if		(priceUpdateListType ==25 ){

											WearerFunction wearerFunction =new WearerFunction(rs.getLong(1));
											wearerFunction.setCode(rs.getString(2));
											al.add(wearerFunction);
										}
					}
				}
				else {

					ProductListPerCustomer plpc= new ProductListPerCustomer();
					plpc.setProduct(new Product(rs.getLong(next++)));
					plpc.getProduct().setCode(rs.getString(next++));

					plpc.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
					plpc.getSizeDefinition().setCode(rs.getString(next++));


					// Only these types select finishing method columns. The description column
					// index therefore shifts by two for them.
					if( priceUpdateListType == 1 ||
							priceUpdateListType == 13 ||
							priceUpdateListType == 24 ||
							priceUpdateListType == 15) {
						plpc.setFinishingMethod(new FinishingMethod(rs.getLong(next++)));
						plpc.getFinishingMethod().setCode(rs.getString(next++));
					}

					String desc=rs.getString(next++);
					plpc.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));
					// Type 13 also selects the plpc id but does not read it, so its rows keep no
					// id.
					if( priceUpdateListType == 1 ||
							priceUpdateListType == 24 ||
							priceUpdateListType == 15) 
						plpc.setID(rs.getLong(next++));
					
					// The price component is the column after the description, as selected in case
					// 28.
					if( priceUpdateListType == 28) {
						int priceComponent =rs.getInt(next++);
						PLPCBudgetProtection plpcBudgetProtection = new PLPCBudgetProtection();
						switch (priceComponent){
						case 1:plpcBudgetProtection.setGarmentMaintenance( true);
						case 2:plpcBudgetProtection.setGarmentSetup( true);
						case 3:plpcBudgetProtection.setGarmentLoss( true);
						case 4:plpcBudgetProtection.setGarmentRepair( true);
						}
						plpc.setPlpcBudgetProtection(plpcBudgetProtection);
					}
					
					al.add(plpc);

				}
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			DbUtils.close(rs,stmt);
		}
		return al;

	}
}
