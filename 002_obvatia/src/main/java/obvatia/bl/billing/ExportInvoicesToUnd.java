package obvatia.bl.billing;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Checks of the FOAPAL ledger codes (fund, organization, account, program, activity, location) used by the
 * invoice export to the ledger of a university: a customer carries its code in its remark, a finishing
 * method in its credit FOAPAL code. The invoice finalization refuses invoices whose codes do not pass.
 * <p>
 * A code is written as its parts separated by '-', '.' or blanks, e.g. "100000-21000-7100-10". The
 * FOAPALVALIDATION setting names a validation file with the known codes, one a line, optionally followed by
 * ';' and the date the code expires (yyyy-MM-dd or yyyyMMdd); "\\" means no validation file. The
 * FOAPALVALIDATIONRESPONSE setting says how a code missing from that file (or an unreadable file) is
 * answered: 0 accepts it, any other value refuses it.
 */
public final class ExportInvoicesToUnd {

	private static final Logger logger = Logger.getLogger(ExportInvoicesToUnd.class);

	/** The code passed every check. */
	public static final int FOAPAL_VALID = 0;
	/** No code given. */
	public static final int FOAPAL_EMPTY = -1;
	/** Illegal characters or a wrong number of parts; {@link #lastErrorMsg} tells which. */
	public static final int FOAPAL_ILLEGAL_CHARACTERS = -2;
	/** The code is not in the validation file (or that file can not be read). */
	public static final int FOAPAL_UNKNOWN = -3;
	/** The code has expired according to the validation file. */
	public static final int FOAPAL_EXPIRED = -4;

	/** The names of the parts (operation codes) of a FOAPAL code, in their order. */
	public static final String[] FOAPAL_PARTS = { "FUND", "ORGN", "ACCT", "PROG", "ACTV", "LOCN" };
	/** Fund, organization and account are required. */
	public static final int MIN_PARTS = 3;

	/** No validation file configured. */
	public static final String NO_VALIDATION = "\\\\";

	/** Details of the last failed check (the illegal characters, the missing file ...). */
	public static String lastErrorMsg = "";

	/** Validation file read last: its path, its modification time and its codes with their expiry dates. */
	private static String cachedPath;
	/**
	 * -1 never equals a real modification time, so the first call always reads the file.
	 */
	private static long cachedModified = -1;
	private static Map<String, Date> cachedCodes;

	/**
	 * Only static members; no instances.
	 */
	private ExportInvoicesToUnd() {
	}

	/**
	 * Splits a FOAPAL code into its parts. Every entry is a String[2]: the operation code of the part
	 * (FUND, ORGN, ACCT, PROG, ACTV, LOCN by position; "PART7" ... for surplus parts) and the part itself.
	 * An empty list is returned for an empty code.
	 */
	public static ArrayList getFoapalOperationCodesAndParts(String foapalCode) {
		ArrayList parts = new ArrayList();
		if (foapalCode == null || foapalCode.trim().length() == 0) {
			return parts;
		}
		// The code is trimmed first, but a leading '-' or '.' still gives an empty first token,
		// which the loop skips. "100000-21000-7100-10" gives FUND 100000, ORGN 21000, ACCT 7100,
		// PROG 10.
		String[] tokens = foapalCode.trim().split("[-.\\s]+");
		for (String token : tokens) {
			if (token.length() == 0) {
				continue;
			}
			int pos = parts.size();
			// The seventh part is named PART7, the eighth PART8.
			String operationCode = pos < FOAPAL_PARTS.length ? FOAPAL_PARTS[pos] : "PART" + (pos + 1);
			parts.add(new String[] { operationCode, token });
		}
		return parts;
	}

