/*
 * Sets up a JCo runtime variant that starts tracing and installs a Java RFC runtime and
 * middleware. It tracks sessions through one shared VMCContext field. When the session reference
 * provider reports a different session ID, that context is reset and rebound rather than replaced.
 * getRuntimeContext(String, boolean) can only return that single context. The destination manager
 * is built lazily, either from a VMC provider or from a directory of destination files. Shared
 * storage is chosen by a system property. Server monitoring and auto jobs are either unsupported
 * or no-ops.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.util.DefaultSharedStorage;
import com.sap.conn.jco.util.SharedStorage;
import com.sap.conn.jco.util.VMCTrace;
import com.sap.conn.jco.util.vmc.SharedClosureStorage;
import com.sap.conn.rfc.api.RfcRuntime;
import com.sap.conn.rfc.engine.JTSRfcRuntime;
import com.sap.conn.rfc.engine.Trc;
import com.sap.vmc.krn.natives.Natives;
import com.sap.vmc.krn.param.SapParam;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.List;

/**
 * JCo runtime for the VMC environment. Please refer to the
 * {@linkplain JCoRuntime class description} for details.
 * 
 */
public final class JCoVMCRuntime extends JCoRuntime {

	/**
	 * Names the directory for destination files; the directory defaults to "." when the property
	 * is unset.
	 */
	private static final String PROPERTY_DESTINATION_DIRECTORY = "jco.destinations.dir";

	private static final boolean DEBUG = false;

	/**
	 * Stays null until the first getDestinationManager call creates it.
	 */
	private transient DefaultDestinationManager destinationManager;

	// use to keep track of the last context that we returned to allow faster
	// re-use.
	private transient VMCContext currentContext = null;

	/**
	 * Set in initialize; it is null until then.
	 */
	private RfcRuntime rfcRuntimeInstance = null;

	protected JCoVMCRuntime() {
	}

	/**
	 * Initializes tracing and configures the JCo middleware.
	 */
	@Override
	protected void initialize() {
		// A tracing failure is only reported, so middleware and connection setup below still run.
		try {
			//attempt to initialize tracing with default options
			VMCTrace.initialize();
		} catch (Exception e) {
			Trace.fireTraceCritical(
					"[JCoAPI] " + e.toString());
		}

		// using Java middleware
		rfcRuntimeInstance = new JTSRfcRuntime();
		middlewareInstance = new MiddlewareJavaRfc();
		createConnectionManager();
		SessionActionHandler.init();
	}

	/**
	 * Reads the system properties and sets the VMC-specific ones.
	 * 
	 */
	@Override
	protected void readSystemProperties() {
		// The base properties are read first, and these two values are set after them; the program
		// name concatenates to "SAPVMC722".
		super.readSystemProperties();
		try {

			/*
			 * set property jco.allow_non_abap_partner to '1'
			 */

			setSystemProperty("jco.allow_non_abap_partner", "1"); //$NON-NLS-1$ //$NON-NLS-2$	
			setSystemProperty(
					"jco.program_name", "SAPVMC" + "722"); // $NON-NLS-1$
		} catch (RuntimeException re) {
			Trace.fireTraceCritical(
					"[JCoAPI] Exception while reading system properties:", re);
		}
	}

	@Override
	protected JCoMiddleware getMiddlewareInstance() {
		return middlewareInstance;
	}

	@Override
	protected void updateDestinationDataProvider(
			DestinationDataProvider provider) {
		getDestinationManager().updateDestinationDataProvider(provider);
	}

	@Override
	protected void updateServerDataProvider(ServerDataProvider provider) {
	}

	@Override
	final void updateSessionRefProvider(SessionReferenceProvider provider) {
		sessionRefProvider = provider;
	}

	@Override
	protected Context getRuntimeContext(String scopeType) {
		// sessionRefProvider must already be set through updateSessionRefProvider, or this
		// dereference fails.
		JCoSessionReference sessionRef = sessionRefProvider
				.getCurrentSessionReference(scopeType);

		if (sessionRef != null) {
			String currentId = null;
			if (currentContext != null) {
				currentId = currentContext.getSessionID();
			}
			// Suppose the context holds session "A" and the provider reports "B": the existing
			// context is reset and rebound to "B" rather than replaced. If the provider again
			// reports "A", the context is reused untouched.
			if (currentId == null || !currentId.equals(sessionRef.getID())) {
				// current session does not equal the requested session
				// create new context
				if (currentContext == null) {
					currentContext = new VMCContext(sessionRef);
				} else {
					currentContext.reset();
					currentContext.setSessionReference(sessionRef);
				}
			}
		}

		if (Trace.isOn(32)) {

			StringBuilder buffer = new StringBuilder(100);
			buffer
					.append(
							"[JCoAPI] Runtime.getRuntimeContext(): current session ") //$NON-NLS-1$
					.append((sessionRef != null) ? sessionRef.getID()
									: "reference is empty"); //$NON-NLS-1$
			Trace.fireTrace(32, buffer.toString());
		}

		// A context is only created here when the provider gave null and none exists yet. If the
		// provider gives null but an earlier context exists, that earlier context is returned
		// unchanged.
		if (currentContext == null) {
			// try to do anyway with a dummy session.
			if (Trace.isOn(2, true)) {
				Trace.fireTraceCritical(
						"[JCoAPI] WARNING: Runtime.getRuntimeContext(): " //$NON-NLS-1$
										+ "session reference returned by session manager is null " //$NON-NLS-1$
										+ "-> create DUMMY session", true); //$NON-NLS-1$
			}
			currentContext = new VMCContext(new JCoSessionReference() {
				public void contextFinished() {
				}

				public void contextStarted() {
				}

				public String getID() {
					return "DUMMY session"; //$NON-NLS-1$
				}
			});
		}
		// The access time is refreshed on every return, including the dummy case.
		currentContext.setLastAccess(System.currentTimeMillis());
		return currentContext;
	}

