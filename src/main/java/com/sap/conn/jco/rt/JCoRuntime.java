/*
 * Acts as the abstract core of the connector runtime. At startup it reads a fixed set of JVM
 * system properties, checks each recognised key and pushes its effect into tracing, monitoring
 * flags, the session timeout checker, the middleware and the RFC runtime. Every accepted value is
 * kept in one static Properties table, which later lookups and mutually dependent keys read. It
 * also implements the JCoInterface factory methods for structures, tables, metadata, function
 * templates and background units, and it routes stateful-sequence calls to a per-scope Context.
 * Subclasses supply contexts, destination and server managers, shared storage and the RFC runtime,
 * and the static helpers reach the active runtime through JCoRuntimeFactory.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoInterface;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRepositoryQueryResult;
import com.sap.conn.jco.JCoRequestUnit;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.jco.util.SharedStorage;
import com.sap.conn.rfc.api.RfcRuntime;
import com.sap.i18n.decfloat.DecFloat;
import com.sap.i18n.decfloat.DecFloatType;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * JCoInterface implementation.
 */
public abstract class JCoRuntime extends JCoInterface
{
    /**
     * Trace keys, like the other key constants below, are read by readSystemProperties or
     * setPropertyValue and dispatched by processPublicProperty or processInternalProperty.
     */
    private static final String JCO_TRACE_LEVEL = "jco.trace_level";
    private static final String JCO_TRACE_PATH = "jco.trace_path";
    /**
     * System property for JARM state.
     */
    public static final String JCO_JARM = "jco.jarm";
    /**
     * System property for JDSR state.
     */
    public static final String JCO_JDSR = "jco.jdsr";
    static final String JCO_JDSR_COMP_NAME = "jco.jdsr.comp_name";
    static final String JCO_SESSION_TIMEOUT = "jco.session_timeout";
    static final String JCO_SESSION_TIMEOUT_CHECK_INTERVAL = "jco.session_timeout.check_interval";
    static final String JCO_JDSR_PROVIDER = "jco.jdsr_provider";
    static final String JCO_IGNORE_JDSR_PROVIDER_ERROR = "jco.ignore_jdsr_error";
    static final String JCO_AUTHORIZATION_TRACING = "jco.authorization_tracing";

    static final String JCO_CPIC_MAX_CONV = "jco.cpic_maxconv";
    static final String JCO_CPIC_KEEP_ALIVE_PERIOD = "jco.cpic_keep_alive_period";
    static final String JCO_CPIC_KEEP_ALIVE_TIMEOUT = "jco.cpic_keep_alive_timeout";

    static final String JRFC_TRACE = "jrfc.trace";
    static final String CPIC_TRACE = "cpic.trace";
    static final String JCO_ALLOW_NON_ABAP_PARTNER = "jco.allow_non_abap_partner";

    static final String JCO_DELTA_MANAGEMENT = "jco.delta_management";
    static final String JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION = "jco.use_repository_roundtrip_optimization";
    /**
     * Bit field built from the MONITOR_* flags and JCO_IGNORE_JDSR_ERROR. Only
     * processPublicProperty sets or clears its bits, and getInternalMode exposes it to the
     * package.
     */
    private int jcoMode = 0;
    // Monitor values
    static final int MONITOR_JARM = 0x01;
    static final int MONITOR_JDSR = 0x02;
    static final int MONITOR_JDSR_PROVIDER = 0x04;
    /**
     * MONITOR_ON is the OR of the three monitor bits: 0x01 | 0x02 | 0x04 = 0x07.
     */
    static final int MONITOR_ON = 0x07;
    // Error Mode
    static final int JCO_IGNORE_JDSR_ERROR = 0x10;

    /**
     * Static table shared by all runtime instances. processPublicProperty compares incoming values
     * against what is stored here, so callers store a value only after it has been processed, and
     * a rejected value is never stored.
     */
    protected static Properties properties = new Properties();

    /**
     * Holds the platform line separator, so despite its name it is not always carriage return plus
     * line feed.
     */
    public static final String CRLF = System.getProperty("line.separator");
    /**
     * Zero-length arrays cannot be modified, so one shared instance of each can be handed out in
     * place of new empty arrays.
     */
    public static final char[] EMPTY_CHAR_ARRAY = new char[0];
    public static final Object[] EMPTY_OBJ_ARRAY = new Object[0];
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    public static final int[] EMPTY_INT_ARRAY = new int[0];
    public static final String[] EMPTY_STR_ARRAY = new String[0];
    public static final Serializable[] EMPTY_SER_ARRAY = new Serializable[0];
    public static final String EMPTY_STRING = "";
    
    /**
     * Computed once when the class loads, so the encoded zero values are ready before any instance
     * exists.
     */
    public static final byte[] DECF16_ZERO = createZeroDecFloat(DecFloatType.DECFLOAT16_BE);
    public static final byte[] DECF34_ZERO = createZeroDecFloat(DecFloatType.DECFLOAT34_BE);

    final static String VERSION = "3.0.10 (2013-08-08)";

    /**
     * Changed only by processInternalProperty when jco.allow_non_abap_partner is read from system
     * properties.
     */
    private static boolean isNonAbapPartnerAllowed = false;

    /**
     * Defaults to enabled and is package-visible, so other runtime classes can read or change it.
     */
    static boolean authorizationTracingEnabled = true;
    
    /**
     * When true, readSystemProperties and setSystemProperty still catch exceptions but no longer
     * report them as critical traces.
     */
    static boolean nativeLibraryLoadFailure = false;
    static String nativeLibraryPath;
    static String nativeLibraryVersionInfo;

    /**
     * Created when the class loads and shared through the static field, so every runtime instance
     * sees the same group.
     */
    static ThreadGroup jcoThreadGroup = new ThreadGroup("JCoThreads");

    /**
     * beginSequence, endSequence and isStateful call this provider whenever trace level 64 is on,
     * so it must be set before those calls are traced.
     */
    SessionReferenceProvider sessionRefProvider = null;

    /**
     * Remains null until a subclass assigns it. The property getters and setters delegate to it,
     * and processPublicProperty writes to it for the JARM, JDSR, provider and delta management
     * keys. It therefore has to exist before readSystemProperties runs.
     */
    JCoMiddleware middlewareInstance = null;

