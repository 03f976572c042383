package com.quadato.datamigration.backup.model.calendar.valv1;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {

	/**
	 * UTC time zone.
	 */
	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	
	private static int MINUTES_PER_DAY = 1440;
	
	/**
	 * Converts a date from utc to local time.
	 *
	 * @param value
	 *            Date string in utc.
	 * @param toTimeZone
	 *            The destination time zone.
	 * @return the converted date.
	 */
	public static String convertTimeZone(String value, TimeZone toTimeZone) throws Exception {

	    // Date-only values carry no time of day, so they are returned unconverted.
	    if (value == null || value.equals("") || isDateOnly(value))
	        return value;
	    
		// return value if we do not know where to convert the time
		if (toTimeZone == null)
			return value;

		// return value if it does not contain GMT marker at its end
		if (!value.endsWith("Z"))
			return value;

		// The input is read as UTC in the compact form only.
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		dateFormat.setTimeZone(UTC);
		Date date = dateFormat.parse(value);

		dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		dateFormat.setTimeZone(toTimeZone);
		// The result has no trailing Z and is wall-clock time in toTimeZone, so it must not be
		// treated as UTC again.
		value = dateFormat.format(date);

		return value;
	}
	

	/**
	 * Detect the date or date-time pattern of a string
	 *
	 *  return the date or date-time format, or null if none matches
	 */
	public static String detectDatePattern(String value){
	   
	    if (value == null || value.equals("")) {
	        return null;
	    }
	    
	    // Lenient parsing lets one string match several patterns, so the length check picks the
	    // pattern. Order matters when lengths tie: 10 and 19 each occur twice, and the earlier
	    // pattern wins.
	    SimpleDateFormat sdf = new SimpleDateFormat();
	    
	    String[] patterns = new String[]{
	        //date-time
	        "yyyyMMdd'T'HHmmss'Z'", 
	        "yyyyMMdd'T'HHmmss", 
	        "yyyy-MM-dd'T'HH:mm:ss'Z'",
	        
	        //date
	        "yyyy-MM-dd",
	        "yyyyMMdd",
	        
	        //other date-time
	        "dd/MM/yyyy HH:mm:ss",
	        "dd/MM/yyyy",
	        "yyyy-MM-dd HH:mm:ss"
	    };
	    
	    // Expected length of a value for each pattern, by the same index. For example,
	    // yyyyMMdd'T'HHmmss'Z' gives 8 + 1 + 6 + 1 = 16 characters.
	    int[] ptsLength = new int[]{16, 15, 20, 10, 8, 19, 10, 19};
	    
	    for(int i = 0; i < patterns.length; i++){
	        try {
	            sdf.applyPattern(patterns[i]);
	            sdf.setLenient(true);
	            sdf.parse(value);
	            
	            // parse() succeeds on a matching prefix, so the exact length is what rejects
	            // trailing or missing text.
	            if(value.length() == ptsLength[i]){
	                return patterns[i];
                }else{
                    continue;
                }
	        } catch (ParseException e) {
	        }
	    }
	   
	    return null;
	}
	
	/**
	 * True only for the two date-only patterns. Null, empty or unrecognized input gives false.
	 */
	public static boolean isDateOnly(String value){
	    String datePtn = detectDatePattern(value);
	    if(datePtn == null)
	        return false;
	    
	    if(datePtn.equals("yyyyMMdd") || datePtn.equals("yyyy-MM-dd"))
	        return true;
	    else 
	        return false;
	}
	
}
