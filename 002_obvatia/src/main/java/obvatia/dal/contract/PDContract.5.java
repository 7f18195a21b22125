package obvatia.dal.contract;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.contract.Contract;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import org.springframework.stereotype.Repository;

@Repository
public final class PDContract extends PersistenceDelegate<Contract> implements IPDContract {

  private IPDDialogFlexFields pdDialogFlexFields;

  /**
   * Flex fields are loaded only when this delegate has them, and are keyed by the contract ID
   * under the entity name "Contract".
   */
  private void populateFlexFields(Contract contract) throws ServerArchipelException {
    if ( this.hasFlexFields() ) {
      contract.setAllDialogFlexFields(pdDialogFlexFields.loadAll(contract.getID(), "Contract"));
    }
  }

  /**
   * Maps a sortable or filterable property name to its qualified column. Customer columns use the
   * alias C, so the calling query must join the customer table under that alias. Any unknown name
   * throws IllegalArgumentException rather than returning null.
   */
  @Override
  public String getDBColumnByProperty(String propertyName) {
    if (propertyName.equals("code")) {
      return "CONTRACT.CODE";
    } else if (propertyName.equals("description")) {
      return "CONTRACT.DESCRIPTION";
    } else if (propertyName.equals("customernumber")) {
      return "C.CUSTOMERNUMBER";
    } else if (propertyName.equals("customername")) {
      return "C.NAME";
    } else if (propertyName.equals("startDate")) {
      return "CONTRACT.STARTDATE";
    } else if (propertyName.equals("endDate")) {
      return "CONTRACT.ENDDATE";
    } else if (propertyName.equals("terminationDate")) {
      return "CONTRACT.TERMINATIONDATE";
    } else if (propertyName.equals("renegotiationDate")) {
      return "CONTRACT.RENEGOTIATIONDATE";
    } else if (propertyName.equals("warnpriceincrease")) {
      return "CONTRACT.WARNPRICEINCREASE";
    } else if (propertyName.equals("warndayspriceincrease")) {
      return "CONTRACT.WARNDAYSPRICEINCREASE";
    } else if (propertyName.equals("contractType")) {
      return "CONTRACT.CONTRACTTYPE_ID";
    } else if (propertyName.equals("contractCategory")) {
      return "CONTRACT.CATEGORY";
    } else if (propertyName.equals("masteragreement_id")) {
      return "CONTRACT.MASTERAGREEMENT_ID";
    } else if (propertyName.equals("customer_link_id")) {
      return "CONTRACT.CUSTOMER_LINK_ID";
    } else if (propertyName.equals("compliancytemplate_id")) {
      return "CONTRACT.COMPLIANCYTEMPLATE_ID";
    } else {
        throw new IllegalArgumentException("Wrong column property name : " + propertyName);
    }
  }