	/**
	 * Checks a FOAPAL code.
	 *
	 * @param foapalValidation the FOAPALVALIDATION setting: path of the validation file, or "\\" / empty for none
	 * @param foapalValidationResponse the FOAPALVALIDATIONRESPONSE setting: 0 accepts codes the file does not know
	 * @param operationCodesAndParts the parts of the code, from {@link #getFoapalOperationCodesAndParts(String)}
	 * @param foapalCode the code as entered
	 * @param checkExpiryDate whether an expired code is refused
	 * @return {@link #FOAPAL_VALID} or one of the negative FOAPAL_... results
	 */
	public static int isFoapalCodeValid(String foapalValidation, int foapalValidationResponse,
			ArrayList operationCodesAndParts, String foapalCode, boolean checkExpiryDate) {
		// Cleared first so a passing check leaves no message from an earlier one.
		lastErrorMsg = "";
		if (foapalCode == null || foapalCode.trim().length() == 0 || operationCodesAndParts == null
				|| operationCodesAndParts.isEmpty()) {
			return FOAPAL_EMPTY;
		}
		StringBuilder illegal = new StringBuilder();
		StringBuilder normalized = new StringBuilder();
		for (Object o : operationCodesAndParts) {
			// Entries must be String[2] as built by getFoapalOperationCodesAndParts, or this cast
			// throws.
			String part = ((String[]) o)[1];
			for (char c : part.toCharArray()) {
				// Each illegal character is listed once, e.g. parts "10#0" and "2#/" give "'#/'".
				if (!Character.isLetterOrDigit(c) && illegal.indexOf(String.valueOf(c)) < 0) {
					illegal.append(c);
				}
			}
			// Parts joined by '-' in upper case, the same form as the keys of the validation file,
			// so "100000.21000 7100" and "100000-21000-7100" find the same line.
			if (normalized.length() > 0) {
				normalized.append('-');
			}
			normalized.append(part.toUpperCase());
		}
		// Characters are checked before the part count, so a code failing both reports the
		// characters.
		if (illegal.length() > 0) {
			lastErrorMsg = "'" + illegal + "'";
			return FOAPAL_ILLEGAL_CHARACTERS;
		}
		if (operationCodesAndParts.size() < MIN_PARTS || operationCodesAndParts.size() > FOAPAL_PARTS.length) {
			lastErrorMsg = "(" + operationCodesAndParts.size() + " parts, " + MIN_PARTS + " to " + FOAPAL_PARTS.length
					+ " expected)";
			return FOAPAL_ILLEGAL_CHARACTERS;
		}
		// Without a validation file only the format is checked, and expiry is never checked.
		if (foapalValidation == null || foapalValidation.trim().length() == 0
				|| NO_VALIDATION.equals(foapalValidation.trim())) {
			return FOAPAL_VALID;
		}
		Map<String, Date> knownCodes;
		try {
			knownCodes = getKnownCodes(foapalValidation.trim());
		} catch (IOException e) {
			lastErrorMsg = e.getMessage();
			logger.warn("FOAPAL validation file " + foapalValidation + " can not be read: " + e.getMessage());
			// An unreadable file is answered like an unknown code.
			return foapalValidationResponse == 0 ? FOAPAL_VALID : FOAPAL_UNKNOWN;
		}
		String key = normalized.toString();
		if (!knownCodes.containsKey(key)) {
			lastErrorMsg = key;
			// With response 0 an unknown code passes but still leaves its key in lastErrorMsg.
			return foapalValidationResponse == 0 ? FOAPAL_VALID : FOAPAL_UNKNOWN;
		}
		Date expiryDate = knownCodes.get(key);
		// Parsed dates are midnight of their day, so a code is already refused on the day it
		// expires.
		if (checkExpiryDate && expiryDate != null && expiryDate.before(new Date(System.currentTimeMillis()))) {
			lastErrorMsg = key + " " + expiryDate;
			return FOAPAL_EXPIRED;
		}
		return FOAPAL_VALID;
	}

	/**
	 * Reads the validation file into code -> expiry date (null: does not expire); the file is read again only
	 * when it has changed.
	 */
	private static synchronized Map<String, Date> getKnownCodes(String path) throws IOException {
		File file = new File(path);
		if (!file.isFile()) {
			throw new IOException("FOAPAL validation file not found: " + path);
		}
		// One file is cached. A different path or a new modification time causes a reread. The
		// method is synchronized so the three cache fields change together.
		if (path.equals(cachedPath) && file.lastModified() == cachedModified && cachedCodes != null) {
			return cachedCodes;
		}
		Map<String, Date> codes = new HashMap<String, Date>();
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Blank lines and lines starting with '#' are skipped.
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				// Limit 2: only the first ';' separates the code from its date.
				String[] fields = line.split(";", 2);
				StringBuilder key = new StringBuilder();
				// The key is built like the normalized code in isFoapalCodeValid. File lines are
				// not checked for characters or part count.
				for (Object o : getFoapalOperationCodesAndParts(fields[0])) {
					if (key.length() > 0) {
						key.append('-');
					}
					key.append(((String[]) o)[1].toUpperCase());
				}
				// For a code listed twice, the later line wins. No date means the code never
				// expires.
				codes.put(key.toString(), fields.length > 1 ? parseDate(fields[1].trim()) : null);
			}
		}
		// The cache changes only after the whole file was read; a read error keeps the previous
		// cache.
		cachedPath = path;
		cachedModified = file.lastModified();
		cachedCodes = codes;
		return codes;
	}

	/** Parses an expiry date (yyyy-MM-dd or yyyyMMdd); an empty or unreadable date means no expiry. */
	private static Date parseDate(String text) {
		if (text.length() == 0) {
			return null;
		}
		// Any '-' selects the dashed pattern; all other texts are read as yyyyMMdd.
		String pattern = text.indexOf('-') >= 0 ? "yyyy-MM-dd" : "yyyyMMdd";
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Non-lenient, so month 13 or February 30 is refused instead of rolling over.
		format.setLenient(false);
		try {
			return new Date(format.parse(text).getTime());
		} catch (ParseException e) {
			logger.warn("FOAPAL validation file: expiry date '" + text + "' not readable, ignored");
			// An unreadable date is treated as no expiry, so the code stays valid.
			return null;
		}
	}
}
