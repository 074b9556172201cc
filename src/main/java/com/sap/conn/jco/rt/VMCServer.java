/*
 * Runs a registered server that takes inbound calls through the middleware server interface on its
 * own thread, looping through accept, serve, retry back-off and suspension. start creates and
 * launches a VMCServerThread whose run loop calls listen until stop sets shutdown, while suspend
 * and resume flip a state bit that run waits on under m_semaphore. The connection state is a byte
 * of STATE_ bits kept on the shared ServerConnection, and each change made through setState is
 * sent to static, class-wide listener lists, as are exceptions and errors. Outbound execute sets
 * flag bit 8 on chosen parameter fields only for the duration of the middleware call. Many
 * ServerWorker hooks are empty here.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.util.ObjectList;

import java.util.Date;
import java.util.Properties;

/**
 * Settings live in conn.properties, a clone of the constructor's Properties, so later edits to the
 * caller's object never reach this server.
 */
public class VMCServer extends ServerWorker {

	/**
	 * Mode values a caller may pass to the four-argument checkAuthorization; the default check
	 * shown here does not look at the mode.
	 */
	public static final int AUTHORIZATION_MODE_SNC = 0;
	public static final int AUTHORIZATION_MODE_BASIC = 1;

	/**
	 * Each state is a distinct bit, so conn.state can hold several at once; for example, suspend
	 * turns a listening 8 into 32 by clearing 8 and setting 32, and STATE_STOPPED means no bit is
	 * set.
	 */
	public static final byte STATE_STOPPED = 0;
	public static final byte STATE_STARTED = 2;
	public static final byte STATE_BUSY = 4;
	public static final byte STATE_LISTENING = 8;
	public static final byte STATE_TRANSACTION = 16;
	public static final byte STATE_SUSPENDED = 32;
	
	/**
	 * getThread casts m_thread to Thread, so every implementation handed to setThread must also
	 * extend Thread.
	 */
	public static interface ServerThread
	{
		VMCServer getServer();
	}
	
	/**
	 * Registrations are static and shared by all servers, so the server argument tells a listener
	 * which instance raised the event.
	 */
	public static interface ErrorListener {

		public void serverErrorOccurred(VMCServer server, Error error);
	}
	
	public static interface ExceptionListener {

		public void serverExceptionOccurred(VMCServer server, Exception exception);
	}
	
	public static interface StateChangedListener {

		public void serverStateChangeOccurred(VMCServer server, int old_state, int new_state);
	}
	
	
	/**
	 * add and remove lock the list itself, and the fire methods loop over a clone, so a listener
	 * may register or unregister during a callback without disturbing the loop in progress.
	 */
	private static ObjectList<ExceptionListener> serverExceptionListeners = new ObjectList<ExceptionListener>();
	private static ObjectList<ErrorListener> serverErrorListeners = new ObjectList<ErrorListener>();
	private static ObjectList<StateChangedListener> serverStateChangedListeners = new ObjectList<StateChangedListener>();

	/**
	 * Null until start creates a thread or setThread supplies one, and set back to null by stop;
	 * volatile so a stop from another thread is seen.
	 */
	volatile ServerThread m_thread; 
	/**
	 * Once run has begun, start refuses to run again, because a Thread object cannot be started
	 * twice.
	 */
	private volatile boolean canRunAgain = true; // set to false on thread start
	/**
	 * Set only by stop and never cleared, so a stopped server cannot be brought back.
	 */
	private volatile boolean shutdown = false;
	
	JCoRepository m_repository;
	/**
	 * Monitor for the suspend bit and the retry wait; resume and stop call notifyAll on it to cut
	 * short the waits in run.
	 */
	private Object m_semaphore = new Object();
	
	/**
	 * Read lazily by getMaxStartupDelay and cached on write by setProperty.
	 */
	static final String JCO_MAX_STARTUP_DELAY = "jco.server.max_startup_delay";

	/**
	 * Doubles after each startup failure (0, 1, 2, 4, 8 ...) up to getMaxStartupDelay, and goes
	 * back to 0 on a successful accept, on other failures, and in start and resume.
	 */
	private int m_startup_delay = 0;		// current delay before the next listen attempt, in seconds
	/**
	 * -1 means the property has not been read yet; -255 makes getMaxStartupDelay ask the
	 * middleware on every call.
	 */
	private int m_max_startup_delay = -1;	// negative means undefined (-255: use middleware default), otherwise value in seconds
	
