/*
 * Stand-in for the licence-file codec of the product's maker, which cannot be had here. It reads the
 * licence file names the server works with, and refuses every licence: no licence is decoded or
 * encoded, so the licence check of the server stays in force and the server runs unlicensed.
 */
package obvatia.utils;

import java.util.regex.Pattern;

import obvatia.exceptions.InvalidLicenseException;

import org.apache.log4j.Logger;

public final class LicenseUtils {

    /** License_<EnvironmentStage>_<EnvironmentName>_<YYYYMMDDhhmm>.<CustomerCode> */
    private static final Pattern FORMAT_2 = Pattern.compile("License_[^_.]+_[^_.]+_\\d{12}\\.[^.]+");

    /** License[<YYYYMMDDhhmm>].<CustomerCode>, the older name without environment */
    private static final Pattern FORMAT_0 = Pattern.compile("License(\\d{12})?\\.[^.]+");

    private LicenseUtils() {
    }

    /**
     * The format of a licence file name: 2 for License_<EnvironmentStage>_<EnvironmentName>_<YYYYMMDDhhmm>.<CustomerCode>,
     * 0 for the older License.<CustomerCode>, -1 for any other name.
     */
    public static int getLicenseFileNameFormat(String licenseFilename) {
        if (licenseFilename == null) {
            return -1;
        }
        if (FORMAT_2.matcher(licenseFilename).matches()) {
            return 2;
        }
        return FORMAT_0.matcher(licenseFilename).matches() ? 0 : -1;
    }

    /** Whether the name is one a licence can be uploaded under (format 2). */
    public static boolean validate(String licenseFilename) {
        return getLicenseFileNameFormat(licenseFilename) == 2;
    }

    /** Refuses: no licence can be read by this stand-in. */
    public static String decodeLicense(byte[] licenseContent, Logger log) throws InvalidLicenseException {
        log.error("The licence cannot be read: this server has no licence codec");
        throw new InvalidLicenseException("The licence cannot be read by this server");
    }

    /** Refuses: no licence can be written by this stand-in. */
    public static byte[] encodeLicense(String license, Logger log) throws InvalidLicenseException {
        log.error("The licence cannot be written: this server has no licence codec");
        throw new InvalidLicenseException("The licence cannot be written by this server");
    }
}
