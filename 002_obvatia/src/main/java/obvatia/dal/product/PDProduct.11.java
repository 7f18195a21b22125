package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.QualityGrade;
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
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.garment.PDSortAddressProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ITableRowHelper;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

  private PDSortAddressProduct pdSortAddressProduct;

  private IPDCountry pdCountry;

  @Override
  @SuppressWarnings("unchecked")
  public ArrayList getCollection(final SelectionCriteria sc, long buID, ITableRowHelper tableRowHelper) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    Product product = new Product();
    Language crtLanguage = this.getSession().getCurrentLanguage();
    final long languageID = crtLanguage.getID();
    final String crtLanguageID = String.valueOf(languageID);
    boolean selectOnlyCurrentPlant = false;
    boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(this.getSession());
    // With US tax definition the taxable country depends on the current plant's country; otherwise
    // the default taxable country is used. A null country drops the tax group join.
    Country country = isTaxDefinitionUS ?
      this.pdCountry.getTaxableCountry(
        this.getSession().getCurrentBusinessUnit().getPlant().getCountry().getID(), false) :
        this.pdCountry.getTaxableCountry();
    
    boolean hasAmtSort = false;
    boolean hasMicross = false;
    boolean hasBDE = false;
    int minMaxQtyToDeliverSetting = 0;
    // If the setting cannot be read, it falls back to 0, which leaves the min/max quantity columns
    // out of both the SELECT and the read loop.
    try {
      minMaxQtyToDeliverSetting = AppServer.getIntSettingValue("MINMAXQTYTODELIVER");
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      minMaxQtyToDeliverSetting = 0;
    } 
    // The marker condition is only a flag; it is removed so getSQLWhere does not turn it into a
    // SQL condition.
    if (sc != null && sc.getConditionForField("selectOnlyForPlant") != null) {
      selectOnlyCurrentPlant = true;
      sc.removeCondition("selectOnlyForPlant", 1, "Y", 9);
    }
    boolean forCentralStockRoom = false;
    // Same pattern as above: the flag enables the default stock room columns and join, and the
    // condition itself must not reach the WHERE clause.
    if (sc != null && sc.getConditionForField("forCentralStockRoom") != null) {
      forCentralStockRoom = true;
      sc.removeCondition(sc.getConditionForField("forCentralStockRoom"));
    }
    // A NullPointerException from the module lookup is treated as the module being inactive.
    try {
      // check if there are BDE/Micross/AmtSort modules active
      try {
        hasBDE = AppServer.getInstance().hasModule("BDE");
      } catch (NullPointerException npe) {
        hasBDE = false;
      }
      try {
        hasMicross = AppServer.getInstance().hasModule("MICROSS");
      } catch (NullPointerException npe) {
        hasMicross = false;
      }
      try {
        hasAmtSort = AppServer.getInstance().hasModule("AMTSORT");
      } catch (NullPointerException e) {
        hasAmtSort = false;
      }
      String sqlColumns = " SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT.PACKINGSEQUENCE, "
          + " PRODUCT.PACKINGAMOUNT, PRODUCT.ACTIVE, PRODUCT.GARMENTSET, PRODUCT.PACK, "
          + "PRODUCT.MODEL, "
          + " PRODUCT.OCCUPANCYRELATED, PRODUCT.SPECIALSIZE, PRODUCT.VOLUMEUNITS, "
          + "PRODUCT.THEORETICALWEIGHT, "
          + " PRODUCT.LEGACYPRODUCTCODE, "
          + " PRODUCT.SOILCOUNTMETHOD, PRODUCT.RECORDPASSIVESTOCK, "
          + " PRODUCT.TYPEOFMERCHANDISE, PRODUCT.MINIMUMTURNAROUND, "
          + " PRODUCT.AUTOREPLACEMENT, PRODUCT.SHORTDESCRIPTION, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID)
          + ", "
          + PersistenceDelegate.getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID)
          + ", "
          + " PRODUCT.FABRIC_ID, FABRIC.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC", crtLanguageID)
          + ", "
          + " PRODUCT.COLOR_ID, COLOR.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", crtLanguageID)
          + ", "
          + " PRODUCT.SUPPLIER_ID, SUPPLIER.SUPPLIERNUMBER, SUPPLIER.NAME, "
          + " PRODUCT.SIZETYPE_ID, SIZETYPE.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.SIZETYPE_ID", "SIZETYPE", crtLanguageID)
          + ", "
          + " PRODUCT.WASHINGPROCESS_ID, WASHINGPROCESS.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.WASHINGPROCESS_ID", "WASHINGPROCESS", crtLanguageID)
          + ", "
          + " PRODUCT.PRODUCTGROUP_ID, PRODUCTGROUP.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCTGROUP_ID", "PRODUCTGROUP", crtLanguageID)
          + ", "
          + " PRODUCT.WEIGHINGCATEGORY_ID, WEIGHINGCATEGORY.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", crtLanguageID)
          + ", "
          + " PRODUCT.PARENTPRODUCT_ID, a.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PARENTPRODUCT_ID", "PRODUCT", crtLanguageID)
          + ", "
          + " PRODUCT.REGISTRATIONUNIT_ID, REGISTRATIONUNIT.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.REGISTRATIONUNIT_ID", "REGISTRATIONUNIT", crtLanguageID)
          + ", "
          + " PRODUCT.SYSTEMUSER_ID, PRODUCT.TIMESTAMP, "
          + " a.PRODUCTGROUP_ID, PRODUCTGROUPa.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("a.PRODUCTGROUP_ID", "PRODUCTGROUP", crtLanguageID)
          + ", "
          + " a.WEIGHINGCATEGORY_ID, WEIGHINGCATEGORYa.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("a.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", crtLanguageID)
          + ", "
          + " PRODUCT.INVOICECOLUMN, "
          + " PRODUCT.RENTTURNOVERGROUP_ID, PRODUCT.WASHTURNOVERGROUP_ID, "
          + " PRODUCT.REPLACEMENTTURNOVERGROUP_ID, PRODUCT.SALESTURNOVERGROUP_ID, PRODUCT.LOSSTURNOVERGROUP_ID, "
          + " PRODUCT.MAXWASHES, PRODUCT.UNIQUEPOOLITEM, PRODUCT.PUTUPTYPE, PRODUCT.EXCHANGEMETHOD, PRODUCT.EANNUMBER, "
          + " PRODUCT.FINISHINGCODE_ID, FINISHINGCODE.FINISHINGCODE, PRODUCT.FULFILLMENTGROUP, PRODUCT.STOREACTIVESTOCKLOCATION, "
          + " PRODUCT.MISPRODUCT_ID, MISPRODUCT.CODE, PRODUCT.BENCHMARKRELEVANT, PRODUCT.EXPORTDATE, PRODUCT.SQUAREMETERS, "; 
      if (hasMicross) {
        sqlColumns += " pdm.PRODUCT_ID, pdm.STORAGELINE, pdm.OVERFLOWLINE, pdm.OVERFLOWLINE2, pdm.CLEANLINE, "
                    + " pdm.AMBERWEIGHT, pdm.REDWEIGHT, pdm.OVERWEIGHT, pdm.DRYPROGRAM "; 
      } else {
        // Nine placeholder columns keep the column count identical to the Micross branch, so the
        // positional reads after this block use the same indexes in both cases.
        sqlColumns += " 0, 0, 0, 0, 0, 0, 0, 0, 0 "; 
      }
      sqlColumns += ", PRODUCT.MAXCARTQTY, " 
          + "  PRODUCT.ADVANCETURNOVERGROUP_ID" 
          + " , PRODUCT.CORRECTIONSTURNOVERGROUP_ID, PRODUCT.OPTIMAFACTOR, " 
          + "  PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID, RESIDUALVALUESCHEME.CODE, " 
          + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID", "RESIDUALVALUESCHEME", crtLanguageID)
              + " " 
              + " , PRODUCT.ABCCODE, null, ";
        if (hasBDE) {
            sqlColumns += " provgr.PROVISIONGROUP_ID"; 
          } else {
              // The literal 0 keeps the column position stable; it is read as a non-null ID of 0,
              // so a ProvisionGroup with ID 0 is set when BDE is inactive.
              sqlColumns += " 0 "; 
            }      
          sqlColumns += " , PRODUCT.MOUNTINGPRODUCT, PRODUCT.SHOWONMOUNTINGORDER, PRODUCT.SHOWONDISMOUNTINGORDER, PRODUCT.SHOWONPICKLISTRSC, PRODUCT.USEGRADECATEGORYDEFECT, PRODUCT.DEFAULTRETURNGRADE_ID ";
        
              sqlColumns += " , PRODUCT.PERCENTAGEFIRSTDELIVERY, PRODUCT.DEFAULTSALESGRADE_ID, PRODUCT.DEFAULTMOUNTINGGRADE_ID ";

       sqlColumns += " , PRODUCT.DELIVERFROMONPICKLISTRSC ";
        sqlColumns += " , PRODUCT.ALTERNATIVESIZERESERVATION ";
        if (country != null) {
          sqlColumns += ", TAXGROUP.TAXGROUP_ID, TAXGROUP.CODE,TAXGROUP.DESCRIPTION "; 
        } else {
          // Three null placeholders stand in for the tax group columns so later indexes do not
          // shift when no taxable country is found.
          sqlColumns += ", null, null, null "; 
        }
     sqlColumns += ", PRODUCT.REMARK, PRODUCT.REMARKFORWEB"  
     + " , PRODUCT.PRODUCTRANKING_ID, PRODUCTRANKING.RANKING ";
     // Optional columns appended here are read back only under the same flag, so every conditional
     // column added to the SELECT must be mirrored by the same condition in the read loop, in the
     // same order.
     if (forCentralStockRoom) {
    	 sqlColumns += ", PRODUCT.DEFAULTSTOCKROOM_ID, PRODUCT.FIXEDSTOCKROOM, S.CODE, S.NAME ";
     }
     if (minMaxQtyToDeliverSetting == 1) {
         sqlColumns += ", PRODUCT.MINQTYTODELIVER, PRODUCT.MAXQTYTODELIVER "; 
     }
     sqlColumns += ", PRODUCT.LOANTURNOVERGROUP_ID, PRODUCT.EXTRABAG, PRODUCT.SALESONLY "; 
     String sqlTables = " from PRODUCT left outer join PRODUCTGROUP on PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID "
          + "\tleft outer join WEIGHINGCATEGORY on PRODUCT.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID "
          + "\tleft outer join FINISHINGCODE on PRODUCT.FINISHINGCODE_ID = FINISHINGCODE.FINISHINGCODE_ID "
          + "\tleft outer join RESIDUALVALUESCHEME on PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID = RESIDUALVALUESCHEME.RESIDUALVALUESCHEME_ID "
          + "\tleft outer join MISPRODUCT on PRODUCT.MISPRODUCT_ID = MISPRODUCT.MISPRODUCT_ID "
          + "\tleft outer join PRODUCTRANKING on PRODUCT.PRODUCTRANKING_ID = PRODUCTRANKING.PRODUCTRANKING_ID ";
     // The country ID is placed directly in the join condition, so only the tax group for that
     // country is joined; products without one still appear through the outer join.
     if (country != null) { 
      sqlTables += "left outer join (PRODUCTTAX join TAXGROUP on "
          + "\t\t\t\t\t\t\t\t\tPRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID and "
          + "\t\t\t\t\t\t\t\t\tPRODUCTTAX.COUNTRY_ID = " + String.valueOf(country.getID()) + ") "
          + " on PRODUCTTAX.PRODUCT_ID = PRODUCT.PRODUCT_ID ";
     }
     if (hasMicross) {
    	 sqlTables += "left outer join PRODUCTDETAILMICROSS pdm on PRODUCT.PRODUCT_ID = pdm.PRODUCT_ID ";
     }
     if (forCentralStockRoom) {
    	 sqlTables += " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID ";
     }
          sqlTables += " , FABRIC, COLOR, SUPPLIER, SIZETYPE, WASHINGPROCESS, REGISTRATIONUNIT, "
          + (selectOnlyCurrentPlant ? " PLANTPRODUCTSETTINGS PPS, " : "")
          + " \tPRODUCT a left outer join PRODUCTGROUP PRODUCTGROUPa on a.PRODUCTGROUP_ID = PRODUCTGROUPa.PRODUCTGROUP_ID "
          + " \t\tleft outer join WEIGHINGCATEGORY WEIGHINGCATEGORYa on a.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORYa.WEIGHINGCATEGORY_ID ";
    	 if (hasBDE) {
    	     sqlTables += "left outer join PROVISIONGROUP provgr on a.DEFAULTPROVISIONGROUP_ID = provgr.PROVISIONGROUP_ID ";
    	   }

      // PRODUCT a is the parent product, joined through PARENTPRODUCT_ID with an inner join, so a
      // product whose parent row is missing is not returned.
      String sqlWhere = " where " + " PRODUCT.SIZETYPE_ID = SIZETYPE.SIZETYPE_ID and "
          + " PRODUCT.PARENTPRODUCT_ID = a.PRODUCT_ID and "
          + " PRODUCT.SUPPLIER_ID = SUPPLIER.SUPPLIER_ID and "
          + " PRODUCT.COLOR_ID = COLOR.COLOR_ID and "
          + " PRODUCT.FABRIC_ID = FABRIC.FABRIC_ID and "
          + " PRODUCT.REGISTRATIONUNIT_ID = REGISTRATIONUNIT.REGISTRATIONUNIT_ID and "
          + " PRODUCT.WASHINGPROCESS_ID = WASHINGPROCESS.WASHINGPROCESS_ID ";
      
      final String whereClause = this.getSQLWhere(sc);
      if (whereClause != null) {
        sqlWhere += " and " + whereClause;
      }
      // A buID of -1 disables the business-unit filter; any other value keeps only products whose
      // product group belongs to an activity of that business unit.
      if (buID != -1) {
        sqlWhere += " and exists (select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg "
          + " where BUSINESSUNIT_ID = ? and "
          + " BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and "
          + " pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
      }
      // PLANTPRODUCTSETTINGS is added to the FROM list only in this mode, so this join condition
      // must stay tied to the same flag.
      sqlWhere += (selectOnlyCurrentPlant ? " and PRODUCT.PRODUCT_ID = PPS.PRODUCT_ID AND PPS.PLANT_ID = ? " : "");

      final String sqlStatement = sqlColumns + sqlTables + sqlWhere;
      stmt = con.prepareStatement(sqlStatement);

      // Bind positions follow the order of placeholders in sqlWhere: first the selection criteria,
      // then the business unit, then the plant. With 3 criteria, buID goes to position 4 and the
      // plant ID to 5.
      int numberOfConditions = 0;
      if (whereClause != null) {
        this.doBindVariables(stmt, sc);
        if (sc != null) {
          numberOfConditions = sc.getNoConditions();
        }
      }
      if (buID != -1) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, buID);
      }
      if (selectOnlyCurrentPlant) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, this.getSession().getCurrentBusinessUnit().getPlant().getID());
      }
      rs = stmt.executeQuery();
      al = new ArrayList();
      // Columns are read strictly by position; idx must advance once for every selected column,
      // including skipped ones, or every later field reads the wrong column.
      while (rs.next()) {
        int idx = 1;
        long id = rs.getLong( idx++ );
        product = new Product(id, false);
        product.setCode( rs.getString( idx++ ) );
        product.setPackingSequence( rs.getInt( idx++ ) );
        product.setPackingAmount( rs.getShort( idx++ ) );
        product.setActive( "Y".equals(rs.getString( idx++ )) );
        product.setGarmentSet( "Y".equals(rs.getString( idx++ )) );
        product.setPack( "Y".equals(rs.getString( idx++ )) );
        product.setModel( "Y".equals(rs.getString( idx++ )) );
        product.setOccupancyRelated( "Y".equals(rs.getString( idx++ )) );
        product.setSpecialSize( "Y".equals(rs.getString( idx++ )) );
        product.setVolumeUnits( rs.getFloat( idx++ ) );
        product.setTheoreticalWeight( rs.getDouble( idx++ ) );
        product.setLegacyProductCode(rs.getString( idx++ ));
        product.setSoilCountMethod( rs.getInt( idx++ ) );
        product.setRecordPassiveStock( "Y".equals(rs.getString( idx++ ) ));
        product.setTypeOfMerchandise( rs.getInt( idx++ ) );
        product.setMinimumTurnAround( rs.getDouble( idx++ ) );
        product.setAutoReplacement( rs.getDouble( idx++ ) );
        product.setShortDescription( rs.getString( idx++ ) );
        product.addDescription(new DescriptionObject('X', crtLanguage, rs.getString( idx++ )));
        product.addLongDescription(new DescriptionObject('X', crtLanguage, rs.getString( idx++ )));
        product.setFabric( new Fabric(rs.getLong( idx++ ), rs.getString( idx++ ),
            new DescriptionObject('X', crtLanguage, rs.getString( idx++ ))));
        product.setColor( new Color(rs.getLong( idx++ ), rs.getString( idx++ ),
            new DescriptionObject('X', crtLanguage, rs.getString( idx++ ))));
        product.setSupplier( new Supplier(rs.getLong( idx++ ), false, rs.getInt( idx++ ), rs.getString( idx++ )));
        product.setSizeType( new SizeType(rs.getLong( idx++ ), rs.getString( idx++ ),
            new DescriptionObject('X', crtLanguage, rs.getString( idx++ ))));
        product.setWashingProcess( new WashingProcess(rs.getLong( idx++ ), 
            rs.getString( idx++ ), new DescriptionObject('X', crtLanguage, rs.getString( idx++ ))));
        // For a NULL foreign key the code and description columns are still present in the row, so
        // idx is advanced by two to skip them.
        long idProductGroup = rs.getLong( idx++ );
        if (rs.wasNull()) {
          product.setProductGroup(null);
          idx++;
          idx++; // code and description are skipped
        } else {
          product.setProductGroup( new ProductGroup(idProductGroup, rs.getString( idx++ ), new DescriptionObject('X', crtLanguage, rs.getString( idx++ ))));
        }
        long idWeighingCategory = rs.getLong( idx++ );
        if (rs.wasNull()) {
          product.setWeighingCategory(null);
          idx++;
          idx++; // code and description are skipped
        } else {
          product.setWeighingCategory(new WeighingCategory(idWeighingCategory, rs.getString( idx++ ), new DescriptionObject('X', crtLanguage, rs.getString( idx++ ))));
        }
        // The parent product's group and weighing category come later in the row, after the system
        // user and timestamp, and are filled in below.
        Product parentProduct = new Product( rs.getLong( idx++ ), rs.getString( idx++ ), new DescriptionObject('X', crtLanguage, rs.getString( idx++ )));
        product.setRegistrationUnit( new RegistrationUnit(rs.getLong( idx++ ),
            rs.getString( idx++ ), new DescriptionObject('X', crtLanguage, rs.getString( idx++ ))));
        product.setSystemUserID( rs.getLong( idx++ ) );
        product.setTimestamp(rs.getTimestamp( idx++ ));
        idProductGroup = rs.getLong( idx++ );
        if (rs.wasNull()) {
          parentProduct.setProductGroup(null);
          idx++;
          idx++;  // code and description are skipped
        } else {
          parentProduct.setProductGroup(new ProductGroup(idProductGroup, 
              rs.getString( idx++ ), new DescriptionObject('X', crtLanguage, rs.getString( idx++ ))));
        }
        idWeighingCategory = rs.getLong( idx++ );
        if (rs.wasNull()) {
          parentProduct.setWeighingCategory(null);
          idx++;
          idx++;  // code and description are skipped
        } else {
          parentProduct.setWeighingCategory(new WeighingCategory(idWeighingCategory, 
              rs.getString( idx++ ), new DescriptionObject('X', crtLanguage, rs.getString( idx++ ))));
        }
        product.setParentProduct(parentProduct);
        product.setInvoiceColumn(rs.getInt( idx++ ));
        long tgID = rs.getLong( idx++ );
        if (!rs.wasNull()) {
          product.setRentTurnoverGroup(new TurnoverGroup(tgID));
        }
        tgID = rs.getLong( idx++ );
        if (!rs.wasNull()) {
          product.setWashTurnoverGroup(new TurnoverGroup(tgID));
        }
        tgID = rs.getLong( idx++ );
        if (!rs.wasNull()) {
          product.setReplacementTurnoverGroup(new TurnoverGroup(tgID));
        }
        tgID = rs.getLong( idx++ );
        if (!rs.wasNull()) {
          product.setSalesTurnoverGroup(new TurnoverGroup(tgID));
        }
        tgID = rs.getLong( idx++ );
        if (!rs.wasNull()) {
          product.setLossTurnoverGroup(new TurnoverGroup(tgID));
        }
        product.setMaxWashes(rs.getInt( idx++ ));
        product.setUniquePoolItem("Y".equals(rs.getString(idx++)));
        product.setPutUpType(rs.getInt(idx++));
        product.setExchangeMethod(rs.getInt(idx++));
        // A NULL EAN number is stored as -999 rather than 0.
        product.setEANNumber(rs.getLong(idx++));
        if (rs.wasNull()) {
          product.setEANNumber(-999L);
        }
        long finishingCodeID = rs.getLong(idx++); //null if no finishing code
        if (rs.wasNull()) {
          product.setFinishingCode(null); 
          idx++; // finishing code is skipped
        } else {
          product.setFinishingCode(new FinishingCode(finishingCodeID, rs.getString(idx++)));
        }
        product.setFulFillmentGroup( rs.getInt( idx++ ) );
        product.setStoreActiveStockLocation("Y".equals(rs.getString(idx++)));
        long misProductID = rs.getLong( idx++ );
        if (rs.wasNull()) {
          product.setMISProduct(null);
          idx++;
        } else {
          product.setMISProduct(new MISProduct(misProductID, rs.getString( idx++ ) ));
        }
        product.setBenchmarkRelevant("Y".equals(rs.getString(idx++)));
        Timestamp exportDate = rs.getTimestamp(idx++);
        product.setExportDate(rs.wasNull() ? null : exportDate) ;
        product.setSquareMeters(rs.getDouble(idx++));
        if (hasMicross) {
          product.setProductDetailMicross(new ProductDetailMicross());
          rs.getLong(idx++);
          if (!rs.wasNull()) {
            product.getProductDetailMicross().fillValues(product.getID(), rs.getInt(idx++), rs.getInt(idx++), rs.getInt(idx++), rs.getInt(idx++),
                rs.getDouble(idx++), rs.getDouble(idx++), rs.getDouble(idx++), rs.getInt(idx++));
          } else {
            idx+=8;
          }
        } else {
          // Without the Micross module the SELECT emits nine literal zeros in place of the pdm
          // columns, so all nine are skipped.
          idx+=9;
        }
        product.setMaxCartQty( rs.getInt( idx++ ) );
        tgID = rs.getLong( idx++ );
        if (!rs.wasNull()) {
          product.setAdvanceTurnoverGroup(new TurnoverGroup(tgID));
        }
        tgID = rs.getLong( idx++ );
        if (!rs.wasNull()) {
          product.setCorrectionsTurnoverGroup(new TurnoverGroup(tgID));
        }
        product.setOptimaFactor(rs.getInt( idx++ ));
        // The sort address is loaded with a separate lookup per product and uses no result-set
        // column, so idx is not advanced.
        if (hasAmtSort) {
          product.setSortAddress(this.pdSortAddressProduct.getSortAddress(id));
        }
        // When the scheme ID is NULL its code and description columns are skipped to keep idx
        // aligned.
        long rvsID = rs.getLong( idx++ );
        if (!rs.wasNull()) {
          product.setDefaultResidualValueScheme( new ResidualValueScheme( rvsID ) );
          product.getDefaultResidualValueScheme().setCode( rs.getString( idx++ ) );
          product.getDefaultResidualValueScheme().addDescription(
              new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString( idx++ )) );
        } else {
          idx++; // skip residual value scheme code;
          idx++; // skip residual value scheme description
        }
        product.setABCCode(rs.getString(idx++));
        // This reads the literal null selected after ABCCODE, so wasNull() is always true here and
        // no wash COG turnover group is set from this query.
        tgID = rs.getLong(idx++);
        if (!rs.wasNull()) {
          product.setWashCOGTurnoverGroup(new TurnoverGroup(tgID));
        }
        long provisionGroup_ID = rs.getLong(idx++);
        if (!rs.wasNull()) {
          product.setDefaultProvisionGroup(new ProvisionGroup(provisionGroup_ID));
        } else {
          product.setDefaultProvisionGroup(null);
        }
        
        product.setMountingProduct("Y".equals(rs.getString(idx++)));
        product.setShowOnMountingOrder("Y".equals(rs.getString(idx++)));
        product.setShowOnDisMountingOrder("Y".equals(rs.getString(idx++)));
        product.setShowOnPickListRsc("Y".equals(rs.getString(idx++)));

        product.setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));

        long idGrade = rs.getLong(idx++);
        if(rs.wasNull()){
            product
            .setDefaultQualityGrade(null);
        }else{
            product
                .setDefaultQualityGrade(new QualityGrade(idGrade, false));
        }

        product.setPercentageFirstDelivery(rs.getInt(idx++));

        idGrade = rs.getLong(idx++);
        if(rs.wasNull()){
            product
                .setDefaultSalesGrade(null);
        }else{
            product
                .setDefaultSalesGrade(new QualityGrade(idGrade, false));
        }

        idGrade = rs.getLong(idx++);
        if(rs.wasNull()){
            product
                .setDefaultMountingGrade(null);
        }else{
            product
                .setDefaultMountingGrade(new QualityGrade(idGrade, false));
        }

        product.setDeliverFromOnPickListRSC(rs.getInt(idx++));
        product.setAlternativeSizeReservation("Y".equals(rs.getString(idx++)));
        // Tax group columns exist in every row: real ones when a country was found, null
        // placeholders otherwise, so both branches advance idx by three.
        if (country != null) {
          long idTaxGroup = rs.getLong(idx++);
          if (!rs.wasNull()) {
            product.setTaxGroup(new TaxGroup(idTaxGroup, rs.getString(idx++), 
                rs.getString(idx++), country));
          } else {
            idx++; // skip code
            idx++; // skip description
          }
        } else {
          idx++; // skip null taxgroup ID
          idx++; // skip null taxgroup code
          idx++; // skip null taxgroup description
        }
        product.setRemark(this.saveReader( rs.getCharacterStream(idx++) ));
        product.setRemarkForWeb(this.saveReader( rs.getCharacterStream(idx++) ));
        long idRanking = rs.getLong(idx++);
        if (!rs.wasNull()) {
          product.setProductRanking(new ProductRanking(idRanking));
          product.getProductRanking().setRanking(rs.getString(idx++));
        } else {
          product.setProductRanking(null);
          idx++; // increase idx for 'Ranking'
        }
        // These four columns exist only when forCentralStockRoom is set, matching the conditional
        // SELECT.
        if (forCentralStockRoom) {
        	long defaultStockRoomID = rs.getLong(idx++);
            if (!rs.wasNull()) {
              product.setDefaultStockroom(new StockRoom(defaultStockRoomID));
              product.setFixedStockRoom("Y".equals(rs.getString(idx++)));
              product.getDefaultStockroom().setCode(rs.getString(idx++));
              product.getDefaultStockroom().setName(rs.getString(idx++));
            } else {
            	idx++; // increase idx for 'FixedStockRoom'
            	idx++; // increase idx for  'S.CODE'
            	idx++; // increase idx for 'S.NAME'	
            }
        }
        // The min/max columns exist only when the setting equals 1; a NULL minimum leaves both
        // quantities unset.
        if (minMaxQtyToDeliverSetting == 1) {
          int minQtyToDeliver = rs.getInt(idx++);
          if (!rs.wasNull()) {
            product.setMinQtyToDeliver(minQtyToDeliver);
            product.setMaxQtyToDeliver(rs.getInt(idx++));
          } else {
            idx++; // increase idx for 'MaxQtyToDeliver'
          }
        }
        tgID = rs.getLong( idx++ );
        if (!rs.wasNull()) {
          product.setLoanTurnoverGroup(new TurnoverGroup(tgID));
        }
        product.setExtraBag("Y".equals(rs.getString(idx++)));
        product.setSalesOnly("Y".equals(rs.getString(idx++)));
        boolean added = false;
        // With a row helper the mapped row object is collected instead of the Product itself.
        if (tableRowHelper != null) {
          Object obj = tableRowHelper.mapObjectToRow(product);
          added = al.add(obj);
          product = null;
        } else {
          added = al.add(product);
        }
        // A rejected add ends reading early and returns the rows collected so far.
        if (!added) {
          return al; // stop reading if the row has not been added
        }
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      al = null;
    } finally {
      // The result set and statement are closed here; the connection belongs to the transaction
      // and stays open.
      DbUtils.close(rs, stmt);
    }
    return al;
  }

}
