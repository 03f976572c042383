/*
 * Defines four ical4j Parameter subclasses that keep their text in their own field and return it
 * from getValue, and one ParameterFactory for each. createParameterRegistry registers each factory
 * under its subclass's name constant, so code that resolves parameters through that registry gets
 * a CHARSET, STATUS, SYNC_DATA1 or SYNC_DATA10 parameter as the matching class. No factory checks
 * the name it is handed; the registry key alone decides which one runs. CharsetParameter is the
 * only subclass that changes its input, storing the result of CharsetUtils.normalizeCharset.
 */
package com.quadato.datamigration.backup.model.calendar.valv1;

import java.net.URISyntaxException;

import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterFactory;
import net.fortuna.ical4j.model.ParameterFactoryImpl;
import net.fortuna.ical4j.model.ParameterFactoryRegistry;

import charset.CharsetUtils;

public class V1CalendarParameter {
	
	/**
	 * Any text is accepted: the VALUE_ constants are not checked against, so a value such as "FOO"
	 * is stored and returned unchanged.
	 */
	public static class Status extends Parameter{
    	
    	private static final long serialVersionUID = 1L;
        public static final String STATUS = "STATUS";
        public static final String VALUE_ACCEPTED = "ACCEPTED";
        public static final String VALUE_NEEDS_ACTION = "NEEDS-ACTION";
        public static final String VALUE_COMPLETED = "COMPLETED";
        public static final String VALUE_IN_PROCESS = "IN-PROCESS";
        
        public static final String VALUE_DECLINED = "DECLINED";
        public static final String VALUE_DELEGATED = "DELEGATED";
        public static final String VALUE_TENTATIVE = "TENTATIVE";
        
        private String value;
        
		public Status(String value) {
			// ical4j's default parameter factory is passed to the superclass, while the value
			// itself lives only in the field above.
			super(STATUS, ParameterFactoryImpl.getInstance());
			this.value = value;
		}

		@Override
		public String getValue() {
			return this.value;
		}
    	
    }
    
    /**
     * Same shape as SyncData1 under the name SYNC_DATA10; the value, null included, is returned
     * exactly as given.
     */
    public static class SyncData10 extends Parameter{
        
    	public static final String SYNC_DATA10 = "SYNC_DATA10";
    	private static final long serialVersionUID = -3447316027516708891L;
    	
    	private String value;
    	
    	public SyncData10(String value) {
			super(SYNC_DATA10, ParameterFactoryImpl.getInstance());
			this.value = value;
		}

    	@Override
    	public String getValue() {
    		return value;
    	}
    	
    }
    
    public static class SyncData1 extends Parameter{
        
    	public static final String SYNC_DATA1 = "SYNC_DATA1";
    	private static final long serialVersionUID = 1776448112732679844L;
    	
    	private String value;
    	
    	public SyncData1(String value) {
			super(SYNC_DATA1, ParameterFactoryImpl.getInstance());
			this.value = value;
		}

    	@Override
    	public String getValue() {
    		return value;
    	}
    	
    }
    
    public static class CharsetParameter extends Parameter {

		private static final long serialVersionUID = 1L;
		public final static String CHARSET = "CHARSET";

        private String value;

        public CharsetParameter(String value)
        {
            super(CHARSET, ParameterFactoryImpl.getInstance());

            // The stored value is whatever normalizeCharset returns, so getValue can differ from
            // the text passed in.
            this.value = CharsetUtils.normalizeCharset(value);
        }

		@Override
		public String getValue() {
			return value;
		}

    }
    
    public static class SyncData10Factory implements ParameterFactory {
    	private static final long serialVersionUID = -4208027192736480972L;

		/**
		 * The name argument is ignored. For example, createParameter("SYNC_DATA10", "abc") yields
		 * a SyncData10 whose getValue is "abc".
		 */
		@Override
		public Parameter createParameter(String name, String value)
				throws URISyntaxException {
			return new SyncData10(value);
		}
    }
    
    public static class SyncData1Factory implements ParameterFactory{
		private static final long serialVersionUID = -7451832089704062754L;

		/**
		 * As with the other factories, only the value is used, so the registry entry is what makes
		 * a SYNC_DATA1 become a SyncData1.
		 */
		@Override
		public Parameter createParameter(String name, String value) throws URISyntaxException {
			return new SyncData1(value);
		}
    }
    
    public static class StatusFactory implements ParameterFactory{

		private static final long serialVersionUID = 1L;

		/**
		 * The value goes straight to Status without any check against its VALUE_ constants, so
		 * "ACCEPTED" gives a Status reporting "ACCEPTED".
		 */
		@Override
		public Parameter createParameter(String name, String ParameterValue) throws URISyntaxException {
			return new Status(ParameterValue);
		}
    	
    }
    
    public static class CharsetFactory implements ParameterFactory
    {

		private static final long serialVersionUID = 1L;

		@Override
		public Parameter createParameter(String charset, String value) throws URISyntaxException
        {
            return new CharsetParameter(value);
        }
    }
    
    /**
     * A new registry is built on every call, so no two callers share one; each of the four names
     * gets its own new factory instance.
     */
    public static ParameterFactoryRegistry createParameterRegistry()
    {
        ParameterFactoryRegistry registry = new ParameterFactoryRegistry();
        registry.register(CharsetParameter.CHARSET, new CharsetFactory());
        registry.register(Status.STATUS, new StatusFactory());
        
        registry.register(SyncData1.SYNC_DATA1, new SyncData1Factory());
        registry.register(SyncData10.SYNC_DATA10, new SyncData10Factory());
        return registry;
    }


}