  /**
   * Raises prices on every price list of each contract whose scheduled increase date has passed,
   * using the latest price index percentages. Each contract's next increase date is then moved
   * forward by its update interval in months, and every step is written to the scheduled process
   * log.
   */
  @Override
  public void updateContractPrices(PlantProcess plantprocess) throws ServerArchipelException {
    ABSResourceBundle resP = ABSResourceBundle.getBundle("Prices_Res");
    ABSResourceBundle res = ABSResourceBundle.getBundle("Contract_Res");

    final Connection con = Transaction.getConnection();
    ScheduledProcessLogFile logOk = null;

    PreparedStatement stmt = null;
    PreparedStatement stmtUpd = null;
    PreparedStatement st = null;

    PreparedStatement stmtWash = null;
    PreparedStatement stmtRent = null;
    PreparedStatement stmtRepl = null;
    PreparedStatement stmtSales = null;
    PreparedStatement stmtWeight = null;
    PreparedStatement stmtRepair = null;
    PreparedStatement stmtEmblem = null;
    PreparedStatement stmtInsurance = null;
    PreparedStatement stmtSpecial = null;

    ResultSet rs = null;
    // If the module lookup fails, the flag stays false and the insurance price type is logged
    // under its plain label.
    boolean hasEasyCare = false;
    try {
      hasEasyCare = AppServer.getInstance().hasModule("EASYCARE");
    } catch (Exception e) {
      // Do nothing
    }

    Date today = new Date(System.currentTimeMillis());
    long gplID;
    String msg;
    long prevContractID = -1;
    long contractID;
    long sysUserID = getSession().getSysUserProfile().getID();
    int rowsUpd = 0;
    int contractUpd = 0;
    int priceListUpd = 0;
    int contractSkipped = 0;
    int priceType;
    int decimals;
    int roundFactor;
    double[] percentage = { 0.0, 0.0, 0.0 }; // Up to 3 percentage can have to
                                              // be changed
    int[] washCOGorLOG = { 1, 4, 2 }; // Codes for Wash Log,
                                      // split price and
                                      // Wash COG
    String[] washTypeMsg = { "", "", "" };
    AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
    long absLogProcessJobID = -1L;
    // Log destination is 1 when no job is attached. With a job it is 2 when the job also writes to
    // a file, otherwise 0.
    int systemSettingLogDestination = 1;
    try {
      if (absLogProcessJob != null) {
        absLogProcessJobID = absLogProcessJob.getID();
        systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile()?2:0;
      }
      logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), null, 3, absLogProcessJobID, systemSettingLogDestination);
      logOk.addMessageLine("");
      logOk.addMessageLine(getHeaderUpdateContractPrices(res));
      logOk.addMessageLine(getLineUpdateContractPrices());

      // Advances the contract's schedule once per contract. The price list statements below do the
      // actual price changes.
      stmtUpd = con.prepareStatement(
        "update contract\n" +
        "set previouspriceincrease = ?, nextschedulepriceincrease = ?, systemuser_id = ?, timestamp = ?\n" +
        "where contract_id = ?");

      stmtWash = prepareWashUpdateContractPrices(con);
      stmtRent = prepareRentUpdateContractPrices(con);
      stmtRepl = prepareReplacementUpdateContractPrices(con);
      stmtSales = prepareSalesUpdateContractPrices(con);
      stmtWeight = prepareWeightUpdateContractPrices(con);
      stmtRepair = prepareRepairUpdateContractPrices(con);
      stmtEmblem = prepareEmblemUpdateContractPrices(con);
      stmtInsurance = prepareInsuranceUpdateContractPrices(con);
      stmtSpecial = prepareSpecialUpdateContractPrices(con);