	@Override
	protected Context getRuntimeContext(String sessionId, boolean create) {
		if (create) {
			// With create set, the provider's current session is resolved first, so the single
			// context may be created or rebound before the ID comparison.
			getRuntimeContext(null); // call with null scope
		}
		if (currentContext != null) {
			String currentId = currentContext.getSessionID();
			// Only an exact ID match returns the context. A null sessionId, or an ID other than
			// the provider's current one, gives null even when create is true.
			if (currentId != null && currentId.equals(sessionId)) {

				currentContext.setLastAccess(System.currentTimeMillis());
				return currentContext;
			}
		}
		if (Trace.isOn(2)) {
			if (currentContext == null) {
				Trace.fireTrace(2, "[JCoAPI] "
						+ "WARNING: getRuntimeContext: current session is not"
						+ " initialized yet, " + "requested session with ID "
						+ sessionId + " is not found. returns null",
						new Throwable("Info stack trace"));
			} else {
				Trace.fireTrace(2, "[JCoAPI] "
						+ "WARNING: getRuntimeContext: current session ID "
						+ currentContext.getSessionReference()
						+ ", requested session with ID " + sessionId
						+ " is not found. returns null", new Throwable(
						"Info stack trace"));
			}
		}
		return null;
	}


	@Override
	protected void releaseRuntimeContext(Context ctx) {
		// Only resets the context; currentContext still points to it, so it is reused later.
		ctx.reset();
	}

	@Override
	protected DefaultDestinationManager getDestinationManager() {
		// The unlocked check skips synchronization once the manager exists. The second check
		// inside the lock stops two racing threads from both creating one.
		if (destinationManager == null) {
			synchronized (this) {
				if (destinationManager == null) {
					destinationManager = createDestinationManager();
				}
			}
		}
		return destinationManager;
	}

	private DefaultDestinationManager createDestinationManager() {
		// In the DW environment, destinations come from a VMC provider. Otherwise they come from
		// files in the configured directory, and that provider also becomes the default
		// destination data provider.
		if (Environment.inDW()) {
			DestinationDataProvider provider = new VMCDestinationProvider();
			return new VMCDestinationManager(provider);
		} else {
			String directory = System
					.getProperty(PROPERTY_DESTINATION_DIRECTORY, "."); //$NON-NLS-1$
			DestinationDataProvider provider;
			try {
				provider = new FileDestinationsDataProvider(directory);
				RuntimeEnvironment.setDefaultDestinationDataProvider(provider);
			} catch (FileNotFoundException e) {
				// A missing directory surfaces as an unchecked resource error; destinationManager
				// then stays null, so the next call tries again.
				throw new JCoRuntimeException(
						JCoException.JCO_ERROR_RESOURCE,
						"JCO_ERROR_RESOURCE",
						e.toString());
			}
			return new DefaultDestinationManager(provider);
		}
	}

	@Override
	protected <V extends Serializable> SharedStorage<String, V> createSharedStorage(
			String name) {
		// "vmlocal_storage" selects DefaultSharedStorage. The default, and any unrecognised value,
		// selects SharedClosureStorage.
		String storageOption = System.getProperty("jco.metadata_storage",
				"shared_closure_storage");
		if (storageOption.equals("shared_closure_storage")) {
			return new SharedClosureStorage<V>(name);
		} else if (storageOption.equals("vmlocal_storage")) {
			return new DefaultSharedStorage<V>(name);
		} else {
			return new SharedClosureStorage<V>(name);
		}
	}

	@Override
	protected <V extends Serializable> boolean removeSharedStorage(
			SharedStorage<String, V> sharedStorage) {
		// The storage is cleared, not unregistered; false is returned only for null.
		if (sharedStorage != null) {
			sharedStorage.clear();
			return true;
		}
		return false;
	}

	@Override
	protected final VMCConnectionManager createConnectionManager() {
		return new VMCConnectionManager();
	}

	@Override
	protected String getRuntimeParameter(String parameter) {
		return SapParam.getValue(parameter);
	}

	@Override
	protected boolean registerNativeMethods(Class<?> clazz) {
		boolean ret = true;
		// Both Exception and Error are caught, so a registration failure is traced and reported as
		// false instead of propagating.
		try {
			Natives.registerNatives(clazz);
		} catch (Exception ex) {
			ret = false;
			Trc.criticalTrace("Native method initialization failed for "
					+ clazz.getName(), ex);
		} catch (Error e) {
			ret = false;
			Trc.criticalTrace("Native method initialization failed for "
					+ clazz.getName(), e);
		}
		return ret;
	}

	@Override
	public RfcRuntime getRfcRuntimeInstance() {
		return rfcRuntimeInstance;
	}

	@Override
	protected JTSServerGroupManager getJCoServerFactoryInstance() {
		// A new group manager is built on each call.
		return new JTSServerGroupManager();
	}

	@Override
	public void endTask() {
	}

	@Override
	public void startTask(String monitorEntry) {
	}

	@Override
	boolean startAutoJob(AutoJobRunner.AutoJob job) {
		// Auto jobs are never started here; false is returned for every job.
		return false;
	}

	protected List<String> getServerIDs() {
		throw new UnsupportedOperationException();
	}

	protected JCoServerMonitor getServerMonitor(String serverID) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected ConnectionMonitor getConnectionMonitor() {
		throw new UnsupportedOperationException();
	}
}
