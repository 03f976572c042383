/*
 * Adds four ical4j Property subclasses named TZ, DAYLIGHT, AALARM and X-LUNAYEAR. Each one
 * interprets its text in setValue and renders it in getValue. Each has an empty constructor and
 * one or two value-taking constructors that go through setValue, so any parse failure surfaces at
 * construction. Each has a matching PropertyFactory that builds the empty form from
 * createProperty(name) and the filled form from the three-argument call, ignoring the name either
 * way. createPropertyRegistry puts the four factories in a new registry under their name
 * constants.
 */
package com.quadato.datamigration.backup.model.calendar.valv1;

import com.quadato.datamigration.backup.utils.AppLog;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;

import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactory;
import net.fortuna.ical4j.model.PropertyFactoryImpl;
import net.fortuna.ical4j.model.PropertyFactoryRegistry;
import net.fortuna.ical4j.model.UtcOffset;
import net.fortuna.ical4j.model.ValidationException;

public class V1CalendarProperty {
	
	/*TZ*/
    public static class TZProperty extends Property{

		private static final long serialVersionUID = 1L;
		public static final String TZ = "TZ";
        
        /**
         * Holds the parsed offset. It stays null after the empty constructor, and getValue then
         * reports an empty string.
         */
        private UtcOffset utcOffset;
		
		public TZProperty(ParameterList parameterList, String value) {
			super(TZ, parameterList, PropertyFactoryImpl.getInstance());
			setValue(value);
		}

		public TZProperty(String value) {
			super(TZ, PropertyFactoryImpl.getInstance());
			setValue(value);
		}
		
		public TZProperty() {
			super(TZ, PropertyFactoryImpl.getInstance());
		}

		@Override
		public final void setValue(String value) {
			// Parsing is left to ical4j's UtcOffset, so whatever it throws on bad text escapes
			// from here and from both value-taking constructors.
			utcOffset = new UtcOffset(value);
		}

		@Override
		public String getValue() {
			// The text is rebuilt from the parsed offset, so it is UtcOffset's formatting and not
			// the string originally passed in.
			return utcOffset != null ? utcOffset.toString() : "";
		}

		@Override
		public void validate() throws ValidationException {
		}    	
    }
	
	/*DAYLIGHT*/
    public static class DayLightProperty extends Property{

		private static final long serialVersionUID = 1L;
		public static final String DAYLIGHT = "DAYLIGHT";
        
        /**
         * Defaults to false, so a property made by the empty constructor reports "false" until
         * setValue runs.
         */
        private boolean isDaylight = false;

        private String value;
		
		public DayLightProperty(ParameterList parameterList, String value) {
			super(DAYLIGHT, parameterList, PropertyFactoryImpl.getInstance());
			setValue(value);
		}

		public DayLightProperty(String value) {
			super(DAYLIGHT, PropertyFactoryImpl.getInstance());
			setValue(value);
		}
		
		public DayLightProperty() {
			super(DAYLIGHT, PropertyFactoryImpl.getInstance());
		}

		@Override
		public final void setValue(String value) {
			// The flag is the first ';' field, "TRUE;+08;19960407T025959;..." giving true; the
			// whole text, with its offset, dates and zone names, is kept as the value.
			this.value = value;
			isDaylight = value != null && Boolean.parseBoolean(value.split(";", 2)[0]);
		}

		@Override
		public String getValue() {
			// Returns the full stored text when there is one; only the empty constructor or
			// setValue(null) falls back to the flag, which is then "false".
			return value != null ? value : Boolean.toString(isDaylight);
		}

		@Override
		public void validate() throws ValidationException {
		}    	
    }
    
	/*AALARM*/
    public static class AAlarm extends Property{

		private static final long serialVersionUID = 1L;
		public static final String AALARM = "AALARM";
        
        private String value;
        
        /**
         * Holds the first ';' field of the value; stays null if setValue never ran or the split
         * yields no fields.
         */
        private String trigerTime;
		
		/**
		 * Protected, yet AAlarmFactory can still call it because it sits in the same package.
		 */
		protected AAlarm(ParameterList parameterList, String value) {
			super(AALARM, parameterList, PropertyFactoryImpl.getInstance());
			setValue(value);
		}

		public AAlarm(String value) {
			super(AALARM, PropertyFactoryImpl.getInstance());
			setValue(value);
		}
		
		public AAlarm() {
			super(AALARM, PropertyFactoryImpl.getInstance());
		}

