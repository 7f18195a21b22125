/*
 * Reads and writes bank institution rows and resolves the banks linked to a debtor. The
 * constructor builds the insert, update, load and delete statements that the inherited
 * PersistenceDelegate runs. create and store bind the same ten value columns through bind, and
 * loadInfo and getCollection turn rows back into objects through fill, both in COLUMNS order. The
 * debtor lookups read one bank id column of CUSTOMERBILLINGINFO and, where a full object is
 * wanted, load that bank by its id. A missing billing row or a NULL column yields 0, and the
 * object lookups then return null.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.BankInstitution;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the bank institutions (table BANKINSTITUTION). The bank of a debtor and
 * the laundry's own bank the debtor pays to are kept on the customer billing info
 * (BANKINSTITUTION_ID and LAUNDRYBANKINSTITUTION_ID).
 */
@Repository
public class PDBankInstitution extends PersistenceDelegate<BankInstitution> implements IPDBankInstitution {

    /**
     * This is the order fill reads and the insert binds: the id at 1, then the ten columns bind
     * writes, so CREATE needs exactly 11 markers.
     */
    private static final String COLUMNS = "BANKINSTITUTION_ID, IDCODE, INTERNALIDCODE, DESCRIPTION, IBANNO, LAUNDRYBANK, LAUNDRYBANKACCOUNT, "
        + "ADDRESS_ID, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP";

    /**
     * The replace prefixes every column after the first with the alias, and the literal bi.
     * prefixes the first, so 'BANKINSTITUTION_ID, IDCODE' becomes 'bi.BANKINSTITUTION_ID,
     * bi.IDCODE'. The always-true 0=0 lets LOAD and getCollection append conditions with ' and '.
     */
    private static final String SELECT = "select bi." + COLUMNS.replace(", ", ", bi.") + " from BANKINSTITUTION bi where 0=0";

    public PDBankInstitution() {
        TABLENAME = "BANKINSTITUTION";
        TABLENAME_ID = "BANKINSTITUTION_ID";
        // Eleven markers: create binds the id at 1 and bind fills 2 to 11.
        CREATE = "insert into BANKINSTITUTION (" + COLUMNS + ") values (" + getParams(11) + ")";
        // bind fills markers 1 to 10, and store puts the id at 11.
        STORE = "update BANKINSTITUTION set IDCODE = ?, INTERNALIDCODE = ?, DESCRIPTION = ?, IBANNO = ?, LAUNDRYBANK = ?, LAUNDRYBANKACCOUNT = ?, "
            + "ADDRESS_ID = ?, COUNTRY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BANKINSTITUTION_ID = ?";
        LOAD = SELECT + " and bi.BANKINSTITUTION_ID = ?";
        REMOVE = "delete from BANKINSTITUTION where BANKINSTITUTION_ID = ?";
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Matching ignores case, and each property resolves to a column qualified with the alias
        // bi used by the statements built on SELECT.
        if (property.equalsIgnoreCase("id") || property.equalsIgnoreCase("BANKINSTITUTION_ID")) {
            return "bi.BANKINSTITUTION_ID";
        }
        if (property.equalsIgnoreCase("idCode") || property.equalsIgnoreCase("code")) {
            return "bi.IDCODE";
        }
        if (property.equalsIgnoreCase("description")) {
            return "bi.DESCRIPTION";
        }
        if (property.equalsIgnoreCase("laundryBank")) {
            return "bi.LAUNDRYBANK";
        }
        if (property.equalsIgnoreCase("defaultLaundryBank")) {
            return "bi.DEFAULTLAUNDRYBANK";
        }
        if (property.equalsIgnoreCase("country")) {
            return "bi.COUNTRY_ID";
        }
        // Any name not listed above throws instead of resolving to a column.
        throw new IllegalArgumentException("Wrong property : " + property + " in PDBankInstitution");
    }

    private static void fill(ResultSet rs, BankInstitution bi) throws SQLException {
        int index = 1;
        bi.setID(rs.getLong(index++));
        bi.setIdCode(rs.getString(index++));
        bi.setInternalIdCode(rs.getString(index++));
        bi.setDescription(rs.getString(index++));
        bi.setIbanno(rs.getString(index++));
        // Only the exact string Y gives true; N, NULL or any other value gives false, which
        // matches the Y/N that bind writes.
        bi.setLaundryBank("Y".equals(rs.getString(index++)));
        bi.setLaundryBankAccount(rs.getString(index++));
        // getLong returns 0 for a NULL column, so a missing address or country becomes a null
        // reference; the objects created hold only their id.
        long id = rs.getLong(index++);
        bi.setAddress(id > 0 ? new Address(id) : null);
        id = rs.getLong(index++);
        bi.setCountry(id > 0 ? new Country(id) : null);
        bi.setSystemUserID(rs.getLong(index++));
        bi.setTimestamp(rs.getTimestamp(index++));
    }