      // Two branches give the same columns. The first joins the agreed price index for agreed
      // price lists, the second the not agreed index for price lists not yet agreed. Ordering by
      // contract code, price list code and price type keeps all rows of one contract adjacent,
      // which the prevContractID check in the loop depends on. Column 18 is a constant 0 so that
      // price type 8 still maps to a column.
      stmt = con.prepareStatement(
          "select c.contract_id, c.code, c.updateevery, cpl.agreed, \n" +
          "       gpl.generalpricelist_id, gpl.code, gpl.pricetype, currency.decimals,\n" +
          "       pih.priceindex_id, pih.percwashlog, pih.percwashcog, pih.percrent, pih.percreplace, \n" +
          "       pih.percsales, pih.percweight, pih.percrepair, pih.percemblem, 0, pih.percinsurance, \n" +
          "       pih.percspecialcharge\n" +
          "from contract c left outer join priceindexhistory pih on c.agreedpriceindex_id = pih.priceindex_id, \n" +
          "       contractpricelist cpl, generalpricelist gpl, currency\n" +
          "where c.nextschedulepriceincrease <= ? and\n" +
          "      c.updateevery != 0 and \n" +
          "      ((c.terminationdate = ?) or\n" +
          "       (c.terminationdate != ? and c.enddate > ?)) and\n" +
          "      pih.startdate = (select max(startdate) from priceindexhistory pih2 \n" +
          "                       where pih.priceindex_id = pih2.priceindex_id and pih2.startdate <= ?) and\n" +
          "      c.contract_id = cpl.contract_id and\n" +
          "      cpl.generalpricelist_id = gpl.generalpricelist_id and\n" +
          "      gpl.currency_id = currency.currency_id and \n" +
          "      gpl.usage = 1 and\n" +
          "      gpl.active = 'Y' and\n" +
          "      ? between cpl.startdate and cpl.enddate and\n" +
          "      cpl.agreed = 'Y' \n" +
          "union all \n" +
          "select c.contract_id, c.code, c.updateevery, cpl.agreed, \n" +
          "       gpl.generalpricelist_id, gpl.code, gpl.pricetype, currency.decimals,\n" +
          "       pih.priceindex_id, pih.percwashlog, pih.percwashcog, pih.percrent, pih.percreplace, \n" +
          "       pih.percsales, pih.percweight, pih.percrepair, pih.percemblem, 0, pih.percinsurance,\n" +
          "       pih.percspecialcharge\n" +
          "from contract c left outer join priceindexhistory pih on c.notagreedpriceindex_id = pih.priceindex_id, \n" +
          "       contractpricelist cpl, generalpricelist gpl, currency\n" +
          "where c.nextschedulepriceincrease <= ? and\n" +
          "      c.updateevery != 0 and \n" +
          "      ((c.terminationdate = ?) or\n" +
          "       (c.terminationdate != ? and c.enddate > ?)) and\n" +
          "      pih.startdate = (select max(startdate) from priceindexhistory pih2 \n" +
          "                       where pih.priceindex_id = pih2.priceindex_id and pih2.startdate <= ?) and\n" +
          "      c.contract_id = cpl.contract_id and\n" +
          "      cpl.generalpricelist_id = gpl.generalpricelist_id and\n" +
          "      gpl.currency_id = currency.currency_id and \n" +
          "      gpl.usage = 1 and\n" +
          "      gpl.active = 'Y' and\n" +
          "      ? between cpl.startdate and cpl.enddate and\n" +
          "      cpl.agreed = 'N' \n" +
          "order by 2, 6, 7 ");
      // Parameters 1 to 6 bind the agreed branch and 7 to 12 the not agreed branch, in the same
      // order. The ABS max date used as a termination date means the contract has no termination,
      // so such contracts pass regardless of end date. A contract with a real termination date
      // passes only while its end date is after today.
      stmt.setDate(1, today);
      stmt.setDate(2, ABSUtil.getABSMaxDate());
      stmt.setDate(3, ABSUtil.getABSMaxDate());
      stmt.setDate(4, today);
      stmt.setDate(5, today);
      stmt.setDate(6, today);
      stmt.setDate(7, today);
      stmt.setDate(8, ABSUtil.getABSMaxDate());
      stmt.setDate(9, ABSUtil.getABSMaxDate());
      stmt.setDate(10, today);
      stmt.setDate(11, today);
      stmt.setDate(12, today);
      rs = stmt.executeQuery();

