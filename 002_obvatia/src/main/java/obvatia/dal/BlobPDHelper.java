/*
 * Reads and writes a single BLOB column through the current Transaction connection, using SQL
 * strings supplied by the caller. Writing goes through three steps: reset the column to
 * empty_blob(), select the blob locator, write the bytes into it through the driver's
 * getBinaryOutputStream, then update the row with that blob. An optional docType acts as an extra
 * key parameter; -1 means it is not bound. Errors are passed to ExceptionHandlerServer instead of
 * propagating as SQLException.
 */
package obvatia.dal;

import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class BlobPDHelper {
    private String sqlSelect;
    private String sqlCreate;
    private String sqlUpdate;
    private String sqlUpdateNull;

    /**
     * Leaves all SQL fields null; set must be called before any load or store.
     */
    public BlobPDHelper() {
    }

    public BlobPDHelper(String sqlSelect, String sqlUpdate) {
        this(sqlSelect, null, sqlUpdate);
    }

    public BlobPDHelper(String sqlSelect, String sqlCreate, String sqlUpdate) {
        set(sqlSelect, sqlCreate, sqlUpdate);
    }

    public void set(String sqlSelect, String sqlCreate, String sqlUpdate) {
        this.sqlSelect = sqlSelect;
        this.sqlCreate = sqlCreate;
        this.sqlUpdate = sqlUpdate;

        // sqlUpdateNull replaces the first '?' with empty_blob(). For example, "UPDATE t SET data
        // = ? WHERE id = ?" becomes "UPDATE t SET data = empty_blob() WHERE id = ?". That shifts
        // objID to parameter 1 and docType to 2 there, versus 2 and 3 in sqlUpdate. With no '?',
        // substring throws, the error is only logged, and sqlUpdateNull keeps its previous value.
        try {
            int index = sqlUpdate.indexOf("?");
            sqlUpdateNull = sqlUpdate.substring(0, index) + "empty_blob()" +
                    sqlUpdate.substring(index + 1, sqlUpdate.length());
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }

    public void createBlob(long objID, byte[] imageData, long sysUserID) throws ServerArchipelException {

        // Null data, or a helper built without create SQL, makes this a no-op.
        if (imageData == null || sqlCreate == null) {
            return;
        }

        Connection conn = null;
        PreparedStatement stmtCreate = null;

        try {
            conn = Transaction.getConnection();

            // create blob
            stmtCreate = conn.prepareStatement(sqlCreate);
            stmtCreate.setLong(1, objID);
            InputStream imageDataInputStream = new ByteArrayInputStream(imageData);
            // The bytes are streamed with their exact length as parameter 2; parameters 3 and 4
            // are the user ID and creation time.
            stmtCreate.setBinaryStream(2, imageDataInputStream, imageData.length);

            stmtCreate.setLong(3, sysUserID);
            stmtCreate.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmtCreate.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (stmtCreate != null)
                    stmtCreate.close();
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    public void storeBlob(long objID, byte[] imageData)
            throws ServerArchipelException {
        storeBlob(objID, imageData, -1);
    }

    public void storeBlob(long objID, byte[] imageData, int docType)
            throws ServerArchipelException {

        // Null data leaves the stored blob untouched rather than clearing it.
        if (imageData == null) {
            return;
        }

        Connection conn = null;
        PreparedStatement stmtUpdate = null;
        PreparedStatement stmtSelect = null;
        ResultSet rs = null;
        int rows = -1;

        try {
            conn = Transaction.getConnection();

            // do update to empty_blob()
            stmtUpdate = conn.prepareStatement(sqlUpdateNull);
            stmtUpdate.setLong(1, objID);
            if (docType > -1) {
                stmtUpdate.setInt(2, docType);
            }
            rows = stmtUpdate.executeUpdate();
            stmtUpdate.close();
            // Zero affected rows means no row matches objID/docType. It is raised as an
            // SQLException with the NO_DATA_FOUND vendor code so the handler can tell it apart.
            if (rows == 0) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // select blob for update
            stmtSelect = conn.prepareStatement(sqlSelect);
            stmtSelect.setLong(1, objID);
            if (docType > -1) {
                stmtSelect.setLong(2, docType);
            }
            rs = stmtSelect.executeQuery();

            if (rs.next()) {
                Blob objBlob = rs.getBlob(1);

                // general driver (using reflection)
                OutputStream outstream = null;
                // getBinaryOutputStream is looked up by reflection on the driver's Blob class; if
                // the driver lacks it, the resulting exception goes to the catch below.
                Method getBinaryOutputStreamMethod = objBlob.getClass().getMethod("getBinaryOutputStream", null);
                outstream = (OutputStream) getBinaryOutputStreamMethod.invoke(objBlob, (Object[]) null);
                outstream.write(imageData);
                outstream.close();

                // update blob
                stmtUpdate = conn.prepareStatement(sqlUpdate);
                // The filled locator is written back with sqlUpdate, whose first parameter is the
                // blob itself.
                stmtUpdate.setBlob(1, objBlob);
                stmtUpdate.setLong(2, objID);
                if (docType > -1) {
                    stmtUpdate.setInt(3, docType);
                }
                rows = stmtUpdate.executeUpdate();
                if (rows == 0) {
                    throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
                }
            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmtSelect != null) {
                    stmtSelect.close();
                }
                if (stmtUpdate != null) {
                    stmtUpdate.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    public byte[] loadInfo(long objID)
            throws ServerArchipelException {
        return loadInfo(objID, -1);
    }

    /**
     * Returns null when no row matches or the column is SQL NULL, and an empty array for a
     * zero-length blob.
     */
    public byte[] loadInfo(long objID, int docType)
            throws ServerArchipelException {

        byte[] buff = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Transaction.getConnection();

            stmt = conn.prepareStatement(sqlSelect);
            stmt.setLong(1, objID);
            if (docType > -1) {
                stmt.setInt(2, docType);
            }

            rs = stmt.executeQuery();

            if (rs.next()) {

                Blob blob = rs.getBlob(1);

                if (!rs.wasNull()) {
                    InputStream instream = blob.getBinaryStream();
                    // The blob length is narrowed to int, so blobs over 2 GB do not fit. A single
                    // read may return fewer bytes than requested, so reading goes on until the
                    // buffer is full.
                    buff = new byte[(int) (blob.length())];
                    if (blob.length() != 0) {
                        instream.readNBytes(buff, 0, buff.length);
                    }
                    instream.close();
                }
            }
        } catch (NullPointerException npe) {
            // A NullPointerException is only logged by its message, and buff is still returned as
            // whatever was read so far, possibly null.
            ExceptionHandlerServer.addToLog(npe.getMessage());
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        return buff;
    }
}