	/**
	 * listen takes a server group from this manager once per server and keeps it on conn.
	 */
	static AbstractServerManager serverManager = JCoRuntime.getJCoServerManager();

	// Server Middleware Interface

	protected static synchronized JCoMiddleware.Server getServerInterface() {
		// Any failure while reaching the runtime or the middleware is traced as critical and
		// turned into null, so callers must handle a null interface.
		try {
			JCoMiddleware middleware = JCoRuntimeFactory.getRuntime().getMiddlewareInstance();
			return middleware.getServerInterface();
		}
		catch (Exception ex) {
			Trace.fireTraceCritical("[JCoAPI] JCoServer(): could not get middleware interface"); //$NON-NLS-1$
			return null;
		}
	}
	
	/**
	 * With no repository, getFunction and getFunctionTemplate need setRepository to be called
	 * first.
	 */
	public VMCServer(Properties properties) {
		this(properties, null);
	}
	
	public VMCServer(Properties properties, JCoRepository repository) {
		// A null Properties gives an empty set, so later property lookups never see a null
		// properties object.
		conn = new ServerConnection(null);
		conn.properties = properties != null ? (Properties) properties.clone() : new Properties();
		m_repository = repository;
	}
	
	protected void setThread(ServerThread vmcst)
	{
		// Rejecting other implementations here keeps the later cast in getThread from failing with
		// a ClassCastException.
		if(!(vmcst instanceof Thread))
			throw new IllegalArgumentException("thread argument must be subclass of Thread"); //$NON-NLS-1$
		m_thread = vmcst;
	}
	
	public JCoRepository getRepository()
	{
		return m_repository;
	}
	
	protected void setRepository(JCoRepository repository)
	{
		m_repository = repository;
	}
	
	public final String[][] getPropertyInfo()
	{
		return conn.middlewareServer.getPropertyInfo();
	}
	
	// stores a property; the cached maximum startup delay is updated as well
	protected void setProperty(String key, String value) {
		// Only the startup-delay key touches the cache: "30" caches 30, "-3" or a null value
		// caches -255 so the middleware default applies, and "abc" throws before anything is
		// stored, leaving the old property in place.
		if ( (key != null) && key.equals(JCO_MAX_STARTUP_DELAY) ) {
			if ( value != null ) {
				// update cache
				try {
					m_max_startup_delay = Integer.parseInt(value);
					if ( m_max_startup_delay < 0 ) m_max_startup_delay = -255;
				}
				catch ( Exception ex ) {
					throw new JCoRuntimeException(122, "JCO_ERROR_CONVERSION", "Value of property " + JCO_MAX_STARTUP_DELAY + " not an integer: '" + value + "'");
				}
			}
			else
				m_max_startup_delay = -255;
		}
		
		// Runs after the cache update, so a value that fails conversion never reaches
		// conn.properties.
		conn.properties.setProperty(key, value);
	}
	
	protected void setState(byte state) {
		// Returns early when nothing changes, so listeners only hear real transitions; the old
		// value is read before conn.setState overwrites it.
		if (conn.state == state) return;
		int old_state = conn.state;
		int new_state = state;
		conn.setState(state);
		fireServerStateChangeOccurred(old_state, new_state);
	}
	
	public byte getState() {
		return conn.getState();
	}
	
	public Thread getThread() {
		return (Thread) m_thread;
	}
	
	// ********************************************
	// Attributes
	// ********************************************
    public JCoAttributes getAttributes() throws JCoException
    {
        // Attributes are fetched from the middleware once, while still initial, with the BUSY bit
        // set around the query; these direct bit changes bypass setState, so no listener is told.
        // With a zero handle the initial attributes come back as they are.
        if (conn.attributes.isInitial())
        {
        	conn.state |= STATE_BUSY;
            if (conn.getConnectionHandle() != 0)
            {
            	conn.middlewareServer.getAttributes(conn);
            }
            conn.state &= ~STATE_BUSY;
        }
        conn.last_active_timestamp = System.currentTimeMillis();
        return conn.attributes;
    }
	
	public final boolean getTrace() {
		// Only the exact text "1" means on; "true" or "yes" read as off.
		String value = conn.properties.getProperty("jco.server.trace"); //$NON-NLS-1$
		return (value != null && value.equals("1")); //$NON-NLS-1$
	}
	
