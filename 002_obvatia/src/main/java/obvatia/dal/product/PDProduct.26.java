package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.MISProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductRanking;
import obvatia.bl.product.ProvisionGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCountry;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.springframework.stereotype.Repository;

/*
 * Product data access class. Builds and runs the dynamic product selection
 * query, then maps each result row onto a Product with its related groups,
 * tax data and descriptions.
 */
@Repository
public final class PDProduct
    extends PersistenceDelegate<Product>
    implements IPDProduct
{

  private IPDTaxGroup pdTaxGroup;
  private IPDCountry pdCountry;

    /**
     * Selects products matching the selection criteria and returns them assembled in an ArrayList.
     * @param sc selection criteria
     */
  @Override
  public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
    // sqlStatement is built from the FROM clause onward; the select list is added later by
    // prepareDynamicSql, so this string must never start with "select".
    String sqlStatement = "";
    Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtForRoute = null;
        ResultSet rs = null;
        ResultSet rsForRoute = null;
    ArrayList results = null;
    Product product = new Product();
        Language crtLanguage = getSession().getCurrentLanguage();
        long languageID = crtLanguage.getID();
        String languageIDString = String.valueOf(languageID);
        WeighingCategory wc = null;
        ProductGroup pg = null;
        boolean selectOnlyCurrentPlant = false;
        // The tax setup decides which country's tax groups are joined below. With US tax rules
        // this is the plant's own country, otherwise the single system-wide taxable country.
        boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());

        // A null country is a valid outcome and switches the method to a different path: no
        // PRODUCTTAX join, tax columns replaced by null, and a separate tax-group query for each
        // product.
        Country country = isTaxDefinitionUS
                ? pdCountry.getTaxableCountry(getSession().getCurrentBusinessUnit().getPlant().getCountry().getID(),
                        false)
                : pdCountry.getTaxableCountry();
        // A setting that cannot be read is only logged and treated as 0, so a missing setting
        // never stops the product selection.
        int minMaxQtyToDeliverSetting = 0;
        try {
            minMaxQtyToDeliverSetting = AppServer.getIntSettingValue("MINMAXQTYTODELIVER");
        }
        catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            minMaxQtyToDeliverSetting = 0;
        }

        // "selectOnlyForPlant" is a flag, not a real column. It is removed here so getSQLWhere
        // does not turn it into SQL, and it is replaced by the PPS join and a bound plant ID
        // further down.
        if (sc != null && sc.getConditionForField("selectOnlyForPlant") != null) {
            selectOnlyCurrentPlant = true;
            sc.removeCondition("selectOnlyForPlant", 1, "Y", 9);
        }
        long maxBytes = 0;


    // "forCentralStockRoom" is a flag as well. It adds the STOCKROOM join and enables the stock
    // room columns 62 to 64 when rows are read.
    boolean forCentralStockRoom = false;
    if(sc!=null && sc.getConditionForField("forCentralStockRoom") != null) {
      forCentralStockRoom = true;
      sc.removeCondition(sc.getConditionForField("forCentralStockRoom"));
    }

    try {

      // A NullPointerException while asking for the module is taken to mean the module is absent.
      // The BDE and MICROSS flags then drop their joins and their columns.
      boolean hasBDE = true;
      try {
        hasBDE = AppServer.getInstance().hasModule("BDE");
      }
      catch (NullPointerException npe) {
        hasBDE = false;
      }

      boolean hasMicross = true;
      try {
        hasMicross = AppServer.getInstance().hasModule("MICROSS");
      }
      catch (NullPointerException npe) {
        hasMicross = false;
      }

      sqlStatement = " from PRODUCT " +

        "left outer join PRODUCTGROUP on PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID "+
        "left outer join WEIGHINGCATEGORY on PRODUCT.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID "+
        "left outer join FINISHINGCODE on PRODUCT.FINISHINGCODE_ID = FINISHINGCODE.FINISHINGCODE_ID "+
        "left outer join RESIDUALVALUESCHEME on PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID = RESIDUALVALUESCHEME.RESIDUALVALUESCHEME_ID "+
        "left outer join MISPRODUCT on PRODUCT.MISPRODUCT_ID = MISPRODUCT.MISPRODUCT_ID "+
        "left outer join PRODUCTRANKING on PRODUCT.PRODUCTRANKING_ID = PRODUCTRANKING.PRODUCTRANKING_ID " ;

        // The country filter sits inside the joined pair. Products with no tax row for this
        // country still appear, with null tax columns.
        if (country != null) {
          sqlStatement += "left outer join (PRODUCTTAX join TAXGROUP on "
                       +  "PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID and "
                       +  "PRODUCTTAX.COUNTRY_ID = " + String.valueOf(country.getID()) + ") "
                       +  "on PRODUCTTAX.PRODUCT_ID = PRODUCT.PRODUCT_ID ";
        }

        // The alias pdm is referenced by the fixed column PDM_PROD. The join and that column must
        // be added together, or left out together.
        if (hasMicross) {
      sqlStatement += "left outer join PRODUCTDETAILMICROSS pdm on PRODUCT.PRODUCT_ID = pdm.PRODUCT_ID " ;
    }

    if (forCentralStockRoom) {
      sqlStatement += " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID ";
    }
    sqlStatement += " left outer join SUPPLIER on  PRODUCT.SUPPLIER_ID = SUPPLIER.SUPPLIER_ID ";


      // PRODUCT a is the parent product, joined by comma. Because the WHERE clause requires
      // PRODUCT.PARENTPRODUCT_ID = a.PRODUCT_ID, products without a parent are never returned.
      sqlStatement += " , FABRIC, COLOR, SIZETYPE, WASHINGPROCESS, REGISTRATIONUNIT, "+
                       ((selectOnlyCurrentPlant) ? " PLANTPRODUCTSETTINGS PPS, " : "" ) +
        " PRODUCT a left outer join PRODUCTGROUP PRODUCTGROUPa on a.PRODUCTGROUP_ID = PRODUCTGROUPa.PRODUCTGROUP_ID " +
        "left outer join WEIGHINGCATEGORY WEIGHINGCATEGORYa on a.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORYa.WEIGHINGCATEGORY_ID ";

      if (hasBDE) {
        sqlStatement += "left outer join PROVISIONGROUP provgr on a.DEFAULTPROVISIONGROUP_ID = provgr.PROVISIONGROUP_ID ";
      }

         // USERID_OR_CONDITION is taken out of the criteria so it is not rendered as a normal
         // condition. Its value is cast to Long, so the condition must carry a Long.
         long userID = -1L;
         if(sc != null) {
           SelectionCriteria.ConditionObject co = sc.getConditionForField("USERID_OR_CONDITION");
           if(co != null) {
                   userID = ((Long)co.value).longValue();
                  sc.removeCondition(co);
           }
         }

    // Each attachment flag below is removed from the criteria and becomes an EXISTS test on
    // PRODUCTINFO for one document type. Several flags are combined with AND, so a product must
    // have every requested document type. Each fragment starts with "and", which relies on the
    // fixed join conditions coming before it.
    String sqlWhereAtt = "";

    if(sc != null) {
      SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Additional Info");
      if(co != null) {
        sc.removeCondition(co);
        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n" +
            "          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n" +
            "            and pi.documenttype = 0)";
      }
    }

    if(sc != null) {
      SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Certificates");
      if(co != null) {
        sc.removeCondition(co);
        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n" +
            "          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n" +
            "            and pi.documenttype = 2)";
      }
    }

if(sc != null) {
      SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Product Data Sheet Intern");
      if(co != null) {
        sc.removeCondition(co);
        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n" +
            "          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n" +
            "            and pi.documenttype = 3)";
      }
    }

if(sc != null) {
      SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Product Data Sheet Extern");
      if(co != null) {
        sc.removeCondition(co);
        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n" +
            "          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n" +
            "            and pi.documenttype = 4)";
      }
    }

if(sc != null) {
      SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Prod Data Int Measurement");
      if(co != null) {
        sc.removeCondition(co);
        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n" +
            "          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n" +
            "            and pi.documenttype = 5)";
      }
    }

    if(sc != null) {
      SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Miscellaneous");
      if(co != null) {
        sc.removeCondition(co);
        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n" +
            "          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n" +
            "            and pi.documenttype = 6)";
      }
    }

    if(sc != null) {
      SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Tecnical Sketches");
      if(co != null) {
        sc.removeCondition(co);
        sqlWhereAtt += "and exists (select 1 from PRODUCTINFO PI\r\n" +
            "          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n" +
            "            and pi.documenttype = 1)";
      }
    }

      // These equalities are inner joins. A product lacking a size type, color, fabric,
      // registration unit or washing process is excluded.
      String sqlWhere = " where " +
                        " PRODUCT.SIZETYPE_ID = SIZETYPE.SIZETYPE_ID and " +
                        " PRODUCT.PARENTPRODUCT_ID = a.PRODUCT_ID and " +
                        " PRODUCT.COLOR_ID = COLOR.COLOR_ID and " +
                        " PRODUCT.FABRIC_ID = FABRIC.FABRIC_ID and " +
                        " PRODUCT.REGISTRATIONUNIT_ID = REGISTRATIONUNIT.REGISTRATIONUNIT_ID and " +
                        " PRODUCT.WASHINGPROCESS_ID = WASHINGPROCESS.WASHINGPROCESS_ID ";

      sqlWhere += sqlWhereAtt;

      // Called only after all flag conditions have been removed, so the generated WHERE text and
      // the bind variables cover only real column conditions.
      String whereClause = getSQLWhere(sc);
      if (whereClause != null) {
        sqlWhere += " and " + whereClause;
      }
      // This placeholder comes after every condition placeholder. The binding code depends on that
      // position.
      sqlWhere += ((selectOnlyCurrentPlant) ?
           " and PRODUCT.PRODUCT_ID = PPS.PRODUCT_ID AND PPS.PLANT_ID = ? " : "");
      sqlStatement += sqlWhere;

     // Where the visible columns are true, load the data in the product objects
      boolean[] columns = getVisibleColumns(sc, 81);
      boolean[] extraColumns = getVisibleAdditionalColumns(sc);

      // These leading columns are always read first: the product ID at position 1, then PDM_PROD
      // at position 2 when MICROSS is present.
      String fixedColumns = "PRODUCT.PRODUCT_ID";
      if (hasMicross) {
        fixedColumns += ", pdm.PRODUCT_ID PDM_PROD";
      }
      String sqlToExecute =  persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "PRODUCT.PRODUCT_ID", this);

      // Without a taxable country the tax group join is missing, so its columns are selected as null
      if (country == null && (columns[44] || columns[43])) {
        List<String> taxgroupList = Arrays.asList("TAXGROUP.TAXGROUP_ID", "TAXGROUP.CODE", "TAXGROUP.DESCRIPTION");
        for (String tax : taxgroupList) {
          sqlToExecute = sqlToExecute.replaceAll(tax, "null");
        }
      }

      stmt = con.prepareStatement(sqlToExecute);
      // Condition values are bound from position 1, in the order of the criteria.
      int index = 1;
      doBindVariables(index, stmt, sc);

      // With 3 conditions the plant ID goes to position 4. The binding assumes each condition uses
      // exactly one placeholder.
      int numberOfConditions = sc.getNoConditions();
      if (selectOnlyCurrentPlant) {
        numberOfConditions += 1;
        stmt.setLong(numberOfConditions, getSession().getCurrentBusinessUnit().getPlant().getID());
      }


      // Row-load variables are bound after the conditions and the plant ID, matching where their
      // placeholders appear in the generated SQL.
      doBindRowLoadVariables(stmt, sc);

      rs = stmt.executeQuery();

      // The fetch size is only a capacity hint and has no effect on the number of rows.
      results = new ArrayList(rs.getFetchSize());

      //resultcount
      if (isCountSelect(sc) && rs.next()) {
          results.add(new Long(rs.getLong(1)));
          return results;
      }
      while (rs.next()) {
        // Initialize the object
        int idx = 1;
        long id = rs.getLong(idx++);
        product = new Product(id);

        if (hasMicross) {
          // A detail object is always attached when MICROSS is present. Its ID is set only when
          // the left join found a row, and an ID of -1 is later treated as no detail row.
          product.setProductDetailMicross(new ProductDetailMicross());
          long productDetailMicrossID = rs.getLong(idx++);
          if (!rs.wasNull()) {
            product.getProductDetailMicross().setID(productDetailMicrossID);
          }
        }

        // Without a taxable country, all tax groups are loaded in a separate query per product.
        // This covers every country with DEFINETAX = 'Y', sorted by country code.
        if (country == null && (columns[44] || columns[43])) {
          product.setTaxGroups(pdTaxGroup.loadRelatedTaxGroups(
                   "select PRODUCT_ID, PRODUCTTAX.COUNTRY_ID, COUNTRY.CODE, " +
                    "PRODUCTTAX.TAXGROUP_ID,        TAXGROUP.CODE, TAXGROUP.DESCRIPTION, " +
                    "COUNTRY.DEFINETAX, PRODUCTTAX.SYSTEMUSER_ID, PRODUCTTAX.TIMESTAMP " +
                    "from PRODUCTTAX " +
                    "left outer join TAXGROUP on PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID, " +
                    "COUNTRY " +
                    "where PRODUCT_ID = ? and " +
                    "PRODUCTTAX.COUNTRY_ID = COUNTRY.COUNTRY_ID and " +
                    "COUNTRY.DEFINETAX = 'Y' " +
                    "order by COUNTRY.CODE", product.getID()));
        }

        // The additional ID columns come before all visible columns and are read in this fixed
        // order, indexes 0 to 13.
        if (extraColumns[0]) {
          pg = new ProductGroup(rs.getLong(idx++));
          product.setProductGroup(pg);
        }
        if (extraColumns[1]) {
          product.setFabric(new Fabric(rs.getLong(idx++)));
        }
        if (extraColumns[2]) {
          product.setColor(new Color(rs.getLong(idx++)));
        }
        if (extraColumns[3]) {
          product.setSupplier(new Supplier(rs.getLong(idx++)));
        }
        if (extraColumns[4]) {
          product.setSizeType(new SizeType(rs.getLong(idx++)));
        }
        if (extraColumns[5]) {
          product.setWashingProcess(new WashingProcess(rs.getLong(idx++)));
        }
        if (extraColumns[6]) {
          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            wc = new WeighingCategory(id);
            product.setWeighingCategory(wc);
          } else {
            product.setWeighingCategory(null);
          }
        }
        if (extraColumns[7]) {
          product.setRegistrationUnit(new RegistrationUnit(rs.getLong(idx++)));
        }
        if (extraColumns[8]) {
          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            FinishingCode fc = new FinishingCode(id);
            product.setFinishingCode(fc);
          } else {
            product.setFinishingCode(null);
          }
        }
        // The tax group is created with an empty code and description. Columns 43 and 44 fill
        // these in later, and only when a country is set.
        if(extraColumns[9]) {
          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            product.setTaxGroup(new TaxGroup(id, "", "", country));
          }
        }
        if(extraColumns[10]) {
          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            ProductRanking productRanking = new ProductRanking(id);
            product.setProductRanking(productRanking);
          } else {
            product.setProductRanking(null);
          }
        }

        if(extraColumns[11]) {
          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            MISProduct misProduct = new MISProduct(id);
            product.setMISProduct(misProduct);
          } else {
            product.setMISProduct(null);
          }
        }

        if(extraColumns[12]) {
          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            StockRoom stockRoom = new StockRoom(id);
            product.setDefaultStockroom(stockRoom);
          } else {
            product.setDefaultStockroom(null);
          }
        }

        if (extraColumns[13]) {
          id = rs.getLong(idx++);
          if (!rs.wasNull()) {
            Product parentProduct = new Product(id);
            product.setParentProduct(parentProduct);
          } else {
            product.setParentProduct(null);
          }
        }
        if (columns[0]) {
          product.setCode(rs.getString(idx++));
        }
        if (columns[1]) {
          product.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
        }
        // Code and description of related objects can only be stored when the matching ID column
        // was selected. Otherwise the value is skipped so the position stays aligned.
        if (columns[2]) {
          if (product.getProductGroup() != null) {
            ProductGroup productGroup = product.getProductGroup();
            productGroup.setCode(rs.getString(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[3]) {
          if (product.getProductGroup() != null) {
            ProductGroup productGroup = product.getProductGroup();
            productGroup.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
          } else {
                    idx++;
                }
        }
        if (columns[4]) {
          product.setPackingSequence(rs.getInt(idx++));
        }
        if (columns[5]) {
          product.setPack((rs.getString(idx++).equals("Y")));
        }
        if (columns[6]) {
          product.setActive((rs.getString(idx++).equals("Y")));
        }
        if (columns[7]) {
          product.setPackingAmount(rs.getShort(idx++));
        }
        if (columns[8]) {
          product.setGarmentSet((rs.getString(idx++).equals("Y")));
        }
        if (columns[9]) {
          product.setModel((rs.getString(idx++).equals("Y")));
        }
        if (columns[10]) {
          product.setOccupancyRelated((rs.getString(idx++).equals("Y")));
        }
        if (columns[11]) {
      product.setSpecialSize((rs.getString(idx++)).equals("Y"));
    }
        if (columns[12]) {
          product.setVolumeUnits(rs.getFloat(idx++));
        }
        if (columns[13]) {
          product.setTheoreticalWeight(rs.getDouble(idx++));
        }
        if (columns[14]) {
          product.setLegacyProductCode(rs.getString(idx++));
        }
        if (columns[15]) {
          product.setSystemUserID(rs.getLong(idx++));
        }
        if (columns[16]) {
          product.setTimestamp(rs.getTimestamp(idx++));
        }
        if (columns[17]) {
          if (product.getFabric() != null) {
            Fabric fabric = product.getFabric();
            fabric.setCode(rs.getString(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[18]) {
          if (product.getFabric() != null) {
            Fabric fabric = product.getFabric();
            fabric.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
          } else {
                    idx++;
                  }
        }
        if (columns[19]) {
          if (product.getColor() != null) {
            Color color = product.getColor();
            color.setCode(rs.getString(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[20]) {
          if (product.getColor() != null) {
            Color color = product.getColor();
            color.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
          } else {
                    idx++;
                  }
        }
        if (columns[21]) {
          if (product.getSupplier() != null) {
            Supplier supplier = product.getSupplier();
            supplier.setSupplierNumber(rs.getInt(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[22]) {
          if (product.getSupplier() != null) {
            Supplier supplier = product.getSupplier();
            supplier.setName(rs.getString(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[23]) {
          if (product.getSizeType() != null) {
            SizeType sizeType = product.getSizeType();
            sizeType.setCode(rs.getString(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[24]) {
          if (product.getSizeType() != null) {
            SizeType sizeType = product.getSizeType();
            sizeType.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
          } else {
                    idx++;
                  }
        }
        if (columns[25]) {
          if (product.getWashingProcess() != null) {
            WashingProcess washingProcess = product.getWashingProcess();
            washingProcess.setCode(rs.getString(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[26]) {
          if (product.getWashingProcess() != null) {
            WashingProcess washingProcess = product.getWashingProcess();
            washingProcess.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
          } else {
                    idx++;
                  }
        }
        if (columns[27]) {
          if (product.getWeighingCategory() != null) {
            WeighingCategory weighingCategory = product.getWeighingCategory();
            weighingCategory.setCode(rs.getString(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[28]) {
          if (product.getWeighingCategory() != null) {
            WeighingCategory weighingCategory = product.getWeighingCategory();
            weighingCategory.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
          } else {
                    idx++;
                  }
        }
        if (columns[29]) {
          if (product.getParentProduct() != null) {
            Product parentProduct = product.getParentProduct();
            parentProduct.setCode(rs.getString(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[30]) {
          if (product.getParentProduct() != null) {
            Product parentProduct = product.getParentProduct();
            parentProduct.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
          } else {
                    idx++;
                }
        }
        if (columns[31]) {
          if (product.getRegistrationUnit() != null) {
            RegistrationUnit registrationUnit = product.getRegistrationUnit();
            registrationUnit.setCode(rs.getString(idx++));
          } else {
                    idx++;
                  }
        }
        if (columns[32]) {
          if (product.getRegistrationUnit() != null) {
            RegistrationUnit registrationUnit = product.getRegistrationUnit();
            registrationUnit.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
          } else {
                    idx++;
                  }
        }
        if (columns[33]) {
          product.addLongDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
        }

        if (columns[34]) {
      product.setShortDescription(rs.getString(idx++));
    }

        if (columns[35]) {
        product.setTypeOfMerchandise(rs.getInt(idx++));
    }

        if (columns[36]) {
        product.setMaxWashes(rs.getInt(idx++));
    }
        if (columns[37]) {
      product.setPutUpType(rs.getInt(idx++));
    }
        if (columns[38]) {
      product.setSoilCountMethod(rs.getInt(idx++));
    }
        if (columns[39]) {
      product.setRecordPassiveStock((rs.getString(idx++)).equals("Y"));
    }
        if (columns[40]) {
      product.setExchangeMethod(rs.getInt(idx++));
    }
        if (columns[41]) {
      product.setUniquePoolItem((rs.getString(idx++)).equals("Y"));
    }
        if (columns[42]) {
          if(product.getFinishingCode()!=null){
            product.getFinishingCode().setCode(rs.getString(idx++));
          }else{
                             idx++;
                            }
          }
        if (columns[43]) {
          if (product.getTaxGroup() != null && country != null) {
            product.getTaxGroup().setCode(rs.getString(idx++));
          } else {
                   idx++;
           }

        }
        // When country is null, column 44 consumes no position even when it is visible. Column 43
        // above consumes one in both cases.
        if (columns[44] && country != null) {
          if (product.getTaxGroup() != null) {
            product.getTaxGroup().setDescription(rs.getString(idx++));
          } else {
                   idx++;
                 }
        }
        if (columns[45]) {
          if(product.getProductRanking()!=null){
            product.getProductRanking().setRanking(rs.getString(idx++));
          }else{
                         idx++;
          }
          }
        if (columns[46]) {
          product.setSquareMeters(rs.getDouble(idx++));
        }
        if (columns[47]) {
          product.setFulFillmentGroup(rs.getInt(idx++));
        }
        // A null EAN is stored as -999, because the plain long cannot hold null and 0 would be
        // read as a real number.
        if (columns[48])  {
          product.setEANNumber(rs.getLong(idx++));
          if (rs.wasNull()) product.setEANNumber(-999);
        }
        if (columns[49]) {
          product.setStoreActiveStockLocation(((rs.getString(idx++)).equals("Y")) ? true : false);
        }
        if (columns[50]) {
          if(product.getMISProduct()!=null){
            product.getMISProduct().setCode(rs.getString(idx++));
          }else{
            idx++;
          }
        }
                // The MICROSS columns are in the select list only when the module is present, so
                // the module check also controls whether idx advances.
                if (columns[51] && hasMicross) {
                if(product.getProductDetailMicross().getID() != -1){
                    product.getProductDetailMicross().setStorageLine(rs.getInt(idx++));
                }else{
                    idx++;
                }
          }

                if (columns[52] && hasMicross) {
                if(product.getProductDetailMicross().getID() != -1){
                    product.getProductDetailMicross().setOverFlowLine(rs.getInt(idx++));
                }else{
                    idx++;
                }
          }

                if (columns[53] && hasMicross) {
                if(product.getProductDetailMicross().getID() != -1){
                    product.getProductDetailMicross().setOverFlowLine2(rs.getInt(idx++));
                }else{
                    idx++;
                }
          }

                if (columns[54] && hasMicross) {
                if(product.getProductDetailMicross().getID() != -1){
                    product.getProductDetailMicross().setCleanLine(rs.getInt(idx++));
                }else{
                    idx++;
                }
          }

                if (columns[55] && hasMicross) {
                if(product.getProductDetailMicross().getID() != -1){
                    product.getProductDetailMicross().setAmberWeight(rs.getDouble(idx++));
                }else{
                    idx++;
                }
          }
                if (columns[56]  && hasMicross) {
                if(product.getProductDetailMicross().getID() != -1){
                    product.getProductDetailMicross().setRedWeight(rs.getDouble(idx++));
                }else{
                    idx++;
                }
          }

                if (columns[57] && hasMicross) {
                if(product.getProductDetailMicross().getID() != -1){
                    product.getProductDetailMicross().setOverWeight(rs.getDouble(idx++));
                }else{
                    idx++;
                }
          }

                if (columns[58] && hasMicross) {
                if(product.getProductDetailMicross().getID() != -1){
                    product.getProductDetailMicross().setDryProgram(rs.getInt(idx++));
                }else{
                    idx++;
                }
          }

          // Garment Info
          if(columns[59]){
            product.setMaxCartQty(rs.getInt(idx++));
          }

          if(columns[60]){
            product.setOptimaFactor(rs.getInt(idx++));
          }

          if(columns[61]){
            product.setDefaultProvisionGroup(new ProvisionGroup(rs.getLong(idx++)));
          }

          // Stock room columns exist only when the STOCKROOM join was added, so both flags must be
          // true before a position is consumed.
          if(columns[62] && forCentralStockRoom){
            if (product.getDefaultStockroom()!=null) {
              product.getDefaultStockroom().setCode(rs.getString(idx++));
            }else{
              idx++;
            }
          }

          if(columns[63] && forCentralStockRoom){
            if (product.getDefaultStockroom()!=null) {
              product.getDefaultStockroom().setName(rs.getString(idx++));
            }else{
              idx++;
            }
          }

          if(columns[64] && forCentralStockRoom){
            product.setFixedStockRoom((rs.getString(idx++)).equals("Y"));
          }

          if(columns[65]) {
            product.setPackingGroup(rs.getInt(idx++));
          }

          if(columns[66]) {
            product.setPackingProductType(rs.getInt(idx++));
          }

          if (columns[67]) {
            product.setMinApprovalQty(rs.getInt(idx++));
          }

          if (columns[68]) {
            product.setTotalPackWeight(rs.getDouble(idx++));
          }

          if (columns[69]) {
            product.setPackVolumeUnits(rs.getDouble(idx++));
          }

          if (columns[70]) {
            // The "Y"/"N" flag is stored as the integer 1 or 0.
            product.setMaterialMaintenanceProtection(
                ("Y".equals(rs.getString(idx++)) ? 1 : 0));
          }

          if (columns[71]) {
            product.setCustomGarmentCharge(("Y".equals(rs.getString(idx++))));
          }

          if (columns[72]) {
            product.setCleanRoomBatchPairScan(("Y".equals(rs.getString(idx++))));
          }

          // Column 80 is read directly after 72. Visible-column indexes 73 to 79 are not read
          // here, so they must not appear in the select list.
          if(columns[80]) {
            product.setUhfTagged(rs.getInt(idx++));
          }

          // A failure while loading product info is only logged. The product is still added to the
          // results without that info.
          try {
            loadProductInfo(con, product);
          } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
          }

        // Add the object to the result list
        results.add(product);
      }
    } catch(SQLException e) {
      // SQL errors are passed to the handler. If the handler returns, the results built so far, or
      // null, are returned.
      ExceptionHandlerServer.handle(e);
    }  finally
     {
       try
       {
        // The result set and statement are always closed, whether the method returns early in
        // count mode, finishes normally or fails.
        DbUtils.close(rs, stmt);
         if (rsForRoute != null) rsForRoute.close();
         if (stmtForRoute !=null) stmtForRoute.close();
       }
         catch(Exception e)
       {
         ExceptionHandlerServer.handle(e);
       }

     }
    return results;
  }
}