    RepositoryManager repositoryManager = null;

    JCoRuntime()
    {
        // Created here so that repository lookups work from construction on, without waiting for
        // initialize.
        repositoryManager = new RepositoryManager();
    }

    /**
     * Returns true only after jco.allow_non_abap_partner has been read as 1. Otherwise it returns
     * the default, false.
     */
    public static boolean isNonAbapPartnerAllowed() 
    {
        return isNonAbapPartnerAllowed;
    }
    
    protected abstract void initialize();
    
    @Override
    protected abstract DefaultDestinationManager getDestinationManager();
    
    protected JCoMiddleware getMiddlewareInstance()
    {
        return middlewareInstance;
    }

    @Override
    public String getVersion()
    {
        // Returns the same constant as getRuntimeVersion, which serves package code that has no
        // instance at hand.
        return VERSION;
    }
    

    static String getRuntimeVersion()
    {
        return VERSION;
    }

    /**
     * The order of the calls matters. The trace path is stored before the trace level, so
     * processing the level finds the path and applies both together. The keep-alive timeout is
     * stored before the period, so the period branch can read it. The defaults also set the mode
     * bits: JARM "0" matches the stored default and changes nothing, while the ignore-error
     * default "1" differs from the stored "0" and sets bit 0x10. Starting from zero, jcoMode
     * therefore ends at 0x10 unless properties override it.
     */
    protected void readSystemProperties()
    {
        try
        {
            setSystemProperty(JCO_TRACE_PATH, null);
            setSystemProperty(JCO_TRACE_LEVEL, null);

            setSystemProperty(JCO_JARM, "0");
            setSystemProperty(JCO_JDSR, "0");
            setSystemProperty(JCO_JDSR_PROVIDER, "0");
            setSystemProperty(JCO_IGNORE_JDSR_PROVIDER_ERROR , "1");

            setSystemProperty(CPIC_TRACE, null);
            setSystemProperty(JRFC_TRACE, null);
            setSystemProperty(JCO_CPIC_KEEP_ALIVE_TIMEOUT, "10");
            setSystemProperty(JCO_CPIC_KEEP_ALIVE_PERIOD, "300");

            // A null default means nothing is processed or stored for that key unless the JVM was
            // started with it.
            setSystemProperty(JCO_SESSION_TIMEOUT, null);
            setSystemProperty(JCO_SESSION_TIMEOUT_CHECK_INTERVAL, null);
            
            // Delta management is always forwarded to the middleware, so middlewareInstance must
            // already be assigned at this point.
            setSystemProperty(JCO_DELTA_MANAGEMENT, "1");
            setSystemProperty(JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION, "0");
        }
        catch (RuntimeException ex)
        {
            // Reporting is skipped when the native library failed to load, so start-up under that
            // condition produces no critical trace here.
            if (!nativeLibraryLoadFailure)
            {
                Trace.fireTraceCritical("[JCoAPI] Exception while reading system properties:", ex);
            }
        }
    }

    /**
     * Reads one system property, with defValue used when the key is absent. A null result skips
     * the key entirely. Internal keys are tried first and public keys second. An unknown key is
     * traced as critical but still stored, while a value that either handler rejects with an
     * exception is not stored.
     */
    void setSystemProperty(String key, String defValue)
    {
        String propertyValue = null;
        try
        {
            propertyValue = System.getProperty(key, defValue);
            if (propertyValue != null)
            {
                // Short-circuit evaluation means a key recognised as internal is never passed to
                // processPublicProperty.
                if (!processInternalProperty(key, propertyValue)  // check internal undocumented property
                     && !processPublicProperty(key, propertyValue)) // process public JCo property
                {                    
                    Trace.fireTraceCritical("[JCoAPI] Encountered unknown system property: " + key + "=" + propertyValue);
                }
                properties.setProperty(key, propertyValue);
            }
        }
        catch (Throwable t)
        {
            // If tracing is not already on at level 2, this turns on level-1 tracing with the
            // current directory as path before reporting. That call also writes both trace keys
            // into the properties table.
            if (!Trace.isOn(2, true))
            {
                setRuntimeTrace(1, ".");
            }
            if (!nativeLibraryLoadFailure) {
                Trace.fireTraceCritical("[JCoAPI] Exception while setting system property to JCo property: " + key + "=" + propertyValue, t);
            }
        }
    }
    