    @Override
    public ArrayList<BankInstitution> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria skips getSQLWhere. A null where clause adds no condition and binds
        // nothing, so every bank is returned.
        String where = sc == null ? null : getSQLWhere(sc);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<BankInstitution> al = new ArrayList<BankInstitution>();
        try {
            // Rows come sorted by IDCODE.
            stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " and " + where) + " order by bi.IDCODE");
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                BankInstitution bi = new BankInstitution();
                fill(rs, bi);
                al.add(bi);
            }
        } catch (Exception e) {
            // If the handler returns, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /** The banks for a selection list: the same objects, ordered by code. */
    @Override
    public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(sc);
    }

    @Override
    public void loadInfo(PreparedStatement stmt, BankInstitution bi) throws Exception {
        ResultSet rs = null;
        try {
            // Only the id marker of LOAD is bound here; the caller prepares the statement.
            stmt.setLong(1, bi.getID());
            rs = stmt.executeQuery();
            // When no row matches the id, it is reported as an SQLException carrying the
            // NO_DATA_FOUND code.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            fill(rs, bi);
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public long create(PreparedStatement stmt, BankInstitution bi, long sysUserID) throws Exception {
        // An id already set on the object is kept; otherwise the next value of SEQ_BANKINSTITUTION
        // is used.
        long id = bi.getID() > 0 ? bi.getID() : getSequenceNextVal(Transaction.getConnection(), "SEQ_BANKINSTITUTION");
        stmt.setLong(1, id);
        bind(stmt, 2, bi, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, BankInstitution bi, long sysUserID) throws Exception {
        int index = bind(stmt, 1, bi, sysUserID);
        stmt.setLong(index, bi.getID());
        // An update that touches no row means the id is not in the table, and it is turned into
        // NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the ten value columns from index on and returns the next free index. Starting from 1,
     * it returns 11 for store's id; starting from 2, it fills create's markers up to 11.
     */
    private static int bind(PreparedStatement stmt, int index, BankInstitution bi, long sysUserID) throws SQLException {
        stmt.setString(index++, bi.getIdCode());
        stmt.setString(index++, bi.getInternalIdCode());
        stmt.setString(index++, bi.getDescription());
        stmt.setString(index++, bi.getIbanno());
        stmt.setString(index++, bi.isLaundryBank() ? "Y" : "N");
        stmt.setString(index++, bi.getLaundryBankAccount());
        // A null address or country is written as a NUMERIC NULL rather than 0, and fill reads
        // that back as null.
        stmt.setObject(index++, bi.getAddress() == null ? null : Long.valueOf(bi.getAddress().getID()), Types.NUMERIC);
        stmt.setObject(index++, bi.getCountry() == null ? null : Long.valueOf(bi.getCountry().getID()), Types.NUMERIC);
        stmt.setLong(index++, sysUserID);
        // The timestamp is always the current time of this write, not the one the object holds.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        return index;
    }

    /** A bank id column of the debtor's billing info; 0 when the debtor has none. */
    private long billingInfoBank(String column, long debtorID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // column is placed straight into the SQL text, so only the fixed column names the
            // callers in this class pass belong here.
            stmt = Transaction.getConnection().prepareStatement("select " + column + " from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?");
            stmt.setLong(1, debtorID);
            rs = stmt.executeQuery();
            // No billing row gives 0, and a NULL column also gives 0 through getLong.
            return rs.next() ? rs.getLong(1) : 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private BankInstitution loaded(long id) throws ServerArchipelException {
        // An id of 0 or less means no bank is linked, and null comes back without a query.
        if (id <= 0) {
            return null;
        }
        BankInstitution bi = new BankInstitution(id);
        // The inherited loadInfo fills the object from the LOAD row.
        loadInfo(bi);
        return bi;
    }

    @Override
    public BankInstitution getDebtorBankInstitution(long debtorID) throws ServerArchipelException {
        return loaded(billingInfoBank("BANKINSTITUTION_ID", debtorID));
    }

    @Override
    public long getDebtorLaundryBankInstitution(long debtorID) throws ServerArchipelException {
        // Only the id is returned here; getLaundryBankInstitutionForDebtor loads the full object.
        return billingInfoBank("LAUNDRYBANKINSTITUTION_ID", debtorID);
    }

    @Override
    public BankInstitution getLaundryBankInstitutionForDebtor(long debtorID) throws ServerArchipelException {
        return loaded(getDebtorLaundryBankInstitution(debtorID));
    }
}