      while (rs.next()) {

        String msgPriceType = "";
        // Only the null check on price_index_id matters here. The value itself is discarded.
        rs.getLong( 9 );
        if ( rs.wasNull() ) {
          // Contract has no price index (agreed and not agreed) specified
          msg = getMessageUpdateContractPrices(rs.getString(2), null, null, 0.0, 0, null, "", res);
          logOk.addMessageLine(msg);
          contractSkipped++;
        }
        else {
          contractID = rs.getLong( 1 );
          // The update interval is in months, so an interval of 12 moves the next increase one
          // year past today, not past the old scheduled date.
          Date nextScheduledDate = ABSUtil.getDatePlusMonths(today, rs.getInt(3));
          gplID = rs.getLong( 5 );
          priceType = rs.getInt( 7 );
          decimals = rs.getInt( 8 );
          // The same round factor is bound twice per percentage, as the update statements expect
          // it.
          roundFactor = getRoundFactor( decimals );

          // This date can be used for multiple pricelists. Only update the
          // contract, not all the pricelists!!!
          if (contractID != prevContractID) {
            stmtUpd.setDate(1, today);
            stmtUpd.setDate(2, nextScheduledDate);
            stmtUpd.setLong(3, sysUserID);
            stmtUpd.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
            stmtUpd.setLong(5, contractID);
            stmtUpd.executeUpdate();
            contractUpd++;
          }
          prevContractID = contractID;

          // Result columns are addressed as delta + priceType. For example, rent (type 2) reads
          // column 12, percrent, and special charge (type 10) reads column 20, percspecialcharge.
          // Wash (type 1) reads column 10, percwashlog, for both the log and the split price, and
          // column 11, percwashcog, for COG.
          int maxIndex = 1;
          int delta = 10;
          switch ( priceType ) {

            // Wash is the only type with three passes, one for each entry of washCOGorLOG and
            // washTypeMsg, matched by index.
            case 1:
              st = stmtWash;
              // For wash, there are 3 percentages to change, Wash Log + split
              // price and Wash COG
              percentage[0] = rs.getDouble( delta - 1 + priceType ); // Wash
                                                                     // Log
              percentage[1] = rs.getDouble( delta - 1 + priceType ); // Split
                                                                     // price
              percentage[2] = rs.getDouble( delta + priceType ); // Wash COG
              washTypeMsg[0] = resP.getString( "WASH_LOG" );
              washTypeMsg[1] = resP.getString( "SPLIT_PRICE" );
              washTypeMsg[2] = resP.getString( "WASH_COG" );
              maxIndex = 3;
            break;

            case 2:
              st = stmtRent;
              percentage[0] = rs.getDouble( delta + priceType );
              percentage[1] = 0.0;
              percentage[2] = 0.0;
              msgPriceType = resP.getString( "RENT" );
            break;

            case 3:
              st = stmtRepl;
              percentage[0] = rs.getDouble( delta + priceType );
              percentage[1] = 0.0;
              percentage[2] = 0.0;
              msgPriceType = resP.getString( "REPLACEMENT" );
            break;

            case 4:
              st = stmtSales;
              percentage[0] = rs.getDouble( delta + priceType );
              percentage[1] = 0.0;
              percentage[2] = 0.0;
              msgPriceType = resP.getString( "SALES" );
            break;

            case 5:
              st = stmtWeight;
              percentage[0] = rs.getDouble( delta + priceType );
              percentage[1] = 0.0;
              percentage[2] = 0.0;
              msgPriceType = resP.getString( "WEIGHT" );
            break;

            case 6:
              st = stmtRepair;
              percentage[0] = rs.getDouble( delta + priceType );
              percentage[1] = 0.0;
              percentage[2] = 0.0;
              msgPriceType = resP.getString( "REPAIR" );
            break;

            case 7:
              st = stmtEmblem;
              percentage[0] = rs.getDouble( delta + priceType );
              percentage[1] = 0.0;
              percentage[2] = 0.0;
              msgPriceType = resP.getString( "EMBLEM" );
            break;

            // Column 18 is the constant 0, so the percentage is always 0.0 and the loop below
            // makes no update for this type.
            case 8:
              // This price list percentage is never set, do nothing
              percentage[0] = rs.getDouble( delta + priceType );
              percentage[1] = 0.0;
              percentage[2] = 0.0;
              break;

            case 9:
              st = stmtInsurance;
              percentage[0] = rs.getDouble( delta + priceType );
              percentage[1] = 0.0;
              percentage[2] = 0.0;
              msgPriceType = hasEasyCare?resP.getString("EasyCare"):resP.getString("INSURANCE");
            break;

            case 10:
              st = stmtSpecial;
              percentage[0] = rs.getDouble( delta + priceType );
              percentage[1] = 0.0;
              percentage[2] = 0.0;
              msgPriceType = resP.getString( "SPECIALCHARGE" );
            break;
          }

          // A zero percentage makes no price change, so it is neither executed nor logged.
          for (int i=0; i < maxIndex; i++) {
            if (percentage[i] != 0.0) {
              rowsUpd = 0;
              st.clearParameters();
              try {
                int idx = 1;
                st.setDouble( idx++, percentage[i] );
                st.setInt( idx++, roundFactor );
                st.setInt( idx++, roundFactor );
                st.setDate( idx++, today );

                // The repair statement applies the percentage to a second price column, so it
                // takes an extra triplet of percentage and round factors before the remaining
                // parameters.
                if (priceType == 6) {
                  st.setDouble( idx++, percentage[i] );
                  st.setInt( idx++, roundFactor );
                  st.setInt( idx++, roundFactor );
                }
                // For wash, the code 1, 4 or 2 selects which wash price (log, split or COG) this
                // pass changes. The log label follows the same index.
                if (priceType == 1) {
                  st.setInt( idx++, washCOGorLOG[i] );
                  msgPriceType = washTypeMsg[i];
                }

                st.setLong( idx++, sysUserID );
                st.setTimestamp( idx++, new java.sql.Timestamp( System.currentTimeMillis() ) );
                st.setDate( idx++, today );
                st.setLong( idx++, gplID );

                if (priceType == 1) {
                  st.setInt( 10, washCOGorLOG[i] );
                }

                // The row count is logged per price list and price type. A zero count is still
                // counted in priceListUpd.
                rowsUpd = st.executeUpdate();

                priceListUpd++;
                msg = getMessageUpdateContractPrices(rs.getString(2), rs.getString(6), msgPriceType, percentage[i], rowsUpd,  nextScheduledDate, rs.getString(4), res);
                logOk.addMessageLine(msg);
              }
              catch (SQLException sqle) {
                // A duplicate key is logged for this price list and processing continues with the
                // next one. Any other SQL error closes every statement and is rethrown to the
                // outer handler, which ends the whole run.
                if (sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
                  msg = getMessageDuplicateIndex(rs.getString(2), rs.getString(6), msgPriceType, res);
                  logOk.addMessageLine(msg);
                }
                else {
                  DbUtils.close(rs);
                  if(st!=null)st.close();
                  DbUtils.close(stmt);
                  if (stmtUpd != null)
                    stmtUpd.close();

                  if (stmtWash != null) {
                    stmtWash.close();
                  }
                  if (stmtRent != null) {
                    stmtRent.close();
                  }
                  if (stmtRepl != null) {
                    stmtRepl.close();
                  }
                  if (stmtSales != null) {
                    stmtSales.close();
                  }
                  if (stmtWeight != null) {
                    stmtWeight.close();
                  }
                  if (stmtRepair != null) {
                    stmtRepair.close();
                  }
                  if (stmtEmblem != null) {
                    stmtEmblem.close();
                  }
                  if (stmtInsurance != null) {
                    stmtInsurance.close();
                  }
                  if (stmtSpecial != null) {
                    stmtSpecial.close();
                  }
                  throw sqle;
                }
              }
            }
          }
        }
      }
      logOk.addMessageLine(getLineUpdateContractPrices());
      // Labels are padded to 35 characters so the three totals line up in the log.
      logOk.addMessageLine( ABSUtil.rightPad(getResourceBundle().getString("msgNumber_of_contracts_updated") + ":", 35, ' ') + contractUpd );
      logOk.addMessageLine( ABSUtil.rightPad(getResourceBundle().getString("msgNumber_of_price_lists_updated") + ":", 35, ' ') + priceListUpd );
      logOk.addMessageLine( ABSUtil.rightPad(getResourceBundle().getString("msgNumber_of_contracts_skipped") + ":", 35, ' ') + contractSkipped );

    }
    catch (Exception e) {
      // Errors are passed to the server exception handler instead of propagating directly from
      // this method.
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        // The log is ended before statements are closed, so the totals written above are flushed
        // even if closing fails.
        logOk.end();

        DbUtils.close(rs);
        if(st!=null)st.close();
        DbUtils.close(stmt);
        if (stmtUpd != null)
          stmtUpd.close();

        if (stmtWash != null) {
          stmtWash.close();
        }
        if (stmtRent != null) {
          stmtRent.close();
        }
        if (stmtRepl != null) {
          stmtRepl.close();
        }
        if (stmtSales != null) {
          stmtSales.close();
        }
        if (stmtWeight != null) {
          stmtWeight.close();
        }
        if (stmtRepair != null) {
          stmtRepair.close();
        }
        if (stmtEmblem != null) {
          stmtEmblem.close();
        }
        if (stmtInsurance != null) {
          stmtInsurance.close();
        }
        if (stmtSpecial != null) {
          stmtSpecial.close();
        }
      }
      catch (Exception e2) {
        ExceptionHandlerServer.handle(e2);
      }
    }
  }

}