    /**
     * Returns true only for jco.allow_non_abap_partner. Integer.parseInt does the check, so "01"
     * is accepted as 1, while " 1" or "true" fails and becomes error 131. Any integer other than 0
     * or 1 is also rejected, and the flag changes only after the value has passed both checks.
     */
    private boolean processInternalProperty(String key, String value)
    {
        boolean isInternalProperty = true;
        if (JCO_ALLOW_NON_ABAP_PARTNER.equals(key))
        {
            int valueInt = 0;
            try
            {
                valueInt = Integer.parseInt(value);
            }
            catch (NumberFormatException ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                        "Value for property " + JCO_ALLOW_NON_ABAP_PARTNER  + " is not an integer.", ex);
            }
            catch (Exception ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                        "Value for property " + JCO_ALLOW_NON_ABAP_PARTNER + " causes " + ex.getMessage(), ex);
            }
            if ((valueInt != 0) && valueInt != 1)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                        "Allowed values for property " + JCO_ALLOW_NON_ABAP_PARTNER + " are 0 or 1 only."); 
            }
            isNonAbapPartnerAllowed = (valueInt == 1);
        }
        else
        {
            isInternalProperty = false;
        }
        return isInternalProperty;
    }

    /**
     * Returns false for keys it does not recognise and throws JCoRuntimeException 131 for invalid
     * values. Several branches act only when the new value differs from the stored one, which is
     * why both callers store the value after this method returns.
     */
    private boolean processPublicProperty(String key, String value)
    {
        boolean isPropertyDefined = true;
        if (JCO_TRACE_LEVEL.equals(key))
        {
            try
            {
                // A level of 0 makes setRuntimeTrace drop the path. Any exception, including one
                // raised while applying the trace, is reported as a non-integer value.
                String path = properties.getProperty(JCO_TRACE_PATH);
                setRuntimeTrace(Integer.parseInt(value), path);
            }
            catch (Exception ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                        "Value for property " + JCO_TRACE_LEVEL + " is not an integer.", ex);
            }
        }
        else if (JCO_TRACE_PATH.equals(key))
        {
            try 
            {
                // The path takes effect here only if a level is already stored. Otherwise the
                // caller just stores it, and the later level branch picks it up.
                String traceLevel = properties.getProperty(JCO_TRACE_LEVEL);
                if (traceLevel != null)
                {
                    int traceLevelInt = Integer.parseInt(traceLevel);
                    setRuntimeTrace(traceLevelInt, value);
                }
            }
            catch (Exception ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                        "Value for property " + JCO_TRACE_PATH + " is not a valid path.", ex);
            }
        }
        else if (JCO_JARM.equals(key))
        {
            // Only the exact strings "0" and "1" pass. The true/yes mapping of findProperty is not
            // applied to this key.
            if (!"0".equals(value) && !"1".equals(value))
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                        new StringBuilder("Allowed values for property ").append(JCO_JARM).append(" are 0 or 1 only.").toString()); 
            }
            // Acts only on a real change against the stored value, which defaults to "0". A first
            // "1" sets bit 0x01 and switches JARM and middleware monitoring on, and a repeated "1"
            // does nothing.
            if (!properties.getProperty(JCO_JARM, "0").equals(value))
            {
                Jarm.setState(value);
                setMiddlewarePropertyValue("jco.middleware.monitoring", value);
                if ("0".equals(value))
                {
                    jcoMode = jcoMode & (~MONITOR_JARM);
                }
                else 
                {
                    jcoMode= jcoMode | MONITOR_JARM;
                }
            }
        }
        else if (JCO_JDSR.equals(key))
        {
            if (!"0".equals(value) && !"1".equals(value))
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                        new StringBuilder("Allowed values for property ").append(JCO_JDSR).append(" are 0 or 1 only.").toString()); 
            }
            if (!properties.getProperty(JCO_JDSR, "0").equals(value))
            {
                Dsr.setState(value);
                // Writes the same middleware monitoring key as the JARM branch, using this key's
                // value.
                setMiddlewarePropertyValue("jco.middleware.monitoring", value);
                if ("0".equals(value))
                {
                    jcoMode = jcoMode & (~MONITOR_JDSR);
                }
                else 
                {
                    jcoMode = jcoMode | MONITOR_JDSR;
                }
            }
        }
        else if (JCO_JDSR_COMP_NAME.equals(key))
        {
            // Passed through without validation, and absent from readSystemProperties, so it
            // arrives only through setPropertyValue.
            Dsr.setDsrComponentName(value);
        }
        else if (JCO_JDSR_PROVIDER.equals(key))
        {
            // Null or "0" clears the provider bit and "1" sets it, each only when the stored state
            // differs. Any other value changes nothing and raises no error.
            if (value == null || value.equals("0"))
            {
                if (properties.getProperty(JCO_JDSR_PROVIDER, "0").equals("1"))
                {
                    jcoMode = jcoMode & (~MONITOR_JDSR_PROVIDER);
                    setMiddlewarePropertyValue("jco.middleware.monitoring", "0");
                }
            }
            else if (value.equals("1"))
            {
                if (properties.getProperty(JCO_JDSR_PROVIDER, "0").equals("0"))
                {
                    jcoMode = jcoMode | MONITOR_JDSR_PROVIDER;
                    setMiddlewarePropertyValue("jco.middleware.monitoring", "1");
                }
            }
        }
        else if (JCO_IGNORE_JDSR_PROVIDER_ERROR.equals(key))
        {
            if (value == null || value.equals("0"))
            {
                // The stored default is "0" here, while readSystemProperties supplies "1", so the
                // first read at start-up sets the bit.
                if (properties.getProperty(JCO_IGNORE_JDSR_PROVIDER_ERROR, "0").equals("1"))
                {
                    jcoMode = jcoMode & (~JCO_IGNORE_JDSR_ERROR);
                }
            }
            else if (value.equals("1"))
            {
                if (properties.getProperty(JCO_IGNORE_JDSR_PROVIDER_ERROR, "0").equals("0"))
                {
                    jcoMode = jcoMode | JCO_IGNORE_JDSR_ERROR;
                }
            }
        }
        else if (JCO_SESSION_TIMEOUT.equals(key)) 
        {
            try
            {
                // A bare number counts as minutes because of the factor 60000, so "5" becomes
                // 300000 ms, while "30s" becomes 30000 ms. Zero is accepted and negative values
                // are rejected.
                long valueLong = parseTimeValue(value, 60000);
                if (valueLong < 0)
                {
                    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                            "A value less than zero for property " + JCO_SESSION_TIMEOUT + " is not allowed.");
                }
                com.sap.conn.jco.rt.SessionTimeoutChecker.setTimeout(valueLong);
            }
            catch (JCoRuntimeException jre)
            {
                // Rethrown unchanged so the specific range message is not wrapped by the generic
                // catch below.
                throw jre;
            }
            catch (Exception ex) 
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                        "Value for property " + JCO_SESSION_TIMEOUT + " is not a valid value.", ex);
            }
        }
        else if (JCO_SESSION_TIMEOUT_CHECK_INTERVAL.equals(key))
        {
            try
            {
                long valueLong = parseTimeValue(value, 60000);
                // Unlike the timeout itself, zero is rejected here as well, since a check interval
                // has to be positive.
                if (valueLong <= 0)
                {
                    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                            "A value less than or equal to zero for property " + JCO_SESSION_TIMEOUT_CHECK_INTERVAL + " is not allowed.");
                }
                com.sap.conn.jco.rt.SessionTimeoutChecker.setTimeoutCheckInterval(valueLong);
            }
            catch (JCoRuntimeException jre)
            {
                throw jre;
            }
            catch (Exception ex) 
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                        "Value for property " + JCO_SESSION_TIMEOUT + " is not a valid value.", ex);
            }
        }
        else if (CPIC_TRACE.equals(key))
        {
            try
            {                
                int cpicTraceInt = Integer.parseInt(value);
                // Negative levels are ignored without error. For other levels, the trace file name
                // is built from the current time using a pattern with quoted literal prefix and
                // suffix. Exceptions other than NumberFormatException from setCpicTrace are not
                // caught here.
                if (cpicTraceInt >= 0)
                {
                    DateFormat fileNameFormat = new SimpleDateFormat("'CPIC'yyMMdd'_'HHmmssSSS'.trc'");
                    com.sap.conn.jco.rt.JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setCpicTrace(cpicTraceInt, fileNameFormat.format(new Date()));
                }
            }
            catch (NumberFormatException ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                        "Value for property " + CPIC_TRACE + " is not an integer.", ex);
            }           
        }
        else if (JCO_CPIC_MAX_CONV.equals(key))
        {
            try
            {
                int valueInt = Integer.parseInt(value);
                // Only positive conversation limits reach the RFC runtime. Zero or negative values
                // raise error 131.
                if (valueInt <= 0)
                {
                    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                            "A value less than or equal to zero for property  " + JCO_CPIC_MAX_CONV + " is not allowed."); 
                }
                com.sap.conn.jco.rt.JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setCpicMaxConv(valueInt);
            }
            catch (JCoRuntimeException jre)
            {
                throw jre;
            }
            catch (NumberFormatException ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                        "Value for property " + JCO_CPIC_MAX_CONV + " is not an integer.", ex);
            }
            catch (Exception ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                        "Value for property " + JCO_CPIC_MAX_CONV + " causes " + ex.getMessage(), ex);
            }
        }
        else if (JCO_CPIC_KEEP_ALIVE_PERIOD.equals(key))
        {
            try
            {
                // A period of 0 passes false as the first argument, and a negative period is
                // rejected. The timeout comes from the stored table, so with the start-up defaults
                // this call becomes setupRegKeepAlive(true, false, 300, 10). If no timeout was
                // ever stored, parseInt(null) fails and is reported as error 131 for the timeout
                // key.
                int valueInt = Integer.parseInt(value);
                if (valueInt < 0)
                {
                    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                            "Value for property " + JCO_CPIC_KEEP_ALIVE_PERIOD + " less 0 is not allowed.");
                }
                int keepAliveTimeout = 0;
                try
                {
                    keepAliveTimeout = Integer.parseInt(properties.getProperty(JCO_CPIC_KEEP_ALIVE_TIMEOUT));
                }
                catch (Exception e)
                {
                    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                            "Value for property " + JCO_CPIC_KEEP_ALIVE_TIMEOUT + " causes " + e.getMessage(), e); 
                }               
                com.sap.conn.jco.rt.JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().
                    setupRegKeepAlive(valueInt > 0, false, valueInt, keepAliveTimeout);                
            }
            catch (JCoRuntimeException jre)
            {
                throw jre;
            }
            catch (NumberFormatException ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                        "Value for property " + JCO_CPIC_KEEP_ALIVE_PERIOD + " is not an integer.", ex);
            }
            catch (Exception ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                        "Value for property " + JCO_CPIC_KEEP_ALIVE_PERIOD + " causes " + ex.getMessage(), ex);
            }
        }
        else if (JCO_CPIC_KEEP_ALIVE_TIMEOUT.equals(key))
        {
            try
            {
                int valueInt = Integer.parseInt(value);
                if (valueInt <= 0)
                {
                    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                            "A value less than or equal to zero for property " + JCO_CPIC_KEEP_ALIVE_TIMEOUT + " is not allowed."); 
                }
                // The keep-alive setup is applied only when a period is already stored. Otherwise
                // the caller only stores the timeout, and the period branch uses it later. This
                // call passes true as the second argument, where the period branch passes false.
                String keepAlivePeriod = properties.getProperty(JCO_CPIC_KEEP_ALIVE_PERIOD);
                if (keepAlivePeriod != null)
                {
                    int keepAlivePeriodInt = Integer.parseInt(keepAlivePeriod);
                    com.sap.conn.jco.rt.JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().
                        setupRegKeepAlive(keepAlivePeriodInt>0, true, keepAlivePeriodInt, valueInt);
                }
            }
            catch (JCoRuntimeException jre)
            {
                throw jre;
            }
            catch (NumberFormatException ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                        "Value for property " + JCO_CPIC_KEEP_ALIVE_TIMEOUT + " is not an integer.", ex);
            }
            catch (Exception ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                        "Value for property " + JCO_CPIC_KEEP_ALIVE_TIMEOUT + " causes " + ex.getMessage(), ex);
            }
        }
        else if (JRFC_TRACE.equals(key))
        {
            try
            {                
                int jrfcTraceInt = Integer.parseInt(value);
                // Negative values are ignored, 0 turns RFC tracing off and any positive value
                // turns it on.
                if (jrfcTraceInt >= 0)
                {
                    com.sap.conn.jco.rt.JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setRfcTrace(jrfcTraceInt > 0);
                }
            }
            catch (NumberFormatException ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                        "Value for property " + JRFC_TRACE + " not an integer.", ex);
            }           
        }
        else if (JCO_DELTA_MANAGEMENT.equals(key))
        {
            // Forwarded to the middleware without validation.
            setMiddlewarePropertyValue(key, value);
        }
        else if (JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION.equals(key))
        {
            int optimizationValue = 0;
            try
            {
                // Only checked to be 0 or 1 here. The caller then stores it, and getPropertyValue
                // returns it.
                optimizationValue = Integer.parseInt(value);
            }
            catch (Exception ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                        "Value for property " + JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION  + " is not an integer.", ex);
            }
            if ((optimizationValue != 0) && (optimizationValue != 1)) 
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                       "Allowed value for property " + JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION  + " are 0 or 1 only.");
            }
        }
        else 
        {
            isPropertyDefined = false;
        }
        return isPropertyDefined;
    }

    /**
     * Runtime path for changing a property: an invalid value throws before it is stored. Unknown
     * keys are stored without the critical trace that setSystemProperty would emit. Internal keys
     * are not routed here, so setting jco.allow_non_abap_partner this way stores the value but
     * leaves the flag unchanged.
     */
    @Override
    protected void setPropertyValue(String key, String value)
    {
        processPublicProperty(key, value);
        properties.setProperty(key, value);
    }

    SessionReferenceProvider getSessionReferenceProvider()
    {
        return sessionRefProvider;
    }
    
    /**
     * The 16-digit types need 8 bytes and the 34-digit types 16 bytes, whether big- or
     * little-endian. The buffer receives the library's encoding of "0.0".
     */
    private static byte[] createZeroDecFloat(DecFloatType type)
    {
        int len = 0;
        if (type == DecFloatType.DECFLOAT16_BE || type == DecFloatType.DECFLOAT16_LE)
        {
            len = 8;
        }
        else if (type == DecFloatType.DECFLOAT34_BE || type == DecFloatType.DECFLOAT34_LE)
        {
            len = 16;
        }
        byte[] result = new byte[len];
        DecFloat.fromString(type, "0.0", result, 0, result.length);
        return result;
    }
    
    /**
     * Subclasses decide how a scope type or session id maps to a Context. The sequence methods
     * below rely on getRuntimeContext returning one.
     */
    protected abstract Context getRuntimeContext(String scopeType);
    protected abstract Context getRuntimeContext(String sessionId, boolean create);
    protected abstract void releaseRuntimeContext(Context ctx);
    
    /**
     * Only destinations of the runtime's own InternalDestination class are accepted. Outside the
     * environment that Environment.inDW detects, destination types 'R' and 'E' are refused with
     * error 136. A null destination passes every check and uses the null scope type.
     */
    @Override
    protected void beginSequence(JCoDestination destination)
    {
        if (destination != null) {           
            if (!(destination instanceof InternalDestination)) 
            {
                throw new IllegalArgumentException(destination.getClass().getName() +
                        " is not allowed. Use the JCoDestinationManager to obtain a destination instance." );
            }
            if (!Environment.inDW())
            {
                char destType = destination.getType();
                if (destType == 'R' || destType == 'E') 
                {
                    throw new JCoRuntimeException(136, 
                            "Stateful communication to external destinations is not supported.");
                }
            }
        }

        InternalDestination internalDestination = (InternalDestination)destination;
        String scopeType = internalDestination == null ? null : internalDestination.getScopeType();
        // The session lookup is done only for the trace message and does not affect which context
        // is used.
        if (Trace.isOn(64))
        {
            JCoSessionReference sessionReference = sessionRefProvider.getCurrentSessionReference(scopeType);
            Trace.fireTrace(64, (new StringBuilder(150)).append("[JCoAPI] JCoContext.begin(")
                .append(internalDestination != null ? internalDestination.getDestinationID() : "")
                .append(scopeType != null ? ") for scope " + scopeType : ")")
                .append(sessionReference != null ? " in session ID " + sessionReference.getID() : " in invalid session")         
                .toString());
        }

        // The Context for the scope type owns the sequence state, and endSequence and isStateful
        // look up the same scope.
        getRuntimeContext(scopeType).beginSequence(internalDestination);
    }

    @Override
    protected void endSequence(JCoDestination destination) throws JCoException
    {
        // Accepts null or an InternalDestination. The type check of beginSequence is not repeated
        // here.
        if (destination != null && !(destination instanceof InternalDestination)) 
        {             
            throw new IllegalArgumentException(destination.getClass().getName() +
                    " is not allowed. Use the JCoDestinationManager to obtain a destination instance." );
        }

        InternalDestination internalDestination = (InternalDestination)destination;
        String scopeType = internalDestination == null ? null : internalDestination.getScopeType();
        if (Trace.isOn(64))
        {
            JCoSessionReference sessionReference = sessionRefProvider.getCurrentSessionReference(scopeType);
            Trace.fireTrace(64, (new StringBuilder(150)).append("[JCoAPI] JCoContext.end(")
                .append(internalDestination != null ? internalDestination.getDestinationID() : "")
                .append(scopeType != null ? ") for scope " + scopeType : ")")
                .append(sessionReference != null ? " in session ID " + sessionReference.getID() : " in invalid session")         
                .toString());
        }

        getRuntimeContext(scopeType).endSequence(internalDestination);
    }

    @Override
    protected boolean isStateful(JCoDestination destination)
    {
        if (destination != null && !(destination instanceof InternalDestination)) 
        {             
            throw new IllegalArgumentException(destination.getClass().getName() +
                    " is not allowed. Use the JCoDestinationManager to obtain a destination instance." );
        }

        InternalDestination internalDestination = (InternalDestination)destination;
        String scopeType = internalDestination == null ? null : internalDestination.getScopeType();
        // Answers whether the scope's Context currently holds a sequence for this destination. The
        // trace shows the result.
        boolean isStateful = getRuntimeContext(scopeType).isInTx(internalDestination);
        if (Trace.isOn(64))
        {
            JCoSessionReference sessionReference = sessionRefProvider.getCurrentSessionReference(scopeType);
            Trace.fireTrace(64, (new StringBuilder(170)).append("[JCoAPI] JCoContext.isStateful(")
                .append(internalDestination != null ? internalDestination.getDestinationID() : "")
                .append(scopeType != null ? ") for scope " + scopeType : ")")
                .append(sessionReference != null ? " in session ID " + sessionReference.getID() : " in invalid session")
                .append(" returns ").append(isStateful)
                .toString());
        }
        
        return isStateful;
    }

    int getInternalMode()
    {
        return jcoMode;
    }
    
    protected abstract <V extends Serializable> SharedStorage<String, V> createSharedStorage(String context);
    protected abstract <V extends Serializable> boolean removeSharedStorage(SharedStorage<String, V> storage);
    
    /**
     * Overridable so a subclass can supply its own storage type. The default creates a new
     * MetaDataStorage on every call.
     */
    protected MetaDataStorage createMetaDataStorage(BasicRepository repository, String context, boolean localOnly)
    {
        return new MetaDataStorage(repository, context, localOnly);
    }

    abstract boolean startAutoJob(AutoJobRunner.AutoJob job);
    
    protected abstract ConnectionManager createConnectionManager();

    protected abstract void updateDestinationDataProvider(DestinationDataProvider dataProvider);
    protected abstract void updateServerDataProvider(ServerDataProvider dataProvider);
    abstract void updateSessionRefProvider(SessionReferenceProvider sessionRefProvider);
    
    public abstract void startTask(String taskName);
    public abstract void endTask();
    
    /**
     * Returns false by default. A subclass that supports task monitoring can override it.
     */
    public boolean isTaskMonitorOn()
    {
        return false;
    }

    // debugging
    @Override
    protected void addTraceListener(JCoTraceListener listener)
    {
        Trace.addTracelistener(listener);
    }

    @Override
    protected void removeTraceListener(JCoTraceListener listener)
    {
        Trace.removeTraceListener(listener);
    }

    /**
     * The level is stored as given. A level of 0 discards the path, so (0, "/tmp") stores "0" and
     * removes the path key, and (2, null) also removes it.
     */
    @Override
    protected void setRuntimeTrace(int level, String path)
    {     
        Trace.setJCoTrace(level);
        
        properties.setProperty(JCO_TRACE_LEVEL, String.valueOf(level));
        
        if (level == 0)
        {
            path = null;
        }
        if (path != null)
        {
            properties.setProperty(JCO_TRACE_PATH, path);
        }
        else
        {
            properties.remove(JCO_TRACE_PATH);
        }
    }
    

    @Override
    protected int getTraceLevel()
    {
        // Read back from Trace's current internal level, converted to the external scale, not from
        // the properties table.
        return Trace.toExternalTraceLevel(Trace.internalLogLevel);
    }

    @Override
    protected String getTracePath()
    {
        return properties.getProperty(JCO_TRACE_PATH);
    }

    /**
     * Tries three forms of the key in turn: the full key, the part after the last dot, then that
     * part upper-cased. For "jco.client.user" these are "jco.client.user", "user" and "USER". For
     * a key without a dot the second attempt repeats the first. Properties.get bypasses the
     * table's default properties.
     */
    public static String findProperty(String key, Properties props)
    {
        String value = null;
        Object objValue = props.get(key);
        if (objValue == null)
        {
            key = key.substring(key.lastIndexOf('.') + 1);
            objValue = props.get(key);
            if (objValue == null)
            {
                key = key.toUpperCase(Locale.ENGLISH);
                objValue = props.get(key);
            }
        }
        if (objValue != null)
        {
            // The value is trimmed, and true/yes or false/no in any case are normalised to "1" or
            // "0". An empty or blank value returns null, the same as a missing key.
            value = objValue.toString().trim();
            if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"))
            {
                value = "1";
            }
            else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no"))
            {
                value = "0";
            }
        }

        return value != null && value.length() > 0 ? value : null;
    }

    /**
     * Uses the same three key forms as findProperty but removes only the first form that is
     * present.
     */
    public static void removeProperty(String key, Properties props)
    {
        if (props.containsKey(key))
        {
            props.remove(key);
        }
        else
        {
            key = key.substring(key.lastIndexOf('.') + 1);
            if (props.containsKey(key))
            {
                props.remove(key);
            }
            else
            {
                key = key.toUpperCase(Locale.ENGLISH);
                if (props.containsKey(key))
                {
                    props.remove(key);
                }
            }
        }
    }

    /**
     * Null gives false. After trimming and lower-casing, only "1", "true" and "yes" give true, so
     * "on" or "2" give false.
     */
    static public boolean toBoolean(String arg)
    {
        if (arg == null) { return false; }
        arg = arg.trim().toLowerCase(Locale.ENGLISH);
        return arg.equals("1") || arg.equals("true") || arg.equals("yes");
    }

    @Override
    protected JCoCustomRepository createCustomRepository(String name)
    {
        return new CustomRepository(name);
    }

    @Override
    protected JCoStructure createStructure(JCoRecordMetaData metaData)
    {
        return new DefaultStructure(metaData);
    }

    @Override
    protected JCoStructure createStructure(JCoTable table, int row)
    {
        // Saves the table's cursor, moves it to the requested row for the copy and then restores
        // it, so the caller's current row is unchanged.
        int pos = table.getRow();
        DefaultStructure s = new DefaultStructure(table.getRecordMetaData());
        table.setRow(row);
        s.copyFrom(table);
        table.setRow(pos);
        return s;
    }

    @Override
    protected JCoTable createTable(JCoRecordMetaData metaData)
    {
        return new DefaultTable(metaData);
    }

    @Override
    protected JCoAbapObject constructAbapObject(JCoClassMetaData classMetaData, Map<String, Object> initialValues)
    {
        DefaultAbapObject newInstance = new DefaultAbapObject(classMetaData);
        // Entries whose name is not a field of the class metadata are skipped without error. The
        // object is marked initialized only after all values have been set.
        for (String attributeName : initialValues.keySet())
        {
            if (classMetaData.hasField(attributeName))
            {
                newInstance.setValue(attributeName, initialValues.get(attributeName));
            }
        }
        newInstance.setInitialized();
        return newInstance;
    }

    @Override
    protected JCoListMetaData createListMetaData(JCoListMetaData metaData)
    {
        return new DefaultListMetaData(metaData);
    }
    
    @Override
    protected JCoListMetaData createListMetaData(String name, int capacity)
    {
        return new DefaultListMetaData(name, capacity);
    }

    @Override
    protected JCoListMetaData createListMetaData(String name)
    {
        return new DefaultListMetaData(name);
    }

    @Override
    protected JCoRecordMetaData createRecordMetaData(JCoRecordMetaData metaData)
    {
        return new DefaultRecordMetaData(metaData);
    }

    @Override
    protected JCoRecordMetaData createRecordMetaData(String name)
    {
        return new DefaultRecordMetaData(name);
    }

    @Override
    protected JCoRecordMetaData createRecordMetaData(String name, int capacity)
    {
        return new DefaultRecordMetaData(name, capacity);
    }

    @Override
    protected DefaultClassMetaData createClassMetaData(JCoClassMetaData metaData)
    {
        return new DefaultClassMetaData(metaData);
    }
    
    @Override
    protected DefaultClassMetaData createClassMetaData(
            String name, 
            String[] parentClasses, 
            String[] implementedInterfaces, 
            int capacity)
    {
        return new DefaultClassMetaData(name, parentClasses, implementedInterfaces, capacity);
    }

    /**
     * A null parameter list counts as locked, but every non-null list must be locked. For example,
     * locked imports with unlocked tables raise IllegalArgumentException.
     */
    protected JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData imports, JCoListMetaData exports,
                                                         JCoListMetaData changing, JCoListMetaData tables, AbapExceptionModel[] exceptions,
                                                         boolean supportsASXML)
    {
        boolean isLocked =  (imports ==null || imports.isLocked()) &&
                (changing ==null || changing.isLocked()) &&
                (exports ==null || exports.isLocked()) &&
                (tables ==null || tables.isLocked());

        if (isLocked)
        {
            return new AbapFunctionTemplate(name, imports, exports, changing, tables, exceptions, supportsASXML);
        }
        throw new IllegalArgumentException("The metaData for the parameter list(s) is not locked. Only locked instances are allowed." +
                                    " Use the JCoMetaData.lock() API.");
    }

    @Override
    protected JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData imports, JCoListMetaData exports,
                                                         JCoListMetaData changing, JCoListMetaData tables, AbapException[] exceptions,
                                                         boolean supportsASXML)
    {
        AbapExceptionModel[] exceptionList = null;
        // Each AbapException becomes a model holding its key and message. A null array stays null
        // and is passed to the template as such.
        if (exceptions != null)
        {
            exceptionList = new AbapExceptionModel[exceptions.length];
            for (int i = 0; i < exceptions.length; i++)
            {
                exceptionList[i] = new AbapExceptionModel(exceptions[i].getKey(), exceptions[i].getMessage());
            }
        }

        boolean isLocked =  (imports ==null || imports.isLocked()) &&
                (changing ==null || changing.isLocked()) &&
                (exports ==null || exports.isLocked()) &&
                (tables ==null || tables.isLocked());

        if (isLocked)
        {
            return new AbapFunctionTemplate(name, imports, exports, changing, tables, exceptionList, supportsASXML);
        }
        throw new IllegalArgumentException("The metaData for the parameter list(s) is not locked. Only locked instances are allowed." +
                                    " Use the JCoMetaData.lock() API.");
    }

    @Override
    protected JCoFunctionUnit createFunctionUnit(String unitID, JCoBackgroundUnitAttributes unitAttributes)
    {
        AbapFunctionUnit unit = new AbapFunctionUnit(unitAttributes);
        // The caller's ID is given as hexadecimal text and is decoded to the raw bytes the unit
        // keeps.
        unit.setID(Codecs.Hex.decode(unitID));
        return unit;
    }

    @Override
    protected JCoFunctionUnit createFunctionUnit(JCoBackgroundUnitAttributes unitAttributes)
    {
        AbapFunctionUnit unit = new AbapFunctionUnit(unitAttributes);
        // Without a supplied ID, the RFC runtime generates a new UUID for the unit.
        byte[] unitId = getRfcRuntimeInstance().createUUID();
        unit.setID(unitId);
        return unit;
    }
    
    @Override
    protected JCoRequestUnit createRequestUnit(String unitID, JCoBackgroundUnitAttributes unitAttributes)
    {
        AbapRequestUnit unit = new AbapRequestUnit(unitAttributes);
        unit.setID(Codecs.Hex.decode(unitID));
        return unit;
    }
    
    @Override
    protected JCoRequestUnit createRequestUnit(JCoBackgroundUnitAttributes unitAttributes)
    {
        AbapRequestUnit unit = new AbapRequestUnit(unitAttributes);
        byte[] unitId = getRfcRuntimeInstance().createUUID();
        unit.setID(unitId);
        return unit;
    }

    
    @Override
    protected JCoBackgroundUnitAttributes createBackgroundUnitAttributes()
    {
        return new AbapBackgroundUnitAttributes();
    }
    
    @Override
    protected JCoUnitIdentifier createUnitIdentifier(String unitID, JCoUnitIdentifier.Type unitType)
    {
        // The type is checked before decoding. The ID must decode to exactly 16 bytes, which is 32
        // hexadecimal characters.
        if (unitType == null)
        {
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                    "Unit type equal to null is not allowed in createUnitIdentifier");
        }
        byte[] unitIdBytes = Codecs.Hex.decode(unitID);
        if (unitIdBytes.length != 16)
        {
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                    "Unit ID is not allowed. Only unit IDs with 16 bytes are supported. [" + unitID + "]"); 
        }
        AbapFunctionUnit.UnitIdentifier unitIdentifier = new AbapFunctionUnit.UnitIdentifier();
        unitIdentifier.update(unitIdBytes, unitType);
        return unitIdentifier;
    }
    
    @Override
    protected JCoThroughput createThroughput()
    {
        return new DefaultThroughput();
    }
      
    @Override
    protected String getMiddlewarePropertyValue(String key)
    {
        // Delegates to middlewareInstance, which has to be assigned before this is called.
        return getMiddlewareInstance().getProperty(key);
    }
    
    @Override
    protected void setMiddlewarePropertyValue(String key, String value)
    {
        getMiddlewareInstance().setProperty(key, value);
    }
    
    @Override
    protected String getPropertyValue(String key) 
    {
        // Returns only values that setSystemProperty, setPropertyValue or setRuntimeTrace have
        // stored.
        return properties.getProperty(key);
    }
    
    /**
     * Converts a number with an optional case-sensitive unit suffix to milliseconds. The suffixes
     * are m, min, minute(s) for 60000; ms, msec, millisecond(s) for 1; s, sec, second(s) for 1000;
     * and h, hr, hrs, hour(s) for 3600000. Without a suffix the number is multiplied by
     * defaultMillisFactor. Null, empty text, text without digits and unknown suffixes such as "5S"
     * reach the final parseLong and throw NumberFormatException.
     */
    protected long parseTimeValue(String timeValue, int defaultMillisFactor) throws NumberFormatException
    {
        if (timeValue != null)
        {
            // a trailing non-digit suffix names the time unit
            int tokenIndex = timeValue.length() - 1;
            if (tokenIndex >= 0 && !Character.isDigit(timeValue.charAt(tokenIndex)))
            {
                while (--tokenIndex >= 0 && !Character.isDigit(timeValue.charAt(tokenIndex)));
                // For "2 h" the backward scan stops on the digit, tokenIndex becomes 1, the unit
                // trims to "h" and the number "2" gives 7200000.
                if (tokenIndex >= 0)
                {
                    tokenIndex++;
                    String unit = timeValue.substring(tokenIndex).trim();
                    if (unit.length() > 0)
                    {
                        int millisFactor = 0;
                        switch (unit.charAt(0))
                        {
                            case 'm':
                                // A lone "m" means minutes, while "ms" and its longer forms mean
                                // milliseconds.
                                if (unit.length() == 1)
                                {
                                    millisFactor = 60000;
                                }
                                else if (unit.equals("ms") || unit.equals("msec") || unit.equals("milliseconds") || unit.equals("millisecond"))
                                {
                                    millisFactor = 1;
                                }
                                else if (unit.equals("min") || unit.equals("minutes") || unit.equals("minute"))
                                {
                                    millisFactor = 60000;
                                }
                                break;
                            case 's':
                                if (unit.length() == 1 || unit.equals("sec") || unit.equals("seconds") || unit.equals("second"))
                                {
                                    millisFactor = 1000;
                                }
                                break;
                            case 'h':
                                if (unit.length() == 1 || unit.equals("hr") || unit.equals("hrs") || unit.equals("hours") || unit.equals("hour"))
                                {
                                    millisFactor = 3600000;
                                }
                                break;
                        }
                        if (millisFactor > 0)
                        {
                            timeValue = timeValue.substring(0, tokenIndex);
                            return (Long.parseLong(timeValue)) * millisFactor; // let the exception be thrown here
                        }
                    }
                }
            }
        }
        return Long.parseLong(timeValue) * defaultMillisFactor; // let the exception be thrown here
    }

    protected abstract String getRuntimeParameter(String name);

    public static String getProfileParameter(String name) 
    {
        // Static bridge to the abstract hook of whichever runtime JCoRuntimeFactory currently
        // returns. The two static helpers below work the same way.
        return JCoRuntimeFactory.getRuntime().getRuntimeParameter(name);
    }
    
    protected abstract boolean registerNativeMethods(Class<?> clazz);
    
    public static boolean registerNatives(Class<?> clazz)
    {
        return JCoRuntimeFactory.getRuntime().registerNativeMethods(clazz);
    }

    public abstract RfcRuntime getRfcRuntimeInstance();

    protected abstract AbstractServerManager getJCoServerFactoryInstance();

    public static AbstractServerManager getJCoServerManager()
    {
        return JCoRuntimeFactory.getRuntime().getJCoServerFactoryInstance();
    }

    /**
     * Element 0 of the captured stack is checkAccess itself, and element i+1 is the caller of
     * element i. Access is granted when some frame of className was called directly from a class
     * in friendlyClasses, for example className at i and a listed class at i+1. Failing that, any
     * frame from either JUnit runner class grants access.
     */
    protected static boolean checkAccess(Set<String> friendlyClasses, String className)
    {
        boolean isAllowed = false;
        StackTraceElement[] stack = (new Throwable()).getStackTrace();
        for (int i = 0; i < stack.length - 1; i++)
        {
            if (stack[i].getClassName().equals(className) && friendlyClasses.contains(stack[i + 1].getClassName()))
            {
                isAllowed = true;
                break;
            }
        }
        if (!isAllowed) {
            String junitInternalRunner = "org.junit.internal.runners.TestClassRunner";
            String junitRunner = "org.junit.runner.JUnitCore";
            for (int i = 0; i < stack.length; i++)
            {
                if (stack[i].getClassName().equals(junitRunner) || stack[i].getClassName().equals(junitInternalRunner))
                {
                    isAllowed = true;
                    break;
                }
            }            
        }
        return isAllowed;        
    }

    static void setRuntimeInterface(JCoInterface runtimeInterface)
    {
        // Passes this runtime to JCoInterface.setRuntime, through which the public API reaches it.
        JCoInterface.setRuntime(runtimeInterface);
    }

    @Override
    protected List<String> getDestinationIDs() 
    {
        // The destination queries below all delegate to the subclass's destination manager.
        return getDestinationManager().getDestinationIDs();
    }

    @Override
    protected List<String> getCustomDestinationIDs(String baseDestinationID) 
    {
        return getDestinationManager().getCustomDestinationIDs(baseDestinationID);
    }

    @Override
    protected String getRepositoryDestinationID(String customDestinationID) 
    {
        return getDestinationManager().getRepositoryDestinationID(customDestinationID);
    }

    @Override
    protected  JCoDestinationMonitor getDestinationMonitor(String destinationID) 
    {
        return getDestinationManager().getDestinationMonitor(destinationID);
    }

    @Override
    protected  JCoDestinationMonitor getRepositoryDestinationMonitor(String repDestinationID)
    {
        return getDestinationManager().getRepositoryDestinationMonitor(repDestinationID);
    }

    @Override
    protected JCoRepository getRepository(String repositoryID) 
    {
        // The repository manager is created in the constructor, so these lookups work even before
        // initialize has run.
        return repositoryManager.getRepository(repositoryID);
    }
    
    @Override
    protected List<String> getRepositoryIDs()
    {
        return repositoryManager.getRepositoryIDs();
    }
    
    @Override
    protected abstract ConnectionMonitor getConnectionMonitor();
    
    protected RepositoryManager getRepositoryManager()
    {
        return this.repositoryManager;
    }
    
    @Override
    protected JCoRepositoryQueryResult queryMetaDataSet(
            JCoRepository repository,
            List<String> functionNames,
            List<String> typeNames,
            List<String> classNames) throws JCoException 
    {    
        // Only repositories of the runtime's own AbapRepository class can look up metadata. Any
        // other implementation gets a checked JCoException with code 131.
        if (repository instanceof AbapRepository)
        {
            return ((AbapRepository)repository).lookupMetadata(functionNames, typeNames, classNames);
        }
        else
        {
            throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                    "Only Repositories created by JCo runtime are allowed in lookupMetadata. " +
                    "Encountered instance is " + repository.getClass().getName());
        }
    }

}
