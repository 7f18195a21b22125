package obvatia.proxy;

/**
 * The mobile apps that call the server's web services, as they identify themselves.
 */
public enum MobileAppCode {

    /** Garment Assistant */
    GA,
    /** Linen Assistant */
    LA,
    /** Route Assistant */
    RA;
}
