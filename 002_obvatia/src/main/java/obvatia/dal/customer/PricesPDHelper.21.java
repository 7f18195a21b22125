package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralEmblemPrice;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralRepairPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralSpecialChargePrice;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GeneralWeightPrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.RepairType;
import obvatia.bl.session.AppServer;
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

@Service
@Scope ("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {

  // Builds and runs one query listing the active, auto-updating, non-usage general price lists of
  // one price type, together with their price rows, for a price update run. The caller passes
  // priceType to choose the price table and priceUpdateListType to choose the sub-type and the
  // result class. Each all* flag set to false adds a from/to code range that must be given. The
  // method returns null if the statement fails before the list is created.
  @Override
  public ArrayList getProductsForPriceUpdateGPL (int priceType, int priceUpdateListType, boolean allPriceIndexCodes
                                               , String fromPriceIndexCode, String toPriceIndexCode
                                               , boolean allPriceList, String fromPriceCode, String toPriceCode
                                               , boolean allProductGroups, boolean allProducts, boolean allSizes
                                               , boolean allFinishingMethods, boolean allWeighingCategories
                                               , boolean allRepairTypes, boolean allChanges, boolean allSpecialCharges
                                               , String fromProductGroupCode, String toProductGroupCode
                                               , String fromProductCode, String toProductCode
                                               , String fromSizeCode, String toSizeCode
                                               , String fromFinishingMethodCode, String toFinishingMethodCode
                                               , String fromWeighingCategoryCode, String toWeighingCategoryCode
                                               , long fromChanges, long toChanges
                                               , long fromFrequency, long toFrequency
                                               , String fromRepairTypeCode, String toRepairTypeCode
                                               , String fromSpecialChargeCode, String toSpecialChargeCode
                                               , boolean applyCurrency, long currencyID
                                               , boolean allChains, String fromChainCode, String toChainCode
                                               , java.sql.Date startDate, java.sql.Date undoPriceUpdateDate
                                               , boolean allBudgetProtectionComponents, int fromBudgetProtectionComponent
                                               , int toBudgetProtectionComponent)
          throws ServerArchipelException {
    // Stays null until the query has run, so a failure in prepare or bind returns null rather than
    // an empty list.
    ArrayList al = null;
    String sqlStatement = "";
    String priceTypeName = "err";
    String orderby2 = "";
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long languageID = getSession().getCurrentLanguage().getID();

    con = Transaction.getConnection();

    // The CHAIN join is added only when a chain range is asked for, because the only use of ch is
    // the range filter appended after the switch.
    String sqlJoinChain = (allChains ? "" : "left outer join CHAIN ch on l.chain_id = ch.chain_id ");
    
    // check for filter on usergroup
    boolean hasModulePRICELISTUSERGROUPACCESS = false;
    int ssPRICELISTMAINTBYUSERGROUP = 0;
    // A sysadmin is never filtered by user group: both values keep their defaults, so
    // filterOnUserGroup stays false.
    if (!getSession().getSysUserProfile().isSysadmin()) {
      hasModulePRICELISTUSERGROUPACCESS = AppServer.getInstance().hasModule("PRICELISTUSERGROUPACCESS");
      ssPRICELISTMAINTBYUSERGROUP = AppServer.getIntSettingValue("PRICELISTMAINTBYUSERGROUP");
    }
    // The filter needs both the module and the setting equal to 1. The join and the extra
    // condition are added together, and the user group id is bound as the last parameter.
    boolean filterOnUserGroup = hasModulePRICELISTUSERGROUPACCESS && ssPRICELISTMAINTBYUSERGROUP == 1;
    String sqlJoinPriceListUserGroup = (filterOnUserGroup ? " join PRICELISTUSERGROUP ug on l.generalpricelist_id = ug.generalpricelist_id " : "");
    String sqlFilterOnUserGroup = (filterOnUserGroup ? " and ug.usergroup_id = ? " : "");

    // Each case builds the select list in the column order the result loop reads by position.
    // Adding or moving a column here means changing the matching priceUpdateListType branch below.
    // Code ranges sit in the ON clauses of the outer joins, so a price row outside a range still
    // returns its price list, with nulls in the joined columns. An unknown priceType leaves
    // sqlStatement empty, and the statement then starts with the appended conditions.
    switch (priceType) {
    case 1:  // wash prices 
      priceTypeName = "WASH";

      sqlStatement = new StringBuilder("select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE ")
              .append(",x.PRODUCT_ID, p.CODE ,x.SIZEDEFINITION_ID, s.CODE ,x.FINISHINGMETHOD_ID, f.CODE, ")
              .append(PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)))
              .append(" from GENERALPRICELIST l ")
              .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on ")
              .append(" (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID ")
              .append(priceUpdateListType == 1 ? " and x.PRICETYPE = 1" : " ")
              .append(getUndoPriceDateSQL(undoPriceUpdateDate))
              .append(")")
              .append(sqlJoinChain)
              .append(sqlJoinPriceListUserGroup)
              .append(" left outer join PRODUCT p on ")
              .append(" (x.PRODUCT_ID = p.PRODUCT_ID ")
              .append((allProducts ? " " : " and p.CODE >=? and p.CODE <=? "))
              .append(") ")
              .append(" left outer join PRODUCTGROUP g on p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID ")
              .append(" left outer join SIZEDEFINITION s on ")
              .append(" (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ")
              .append((allSizes ? " " : " and s.CODE >= ? and s.CODE <= ? "))
              .append(") ")
              .append(" left outer join FINISHINGMETHOD f on ")
              .append(" (x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID ")
              .append((allFinishingMethods ? " " : " and f.CODE >= ? and f.CODE <= ? "))
              .append(") ")
              .append(" where l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 ")
              .append(" and l.PRICETYPE=? ").toString();
      orderby2 = ",p.CODE, s.CODE, f.CODE";
      break;
    case 2:  // rent prices 
      priceTypeName = "RENT";

      sqlStatement = new StringBuilder("select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE ")
              .append(",x.PRODUCT_ID, p.CODE ,x.SIZEDEFINITION_ID, s.CODE ,x.FINISHINGMETHOD_ID, f.CODE ")
              .append(",x.CHANGESPERWEEK, x.invoicefrequencynumber, ")
              .append(PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)))
              .append(" from GENERALPRICELIST l ")
              .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on ")
              .append(" (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID ")
              .append(priceUpdateListType == 2 ? " and x.TYPEOFRENT = 1" : " ")
              .append(getUndoPriceDateSQL(undoPriceUpdateDate))
              .append(") ")
              .append(sqlJoinChain)
              .append(sqlJoinPriceListUserGroup)
              .append(" left outer join PRODUCT p on ")
              .append(" (x.PRODUCT_ID = p.PRODUCT_ID ")
              .append((allProducts ? " " : " and p.CODE >=? and p.CODE <=? "))
              .append(") ")
              .append(" left outer join PRODUCTGROUP g on ")
              .append(" (p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID ")
              .append((allProductGroups ? " " : " and g.CODE >= ? and g.CODE <= ? "))
              .append(") ")
              .append(" left outer join SIZEDEFINITION s on ")
              .append(" (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ")
              .append((allSizes ? " " : " and s.CODE >= ? and s.CODE <= ? "))
              .append(") ")
              .append(" left outer join FINISHINGMETHOD f on ")
              .append(" (x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID ")
              .append((allFinishingMethods ? " " : " and f.CODE >= ? and f.CODE <= ? "))
              .append(") ")
              .append(" where l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 ")
              .append(" and l.PRICETYPE=? ").toString();
      orderby2 = ",p.CODE, s.CODE, f.CODE ";
      break;
    case 3:  // replacement prices
      priceTypeName = "REPLACEMENT";

      sqlStatement = new StringBuilder("select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE ")
              .append(",x.PRODUCT_ID, p.CODE ,x.SIZEDEFINITION_ID, s.CODE, ")
              .append(PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)))
              .append(" from GENERALPRICELIST l ")
              .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on ")
              .append(" (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID ")
              .append(getUndoPriceDateSQL(undoPriceUpdateDate))
              .append(") ")
              .append(sqlJoinChain)
              .append(sqlJoinPriceListUserGroup)
              .append(" left outer join PRODUCT p on ")
              .append(" (x.PRODUCT_ID = p.PRODUCT_ID ")
              .append((allProducts ? " " : " and p.CODE >=? and p.CODE <=? "))
              .append(") ")
              .append(" left outer join PRODUCTGROUP g on ")
              .append(" (p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID ")
              .append((allProductGroups ? " " : " and g.CODE >= ? and g.CODE <= ? "))
              .append(") ")
              .append(" left outer join SIZEDEFINITION s on ")
              .append(" (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ")
              .append((allSizes ? " " : " and s.CODE >= ? and s.CODE <= ? "))
              .append(") ")
              .append(" where l.AUTOPRICEUPDATE = 'Y' ")
              .append(" and l.ACTIVE = 'Y'")
              .append(" and L.USAGE = 0 ")
              .append(" and l.PRICETYPE=? ")
              .toString();
      orderby2 = ",p.CODE, s.CODE ";
      break;
    case 4:  // sales prices
      priceTypeName = "SALES";

      sqlStatement = new StringBuilder("select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE ")
              .append(",x.PRODUCT_ID, p.CODE ,x.SIZEDEFINITION_ID, s.CODE, ")
              .append(PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)))
              .append(" from GENERALPRICELIST l ")
              .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on ")
              .append(" (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID ")
              .append(getUndoPriceDateSQL(undoPriceUpdateDate))
              .append(") ")
              .append(sqlJoinChain)
              .append(sqlJoinPriceListUserGroup)
              .append(" left outer join PRODUCT p on ")
              .append(" (x.PRODUCT_ID = p.PRODUCT_ID ")
              .append((allProducts ? " " : " and p.CODE >=? and p.CODE <=? "))
              .append(") ")
              .append(" left outer join PRODUCTGROUP g on ")
              .append(" (p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID ")
              .append((allProductGroups ? " " : " and g.CODE >= ? and g.CODE <= ? "))
              .append(") ")
              .append(" left outer join SIZEDEFINITION s on ")
              .append(" (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ")
              .append((allSizes ? " " : " and s.CODE >= ? and s.CODE <= ? "))
              .append(") ")
              .append(" where l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 ")
              .append(" and l.PRICETYPE=? ")
              .toString();
      orderby2 = ",p.CODE, s.CODE ";
      break;
    case 5:   // weight prices
      priceTypeName = "WEIGHT";
      // Update list type 5 selects the soil weight prices and every other type selects the
      // non-soil ones. The result loop sets soil from the same test.
      String soil = priceUpdateListType == 5 ? "'Y'" : "'N'";

      sqlStatement = new StringBuilder("select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE ")
              .append(",x.WEIGHINGCATEGORY_ID, w.CODE  from GENERALPRICELIST l ")
              .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on ")
              .append(" (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID and x.SOIL=").append(soil)
              .append(getUndoPriceDateSQL(undoPriceUpdateDate))
              .append(") ")
              .append(sqlJoinChain)
              .append(sqlJoinPriceListUserGroup)
              .append(" left outer join WEIGHINGCATEGORY w on ")
              .append("(x.WEIGHINGCATEGORY_ID = w.WEIGHINGCATEGORY_ID ")
              .append("and w.ACTIVE='Y'")
              .append((allWeighingCategories ? " " : " and w.CODE>=? and w.CODE<=? "))
              .append(") ")
              .append(" where l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 ")
              .append(" and l.PRICETYPE=? ")
              .toString();
      orderby2 = ",w.CODE ";
      break;
    case 6:  // repair prices
      priceTypeName = "REPAIR";

      sqlStatement = new StringBuilder("select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE ")
              .append(",x.REPAIRTYPE_ID, t.CODE  from GENERALPRICELIST l ")
              .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on ")
              .append(" (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID ")
              .append(getUndoPriceDateSQL(undoPriceUpdateDate))
              .append(") ")
              .append(sqlJoinChain)
              .append(sqlJoinPriceListUserGroup)
              .append(" left outer join REPAIRTYPE t on ")
              .append("(x.REPAIRTYPE_ID = t.REPAIRTYPE_ID and t.ACTIVE='Y' ")
              .append((allRepairTypes ? "" : " and t.CODE>=? and t.CODE<=? "))
              .append(") ")
              .append(" where l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 ")
              .append(" and l.PRICETYPE=? ")
              .toString();
      orderby2 = ",t.CODE ";
      break;
    case 7:   // emblem prices
      priceTypeName = "EMBLEM";

      sqlStatement = new StringBuilder("select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE ")
              .append(",x.PRODUCT_ID, p.CODE ,x.SIZEDEFINITION_ID, s.CODE, ")
              .append(PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)))
              .append(" from GENERALPRICELIST l ")
              .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on ")
              .append(" (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID ")
              .append(getUndoPriceDateSQL(undoPriceUpdateDate))
              .append(") ")
              .append(sqlJoinChain)
              .append(sqlJoinPriceListUserGroup)
              .append(" left outer join PRODUCT p on ")
              .append(" (x.PRODUCT_ID = p.PRODUCT_ID ")
              .append((allProducts ? " " : " and p.CODE >=? and p.CODE <=? "))
              .append(") ")
              .append(" left outer join PRODUCTGROUP g on ")
              .append(" (p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID ")
              .append((allProductGroups ? " " : " and g.CODE >= ? and g.CODE <= ? "))
              .append(") ")
              .append(" left outer join SIZEDEFINITION s on ")
              .append(" (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ")
              .append((allSizes ? " " : " and s.CODE >= ? and s.CODE <= ? "))
              .append(") ")
              .append(" where l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 ")
              .append(" and l.PRICETYPE=? ")
              .toString();
      orderby2 = ",p.CODE, s.CODE ";
      break;
    // With budget protection enabled, the BGPROTECTION table is read and the break stays inside
    // the if. Without it, control falls through to the INSURANCE query below.
    case 9: {   // budget protection prices / insurance prices
      if (hasBudgetProtection()) {
        priceTypeName = "BGPROTECTION";
        sqlStatement = new StringBuilder("select distinct        l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE        ")
                .append(", x.PRODUCT_ID, p.CODE        ")
                .append(", x.SIZEDEFINITION_ID, s.CODE        ")
                .append(", x.PRICECOMPONENT        , ")
                .append(PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)))
                .append(" from GENERALPRICELIST l ")
                .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on ")
                .append(" (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID ")
                .append(((hasBudgetProtection() && (!allBudgetProtectionComponents)) ? " and x.pricecomponent >= ? and x.pricecomponent <= ? " : " "))
                .append(getUndoPriceDateSQL(undoPriceUpdateDate))
                .append(") ")
                .append(sqlJoinChain)
                .append(sqlJoinPriceListUserGroup)
                .append(" left outer join PRODUCT p on ")
                .append(" (x.PRODUCT_ID = p.PRODUCT_ID ")
                .append((allProducts ? " " : " and p.CODE >=? and p.CODE <=? "))
                .append(") ")
                .append(" left outer join PRODUCTGROUP g on ")
                .append(" (p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID ")
                .append((allProductGroups ? " " : " and g.CODE >= ? and g.CODE <= ? "))
                .append(") ")
                .append(" left outer join SIZEDEFINITION s on ")
                .append(" (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ")
                .append((allSizes ? " " : " and s.CODE >= ? and s.CODE <= ? "))
                .append(") ")
                .append(" where l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 ")
                .append(" and l.PRICETYPE = ? ")
                .toString();
        orderby2 = ",p.CODE, s.CODE ";
        break;
      } // without budget protection, continue with INSURANCE price selection:
      // Reached only when hasBudgetProtection() is false. This select also returns the finishing
      // method, which the insurance branch of the result loop reads.
      priceTypeName = "INSURANCE";
      sqlStatement = new StringBuilder("select distinct        l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE        ")
              .append(", x.PRODUCT_ID, p.CODE        ")
              .append(", x.SIZEDEFINITION_ID, s.CODE        ")
              .append(", x.FINISHINGMETHOD_ID, f.CODE        , ")
              .append(PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)))
              .append(" from GENERALPRICELIST l ")
              .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on ")
              .append(" (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID ")
              .append(getUndoPriceDateSQL(undoPriceUpdateDate))
              .append(") ")
              .append(sqlJoinChain)
              .append(sqlJoinPriceListUserGroup)
              .append(" left outer join PRODUCT p on ")
              .append(" (x.PRODUCT_ID = p.PRODUCT_ID ")
              .append((allProducts ? " " : " and p.CODE >=? and p.CODE <=? "))
              .append(") ")
              .append(" left outer join PRODUCTGROUP g on ")
              .append(" (p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID ")
              .append((allProductGroups ? " " : " and g.CODE >= ? and g.CODE <= ? "))
              .append(") ")
              .append(" left outer join SIZEDEFINITION s on ")
              .append(" (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ")
              .append((allSizes ? " " : " and s.CODE >= ? and s.CODE <= ? "))
              .append(") ")
              .append(" left outer join FINISHINGMETHOD f on ")
              .append(" (x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID ")
              .append((allFinishingMethods ? " " : " and f.CODE >= ? and f.CODE <= ? "))
              .append(") ")
              .append(" where l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 ")
              .append(" and l.PRICETYPE = ? ")
              .toString();
      orderby2 = ",p.CODE, s.CODE, f.CODE ";
      break;
    }
    case 10:   // special charge prices
      priceTypeName = "SPECIALCHARGE";

      sqlStatement = new StringBuilder("select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE ")
              .append(",x.Specialcharge_Id, s.CODE  from GENERALPRICELIST l ")
              .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID ")
              .append(sqlJoinChain)
              .append(sqlJoinPriceListUserGroup)
              .append(" left outer join SPECIALCHARGE s on ")
              .append(" (x.Specialcharge_Id = s.Specialcharge_Id and s.fixedamount = 'Y' ")
              .append(getUndoPriceDateSQL(undoPriceUpdateDate))
              .append((allSpecialCharges ? " " : " and s.CODE >= ? and s.CODE <= ? "))
              .append(") ")
              .append(" where l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 ")
              .append(" and l.PRICETYPE=? ")
              .toString();
      orderby2 = ",s.CODE ";
      break;
    default:
      break;
    } // end switch

    // Everything from here on is appended after "l.PRICETYPE=?", so these placeholders come after
    // the priceType bind.
    if (!allChains) {
      sqlStatement += " and ch.CODE>=? and ch.CODE<=? ";
    }

    // When no range bounds are given, only price lists without an index code match, and no
    // parameters are bound. If only one bound is null, the range clause is still added, and the
    // bind block below then skips it.
    if (!allPriceIndexCodes) {
      sqlStatement += (fromPriceIndexCode == null && toPriceIndexCode == null ? " and l.PRICEINDEXCODE is NULL " : " and l.priceindexcode>=? and l.priceindexcode<=? and l.PRICEINDEXCODE is NOT NULL ");
    }

    // A currencyID of 0 or less means no currency filter, even when applyCurrency is true. The
    // same test guards the bind.
    if (applyCurrency && currencyID > 0) {
      sqlStatement += " and l.CURRENCY_ID=? ";
    }

    if (!allPriceList) {
      sqlStatement += "and l.CODE>=? and l.CODE<=? ";
    }

    // These helpers may append more conditions. The bind block assumes that the changes range is
    // used only for update list type 3 with allChanges false, and the frequency range only for
    // type 4, and that they come in that order.
    sqlStatement = setWashPriceTypeSql(priceUpdateListType, sqlStatement);

    sqlStatement = getRentPriceTypeSql(priceType, priceUpdateListType, allChanges, sqlStatement);

    // The user group condition must be the last placeholder, to match the last bind.
    sqlStatement += sqlFilterOnUserGroup;

    // Sorting by list code first keeps the rows of one price list together, and orderby2 orders
    // the detail rows within it.
    String orderby = " order by l.CODE"
            + orderby2;

    sqlStatement += orderby;

    try {
      stmt = con.prepareStatement(sqlStatement);

      // Parameters are bound in the order their placeholders appear in the statement: price
      // component, undo date, the join ranges in the order of the joins, priceType, then the WHERE
      // additions. If you reorder any SQL fragment, reorder the binds to match.
      int next = 1;

      // This test must match the condition that added the component range in case 9. Otherwise
      // every later parameter shifts by two.
      if (priceType == 9 && hasBudgetProtection() && (!allBudgetProtectionComponents)) {
        stmt.setInt(next++, fromBudgetProtectionComponent);
        stmt.setInt(next++, toBudgetProtectionComponent);
      }

      // This assumes getUndoPriceDateSQL adds exactly one placeholder when a date is given and
      // none when it is null.
      if (undoPriceUpdateDate != null) {
        stmt.setDate(next++, undoPriceUpdateDate);
      }

      if (!allRepairTypes) {
        stmt.setString(next++, fromRepairTypeCode);
        stmt.setString(next++, toRepairTypeCode);
      }

      if (!allWeighingCategories) {
        stmt.setString(next++, fromWeighingCategoryCode);
        stmt.setString(next++, toWeighingCategoryCode);
      }

      if (!allProducts) {
        stmt.setString(next++, fromProductCode);
        stmt.setString(next++, toProductCode);
      }

      if (!allProductGroups) {
        stmt.setString(next++, fromProductGroupCode);
        stmt.setString(next++, toProductGroupCode);
      }

      if (!allSizes) {
        stmt.setString(next++, fromSizeCode);
        stmt.setString(next++, toSizeCode);
      }

      if (!allFinishingMethods) {
        stmt.setString(next++, fromFinishingMethodCode);
        stmt.setString(next++, toFinishingMethodCode);
      }

      if (!allSpecialCharges) {
        stmt.setString(next++, fromSpecialChargeCode);
        stmt.setString(next++, toSpecialChargeCode);
      }

      // priceType is bound with setLong although it is an int, and it fills the "l.PRICETYPE=?"
      // placeholder that ends every case's WHERE.
      stmt.setLong(next++, priceType);

      if (!allChains) {
        stmt.setString(next++, fromChainCode);
        stmt.setString(next++, toChainCode);
      }

      // This uses the same null test as the clause added above. A null-null range bound nothing
      // because the clause then uses "is NULL".
      if (!allPriceIndexCodes && fromPriceIndexCode != null && toPriceIndexCode != null) {
        stmt.setString(next++, fromPriceIndexCode);
        stmt.setString(next++, toPriceIndexCode);
      }

      if (applyCurrency && currencyID > 0) {
        stmt.setLong(next++, currencyID);
      }

      if (!allPriceList) {
        stmt.setString(next++, fromPriceCode);
        stmt.setString(next++, toPriceCode);
      }
      if ((priceUpdateListType == 3) && !allChanges) {
        stmt.setLong(next++, fromChanges);
        stmt.setLong(next++, toChanges);
      }
      if (priceUpdateListType == 4) {
        stmt.setLong(next++, fromFrequency);
        stmt.setLong(next++, toFrequency);
      }
      // The session user group id fills the last placeholder, added by sqlFilterOnUserGroup.
      if (filterOnUserGroup) {
        stmt.setLong(next++, getSession().getSysUserProfile().getUserGroup().getID());
      }


      rs = stmt.executeQuery();

      // The fetch size serves only as an initial capacity hint, and the list grows as needed.
      al = new ArrayList(rs.getFetchSize());

      // Each row produces one result object. A price list with no matching price row still yields
      // one object, holding only its price list.
      while (rs.next()) {
        // Columns are read by position. The first six are always the price list columns, in the
        // order of every select.
        next = 1;
        
        GeneralPriceList generalPriceList = new GeneralPriceList(rs.getLong(next++));
        generalPriceList.setCode(rs.getString(next++));
        generalPriceList.setDescription(rs.getString(next++));
        generalPriceList.setPriceIndexCode(rs.getString(next++));
        generalPriceList.setCurrency(new Currency(rs.getLong(next++)));
        generalPriceList.setPriceUpdateLockDate(rs.getDate(next++));

        // This dispatches on the update list type, not on priceType, so the two must agree with
        // the select columns. For example, priceType 1 selects the wash columns read by cases 1,
        // 13, 15 and 24. An unmatched type adds nothing for the row.
        switch (priceUpdateListType) {
        case 1:
        case 13:
        case 15:
        case 24: { // wash prices
          GeneralWashPrice gp = new GeneralWashPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(next++)));

          // A SQL NULL id means no price row matched the outer join. getLong then returns 0, so
          // the object keeps a Product with id 0 and the remaining columns are not read.
          if (!rs.wasNull()) {
            gp.getProduct().setCode(rs.getString(next++));

            gp.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
            gp.getSizeDefinition().setCode(rs.getString(next++));

            gp.setFinishingMethod(new FinishingMethod(rs.getLong(next++)));
            gp.getFinishingMethod().setCode(rs.getString(next++));

            String desc = rs.getString(next++);
            gp.getProduct().addDescription(
                    new DescriptionObject(
                    'X',
                    getSession().getCurrentLanguage(),
                    desc));

            // This maps update list types to wash price types: 1→1, 13→2, 15→4, 24→5.
            if (priceUpdateListType == 1) {
              gp.setPriceType(1);
            } else if (priceUpdateListType == 13) {
              gp.setPriceType(2);
            } else if (priceUpdateListType == 15) {
              gp.setPriceType(4);
            } else if (priceUpdateListType == 24) {
              gp.setPriceType(5);
            }

          }
          al.add(gp);
          break;
        }
        case 2:
        case 3:
        case 4:
        case 14:
        case 16:
        case 17:
        case 21:
        case 22:
        case 23: 
        { // rent prices
          GeneralRentPrice gp = new GeneralRentPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(next++)));

          if (!rs.wasNull()) {
            gp.getProduct().setCode(rs.getString(next++));

            gp.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
            gp.getSizeDefinition().setCode(rs.getString(next++));

            gp.setFinishingMethod(new FinishingMethod(rs.getLong(next++)));
            gp.getFinishingMethod().setCode(rs.getString(next++));

            // This maps update list types to rent types: 2→1, 3→2, 4→4, 17→5, 14→6, 16→7, 21→8,
            // 22→9, 23→10. Any other type leaves 0.
            int rentType = 0;
            if (priceUpdateListType == 2) {
              rentType = 1;
            } else if (priceUpdateListType == 3) {
              rentType = 2;
            } else if (priceUpdateListType == 4) {
              rentType = 4;
            } else if (priceUpdateListType == 17) {
              rentType = 5;
            } else if (priceUpdateListType == 14) {
              rentType = 6;
            } else if (priceUpdateListType == 16) {
              rentType = 7;
            } else if (priceUpdateListType == 21) {
              rentType = 8;
            } else if (priceUpdateListType == 22) {
              rentType = 9;
            } else if (priceUpdateListType == 23) {
              rentType = 10;
            }
            gp.setTypeOfRent(rentType);

            // These two columns exist only in the rent select, between the finishing method code
            // and the description.
            gp.setChangesPerWeek(rs.getInt(next++));
            gp.setInvoiceFrequencyNumber(rs.getInt(next++));

            String desc = rs.getString(next++);
            gp.getProduct().addDescription(
                    new DescriptionObject(
                    'X',
                    getSession().getCurrentLanguage(),
                    desc));
          }
          al.add(gp);
          break;
        }
        case 5:
        case 6: {// weight prices
          GeneralWeightPrice wp = new GeneralWeightPrice();
          wp.setGeneralPriceList(generalPriceList);
          wp.setWeighingCategory(new WeighingCategory(rs.getLong(next++)));

          if (!rs.wasNull()) {
            wp.getWeighingCategory().setCode(rs.getString(next++));
            // This is the same rule the query used for x.SOIL: type 5 is soil and 6 is not.
            wp.setSoil(priceUpdateListType == 5 ? true : false);
          }
          al.add(wp);
          break;
        }
        case 7: { // sales prices
          GeneralSalesPrice gp = new GeneralSalesPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(next++)));

          if (!rs.wasNull()) {
            gp.getProduct().setCode(rs.getString(next++));

            gp.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
            gp.getSizeDefinition().setCode(rs.getString(next++));

            String desc = rs.getString(next++);
            gp.getProduct().addDescription(
                    new DescriptionObject(
                    'X',
                    getSession().getCurrentLanguage(),
                    desc));
          }
          al.add(gp);
          break;
        }
        case 8: { // replacement prices
          GeneralReplacementPrice gp = new GeneralReplacementPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(next++)));

          if (!rs.wasNull()) {
            gp.getProduct().setCode(rs.getString(next++));

            gp.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
            gp.getSizeDefinition().setCode(rs.getString(next++));

            String desc = rs.getString(next++);
            gp.getProduct().addDescription(
                    new DescriptionObject(
                    'X',
                    getSession().getCurrentLanguage(),
                    desc));
          }
          al.add(gp);
          break;
        }
        case 9: { // repair prices
          GeneralRepairPrice gp = new GeneralRepairPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setRepairType(new RepairType(rs.getLong(next++)));

          if (!rs.wasNull()) {
            gp.getRepairType().setCode(rs.getString(next++));
          }
          al.add(gp);
          break;
        }
        case 10: { // emblem prices
          GeneralEmblemPrice gp = new GeneralEmblemPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(next++)));

          if (!rs.wasNull()) {
            gp.getProduct().setCode(rs.getString(next++));

            gp.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
            gp.getSizeDefinition().setCode(rs.getString(next++));

            String desc = rs.getString(next++);
            gp.getProduct().addDescription(
                    new DescriptionObject(
                    'X',
                    getSession().getCurrentLanguage(),
                    desc));
          }
          al.add(gp);
          break;
        }
        case 18:  // insurance prices
        case 19:
        case 26:
        case 27: {
          GeneralInsurancePrice gp = new GeneralInsurancePrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(next++)));

          if (!rs.wasNull()) {
            gp.getProduct().setCode(rs.getString(next++));

            gp.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
            gp.getSizeDefinition().setCode(rs.getString(next++));

            gp.setFinishingMethod(new FinishingMethod(rs.getLong(next++)));
            gp.getFinishingMethod().setCode(rs.getString(next++));

            gp.getProduct().addDescription(
                    new DescriptionObject(
                    'X',
                    getSession().getCurrentLanguage(),
                    rs.getString(next++)));

          }
          al.add(gp);
          break;
        }
        case 20: {  // special charge prices
          GeneralSpecialChargePrice wp = new GeneralSpecialChargePrice();
          wp.setGeneralPriceList(generalPriceList);
          wp.setSpecialCharge(new SpecialCharge(rs.getLong(next++)));

          if (!rs.wasNull()) {
            wp.getSpecialCharge().setCode(rs.getString(next++));
          }
          al.add(wp);
          break;
        }
        // wasNull refers to the last column read, here the price list's PRICEUPDATELOCKDATE. So
        // when that date is null, the object is added without its price list or any detail.
        case 28: {
          GeneralBgProtectionPrice gp = new GeneralBgProtectionPrice();
          if (!rs.wasNull()) {
            gp.setGeneralPriceList(generalPriceList);
            gp.setProduct(new Product(rs.getLong(next++)));

            gp.getProduct().setCode(rs.getString(next++));

            gp.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
            gp.getSizeDefinition().setCode(rs.getString(next++));

            // The price component sits between the size code and the description in the budget
            // protection select.
            gp.setPriceComponent(rs.getInt(next++));

            gp.getProduct().addDescription(
                    new DescriptionObject(
                    'X',
                    getSession().getCurrentLanguage(),
                    rs.getString(next++)));

          }
          al.add(gp);
          break;
        }
        default:
          break;
        }
      }
    } catch (Exception ex) {
      // Any exception, including a column read error, ends the loop. What has been read so far is
      // still returned, or null if the failure came before the query ran.
      ExceptionHandlerServer.handle(ex);
    } finally {
      // Only the result set and statement are closed here. The connection comes from Transaction
      // and is not closed by this method.
      DbUtils.close(rs, stmt);

    }
    return al;
  }

}
