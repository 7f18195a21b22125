/*
 * Maps SerialDevice objects to the SERIALDEVICE table for the inherited PersistenceDelegate. The
 * constructor sets the CREATE, LOAD, STORE and REMOVE strings, and create, loadInfo and store bind
 * or read 28 columns by position, so the column lists must stay in the same order as the getter
 * and setter calls. getCollection queries only the ids that match the SelectionCriteria, using
 * getDBColumnByProperty for filter columns, and fills each device through the inherited loadInfo.
 * There is no timestamp or user column, so the sysUserID passed to create and store is not used.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SerialDevice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Declares no fields of its own; its methods work on their arguments and the inherited SQL
 * strings.
 */
@Repository
public class PDSerialDevice extends PersistenceDelegate<SerialDevice> implements IPDSerialDevice {
      public PDSerialDevice ()  {
        // Placeholder 1 is the id from create, followed by the 27 device values in the order
        // create binds positions 2 to 28.
        CREATE = "insert into SERIALDEVICE (serialdevice_id, brandtype, name, devicetype, baudrate, parity " +
                "\t, databits, stopbits, initstring, initchar1, initchar2, initchar3 " +
                "\t, verifystring, verifyposition, weightposition, weightstringsize, weightdecimals, endcharacter1 " +
                "\t, endcharacter2, alibiprinter, alibiinitstring, alibiendstring, alibiverifystring, accuracylevelweight " +
                "\t, tareinitstring, tareverifystring, weightseqnrposition, weightseqnrlength) values ("+getParams(28)+") ";

        // loadInfo skips column 1, the id it already has, and reads columns 2 to 28 by position.
        LOAD = "select serialdevice_id, brandtype, name, devicetype, baudrate, parity " +
                "\t, databits, stopbits, initstring, initchar1, initchar2, initchar3 " +
                "\t, verifystring, verifyposition, weightposition, weightstringsize, weightdecimals, endcharacter1 " +
                "\t, endcharacter2, alibiprinter, alibiinitstring, alibiendstring, alibiverifystring, accuracylevelweight " +
                "\t, tareinitstring, tareverifystring, weightseqnrposition, weightseqnrlength from SERIALDEVICE where serialdevice_id = ? ";

        // The 27 values come first and the id is placeholder 28, matching the order in which store
        // increments its index.
        STORE = "update SERIALDEVICE set brandtype = ?, name = ?, devicetype = ?, baudrate = ?, " +
                " \tparity = ?, databits = ?, stopbits = ?, initstring = ?, initchar1 = ?, initchar2 = ?, " +
                " \tinitchar3 = ?, verifystring = ?, verifyposition = ?, weightposition = ?, weightstringsize = ?, weightdecimals = ?, " +
                " \tendcharacter1 = ?, endcharacter2 = ?, alibiprinter = ?, alibiinitstring = ?, alibiendstring = ?, alibiverifystring = ?, " +
                " \taccuracylevelweight = ?, tareinitstring = ?, tareverifystring = ?, weightseqnrposition = ?, weightseqnrlength = ? " +
                "  where serialdevice_id = ? ";

        REMOVE = "delete from SERIALDEVICE where serialdevice_id = ? ";
    }

