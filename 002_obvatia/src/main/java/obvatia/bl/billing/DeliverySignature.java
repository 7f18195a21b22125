/*
 * Stores a signature taken at delivery as a persistent object tied to one Stop. It holds the
 * signature image, an identification text for the signer, a barcode with its scan time and a
 * scanned flag, and GPS data. The GPS values are all kept as strings, so no coordinate format or
 * range is checked here.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.util.InternalImage;

import java.sql.Timestamp;

/**
 * Signature captured on delivery for a stop.
 */
public class DeliverySignature extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String barcode;
    /**
     * GPS length, width and time are free strings, and nothing here converts them to numbers or
     * times.
     */
    private String gpsLength;
    private String gpsTime;
    private String gpsWidth;
    private String personIdentification;
    /**
     * The scan time is a java.sql.Timestamp that may stay null even when scannedYN is true,
     * because nothing here ties the two.
     */
    private Timestamp scanTimestamp;
    private boolean scannedYN;
    private InternalImage signature;
    private Stop stop;

    public DeliverySignature() {
        super();
    }

    public DeliverySignature(long id) {
        super(id);
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getGpsLength() {
        return gpsLength;
    }

    public void setGpsLength(String gpsLength) {
        this.gpsLength = gpsLength;
    }

    public String getGpsTime() {
        return gpsTime;
    }

    public void setGpsTime(String gpsTime) {
        this.gpsTime = gpsTime;
    }

    public String getGpsWidth() {
        return gpsWidth;
    }

    public void setGpsWidth(String gpsWidth) {
        this.gpsWidth = gpsWidth;
    }

    public String getPersonIdentification() {
        return personIdentification;
    }

    public void setPersonIdentification(String personIdentification) {
        this.personIdentification = personIdentification;
    }

    public Timestamp getScanTimestamp() {
        return scanTimestamp;
    }

    public void setScanTimestamp(Timestamp scanTimestamp) {
        this.scanTimestamp = scanTimestamp;
    }

    public boolean isScannedYN() {
        return scannedYN;
    }

    public void setScannedYN(boolean scannedYN) {
        this.scannedYN = scannedYN;
    }

    public InternalImage getSignature() {
        return signature;
    }

    public void setSignature(InternalImage signature) {
        this.signature = signature;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

}
