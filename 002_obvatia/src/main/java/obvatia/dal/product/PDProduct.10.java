package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Product;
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

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

    /**
     * Loads every non-model product together with up to ten turnover groups each, all in one
     * joined query. The rows are ordered by product code.
     */
    @Override
    public ArrayList getAllProductsTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        Product product = new Product();
        // The session language is read once and reused for both the SQL sub-selects and the
        // DescriptionObject entries, so both always refer to the same language.
        Language crtLanguage = getSession().getCurrentLanguage();
        long languageID = crtLanguage.getID();
        final String crtLanguageID = String.valueOf(languageID);
        try {
            // Descriptions come from per-row sub-selects in the session's current language. A row
            // with no text in that language yields a null description.
            String sqlColumns = new StringBuilder(" SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, ")
                 .append(" PRODUCT.ACTIVE, PRODUCT.MODEL, PRODUCT.RECORDPASSIVESTOCK, PRODUCT.TYPEOFMERCHANDISE, ")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID))
                 .append(", ")
                 .append(PersistenceDelegate.getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.SYSTEMUSER_ID, PRODUCT.TIMESTAMP, ")
                 .append(" PRODUCT.RENTTURNOVERGROUP_ID,RENT_TG.CODE,")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("RENT_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.WASHTURNOVERGROUP_ID,WASH_TG.CODE,")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("WASH_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.REPLACEMENTTURNOVERGROUP_ID, REPLACE_TG.CODE,")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("REPLACE_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.SALESTURNOVERGROUP_ID, SALES_TG.CODE,")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("SALES_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.LOSSTURNOVERGROUP_ID, LOSS_TG.CODE, ")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("LOSS_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.ADVANCETURNOVERGROUP_ID, ADVANCE_TG.CODE, ")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("ADVANCE_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.CORRECTIONSTURNOVERGROUP_ID, CORRECTIONS_TG.CODE, ")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("CORRECTIONS_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.WASHCOGTURNOVERGROUP_ID,WASHCOG_TG.CODE,")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("WASHCOG_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.LOANTURNOVERGROUP_ID, LOAN_TG.CODE, ")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("LOAN_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(", ")
                 .append(" PRODUCT.RENTNOTRETTURNOVERGROUP_ID, RENTNOTRET_TG.CODE, ")
                 .append(PersistenceDelegate.getCFsDescriptionSubSelect("RENTNOTRET_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID))
                 .append(" ").toString();         
                     
            // Left outer joins keep products that lack any of these groups. The missing group's
            // columns then come back NULL, and the reading loop checks for that.
            String sqlTables = " from PRODUCT "
                 + " left outer join TURNOVERGROUP RENT_TG on PRODUCT.RENTTURNOVERGROUP_ID = RENT_TG.TURNOVERGROUP_ID"
                 + " left outer join TURNOVERGROUP WASH_TG on PRODUCT.WASHTURNOVERGROUP_ID = WASH_TG.TURNOVERGROUP_ID"
                 + " left outer join TURNOVERGROUP REPLACE_TG on PRODUCT.REPLACEMENTTURNOVERGROUP_ID = REPLACE_TG.TURNOVERGROUP_ID"
                 + " left outer join TURNOVERGROUP SALES_TG on PRODUCT.SALESTURNOVERGROUP_ID = SALES_TG.TURNOVERGROUP_ID"
                 + " left outer join TURNOVERGROUP LOSS_TG on PRODUCT.LOSSTURNOVERGROUP_ID = LOSS_TG.TURNOVERGROUP_ID"
                 + " left outer join TURNOVERGROUP ADVANCE_TG on PRODUCT.ADVANCETURNOVERGROUP_ID = ADVANCE_TG.TURNOVERGROUP_ID"
                 + " left outer join TURNOVERGROUP CORRECTIONS_TG on PRODUCT.CORRECTIONSTURNOVERGROUP_ID = CORRECTIONS_TG.TURNOVERGROUP_ID"
                 + " left outer join TURNOVERGROUP WASHCOG_TG on PRODUCT.WASHCOGTURNOVERGROUP_ID = WASHCOG_TG.TURNOVERGROUP_ID"
                 + " left outer join TURNOVERGROUP LOAN_TG on PRODUCT.LOANTURNOVERGROUP_ID = LOAN_TG.TURNOVERGROUP_ID"
                 + " left outer join TURNOVERGROUP RENTNOTRET_TG on PRODUCT.RENTNOTRETTURNOVERGROUP_ID = RENTNOTRET_TG.TURNOVERGROUP_ID ";
                        
            // Only non-model products are listed. Any caller criteria are ANDed onto this filter,
            // so they narrow the result and never widen it.
            String sqlWhere = " where PRODUCT.MODEL = 'N' ";
            String whereClause = getSQLWhere(sc);

            if (whereClause != null) {
                sqlWhere += (" and " + whereClause);
            }

            String sqlStatement = sqlColumns + sqlTables + sqlWhere;

            // Sort
            sqlStatement = sqlStatement.concat(" ORDER BY PRODUCT.CODE");
            // execute statement
            stmt = con.prepareStatement(sqlStatement);
            // Placeholders exist only when getSQLWhere returned a clause, so binding must follow
            // that same null check or the parameter count will not match.
            if (whereClause != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            // The fetch size is only a capacity hint. A query with no rows still returns an empty
            // list, not null.
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                // Result columns are read by position, so every index below depends on the exact
                // order in sqlColumns. Each description sub-select fills one column. Each turnover
                // group then takes three consecutive slots (ID, code, description), starting at
                // 11, so the last group uses 38 to 40. Adding or moving a selected column shifts
                // every later index.
                product = new Product(rs.getLong(1));
                product.setCode(rs.getString(2));
                // Only the exact value "Y" maps to true. Any other non-null flag value maps to
                // false.
                product.setActive(rs.getString(3).equals("Y"));
                product.setModel(rs.getString(4).equals("Y"));
                product.setRecordPassiveStock(rs.getString(5).equals("Y"));
                product.setTypeOfMerchandise(rs.getInt(6));
                product.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(7)));
                product.addLongDescription(new DescriptionObject('X', crtLanguage, rs.getString(8)));
                product.setSystemUserID(rs.getLong(9));
                product.setTimestamp(rs.getTimestamp(10));

                // getLong returns 0 for SQL NULL, so wasNull must be checked straight after it and
                // before any other column is read. Otherwise it would report on the wrong column.
                TurnoverGroup rentTG = new TurnoverGroup(rs.getLong(11));
                if (!rs.wasNull()) {
                    rentTG.setCode(rs.getString(12));
                    rentTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(13)));
                    // Rent, loss, advance, corrections, loan and not-returned groups are attached
                    // only when their ID is present. Otherwise the product keeps whatever its
                    // constructor gave it.
                    product.setRentTurnoverGroup(rentTG);
                }
                TurnoverGroup washTG = new TurnoverGroup(rs.getLong(14));
                if (!rs.wasNull()) {
                    washTG.setCode(rs.getString(15));
                    washTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(16)));
                }
                // Wash, replacement, sales and wash-COG groups are always attached. When the ID
                // column is NULL, the product gets a group with ID 0 and no code or description.
                product.setWashTurnoverGroup(washTG);
                TurnoverGroup replaceTG = new TurnoverGroup(rs.getLong(17));
                if (!rs.wasNull()) {
                    replaceTG.setCode(rs.getString(18));
                    replaceTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(19)));
                }
                product.setReplacementTurnoverGroup(replaceTG);
                TurnoverGroup salesTG = new TurnoverGroup(rs.getLong(20));
                if (!rs.wasNull()) {
                    salesTG.setCode(rs.getString(21));
                    salesTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(22)));
                }
                product.setSalesTurnoverGroup(salesTG);
                TurnoverGroup lossTG = new TurnoverGroup(rs.getLong(23));
                if (!rs.wasNull()) {
                    lossTG.setCode(rs.getString(24));
                    lossTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(25)));
                    product.setLossTurnoverGroup(lossTG);
                }

                TurnoverGroup advanceTG = new TurnoverGroup(rs.getLong(26));
                if (!rs.wasNull()) {
                    advanceTG.setCode(rs.getString(27));
                    advanceTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(28)));
                    product.setAdvanceTurnoverGroup(advanceTG);
                }

                TurnoverGroup correctionsTG = new TurnoverGroup(rs.getLong(29));
                if (!rs.wasNull()) {
                    correctionsTG.setCode(rs.getString(30));
                    correctionsTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(31)));
                    product.setCorrectionsTurnoverGroup(correctionsTG);
                }
                
                TurnoverGroup washCOGTG = new TurnoverGroup(rs.getLong(32));
                if (!rs.wasNull()) {
                    washCOGTG.setCode(rs.getString(33));
                    washCOGTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(34)));
                }
                product.setWashCOGTurnoverGroup(washCOGTG);
                
                TurnoverGroup loanTG = new TurnoverGroup(rs.getLong(35));
                if (!rs.wasNull()) {
                    loanTG.setCode(rs.getString(36));
                    loanTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(37)));
                    product.setLoanTurnoverGroup(loanTG);
                }                
                
                TurnoverGroup rentNotRetTG = new TurnoverGroup(rs.getLong(38));
                if (!rs.wasNull()) {
                    rentNotRetTG.setCode(rs.getString(39));
                    rentNotRetTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(40)));
                    product.setRentNotRetTurnoverGroup(rentNotRetTG);
                }
                
                al.add(product);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // Only the result set and the statement are closed here. The connection comes from
            // Transaction and is left open for it to manage.
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc, long buID) throws ServerArchipelException {
        return getCollection(sc, buID, null);
    }
}