    /**
     * Binds the 27 values in column order and then the id; with index starting at 1, brandtype
     * takes 1, weightseqnrlength 27 and the id 28. An update of no rows means the device was not
     * found and raises an SQLException with NO_DATA_FOUND.
     */
    public void store (PreparedStatement stmt, SerialDevice obj, long sysUserID) throws Exception {
        SerialDevice sd = obj;

        int index = 1;

        stmt.setString(index++, sd.getBrandtype());
        stmt.setString(index++, sd.getName());
        stmt.setString(index++, sd.getDevicetype());
        stmt.setInt(index++, sd.getBaudrate());
        stmt.setString(index++, sd.getParity());
        stmt.setInt(index++, sd.getDatabits());
        stmt.setInt(index++, sd.getStopbits());
        stmt.setString(index++, sd.getInitstring());
        stmt.setInt(index++, sd.getInitchar1());
        stmt.setInt(index++, sd.getInitchar2());
        stmt.setInt(index++, sd.getInitchar3());
        stmt.setString(index++, sd.getVerifystring());
        stmt.setInt(index++, sd.getVerifyposition());
        stmt.setInt(index++, sd.getWeightposition());
        stmt.setInt(index++, sd.getWeightstringsize());
        stmt.setInt(index++, sd.getWeightdecimals());
        stmt.setInt(index++, sd.getEndchar1());
        stmt.setInt(index++, sd.getEndchar2());
        stmt.setString(index++, sd.getAlibiprinter());
        stmt.setString(index++, sd.getAlibiinitstring());
        stmt.setString(index++, sd.getAlibiendstring());
        stmt.setString(index++, sd.getAlibiverifystring());
        stmt.setInt(index++, sd.getAccuracylevelweight());
        stmt.setString(index++, sd.getTareinitstring());
        stmt.setString(index++, sd.getTareverifystring());
        stmt.setInt(index++, sd.getWeightSequencePosition());
        stmt.setInt(index++, sd.getWeightSequenceLength());
        
        stmt.setLong(index++, obj.getID());
        
        int rows = stmt.executeUpdate();
        
        if (rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }

    /**
     * Returns a raw list of fully loaded SerialDevice objects that match the criteria, or all
     * devices when getSQLWhere yields null.
     */
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
                // Prepare the SQL statement
                String sqlStatement = "SELECT SERIALDEVICE_ID FROM SERIALDEVICE ";
                String sqlWhere = getSQLWhere(sc);
                // WHERE is added only when getSQLWhere gives a filter, and its placeholders are
                // bound only in that case.
                if (sqlWhere != null)
                        sqlStatement += "WHERE " +sqlWhere;

                stmt = con.prepareStatement(sqlStatement);
                if (sqlWhere!=null)
                        doBindVariables(stmt, sc);

                // Execute the statement
                rs = stmt.executeQuery();
                al = new ArrayList(rs.getFetchSize());

                // Fill objects into ArrayList
                while (rs.next()) {
                    // This query supplies only the id; the inherited loadInfo(sd) fills the
                    // remaining fields.
                    SerialDevice sd = new SerialDevice(rs.getLong(1));
                    loadInfo(sd);
                    al.add(sd); 
                }
        }
        catch (Exception e) {
          // If the handler returns instead of throwing, the list built so far, or null, is
          // returned.
          ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public void loadInfo (PreparedStatement stmt, SerialDevice obj) throws Exception {
        SerialDevice sd = obj;

        // The id is the only parameter of LOAD.
        stmt.setLong(1, sd.getID());
        ResultSet rs = null;

        try {
            rs = stmt.executeQuery();
            // A missing row raises an SQLException with the NO_DATA_FOUND code instead of leaving
            // the object unfilled.
            if (rs.next()) {
                sd.setBrandtype(rs.getString(2));
                sd.setName(rs.getString(3));
                sd.setDevicetype(rs.getString(4));
                sd.setBaudrate(rs.getInt(5));
                sd.setParity(rs.getString(6));
                sd.setDatabits(rs.getInt(7));
                sd.setStopbits(rs.getInt(8));
                sd.setInitstring(rs.getString(9));
                sd.setInitchar1(rs.getInt(10));
                sd.setInitchar2(rs.getInt(11));
                sd.setInitchar3(rs.getInt(12));
                sd.setVerifystring(rs.getString(13));
                sd.setVerifyposition(rs.getInt(14));
                sd.setWeightposition(rs.getInt(15));
                sd.setWeightstringsize(rs.getInt(16));
                sd.setWeightdecimals(rs.getInt(17));
                sd.setEndchar1(rs.getInt(18));
                sd.setEndchar2(rs.getInt(19));
                sd.setAlibiprinter(rs.getString(20));
                sd.setAlibiinitstring(rs.getString(21));
                sd.setAlibiendstring(rs.getString(22));
                sd.setAlibiverifystring(rs.getString(23));
                sd.setAccuracylevelweight(rs.getInt(24));
                sd.setTareinitstring(rs.getString(25));
                sd.setTareverifystring(rs.getString(26));
                sd.setWeightSequencePosition(rs.getInt(27));
                sd.setWeightSequenceLength(rs.getInt(28));
                
            }
            else
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Takes the next id from getTableNextID, binds it to position 1 and sets it on the object
     * before the insert runs, then binds the 27 values at fixed positions 2 to 28. The insert is
     * run with execute, so no row count is examined; the new id is returned.
     */
    public long create (PreparedStatement stmt, SerialDevice obj, long sysUserID) throws Exception {
        SerialDevice sd = obj;

        long id = 0;
        // get next serialdevice_id
        id = getTableNextID (Transaction.getConnection(), "SERIALDEVICE");

        stmt.setLong(1, id);
        
        obj.setID (id);
    	stmt.setString(2, sd.getBrandtype());
        stmt.setString(3, sd.getName());
        stmt.setString(4, sd.getDevicetype());
        stmt.setInt(5, sd.getBaudrate());
        stmt.setString(6, sd.getParity());
        stmt.setInt(7, sd.getDatabits());
        stmt.setInt(8, sd.getStopbits());
        stmt.setString(9, sd.getInitstring());
        stmt.setInt(10, sd.getInitchar1());
        stmt.setInt(11, sd.getInitchar2());
        stmt.setInt(12, sd.getInitchar3());
        stmt.setString(13, sd.getVerifystring());
        stmt.setInt(14, sd.getVerifyposition());
        stmt.setInt(15, sd.getWeightposition());
        stmt.setInt(16, sd.getWeightstringsize());
        stmt.setInt(17, sd.getWeightdecimals());
        stmt.setInt(18, sd.getEndchar1());
        stmt.setInt(19, sd.getEndchar2());
        stmt.setString(20, sd.getAlibiprinter());
        stmt.setString(21, sd.getAlibiinitstring());
        stmt.setString(22, sd.getAlibiendstring());
        stmt.setString(23, sd.getAlibiverifystring());
        stmt.setInt(24, sd.getAccuracylevelweight());
        stmt.setString(25, sd.getTareinitstring());
        stmt.setString(26, sd.getTareverifystring());
        stmt.setInt(27, sd.getWeightSequencePosition());
        stmt.setInt(28, sd.getWeightSequenceLength());
        
        stmt.execute();

        return id;
    }

    /**
     * Only devicetype and brandtype can be filtered. The unqualified upper-case names fit
     * getCollection's query, which uses no table alias, and any other name throws
     * IllegalArgumentException.
     */
    public String getDBColumnByProperty(String propertyName) 
    {
        if (propertyName.equals("devicetype")) return "DEVICETYPE";
        else if (propertyName.equals("brandtype")) return "BRANDTYPE";
        throw new IllegalArgumentException ("Wrong property : " + propertyName);
    }
}
