/*
 * Stores customer pictures in CUSTOMERIMAGE, reusing the image handling of
 * PDMyUniformAssistantImage. The constructor registers the blob load, insert and update SQL with
 * the inherited blobHelper. The overridden getters supply SQL for the row's audit columns without
 * the IMAGE data. getCustomerImage reads the whole picture for one customer directly.
 */
package obvatia.dal.customer;

import obvatia.dal.DbUtils;
import obvatia.dal.PDMyUniformAssistantImage;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerImage extends PDMyUniformAssistantImage implements IPDCustomerImage{

    private static final String LOADBLOB =
        "select IMAGE from CUSTOMERIMAGE where CUSTOMER_ID = ? ";

    private static final String CREATEBLOB =
            "insert into CUSTOMERIMAGE (CUSTOMER_ID, IMAGE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?) ";

    private static final String STOREBLOB =
            "update CUSTOMERIMAGE set IMAGE = ? where CUSTOMER_ID = ? ";

    PDCustomerImage(){
        blobHelper.set( LOADBLOB, CREATEBLOB, STOREBLOB );
    }

    @Override
    protected String getSQLSelectAll() {
        // The always-true 0=0 makes this query match every customer's image row.
        return "select CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERIMAGE where 0=0";
    }

    @Override
    protected String getSQLSelectOneRecord() {
        return "select CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERIMAGE where CUSTOMER_ID = ?";
    }

    @Override
    protected String getSQLUpdate() {
        return "update CUSTOMERIMAGE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
    }

    @Override
    public byte[] getCustomerImage( long customerID ) throws ServerArchipelException {
        byte[] imgData = null;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                "select  IMAGE \n" +
                " from CUSTOMERIMAGE  \n" +
                " where CUSTOMER_ID = ? ";

            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, customerID );
            rs = stmt.executeQuery();

            // No row yields null rather than an empty array.
            if ( rs.next() ) {
                Blob img = rs.getBlob( 1 );
                // Blob positions start at 1, and the length is cast to int, so the whole image is
                // copied only while its size fits in an int.
                imgData = img.getBytes( 1, ( int ) img.length() );
            }

        } catch ( Exception e ) {
            ExceptionHandlerServer.handle( e );
        } finally {
            DbUtils.close( rs, stmt );
        }

        return imgData;
    }

}