		@Override
		public final void setValue(String value) {
			this.value = value;
			// String.split drops trailing empty fields: "19960415T235000;PT5M;2;" gives three
			// fields and trigerTime "19960415T235000", "" gives one empty field, and ";;" gives
			// none, leaving trigerTime unchanged; a null value throws here.
			String[] v = value.split(";");
			if(v != null && v.length > 0){
				try{
					trigerTime = v[0];
				}catch(Exception e){
					AppLog.logDebug("setValue -> " + e);
				}
				
			}
		}

		/**
		 * 获取AALARM闹钟的执行时间字符串
		 */
		public final String getRunTimeString(){
			return trigerTime;
		}
		
		@Override
		public String getValue() {
			return value;
		}

		@Override
		public void validate() throws ValidationException {
		}    	
    }
	
	/*Lunar year property*/
    public static class XLunarProp extends Property{

		private static final long serialVersionUID = 1L;
		public static final String X_LUNAR = "X-LUNAYEAR";
		public static final String X_LUNAR_RULE = ";X-LUNAYEAR=TRUE";
        
        /**
         * Only setValue changes this flag, and getValue derives its text from it.
         */
        private boolean isXLunar = false;
		
		public XLunarProp(ParameterList parameterList, String value) {
			super(X_LUNAR, parameterList, PropertyFactoryImpl.getInstance());
			setValue(value);
		}

		public XLunarProp(String value) {
			super(X_LUNAR, PropertyFactoryImpl.getInstance());
			setValue(value);
		}
		
		public XLunarProp() {
			super(X_LUNAR, PropertyFactoryImpl.getInstance());
		}

		@Override
		public final void setValue(String value) {
			// parseBoolean ignores case, so "true" and "TRUE" set the flag, while any other text,
			// null included, clears it.
			isXLunar = Boolean.parseBoolean(value);
		}

		@Override
		public String getValue() {
			// Always upper case, so a property set from "true" reports "TRUE".
			return Boolean.toString(isXLunar).toUpperCase();
		}

		@Override
		public void validate() throws ValidationException {
		}    	
    }
	
    public static class TzFactory implements PropertyFactory{
        
		private static final long serialVersionUID = 1L;

		/**
		 * The one-argument form returns an empty TZProperty, whose getValue is "" until a value is
		 * set.
		 */
		@Override
		public Property createProperty(String arg0) {
			return new TZProperty();
		}

		/**
		 * The name is ignored, and the value goes to the parsing constructor, so a malformed
		 * offset fails inside this call.
		 */
		@Override
		public Property createProperty(String propertyName, ParameterList parameterList, String value) throws IOException, URISyntaxException, ParseException {
			return new TZProperty(parameterList, value);
		}

    }
    
    
    public static class DLFactory implements PropertyFactory{
        
		private static final long serialVersionUID = 1L;

		@Override
		public Property createProperty(String arg0) {
			return new DayLightProperty();
		}

		/**
		 * The value reaches DayLightProperty whole; only its first ';' field decides the flag.
		 */
		@Override
		public Property createProperty(String propertyName, ParameterList parameterList, String value) throws IOException, URISyntaxException, ParseException {
			return new DayLightProperty(parameterList, value);
		}

    }
	
    public static class AAlarmFactory implements PropertyFactory{
        
		private static final long serialVersionUID = 1L;

		@Override
		public Property createProperty(String arg0) {
			return new AAlarm();
		}

		/**
		 * The value passes to the protected constructor, so a null value throws in
		 * AAlarm.setValue.
		 */
		@Override
		public Property createProperty(String propertyName, ParameterList parameterList, String value) throws IOException, URISyntaxException, ParseException {
			return new AAlarm(parameterList, value);
		}

    }
	
    public static class XLunarFactory implements PropertyFactory{
        
		private static final long serialVersionUID = 1L;

		@Override
		public Property createProperty(String arg0) {
			return new XLunarProp();
		}

		/**
		 * Any value other than a case-insensitive "true" produces a property that reports "FALSE".
		 */
		@Override
		public Property createProperty(String propertyName, ParameterList parameterList, String value) throws IOException, URISyntaxException, ParseException {
			return new XLunarProp(parameterList, value);
		}

    }
	
	
	/**
	 * Each call returns a separate registry holding the four factories, keyed by the same
	 * constants the properties pass as their names.
	 */
	public static PropertyFactoryRegistry createPropertyRegistry()
	{
		PropertyFactoryRegistry registry = new PropertyFactoryRegistry();
		registry.register(TZProperty.TZ, new TzFactory());
		registry.register(DayLightProperty.DAYLIGHT, new DLFactory());
		registry.register(AAlarm.AALARM, new AAlarmFactory());
		registry.register(XLunarProp.X_LUNAR, new XLunarFactory());
        return registry;
	}

}
