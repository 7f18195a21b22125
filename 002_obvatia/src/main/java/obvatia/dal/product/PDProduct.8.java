package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.Activity;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.PersistenceDelegate;
import obvatia.util.SelectionCriteria;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	protected String buildErrorMsg_Part1(
			SelectionCriteria sc, long productGroupID, int productTypeTmpOID, ArrayList allowedTypesOfMerchandize, ResultSet rs, 
			String productGroups, long filterForProductPrefferedSupplierID, String errorMsg, int noOfCond, int saveIndexProductCode, int realMerchandizeType, long realProductGroupID, int posToTakeObject) throws SQLException {

		// Column 2 of the row is compared as a string, so a null there throws
		// NullPointerException.
		if (productTypeTmpOID == 80) {
			if (rs.getObject(2).equals("Y")) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct1");
			}
		}
		
		if (productTypeTmpOID == 77) {
			if (rs.getObject(2).equals("N")) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct2");
			}
		}
		
		if (productGroupID != -1) {
			if (productGroupID != realProductGroupID) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct3");
			}
		}
		if (productGroups != null && productGroups.length() > 0) {
			// This is a substring test on the joined group list, so group 12 counts as present in
			// a list containing 123.
			if (productGroups.indexOf(String.valueOf(realProductGroupID)) < 0) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProductProductGroupsMultiple");
			}
		}
		
		// the preferred supplier column is only present when filtering for it
		if (filterForProductPrefferedSupplierID > 0) {
			// The post-increment consumes the supplier column here, so the condition loop below
			// starts one column later only when this filter is active.
			if (filterForProductPrefferedSupplierID != rs.getLong(posToTakeObject++)) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProductPrefferedSupplier");
			}
		}
		
		// building error messages in allowedTypesOfMerchandize
		if (allowedTypesOfMerchandize != null && !allowedTypesOfMerchandize.contains(realMerchandizeType)) {
			if (realMerchandizeType == 2) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct6");
			} else if (realMerchandizeType == 1) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct7");
			} else if (realMerchandizeType == 3) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct8");
			} else if (realMerchandizeType == 4) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct9");
			} else if (realMerchandizeType == 5) {
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct26");
			}
		}
		
		for (int i = 0; i < noOfCond; i++) {
			if (saveIndexProductCode == i) {
				continue;
			}
			
			if (sc.getField(i).equals("pack")) {
				// The SQL column for each condition is read at posToTakeObject, so the cursor
				// advances once per condition except the skipped product-code index; a branch that
				// returned early would misalign all later columns.
				if (!((String) sc.getValue(i)).equals(rs.getString(posToTakeObject))) {
					if (sc.getValue(i).equals("Y")) {
						errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct4");
					} else {
						errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct5");
					}
				}
			} else if (sc.getField(i).equals("typeOfMerchandise")) {
				int realTOM = rs.getInt(posToTakeObject);
				int fixedTOM = ((Integer) sc.getValue(i)).intValue();
				
				// Relational operator 1 wants equality and 2 wants inequality; a message is added
				// when the row breaks the wanted relation.
				if (realTOM == fixedTOM && sc.getRelOperator(i) == 2 || 
						realTOM != fixedTOM && sc.getRelOperator(i) == 1) {
					if (realTOM == 2) {
						errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct6");
					} else if (realTOM == 1) {
						errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct7");
					} else if (realTOM == 3) {
						errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct8");
					} else if (realTOM == 4) {
						errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct9");
					}
				}
			} else if (sc.getField(i).equals("active")) {
				if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), rs.getString(posToTakeObject))) {
					if (sc.getValue(i).equals("Y")) {
						errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct10");
					} else {
						errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct11");
					}
				}
			} else if (sc.getField(i).equals("code")) {
				// the code condition produces no message, its column is only skipped
			} else if (sc.getField(i).equals("product_id")) {
        long filteredProductID = ((Long) sc.getValue(i)).longValue();
        
        // Same rule as typeOfMerchandise: operator 1 flags a different ID, operator 2 flags the
        // same ID.
        if (filteredProductID != rs.getLong( posToTakeObject ) && sc.getRelOperator(i) == 1 || 
            filteredProductID == rs.getLong( posToTakeObject ) && sc.getRelOperator(i) == 2) {
          errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct12");
        }
      } else if (sc.getField(i).equals("recordPassiveStock")) {
          if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), rs.getString(posToTakeObject))) {
              if (sc.getValue(i).equals("Y")) {
                  errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct22");
              } else {
                  errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct21");
              }
          }  
			} else {
				// Any other condition field yields a generic message naming the DB column and the
				// value found in the row.
				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct13") + " " + getDBColumnByPropertyName(sc.getField(i)) + ":" + rs.getObject(posToTakeObject);
			}
			posToTakeObject++;
		}
		if (allowedTypesOfMerchandize != null) {
			allowedTypesOfMerchandize.size();
		}
		return errorMsg;
	}
	
	protected Product setProductFields(int orderByCondition,
 ResultSet rs,
                                                  boolean filterInternalProcessingCurrentBU,
                                                  long filterForInternalBusinessUnitId,
                                                  long filterForProcessingBusinessUnitId,
                                                  int idx,
                                                  long id)
      throws SQLException
  {
    Product product;
    // Columns are read strictly in SELECT order through idx; adding, removing or reordering a read
    // shifts every following column.
    int packType = rs.getInt(idx++);
    // Pack types 2 and 3 get a ProductORPack, which is the only type that accepts the sterile
    // value read later.
    if (packType == 2 || packType == 3)
      product = new ProductORPack(id); 
    else
      product = new Product(id); 
    
    product.setPackType(packType);
    product.setCode(rs.getString(idx++));
    product.setTypeOfMerchandise(rs.getInt(idx++));
    Color color = new Color();
    color.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
    product.setColor(color);
    Fabric fabric = new Fabric();
    fabric.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
    product.setFabric(fabric);
    product.setModel("Y".equals(rs.getString(idx++)));
    
    // Order condition 2 reads the second of the two description columns as the long description;
    // otherwise the first is read as the description. Both paths consume exactly two columns to
    // keep later indexes aligned.
    if (orderByCondition == 2) {
      idx++;
      product.addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
    }
    else {
      product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
      idx++;
    }
    product.setSizeType(new SizeType(rs.getLong(idx++)));
    product.getSizeType().setCode(rs.getString(idx++));
    product.getSizeType().setDescription(rs.getString(idx++));
    product.setSoilCountMethod(rs.getInt(idx++));
    
    long wpID = rs.getLong(idx++);
    // getLong returns 0 for SQL NULL, so wasNull tells a missing washing process from ID 0.
    if (rs.wasNull()) {
      product.setWashingProcess(null);
    } else {
      product.setWashingProcess(new WashingProcess(wpID));
    }
    
    product.setPutUpType(rs.getInt(idx++));
    product.setRecordPassiveStock("Y".equals(rs.getString(idx++)));
    product.setActive("Y".equals(rs.getString(idx++)));
    product.setStoreActiveStockLocation("Y".equals(rs.getString(idx++)));
    product.setBenchmarkRelevant("Y".equals(rs.getString(idx++)));
    Timestamp exportDate = rs.getTimestamp(idx++);//exportDate is timestamp 
    product.setExportDate(rs.wasNull() ? null : exportDate);
    product.setSquareMeters(rs.getDouble(idx++));
    // Two columns are present in the SELECT but unused here; the increments keep the remaining
    // positions aligned.
    idx++; // column not read
    idx++; // column not read
    product.setMountingProduct("Y".equals(rs.getString(idx++)));
    product.setShowOnMountingOrder("Y".equals(rs.getString(idx++)));
    product.setShowOnDisMountingOrder("Y".equals(rs.getString(idx++)));
    product.setShowOnPickListRsc("Y".equals(rs.getString(idx++)));

    product.setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));
    long idGrade = rs.getLong(idx++);
    // A grade ID of 0 is treated the same as NULL, unlike the residual value scheme and MRP code
    // where only NULL means none.
    if (rs.wasNull() || idGrade == 0) {
      product.setDefaultQualityGrade(null);
    } else {
      product.setDefaultQualityGrade(new QualityGrade(idGrade));
    }
    product.setPercentageFirstDelivery(rs.getInt(idx++));
    long idResidualValue = rs.getLong(idx++);
    if (rs.wasNull()) {
      product.setDefaultResidualValueScheme(null);
    } else {
      product.setDefaultResidualValueScheme( new ResidualValueScheme(idResidualValue));
    }
    idGrade = rs.getLong(idx++);
    if (rs.wasNull() || idGrade == 0) {
      product.setDefaultSalesGrade(null);
    } else {
      product.setDefaultSalesGrade(new QualityGrade(idGrade));
    }
    idGrade = rs.getLong(idx++);
    if (rs.wasNull() || idGrade == 0) {
      product.setDefaultMountingGrade(null);
    } else {
      product.setDefaultMountingGrade(new QualityGrade(idGrade));
    }
    // This overwrites the active flag set earlier from another column, and compares
    // case-insensitively.
    product.setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
    int sterile = rs.getInt(idx++);
    if (!rs.wasNull() && product instanceof ProductORPack){
      ((ProductORPack)product).setSterile(sterile);
    }

    product.setLotNumberRequired("Y".equalsIgnoreCase(rs.getString(idx++)));
      product.setUniquePoolItem("Y".equals(rs.getString(idx++)));
    product.setOrPackContentsAllowed(rs.getInt(idx++));
    int res = rs.getInt(idx++);
    // A NULL minimum or maximum delivery quantity is stored as 0.
    if (rs.wasNull()){
          product.setMinQtyToDeliver(0);
      }else{
          product.setMinQtyToDeliver(res);
      }
    res = rs.getInt(idx++);
    if (rs.wasNull()){
          product.setMaxQtyToDeliver(0);
      }else{
          product.setMaxQtyToDeliver(res);
      }
    long mrpCodeID = rs.getLong(idx++);
    if (rs.wasNull()){
          product.setMrpCode(null);              
      }else{
          product.setMrpCode(new MRPCode(mrpCodeID));
      }
    
    product.setProductGroup(new ProductGroup(rs.getLong(idx++)));
    product.getProductGroup().setCode(rs.getString(idx++));
    product.getProductGroup().setFixedStockroom("Y".equals(rs.getString(idx++)));
    product.getProductGroup().setDescription(rs.getString(idx++));
    product.getProductGroup().setActivity( new Activity( rs.getLong( idx++)));
    product.getProductGroup().getActivity().setCode(rs.getString(idx++));
    product.getProductGroup().getActivity().setDescription(rs.getString(idx++));
    long defaultStockroomID = rs.getLong( idx++);
    if (rs.wasNull()){
              product.setDefaultStockroom( null);             
              // When there is no default stockroom its code and name columns are still skipped so
              // the following reads stay aligned.
              idx = idx + 2;
          }else{
              product.setDefaultStockroom(new StockRoom(defaultStockroomID));
              product.getDefaultStockroom().setCode(rs.getString(idx++));
              product.getDefaultStockroom().setName(rs.getString(idx++));
       }
    
    product.setChargeLossForPool("Y".equalsIgnoreCase(rs.getString(idx++)));
    
    product.setAllowPreWash(rs.getInt(idx++)); 
    
    product.setSalesOnly("Y".equals(rs.getString(idx++))); 

		// The legacy product group code is only selected when filtering by business units.
		// A missing ProductGroup object is created to hold it.
 		if (filterInternalProcessingCurrentBU || (filterForInternalBusinessUnitId != -1 && filterForProcessingBusinessUnitId != -1)) {
		    if (product.getProductGroup() == null) {
		    	product.setProductGroup(new ProductGroup());
		    }
		     
		    product.getProductGroup().setLegacyProductGroupCode(rs.getString(idx++));
		}
 
    return product;
  }

    /**
     * Takes the value of the condition on filterName and removes that condition from sc, so later
     * processing of sc no longer sees it; returns null when sc is null or has no such condition.
     */
    protected Object calculateFilterValue(SelectionCriteria sc, String filterName) {
        SelectionCriteria.ConditionObject co = null;
        Object filterValue = null;

        if (sc != null) {
            co = sc.getConditionForField(filterName);
        }

        if (co != null) {
            filterValue = co.value;
            // Removal mutates the caller's criteria, so a second call for the same field returns
            // null.
            sc.removeCondition(co);
        }
        return filterValue;
    }
}