	public final void setTrace(boolean trace) {
		conn.properties.setProperty("jco.server.trace", (trace) ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	private final int getMaxStartupDelay()
	{
		// -255 asks the middleware every time. Another negative value means the property was never
		// read: "60" is parsed and cached as 60, while an absent or negative value switches to
		// -255 and asks the middleware. A cached value of zero or more is returned directly.
		if ( m_max_startup_delay == -255 ) {
			// currently, there seems to be no thread safety around updating this value, but as it
			// happens now, it should not cause problems
			return JCoRuntimeFactory.getRuntime().getMiddlewareInstance().getMaxStartupDelay();
		}
		else if ( m_max_startup_delay < 0 ) {
			// check properties
			String value = conn.properties.getProperty(JCO_MAX_STARTUP_DELAY);
			if ( value != null ) {
				// update cache
				try {
					m_max_startup_delay = Integer.parseInt(value);
				}
				catch ( Exception ex ) {
					throw new JCoRuntimeException(122, "JCO_ERROR_CONVERSION", "Value of property " + JCO_MAX_STARTUP_DELAY + " not an integer: '" + value + "'");
				}
			}
			
			if ( m_max_startup_delay < 0 ) {
				// set flag to ask middleware again later
				m_max_startup_delay = -255;
				return JCoRuntimeFactory.getRuntime().getMiddlewareInstance().getMaxStartupDelay();
			}
		}
		return m_max_startup_delay;
	}

	// ********************************************
	// Title: Abstract methods from ServerWorker
	// ********************************************
	void removeConnectionHandle() {
		// do nothing
	}
	
	/**
	 * Session and transaction hooks from ServerWorker do nothing in this class.
	 */
	protected void onSessionClose(String sessionID, boolean send_flush) {
		// do nothing
	}
	
    public boolean isAlive()
    {
    	// listen uses this answer to choose between sending the error with abort and a plain
    	// disconnect.
    	return conn.middlewareServer.isAlive(conn);
    }
	
	/**
	 * Accepts every TID, and the confirm, commit and rollback hooks below keep no record of it.
	 */
	protected boolean onCheckTID(String tid) {
		return true;
	}
	
	protected void onConfirmTID(String tid) {
		// do nothing
	}
	
	protected void onCommit(String tid) {
		// do nothing
	}
	
	protected void onRollback(String tid) {
		// do nothing
	}
	
    // prints the function and the SNC name of the caller and refuses the call; a server that
    // serves SNC callers overrides this with its own check of the ACL key
    protected boolean checkAuthorization(String function_name, int authorization_mode, String authorization_partner, byte[] authorization_key)
    {
    	System.out.println("checkSNCAuthorization:"); //$NON-NLS-1$
        System.out.println("Function:    " + function_name); //$NON-NLS-1$
        System.out.println("SNC Name:    " + authorization_partner); //$NON-NLS-1$
        
        return false;
    }
    
    @Override
    protected boolean checkAuthorization(String function_name, ServerAuthorizationData authData) {
		// Only calls that carry an authorization key go to the four-argument check, which refuses
		// them by default; calls without a key are allowed.
		if (authData.getAuthorizationKey() != null) {
			return checkAuthorization(function_name,
					authData.getAuthorizationMode(),
					authData.getAuthorizationPartner(),
					authData.getAuthorizationKey());
		}
		return true;
	}

	protected JCoFunction getFunction(String functionName) throws JCoException {
		// An unknown name gives null rather than an exception, and each call builds a new
		// AbapFunction, so callers never share parameter lists.
		JCoFunctionTemplate ft = m_repository.getFunctionTemplate(functionName);
		return (ft == null) ? null : new AbapFunction(ft);
	}
	
	protected JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException {
		return m_repository.getFunctionTemplate(functionName);
	}
	
	/**
	 * dispatchRequest calls this for every inbound call; as it stands the function goes back with
	 * its parameters unchanged.
	 */
	protected void handleRequest(JCoFunction function) throws Exception {
		// do nothing
	}
	
	public void start() throws JCoException {
		if(Trace.isOn(8))
			Trace.fireTrace(8, new StringBuilder(120).append("[JCoAPI] JCoServer.start() on [").append(conn.getConnectionHandle()).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		// A thread is only created when none exists and run has not yet begun; a thread supplied
		// through setThread is used as it is.
		if(canRunAgain && (getThread() == null))
			m_thread = new VMCServerThread();
		Thread t = getThread();
		// Resetting the delay lets the first listen start at once; a thread that is already alive
		// is not started again.
		if(t != null && canRunAgain)
		{
			// reset delay
			m_startup_delay = 0;
			// start if not already been
			if(!t.isAlive())
				t.start();
			else if((conn.state & STATE_SUSPENDED) != 0 && Trace.isOn(2))
				// user should use resume()
				Trace.fireTrace(2, "[JCoAPI] Using start() on a suspended Server is deprecated and will no longer work, use resume() instead"); //$NON-NLS-1$
			return;
		}
		// Reached after stop (m_thread is null) or once run has set canRunAgain to false.
		throw new JCoException(129, "JCO_ERROR_SERVER_STARTUP", "A server that has been stopped or shall run within an aribtrary thread cannot be started with start"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void resume() {
		if(Trace.isOn(8))
			Trace.fireTrace(8, new StringBuilder(36).append("[JCoAPI] JCoServer.resume() on [").append(conn.getConnectionHandle()).append(']').toString()); //$NON-NLS-1$
		// The delay is reset even when the server is not suspended; when it is, the bit is cleared
		// and the waiting loop in run is woken.
		synchronized(m_semaphore) {
			m_startup_delay = 0;
			if((conn.state & STATE_SUSPENDED) != 0)
			{
				// reset flag and notify thread
				conn.state = (byte)(conn.state & ~STATE_SUSPENDED);
				m_semaphore.notifyAll();
			}
		}
	}

	public void stop() {
		if(Trace.isOn(8))
			Trace.fireTrace(8, new StringBuilder(120).append("[JCoAPI] JCoServer.stop() on [").append(conn.getConnectionHandle()).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		synchronized(m_semaphore) {
			// Clearing the thread and setting shutdown under the monitor, then calling notifyAll,
			// ends both the retry wait and the suspend wait in run. A listen already in progress
			// is not interrupted; the loop stops after it returns.
			m_thread = null;
			shutdown = true;
			// reset listening flag
			conn.state = (byte)(conn.state & ~STATE_LISTENING);
			m_semaphore.notifyAll();
		}
	}

	public void suspend() {
		if(Trace.isOn(8))
			Trace.fireTrace(8, new StringBuilder(120).append("[JCoAPI] JCoServer.suspend() on [").append(conn.getConnectionHandle()).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		synchronized(m_semaphore) {
			// Only flips bits: the thread notices after the current listen returns, and then
			// blocks in run until resume or stop.
			conn.state = (byte)((conn.state & ~STATE_LISTENING) | STATE_SUSPENDED);
		}
	}

	public void run() {
		try {
			// Set before canRunAgain is cleared, so listeners see STARTED as the first transition.
			setState(STATE_STARTED);
			canRunAgain = false; // thread can be run exactly once after creation
			while (!shutdown) {
				if (m_startup_delay > 0) {
					// wait on m_semaphore for delay or later a wakeup, then wake
					synchronized(m_semaphore) {
						// A delay of 4 waits 4000 ms unless resume or stop wakes it early; an
						// interrupt is ignored, and shutdown is checked afterwards so no listen
						// begins after stop.
						try { m_semaphore.wait(m_startup_delay * 1000);
						}
						catch (InterruptedException ex) {
							// fall through
						}
					}
					// Returning still runs the finally block, which reports STOPPED.
					if(shutdown) return;
				}
				
				listen();
			
				synchronized(m_semaphore) {
					// suspend fires no event itself, so listeners get a transition from the state
					// without the SUSPENDED bit to the current one. The while loop guards against
					// spurious wakeups and ends on stop, and the second event reports the move out
					// of suspension.
					if((conn.state & STATE_SUSPENDED) != 0)
					{
						fireServerStateChangeOccurred(conn.state & ~STATE_SUSPENDED, conn.state);
						while((conn.state & STATE_SUSPENDED) != 0 && shutdown == false)
							try { m_semaphore.wait();} catch(InterruptedException ignore) {}
						fireServerStateChangeOccurred(conn.state | STATE_SUSPENDED, conn.state);
					}
				}
			}
		}
		catch (Exception ex) {
			// Any exception ends the loop for good; the finally block then reports STOPPED, and
			// the thread cannot be started again.
			fireServerExceptionOccurred(ex);
		}
		catch (Error e) {
			fireServerErrorOccurred(e);
		}
		finally { setState(STATE_STOPPED); }
	}
	
	/**
	 * One connection cycle: accept, serve calls while the connection is valid, then on failure
	 * work out the back-off and either abort or disconnect.
	 */
	protected void listen() throws JCoException {
		
		String lastErrorMsg = null; 

		setState(STATE_STARTED);
		conn.last_active_timestamp = System.currentTimeMillis();
		
		// Looked up on the first cycle only and reused on later ones.
		if (conn.serverGroup == null)
			conn.serverGroup = serverManager.getServer(conn.properties, true);

		try {
			try {

				// Once accept succeeds, the back-off is reset, so the next startup failure starts
				// again at one second.
				conn.middlewareServer.accept(conn);
				
				// successfully connected; re-set delay
				m_startup_delay = 0;

				while (conn.isValid()) {
					// Handles inbound calls, calling back into this worker, until the connection
					// is no longer valid.
					conn.middlewareServer.listen(this);
				}
			}
			catch (JCoException original_ex) {
				JCoException ex = original_ex;
			
				// Group 129 marks a failed startup: the delay doubles from 1 and is capped, so
				// with a maximum of 60, 32 becomes 60 instead of 64, and with a maximum of 0 the
				// retry is immediate.
				if (ex.getGroup() == 129) {
					// special treatment for middleware error informing that startup failed
				
					m_startup_delay = (m_startup_delay == 0) ? 1 : m_startup_delay * 2;
					int maxStartupDelay = getMaxStartupDelay();
					if ( m_startup_delay > maxStartupDelay ) m_startup_delay = maxStartupDelay;
				
					// The wrapped exception keeps the group, key and original cause and adds a
					// timestamped first line.
					ex = new JCoException(ex.getGroup(), ex.getKey(), "Server startup failed at " + new Date() + "." + JCoRuntime.CRLF + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
				}
				else {
					// re-set delay
					m_startup_delay = 0;
				}
			
				fireServerExceptionOccurred(ex);
				// Kept so the finally block can send it to the partner through abort.
				lastErrorMsg = new StringBuilder(200).append(ex.getKey()).append(": ").append(ex.getMessage()).toString(); //$NON-NLS-1$
			}
			catch (Exception ex) {
				// re-set delay
				m_startup_delay = 0;

				fireServerExceptionOccurred(ex);
				lastErrorMsg = ex.toString();
			}
			catch (Error err) {
				// re-set delay
				m_startup_delay = 0;
				
				fireServerErrorOccurred(err);
				lastErrorMsg = err.toString();
				// Rethrown after reporting so that the loop in run ends and the thread stops.
				throw err;
			}
		}
		finally {
			// The LISTENING bit is cleared through setState, so listeners are told. On a failure
			// with a live connection the error text goes out with abort, and a failure of abort is
			// only traced; in every other case, including a normal end, the connection is
			// disconnected.
			setState((byte) (conn.state & ~STATE_LISTENING));
			if (lastErrorMsg != null && isAlive())
				try {
					conn.abort(lastErrorMsg);
				}
				catch (Throwable t) {
					if(Trace.isOn(2))
						Trace.fireTrace(2, new StringBuilder(200)
							.append("[JCoAPI] Error during sending the error message \"") //$NON-NLS-1$
							.append(lastErrorMsg).append("\" to backend: ") //$NON-NLS-1$
							.append(t.toString()).toString());				
				}
			else conn.disconnect();
		}
	}
	
	protected void dispatchRequest(JCoFunction function) throws AbapException {
		// A null function is an internal error, since no inbound call can arrive without one.
		if(function == null) throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL", "function is null"); //$NON-NLS-1$ //$NON-NLS-2$
		if(Trace.isOn(8, true))
			Trace.fireTrace(8, new StringBuilder(65).append("[JCoAPI] dispatchRequest(").append(function.getName()).append(")    enter").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			if(Trace.isOn(8))
			{
				StringBuilder buf = new StringBuilder(1024);
				buf.append("[JCoAPI] dispatchRequest() before handleRequest(").append(function.getName()).append(") on handle [").append(conn.getConnectionHandle()).append("]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if(Trace.isOn(32))
					Trace.dumpFunction(buf, Trace.isOn(64), true, false, function);
				Trace.fireTrace(8, buf.toString());
			}
			// Traces at level 8 bracket the call, and a function dump is added at level 32.
			handleRequest(function);
			if(Trace.isOn(8))
			{
				StringBuilder buf = new StringBuilder(1024);
				buf.append("[JCoAPI] dispatchRequest() after handleRequest(").append(function.getName()).append(") on handle [").append(conn.getConnectionHandle()).append("]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if(Trace.isOn(32))
					Trace.dumpFunction(buf, false, false, true, function);
				Trace.fireTrace(8, buf.toString());
				Trace.fireTrace(8, new StringBuilder(65).append("[JCoAPI] dispatchRequest(").append(function.getName()).append(")    leave").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		catch (Throwable t)
		{
			if(Trace.isOn(10))
			{
				java.io.StringWriter sw = new java.io.StringWriter();
				java.io.PrintWriter pw = new java.io.PrintWriter(sw);
				t.printStackTrace(pw);
				pw.close();
				Trace.fireTrace(10, new StringBuilder(200).append("[JCoAPI] Exception in dispatchRequest(").append(function.getName()).append("): ").append(sw.getBuffer().toString()).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			// Errors, runtime exceptions and AbapException pass through unchanged, after the stack
			// trace is logged at level 10; any other checked exception is wrapped as system
			// failure 104 with the original as cause.
			if (t instanceof Error)
 				throw (Error) t;
 			else if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			else if (t instanceof AbapException)
				throw (AbapException) t;
			else
				throw new JCoRuntimeException(104, "JCO_ERROR_SYSTEM_FAILURE", t.toString(), t); //$NON-NLS-1$
		}
	}
	
	protected JCoResponse execute(JCoRequest request) throws JCoException {
		// Only DefaultRequest is supported; another type triggers the ClassCastException that is
		// reported as an illegal argument below.
		if(request == null)
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "request is null"); //$NON-NLS-1$ //$NON-NLS-2$
		try
		{
			execute(((DefaultRequest)request).function);
			// The response is read from the same request after its function has run, so it
			// reflects the exported values.
			return ((DefaultRequest)request).getResponse();
		}
		catch(ClassCastException ex)
		{
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Unexpected type detected " + request.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	protected void execute(JCoFunction function) throws JCoException {
		if(function == null)
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "function is null"); //$NON-NLS-1$ //$NON-NLS-2$
		String name = function.getName();
		// The casts assume DefaultParameterList; a list is null when the function has no
		// parameters of that kind.
		DefaultParameterList input = (DefaultParameterList) function.getImportParameterList();
		DefaultParameterList changing = (DefaultParameterList) function.getChangingParameterList();
		DefaultParameterList output = (DefaultParameterList) function.getExportParameterList();
		DefaultParameterList inputTables = (DefaultParameterList) function.getTableParameterList();
		DefaultParameterList outputTables = (DefaultParameterList) function.getTableParameterList();
		
		// Before the call, import and changing fields get bit 8 when they are inactive or not
		// initialized, while table and export fields get it only when inactive.
		if (input != null) {
			input.checkIfInitialized();
			for (int i = 0; i < input.getMetaData().getFieldCount(); i++)
				if(!input.isActive(i) || !input.isInitialized(i))
					input.flags[i] |= 8;
		}
		if (inputTables != null) {
			for (int i = 0; i < inputTables.getMetaData().getFieldCount(); i++)
				if(!inputTables.isActive(i))
					inputTables.flags[i] |= 8;
		}
		if (changing != null) {
			changing.checkIfInitialized();
			for(int i = 0; i < changing.getMetaData().getFieldCount(); i++)
				if(!changing.isActive(i) || !changing.isInitialized(i))
					changing.flags[i] |= 8;
		}
		if (output != null) {
			for (int i = 0; i < output.getMetaData().getFieldCount(); i++)
				if(!output.isActive(i))
					output.flags[i] |= 8;
		}
		if (outputTables != null) {
			for (int i = 0; i < outputTables.getMetaData().getFieldCount(); i++)
				if(!outputTables.isActive(i))
					outputTables.flags[i] |= 8;
		}

		try {

            // call the middleware service
    		if(Trace.isOn(40))
			{
				StringBuilder buf = new StringBuilder(120)
					.append("[JCoAPI] VMCServer.execute(").append(name).append(") on handle [") //$NON-NLS-1$ //$NON-NLS-2$
					.append(conn.getConnectionHandle()).append("]"); //$NON-NLS-1$
				if(Trace.isOn(32))
					Trace.dumpFunction(buf, true, true, false, name, input, changing, output, inputTables, outputTables, function.getFunctionTemplate().supportsASXML());
				Trace.fireTrace(40, buf.toString());
			}
			// Runs the call with the function template's ASXML support and AbapClassException mode
			// OFF.
			conn.middlewareServer.execute(this, name, input, inputTables, changing, output, function.getFunctionTemplate().supportsASXML(), AbapClassException.Mode.OFF);
    		if(Trace.isOn(40))
			{
				StringBuilder buf = new StringBuilder(200)
					.append("[JCoAPI] VMCServer.execute(").append(name); //$NON-NLS-1$
				buf.append(") on handle [").append(conn.getConnectionHandle()).append("] returns "); //$NON-NLS-1$ //$NON-NLS-2$
				if(Trace.isOn(32))
					Trace.dumpFunction(buf, false, false, true, name, input, changing, output, inputTables, outputTables, function.getFunctionTemplate().supportsASXML());
				Trace.fireTrace(40, buf.toString());
			}
		}
        catch (AbapException ex)
        {
        	// ABAP exceptions are traced at level 4 and rethrown unchanged.
        	if(Trace.isOn(4))
				Trace.fireTrace(4, new StringBuilder(140)
					.append("[JCoAPI] VMCServer.execute(").append(name).append(") threw an ABAP exception: ").append(ex.toString()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
			throw ex;
        }
        catch (JCoException ex)
        {
			// Level 8 logs the exception object itself, and level 2 alone logs only its text;
			// either way it is rethrown.
			if(Trace.isOn(8))
				Trace.fireTrace(2, new StringBuilder(90).append("[JCoAPI] VMCServer.execute(").append(name).append(") threw a non-ABAP exception:").toString(), ex); //$NON-NLS-1$ //$NON-NLS-2$
			else if(Trace.isOn(2))
				Trace.fireTrace(2, new StringBuilder(140).append("[JCoAPI] VMCServer.execute(").append(name).append(") threw a non-ABAP exception: ").append(ex.toString()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		    throw ex;
        }
        catch (Exception ex)
        {
			if(Trace.isOn(8))
				Trace.fireTrace(2, new StringBuilder(90).append("[JCoAPI] VMCServer.execute(").append(name).append(") threw an exception:").toString(), ex); //$NON-NLS-1$ //$NON-NLS-2$
			else if(Trace.isOn(2))
				Trace.fireTrace(2, new StringBuilder(140).append("[JCoAPI] VMCServer.execute(").append(name).append(") threw an exception: ").append(ex.toString()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		    // Any other exception becomes internal error 108, with the original kept as cause.
		    throw new JCoException(108, "JCO_ERROR_INTERNAL", ex.toString(), ex); //$NON-NLS-1$
        }
        finally {
			// Bit 8 is cleared on every field, whatever the outcome and including fields that were
			// not marked, so the function can be reused without stale flags.
			if (input != null) {
				for (int i = 0; i < input.getMetaData().getFieldCount(); i++) 
					input.flags[i] &= ~8;
			}
			if (inputTables != null) {
				for (int i = 0; i < inputTables.getMetaData().getFieldCount(); i++)
					inputTables.flags[i] &= ~8;
			}
			if (changing != null) {
				for(int i = 0; i < changing.getMetaData().getFieldCount(); i++)
					changing.flags[i] &= ~8;
			}
			if (output != null) {
				for (int i = 0; i < output.getMetaData().getFieldCount(); i++)
					output.flags[i] &= ~8;
			}
			if (outputTables != null) {
				for(int i = 0; i < outputTables.getMetaData().getFieldCount(); i++)
					outputTables.flags[i] &= ~8;
			}
		}
    }

	// ********************************************
	// The JCoServer-specific wrapper methods
	// ********************************************
	void callFinishedInternal(String sessionID) {
		// do nothing
	}
	
	/**
	 * No session is tracked, so the call-start hook gives no session ID.
	 */
	String callStartedInternal() {
		return null;
	}

	/**
	 * The gateway, program and router getters return empty strings rather than null, while
	 * getRepositoryDestination returns null.
	 */
	public String getGatewayHost() {
		return ""; //$NON-NLS-1$
	}

	public String getGatewayService() {
		return ""; //$NON-NLS-1$
	}

	public String getProgramID() {
		return ""; //$NON-NLS-1$
	}
	
	public String getProperty(String key) {
		return conn.properties.getProperty(key);
	}
	
	public String getRepositoryDestination() {
		return null;
	}

	public String getSAPRouterString() {
		return ""; //$NON-NLS-1$
	}

	public boolean getSncMode() {
		return JCoRuntime.toBoolean(conn.properties.getProperty("jco.server.snc_mode")); //$NON-NLS-1$
	}

	public String getMySncName() {
		return conn.properties.getProperty("jco.server.snc_myname"); //$NON-NLS-1$
	}

	public String getSncLibrary() {
		return conn.properties.getProperty("jco.server.snc_lib"); //$NON-NLS-1$
	}
	
	public int getSncQOP() {
		// Gives 0 when the property is absent or not an integer, so "abc" yields 0 and "8" yields
		// 8.
		int qop = 0;
		try
		{
			String sncQOP = conn.properties.getProperty("jco.server.snc_qop"); //$NON-NLS-1$
			if (sncQOP != null)
				qop = Integer.parseInt(sncQOP);
		}
		catch(NumberFormatException nfe){}
		return qop;
	}
	
	/**
	 * Always 0.
	 */
	public int getConnectionCount() {
		return 0;
	}
	
	// ***************************************
	// Exception Listener Implementation
	// ***************************************
	public static void addServerExceptionListener(ExceptionListener listener) {
		// Static, so one registration hears exceptions from every VMCServer.
		synchronized (serverExceptionListeners) {
			serverExceptionListeners.add(listener);
		}
	}

	public static void removeServerExceptionListener(ExceptionListener listener) {
		synchronized (serverExceptionListeners) {
			serverExceptionListeners.remove(listener);
		}
	}
	
	protected void fireServerExceptionOccurred(Exception exception) {
		// The size check outside the lock is only a quick exit. The list is cloned under the lock
		// and the listeners are called outside it, so changes made during a callback apply from
		// the next event, and an exception thrown by a listener skips the rest.
		if (serverExceptionListeners.size() > 0) {
			ObjectList<ExceptionListener> list;
			synchronized(serverExceptionListeners)
			{
				list = serverExceptionListeners.clone();
			}
			for (int i = 0; i < list.size(); i++) {
				ExceptionListener listener = list.get(i);
				listener.serverExceptionOccurred(this, exception);
			}
		}
	}
	
	// ****************************************
	// Error Listener Implementation
	// ****************************************
	public static void addServerErrorListener(ErrorListener listener) {
		synchronized (serverErrorListeners) {
			serverErrorListeners.add(listener);
		}
	}

	public static void removeServerErrorListener(ErrorListener listener) {
		synchronized (serverErrorListeners) {
			serverErrorListeners.remove(listener);
		}
	}
	
	protected void fireServerErrorOccurred(Error error) {
		// Same snapshot-then-notify pattern as for exceptions.
		if (serverErrorListeners.size() > 0) {
			ObjectList<ErrorListener> list;
			synchronized(serverErrorListeners)
			{
				list = serverErrorListeners.clone();
			}
			for (int i = 0; i < list.size(); i++) {
				ErrorListener listener = list.get(i);
				listener.serverErrorOccurred(this, error);
			}
		}
	}
	
	// ****************************************
	// State Changed Listener Implementation
	// ****************************************
	public static void addServerStateChangedListener(StateChangedListener listener) {
		synchronized (serverStateChangedListeners) {
			serverStateChangedListeners.add(listener);
		}
	}

	public static void removeServerStateChangedListener(StateChangedListener listener) {
		synchronized (serverStateChangedListeners) {
			serverStateChangedListeners.remove(listener);
		}
	}
	
	protected void fireServerStateChangeOccurred(int old_state, int new_state) {
		// Same snapshot-then-notify pattern; run and listen call this on the server thread, and
		// the public control methods call it on the caller's thread.
		if (serverStateChangedListeners.size() > 0) {
			ObjectList<StateChangedListener> list;
			synchronized(serverStateChangedListeners)
			{
				list = serverStateChangedListeners.clone();
			}
			for (int i = 0; i < list.size(); i++) {
				StateChangedListener listener = list.get(i);
				listener.serverStateChangeOccurred(this, old_state, new_state);
			}
		}
	}
	
	// *******************************************
	// internal class
	// *******************************************
	
	private static int threadId = 0;
	/**
	 * A synchronized static counter gives numbers that are unique across all servers, so the first
	 * thread is named "JCoServerThread-1".
	 */
	static synchronized int createThreadId()
	{
		return ++threadId;
	}
	
	/**
	 * Runs the enclosing server as its Runnable, so starting this thread runs VMCServer.run.
	 */
	public class VMCServerThread extends Thread implements ServerThread
	{
		protected VMCServerThread()
		{
			super(VMCServer.this, "JCoServerThread-" + createThreadId()); //$NON-NLS-1$
		}
		
		public VMCServer getServer()
		{
			return VMCServer.this; 
		}
	}
}
