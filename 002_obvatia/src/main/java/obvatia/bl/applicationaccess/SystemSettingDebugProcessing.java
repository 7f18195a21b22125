/*
 * Writes and reads plant system settings as semicolon-separated text lines holding a name, a
 * one-letter type code, a formatted value and a Y/N default flag. Export picks the type code from
 * the runtime class of each value and formats the value with that code's converter. Import maps
 * the code back to the same converter to parse the value. The enum holds one converter instance
 * per code, so a value read back is parsed by the converter that formatted it.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.exceptions.ExceptionHandlerServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class SystemSettingDebugProcessing implements MethodObject {

	/**
	 * Each constant pairs the code written in the second field with its converter; FLOAT formats
	 * with exactly six decimals, while INTEGER and LONG use none.
	 */
	enum SysSettingEnum
	{
		FLOAT("F", new NumberSysSettingFormatter(6,false)),
		INTEGER("I", new NumberSysSettingFormatter(0,true)),
		LONG("L", new NumberSysSettingFormatter(0,false)),
		STRING("S", new StringSysSettingFormatter()),
		CHAR("C", new StringSysSettingFormatter()),
		BOOLEAN("B", new BooleanSysSettingFormatter()),
		DATE("D", new DateSysSettingFormatter());
		
		private String type;
		private IConverter converter;
		
		SysSettingEnum(String type, IConverter converter)
		{
			this.type = type;
			this.converter = converter;
		}
		
		public void setType(String type)
		{
			this.type = type;
		}
		
		public String getType()
		{
			return type;
		}

		public IConverter getConverter() {
			return converter;
		}

		public void setConverter(IConverter converter) {
			this.converter = converter;
		}
		
		/**
		 * Any value not matched here, such as a Double or null, falls back to STRING, whose
		 * converter uses String.valueOf, so a null value is written as the text "null".
		 */
		public static SysSettingEnum getEnumForValue(Object value)
		{
			if (value instanceof Integer)
				return SysSettingEnum.INTEGER;
			else if (value instanceof Long)
				return SysSettingEnum.LONG;
			else if(value instanceof Float)
				return SysSettingEnum.FLOAT;
			else if(value instanceof Date)
				return SysSettingEnum.DATE;
			else if (value instanceof Boolean)
				return SysSettingEnum.BOOLEAN;
			else if (value instanceof Character)
				return SysSettingEnum.CHAR;
			else return SysSettingEnum.STRING; 
		}
		
		/**
		 * Unknown codes fall back to STRING, so the raw text is kept unparsed.
		 */
		public static SysSettingEnum getEnumForType(String type)
		{
			switch (type)
			{
				case "F":
					return SysSettingEnum.FLOAT;
				case "I":
					return SysSettingEnum.INTEGER;
				case "L":
					return SysSettingEnum.LONG;
				case "S":
					return SysSettingEnum.STRING;
				case "C":
					return SysSettingEnum.CHAR;
				case "B":
					return SysSettingEnum.BOOLEAN;
				case "D":
					return SysSettingEnum.DATE;
				default:
					return SysSettingEnum.STRING;
			}
		}
	}
  	
	private static class StringSysSettingFormatter implements IConverter {
		@Override
		public String asString(Object value) {

			return String.valueOf(value);
		}

		@Override
		public Object asObject(String source) {

			return source;
		}
	}
	
	private static class BooleanSysSettingFormatter implements IConverter {
		@Override
		public String asString(Object value) {

			return String.valueOf(value);
		}

		@Override
		public Object asObject(String source) {

			return Boolean.valueOf(source);
		}
	}

	/**
	 * The formatter uses the US-English locale with grouping off, so output has a dot separator
	 * and no thousands separators; for example, FLOAT formats 1.5f as "1.500000".
	 */
	public static class NumberSysSettingFormatter implements IConverter {

		private NumberFormat numberFormatAmount;

		public NumberSysSettingFormatter(int noOfDeciomals,
				boolean parseIntegerOnly) {
			super();
			numberFormatAmount = NumberFormat
					.getInstance(new Locale("en", "US"));
			this.numberFormatAmount.setMinimumFractionDigits(noOfDeciomals);
			this.numberFormatAmount.setMaximumFractionDigits(noOfDeciomals);
			this.numberFormatAmount.setGroupingUsed(false);
			this.numberFormatAmount.setParseIntegerOnly(parseIntegerOnly);
		}

		@Override
		public String asString(Object value) {

			return this.numberFormatAmount.format(value);
		}

		/**
		 * The result type follows the configuration: integer-only parsing yields an Integer, and
		 * fixed decimals yield a Float. Otherwise the Number from parse is returned, which is a
		 * Long for "42". Unparseable text prints the stack trace and yields null.
		 */
		@Override
		public Object asObject(String source) {
			try {
				if (this.numberFormatAmount.isParseIntegerOnly()) {
					return this.numberFormatAmount.parse(source).intValue();
				} else {
					// Minimum fraction digits separate FLOAT (six) from LONG (zero), since neither
					// parses integers only.
					if (this.numberFormatAmount.getMinimumFractionDigits() > 0) {
						return this.numberFormatAmount.parse(source).floatValue();
					} else {
						return this.numberFormatAmount.parse(source);
					}
				}

			} catch (ParseException e) {
					e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * The pattern has no time part, so export drops the time of day, and import gives midnight in
	 * the default time zone.
	 */
	private static class DateSysSettingFormatter extends SimpleDateFormat implements IConverter
	{
		public DateSysSettingFormatter()
		{
			super("dd-MM-yyyy");
		}
		
		@Override
		public String asString(Object value) {
			return this.format(value);
		}

		@Override
		public Object asObject(String source) {
			try {
				return this.parse(source);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			return null;
		}	
	}
	
  	/**
  	 * Each entry becomes one CRLF-terminated line with a trailing semicolon, for example
  	 * "name;I;42;Y;". The writer is flushed but not closed; closing it is left to the caller.
  	 */
  	public void exportSystemSettingsPerPlant(final BufferedWriter fileOutput, Map<String, SystemSettingMin> systemSettingPerPlant) throws IOException
     {
 		for(Map.Entry<String, SystemSettingMin> entry : systemSettingPerPlant.entrySet())
 		{
 			StringBuilder sb = new StringBuilder();

 			SystemSettingMin ss = entry.getValue();

 			SysSettingEnum settingEnum = SysSettingEnum.getEnumForValue(ss.getValue());

 			sb.append(entry.getKey()); //sysName;
 			sb.append(";");
 			sb.append(settingEnum.getType()); //type;
 			sb.append(";");	
 			sb.append(settingEnum.getConverter().asString(ss.getValue())); //sysValue;
 			sb.append(";");	
 			sb.append(ss.isUsedAsDefault() ? "Y" : "N"); //defValue;
 			sb.append(";");	

 			fileOutput.write(sb.toString());				
 			fileOutput.write("\r\n");
 		}

    	fileOutput.flush();
    }
  	
  	public Map<String, SystemSettingMin> importSystemSettingsPerPlantForDebug(String fileName) throws IOException{

  			Map<String, SystemSettingMin> systemSettingsPerPlant = new HashMap<String, SystemSettingMin>();
  			
			Path path = Paths.get(fileName);
			try (BufferedReader bufferedReader = Files.newBufferedReader(path, Charset.forName("ISO-8859-1"))) {
				String importLine;

				while ((importLine = bufferedReader.readLine()) != null) {
					int tmpPosition = 0;
					// split drops trailing empty strings, so the trailing semicolon leaves four
					// fields. A value containing ";" shifts the later fields. A line with fewer
					// than four fields throws, and that exception ends the loop.
					String[] data = importLine.split(";");
					
					String name;
					String type;
					String valStr;
					boolean useAsDefault;

					name = data[tmpPosition++];
					type = data[tmpPosition++];
					valStr = data[tmpPosition++];
					useAsDefault = "Y".equals(data[tmpPosition++]);

					SysSettingEnum settingType = SysSettingEnum.getEnumForType(type);
					
					SystemSettingMinForImport ssMin = new SystemSettingMinForImport();
					ssMin.setValue(settingType.getConverter().asObject(valStr));
					ssMin.setUseAsDefault(useAsDefault);

					// If a name appears twice, the later line replaces the earlier entry.
					systemSettingsPerPlant.put(name, ssMin);
				}

  			} catch (Exception ex) {

  				// Any failure, including a missing file or a short line, is only logged, and the
  				// settings read up to that point are returned.
  				ExceptionHandlerServer.handleWithLogOnly(ex, "");
  			}

  			return systemSettingsPerPlant;
  	}

  	/**
  	 * A round trip works only if asObject of a type accepts what asString of the same type
  	 * produced.
  	 */
  	private static interface IConverter{
  		
  		String asString(Object value);
  		
  		Object asObject(String source);
  	}
}
