package obvatia.dal.customer;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.garment.IPDDefaultWearerPrice;
import obvatia.dal.garment.IPDWearerInvPrice;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {
  
  ABSResourceBundle resPrice = null;
  private IPDWearerInvPrice pdWearerInvPrice;
  private IPDSysUserProfile pdSysUserProfile;
  private IPDDefaultWearerPrice pdDefaultWearerPrice;

  /**
   * Raises the wearer function prices returned by the given statement by the
   * given percentage, starting at the check date, and logs every row.
   */
  private void createWearerFunctionPriceUpdateAtAnniversaryDate(
      PreparedStatement stmt,
      DefaultWearerPrice price,
      WearerFunction wearerFunction,
      long customerID,
      double perc, 
      int decimals,
      Date checkDate,
      ScheduledProcessLogFile log) throws ServerArchipelException{
    
    ResultSet rs = null;
    int param = 1;
    double oldPrice = 0;
    double newPrice = 0;
    String msgNotUpd = resPrice.getString("msgUpdPriceAnniversaryDate_10");
    log.addMessageLine("");
    log.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_11") + " " +
                           resPrice.getString("msgUpdPriceAnniversaryDate_9") + ": " + perc + "%");
    
    try{
      stmt.setLong(param++, customerID);
      // Parameter 1 is the customer ID and parameters 2 to 4 all take the check date, so the
      // statement must have exactly four placeholders in that order.
      for(int i = 0; i < 3; i++, param++)
        stmt.setDate(param, checkDate);

      rs = stmt.executeQuery();
      
      while(rs.next()){
        wearerFunction.setID(rs.getLong(1));
        oldPrice = rs.getDouble(2);
        wearerFunction.setCode(rs.getString(3));
        wearerFunction.setDescription(rs.getString(4));
        // The raise is applied to the old price and then rounded, e.g. 12.50 with perc 3 and 2
        // decimals gives 12.875, rounded to 12.88 or 12.87 depending on ABSUtil.round.
        newPrice = ABSUtil.round(oldPrice + (oldPrice * perc)/100, decimals);
               
        // Rounding can make a small raise vanish, e.g. 0.10 at 2% with 2 decimals stays 0.10; such
        // rows get no new price and are logged as not updated.
        if(oldPrice != newPrice){
          // The same price and wearer function objects are reused for every row, so each create
          // sees only the values set for the current row.
          price.setPrice(newPrice);
          price.setStartDate(checkDate);
          price.setWearerFunction(wearerFunction);
          
          // create the function price
          try{
            // Any failure of create is treated as an existing price for this function and start
            // date, and the existing row is loaded to report who created it.
            pdDefaultWearerPrice.create(price);
          }
          catch(Exception de){
            // the price for the function already existed
            String[] fields2 = {"wearerfunction_id", "startdate"};
            Object[] values = {price.getWearerFunction().getID(), checkDate };
            long id = HelperService.getIDByCode("defaultwearerprice", "defaultwearerprice_id", fields2.length, fields2, values);
            price.setID(id);
            pdDefaultWearerPrice.loadInfo(price);
            
            // show a message on the report
            String errMsg = resPrice.getString("msgDuplicatePriceFound") + " " + pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
            log.addLinePrice("", "", "", "", oldPrice, errMsg);
            // After logging the duplicate, the exception stops the loop, so rows after the
            // duplicate are neither priced nor logged.
            throw new ServerArchipelException(de.getMessage());
          }
          
          log.addLinePrice("", "", "", "", "", "", "", oldPrice, newPrice);
        }
        else{
          log.addLinePrice("", "", "", "", "", "", "", oldPrice, msgNotUpd);
        }
      }
    }
    catch(SQLException ex){
      // SQL errors go to the handler instead of being rethrown here; whether processing continues
      // depends on that handler.
      ExceptionHandlerServer.handle(ex);
    }
    finally{
      try{
        // The result set is closed here but the statement is not; it stays owned by the caller.
        DbUtils.close(rs);
      }
      catch(Exception ex){
        ExceptionHandlerServer.handle(ex);
      }
    }
  }

  /**
   * Raises the wearer inventory prices returned by the given statement by the
   * given percentage, starting at the check date, and logs every row.
   */
  private void createWearerInvPriceUpdateAtAnniversaryDate(
      PreparedStatement stmt,
      WearerInvPrice price,
      WearerInventory wearerInv,
      long customerID,
      double perc, 
      int decimals,
      Date checkDate,
      ScheduledProcessLogFile log) throws ServerArchipelException{
    
    ResultSet rs = null;
    int param = 1;
    double oldPrice = 0;
    double newPrice = 0;
    String msgNotUpd = resPrice.getString("msgUpdPriceAnniversaryDate_10");
    log.addMessageLine("");
    log.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_12") + " " +
                           resPrice.getString("msgUpdPriceAnniversaryDate_9") + ": " + perc + "%");
    
    try{
      stmt.setLong(param++, getSession().getCurrentLanguage().getID());
      // Parameter 1 is the current language ID, parameters 2 to 8 take the check date and
      // parameter 9 the customer ID; the statement's placeholders must match this order.
      for(int i = 0; i < 7; i++, param++)
        stmt.setDate(param, checkDate);
      stmt.setLong(param, customerID);

      rs = stmt.executeQuery();
      
      while(rs.next()){
        wearerInv.setID(rs.getLong(1));
        oldPrice = rs.getDouble(2);
        long wearerNumber = rs.getLong(3);
        String wearerName = rs.getString(4);
        String productCode = rs.getString(5);
        // wasNull refers to the column just read, so each check must directly follow its getString
        // to turn a NULL into an empty string for the log.
        if(rs.wasNull()) productCode = "";
        String productDesc = rs.getString(6);
        if(rs.wasNull()) productDesc = "";
        String sizeCode = rs.getString(7);
        if(rs.wasNull()) sizeCode = "";
        String finMethCode = rs.getString(8);
        if(rs.wasNull()) finMethCode = "";
        newPrice = ABSUtil.round(oldPrice + (oldPrice * perc)/100, decimals);
               
        if(oldPrice != newPrice){
          price.setPrice(newPrice);
          price.setStartDate(checkDate);
          price.setWearerInventory(wearerInv);
          
          // create the wearer inventory price
          try{
            pdWearerInvPrice.create(price);
          }
          catch(Exception de){
            // the price for the wearer inventory already existed
            String[] fields2 = {"wearerinventory_id", "startdate"};
            Object[] values = {price.getWearerInventory().getID(), checkDate };
            long id = HelperService.getIDByCode("WearerInvPrice", "WearerInvPrice_id", fields2.length, fields2, values);
            price.setID(id);
            pdWearerInvPrice.loadInfo(price);
            
            // show a message on the report
            String errMsg = resPrice.getString("msgDuplicatePriceFound") + " " + pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
            log.addLinePrice(String.valueOf(wearerNumber), wearerName, "", productCode, productDesc, sizeCode, finMethCode, oldPrice, errMsg);
            // As with function prices, the first duplicate ends processing for the remaining
            // inventory rows.
            throw new ServerArchipelException(de.getMessage());
          }
          
          // The customer column is left empty on each log line, and the wearer number and name are
          // written in place of the blank fields used for function prices.
          log.addLinePrice(String.valueOf(wearerNumber), wearerName, "", productCode, productDesc, sizeCode, finMethCode, oldPrice, newPrice);
        }
        else{
          log.addLinePrice(String.valueOf(wearerNumber), wearerName, "", productCode, productDesc, sizeCode, finMethCode, oldPrice, msgNotUpd);
        }
      }
    }
    catch(SQLException ex){
      ExceptionHandlerServer.handle(ex);
    }
    finally{
      try{
        DbUtils.close(rs);
      }
      catch(Exception ex){
        ExceptionHandlerServer.handle(ex);
      }
    }
  }
}
