/*
 * Runs an RFC connection over a native CPIC conversation. Writes go through ThCMSEND. Reads and
 * waits go through comread and ab_comwait, which receive into the shared driver_buffer and status
 * array driver_ztt and then copy the payload into the caller's buffer. The flags deallocated,
 * broken, all_received and cpic_waiting decide whether a call still reaches native code. Once
 * deallocated or broken is set, read and write fail fast and close, rflush and wflush do nothing.
 * Each native wrapper is bracketed by trace begin and end records when act_cntl.trace is on, and
 * internalAccept applies connection parameters sent by the peer to act_cntl.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPut;
import com.sap.conn.rfc.engine.RfcSys;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.i18n.cp.ConvertXToC;

/*
 * Cpic Driver base Class
*/
public abstract class ThCpicDriver extends RfcDriver {

	/**
	 * Length of the conversation ID; conv_id is allocated with it, and info and restoreState copy
	 * exactly this many bytes.
	 */
	public static final int SAP_CONV_ID_LN = 8;

	protected static final String REG_SOCK_COMM = "R";
	protected static final String EXT_SOCK_COMM = "E";
	protected static final String INT_SOCK_COMM = "I";

	/**
	 * Return codes compared with driver_ztt[czttaacpicrc] and driver_ztt[czttareturn];
	 * CM_DEALLOCATED_NORMAL sends the partner close to deallocated_normal, and comread retries the
	 * receive once on CM_SAP_TIMEOUT_RETRY.
	 */
	protected static final int 		CM_OK = 0;
	protected static final int 		CM_NO_DATA_RECEIVED = 0;
	protected static final int 		CM_SEND_RECEIVED = 1;
	protected static final int 		CM_DEALLOCATED_NORMAL = 18;
	protected static final int 		CM_SAP_TIMEOUT_RETRY = 10001;

	/**
	 * ab_comwait passes this as the timeout argument of ThSAPCMRCV, whereas comread passes its
	 * caller's timeout.
	 */
	protected static final int SAP_CMBLOCK = -1;
	/**
	 * SYNC_CPIC and COMMIT_CPIC are the send and receive type arguments; COM3_SYNC and COM3_ASYNC
	 * only decide whether comproto sets bit 0x100.
	 */
	protected static final int              SYNC_CPIC = 0;
	protected static final int              COM3_SYNC = 0;
	protected static final int              COM3_ASYNC = 1;
	protected static final int              COMMIT_CPIC = 2;
	protected static final int              SYNC_CPIC_NO_COMMIT = 4;

	/**
	 * Default for rfc_wait_time; wait tries a timed comread only while that value is nonzero.
	 */
	protected static final int RFC_WAIT_TIME = 500;

	/**
	 * Static, so a change applies to every driver instance.
	 */
	protected static int rfc_wait_time = RFC_WAIT_TIME;
	/**
	 * A value of 0 means unset, and update_rfcproto replaces it with 100 on its first call; only
	 * the value 1 makes update_rfcproto clear the compression bit.
	 */
	protected static int no_compress_rfc = 0;

	// protocol  dummy message at the beginning of data
	protected static final byte[] appcfree = { -58, -39, -59, -59 };
	/**
	 * 12 bytes, the header length that isRegularRfcData skips after it matches the four appcfree
	 * bytes; comread skips the same 3*4 bytes when skip_com_head is set.
	 */
	protected static final int APCDUMMY_LN = 3*4;


	/**
	 * Size of the close-message buffer in deallocated_normal; isRegularRfcData copies at most one
	 * byte less, 511.
	 */
	protected static final int ABRFC_EXTERN_MSG_LN = 512;

	// for SNC
    String snc_name = null;
    int snc_qop = 0;

    /**
     * Appends aComHead at act_cntl.m_buffer_ptr only if it fits whole. Example: with 20 bytes
     * free, a 12-byte head moves the pointer by 12, leaves 8 free and returns 0. A head that does
     * not fit leaves the buffer untouched and returns 1.
     */
    protected int ab_drvfill (byte[] aComHead) {
        System_Out_Print("ThCpicDriver::ab_drvfill");
        int bufsize = aComHead.length;
        if(act_cntl.m_bytes_free >= bufsize) {
             // fit it into the buffer
            System.arraycopy(aComHead, 0, act_cntl.m_buffer, act_cntl.m_buffer_ptr, bufsize);
            act_cntl.m_buffer_ptr += bufsize;
            act_cntl.m_bytes_free -= bufsize;
            return 0;
        }
        return 1;
    }

	/**
	 * Copies of driver_ztt from the last receive; cm_data_received and cm_status_received hold the
	 * native value plus one.
	 */
	protected int cm_retcode;
	protected int cm_data_received;
	protected int cm_status_received;

	/**
	 * rflush passes this to get_cpic_error as the code to look up.
	 */
	protected int saprc;

	/**
	 * comproto ORs this into the protocol in mode 3; restoreState sets it from a saved state.
	 */
	protected int minproto;

	protected byte[] conv_id;

	/**
	 * all_received makes rflush return at once; accepted stops close from calling comclose.
	 * cpic_waiting, when left true by ab_comwait, makes the next comread use the data already in
	 * driver_buffer instead of receiving again. skip_com_head is consumed by the next comread.
	 */
	protected boolean all_received;
	protected boolean accepted;
	protected boolean deallocated;
	protected boolean broken;
	protected boolean to_flush;
	protected boolean cpic_waiting;
	protected boolean skip_com_head;
	protected boolean skip_logon;

	// status values filled by the native receive calls, indexed by the czt* constants below
	protected int [] driver_ztt = new int [6];

    // for reading
	protected byte[] driver_buffer = null;
    /**
     * 28000 bytes: the size of driver_buffer and the packet size reported by getPacketSize.
     */
    static final int BUFFER_SIZE = 28 * 1000;

	// driver_ztt indices 
	protected static final int czttareturn = 0;
	protected static final int czttaacpicrc = 1;
	protected static final int czttaastatrcv = 2;
	protected static final int czttaadatrcv = 3;
	protected static final int czttaasaprc = 4;
	protected static final int czttaacil = 5;

	static {
        // Binds this class's native methods when the class loads, before any native* method can
        // run.
        JCoRuntime.registerNatives(ThCpicDriver.class);
    }

	private static ConvertXToC converterBytesToChar0100;
	static {
		// Used only by deallocated_normal to turn the partner's close message bytes into
		// characters.
		converterBytesToChar0100 = I18NConverters.getConvertXToC("0100");
	}


	protected static final boolean show_system_out = false;

	static void System_Out_Print(String text) {
	}

	/**
	 * Adds "pmid=pminfo" on a new line after the current message, so repeated calls build up a
	 * list; for example, message "X" followed by get_pm_info("DEST","A") gives "X", a line break,
	 * then "DEST=A".
	 */
	protected void get_pm_info(String pmid, String pminfo) {
		System_Out_Print("ThCpicDriver::get_pm_info");
		StringBuilder text = new StringBuilder(128);
		text.append(getMessage()).append(JCoRuntime.CRLF);
		text.append(pmid).append('=').append(pminfo);
		setMessage(text.toString());
	}

	protected void get_lb_info(String dest, String mshost, int sysid, String group) {
		// Appends DEST, MSHOST, R3NAME and GROUP lines in that order, with sysid written in
		// decimal.
		System_Out_Print("ThCpicDriver::get_lb_info");
		get_pm_info("DEST", dest);
		get_pm_info("MSHOST", mshost);
		get_pm_info("R3NAME", Integer.toString(sysid));
		get_pm_info("GROUP", group);
	}


	public ThCpicDriver(RfcIoOpenCntl aRfcIoOpenCntl) {
		// Both buffers are reused for the driver's whole life: every native receive fills
		// driver_buffer, and the native calls identify the conversation by conv_id.
		super(aRfcIoOpenCntl);
		// allocate Buffer
		driver_buffer = new byte [BUFFER_SIZE];
		conv_id = new byte [SAP_CONV_ID_LN];
	}

	public static String getJTSVersion() {
		// The native call fills major and minor in place; for example, 3 and 1 give "3.1".
		int[] versions = new int[2]; // major and minor version
		nativeThCpicGetVersion(versions);
		return versions[0] + "." + versions[1];
	}


	protected int ab_comwait(byte[] buffer, int bufsize, int[] pReadBytes) {
		// Receives into driver_buffer and records the status fields, but copies nothing into
		// buffer and leaves pReadBytes alone. The data is consumed by the next comread. Returns 1
		// without a native call once the conversation is closed. The server flag is true when
		// act_cntl.rfc_role is 'S'.
		System_Out_Print("ThCpicDriver::ab_comwait");
		if (deallocated || broken) {
			return 1;
		}
		// Left true on return, so comread takes its "Data already there" branch and reads this
		// receive instead of issuing another.
		cpic_waiting = true;

		// Try to get more data
		int rc = ThSAPCMRCV (bufsize, SAP_CMBLOCK, 
				 		COMMIT_CPIC, false,
						(act_cntl.rfc_role == 'S'), false, driver_ztt,driver_buffer);
		cm_retcode       = driver_ztt[czttaacpicrc];
		all_received     = (driver_ztt[czttaastatrcv] == 1);
		cm_data_received = driver_ztt[czttaadatrcv] + 1;
		cm_status_received = driver_ztt[czttaastatrcv] + 1;
		saprc = driver_ztt[czttaasaprc];
		return rc;
	}



	/**
	 * Example: proto 7 with no_compress_rfc 1 gives 7 & ~2 = 5. With no_compress_rfc 0, the field
	 * becomes 100 and 7 comes back unchanged.
	 */
	protected static int update_rfcproto(int proto) {		
		System_Out_Print("ThCpicDriver::update_rfcproto");
		if (no_compress_rfc == 0) {
			    no_compress_rfc=100; /* no setting == everything is ok*/
		}
		if ( no_compress_rfc== 1 ) {
			// clear the compression bit
			proto = proto & ~2;
		}
		return (proto);
	}

	/***************************************************************************/

	protected int comproto (int set_get, int proto, int async)
	{
		// Mode 0 sets bit 0x100 only for COM3_ASYNC and then filters compression. Mode 3 merges
		// minproto first. Other modes return proto unchanged. Example: mode 0, proto 3, COM3_ASYNC
		// gives 0x103, and 0x101 if no_compress_rfc is 1.
		System_Out_Print("ThCpicDriver::comproto");
		switch (set_get) {
			case 0:
				if ( async == COM3_ASYNC)
					proto |= 0x100;

				proto = update_rfcproto (proto);
				break;

			case 3:
				proto |= minproto;
				proto = update_rfcproto (proto);
				break;

			default:
				break;
		}
		return proto;
	}


    String getErrorInfo(String message, RfcOptions options) {
    	// Builds three lines: the message, the connection parameters from options.toString(true),
    	// and the native error detail. If nativeErrPr is not linked, the UnsatisfiedLinkError is
    	// swallowed. A null or empty detail is replaced by the fallback text.
    	String kernelDetail = null;
		try {
			kernelDetail = nativeErrPr();
		} catch (UnsatisfiedLinkError e) {
			// native error details not available
		}
		StringBuilder buffer = new StringBuilder(512);
		buffer.append(message).append(JCoRuntime.CRLF);
		buffer.append("\tconnection parameters: ").append(options.toString(true)).append(JCoRuntime.CRLF);
		buffer.append(((kernelDetail != null) && (kernelDetail.length() != 0)) ? kernelDetail : "No specific error info available");
		return buffer.toString();
    }
    
	/* ------------------------------ accept ------------------------------ */
	public int accept (RfcAcceptInfo args) {
		// Returns 1 without touching the conversation; the native accept path in this class is
		// internalAccept.
		return 1;
	}

	/* ------------------------------ write ------------------------------ */

	public int write(byte [] buffer, int buffersize, boolean last) {
		// Returns 5 when already closed, and 1 when the native send fails, after marking the
		// conversation deallocated and loading the gateway text for the code. A zero-length buffer
		// still reaches ThCMSEND but does not set to_flush.
		System_Out_Print("ThCpicDriver::write buffersize=" + buffersize);
		if (deallocated || broken) {
			setMessage("CPIC-CALL: 'ThCMSEND'; connection closed");
			return 5;
		}
		if (buffersize > 0) {
			to_flush = true;
		}
		int rc = ThCMSEND (SYNC_CPIC, buffer, buffersize);
		if (rc != CM_OK) {
			deallocated = true;
			get_cpic_error("ThCMSEND", rc);
			return 1;
		}
		return 0;
	}



	/* ------------------------------ read ------------------------------ */

	public int read(byte[] buffer, int bufsize, int[] pReadBytes) {
		System_Out_Print("ThCpicDriver::read");
		int rc = 0;
		// Timeout -1 and jumptoabap false; comread's codes pass through unchanged, with 29 meaning
		// the partner closed without sending data.
		rc = comread(buffer, bufsize, pReadBytes, -1, false);
		if(rc==29){
			setMessage("connection closed (no data)");
		}
		return rc;
	}

	/* ------------------------------ rflush ------------------------------ */

	public int rflush() {
		// Drains the remaining receive status with ThSCMRCV until the status-received value is 1.
		// Returns 0 at once when closed or already fully received. Returns 5 on a receive error
		// and 10 when the partner deallocated normally.
		System_Out_Print("ThCpicDriver::rflush");
		if (deallocated || broken || all_received) {
			return 0;
		}
		do {
			if(act_cntl.trace) {
				writeTrace("ThSCMRCV (Flush)");
			}
			// Only status is received here; no data lands in driver_buffer.
			ThSCMRCV(driver_ztt);
			cm_retcode         = driver_ztt[czttareturn];
			cm_data_received   = driver_ztt[czttaadatrcv] + 1;
			cm_status_received = driver_ztt[czttaastatrcv] + 1;
			saprc = driver_ztt[czttaasaprc];
			if (cm_retcode != CM_OK &&
				cm_retcode != CM_DEALLOCATED_NORMAL) {
				deallocated = true;
				// The gateway text is looked up with saprc from the status array, not with
				// cm_retcode.
				get_cpic_error("ThSCMRCV (Flush)", saprc);
				writeError("ThSCMRCV");
				return 5; 
			}
			else  if (cm_retcode == CM_DEALLOCATED_NORMAL 
					&& deallocated_normal (null,null,0,0) != 0) {
				// connection closed
				setMessage("connection closed");
				writeError("ThSCMRCV");
				return 10;
			}
		} while (driver_ztt[czttaastatrcv] != 1); /*until everything received*/

		// Set only after the loop sees the status-received value 1, so a later rflush returns
		// without a native call.
		all_received = true;
		return 0;
	}


	public int wflush() {
		System_Out_Print("ThCpicDriver::wflush");
		if (deallocated || broken) {
			return 0;
		}
		// Only clears the flag; sends already went out through ThCMSEND, and no native call
		// happens here.
		to_flush = false;
		return 0;
	}

	public void close() {
		// deallocated is read before being set, so comclose runs at most once. It is skipped for
		// accepted conversations and after abort or an error.
		System_Out_Print("ThCpicDriver::close");
		boolean deal = deallocated;
		deallocated = true;
		if (!accepted  && !deal){
			comclose(conv_id);
		}
	}


	public boolean isPartnerReachable() {
		// Returns true without probing the conversation.
		return true;
	}

	public int wait(byte [] buffer, int bufsize, int [] pReadBytes) {
		System_Out_Print("ThCpicDriver::wait");

		// A timed comread with jumptoabap true comes first. Arrived bytes return 0, and 29 is
		// returned with a message. A timeout (-1), zero bytes or an error code falls through to
		// ab_comwait, which returns 1 at once if comread had already marked the conversation
		// closed or broken.
		int rc = 0;

		if (rfc_wait_time != 0) {
			rc = comread(buffer, bufsize, pReadBytes,rfc_wait_time,true);
			if (rc == 0 && pReadBytes[0] > 0) {
				if(act_cntl.trace) {
					writeTrace(new StringBuilder(30)
						.append("com3wait read ").append(pReadBytes[0]).append(" bytes").toString());
				}
				return 0; // bytes available to read (normal server case)
			}
			if (rc == 10) {
				if(act_cntl.trace) {
					writeTrace("com3wait : deallocated");
				}
				return rc;
			}
			if(rc==29){
				setMessage("connection closed (no data)");
				//read will cope with this as required
				return rc;
			}
			// drop through on timeout or other problem
		}

		// Receive asynchronously
		rc = ab_comwait (buffer, bufsize, pReadBytes);
		if(rc==29){
			setMessage("connection closed (no data)");
			//read will cope with this as required
		}
		return rc;
	}

	//cpic-spec: CPICCALL: Deallocate Protocol: deallocate
	public void abort() {
		// Unlike close, this checks neither accepted nor an earlier close; comabort always runs.
		System_Out_Print("ThCpicDriver::abort");
		deallocated = true;
		comabort(conv_id);
	}

	public RfcDriverState getRfcDriverState() {
		// Snapshot that restoreState accepts to revive this conversation in a driver.
		return new ThCpicDriverState(this);
	}

	public int getPacketSize() {
		return BUFFER_SIZE;
	}

	public int listen(byte[] buffer, int bufsize, int[] pReadBytes, int timeout) {
		System_Out_Print("ThCpicDriver::listen");
		// timeout is not passed on; the wait length comes from rfc_wait_time.
		return wait(buffer, bufsize, pReadBytes);
	}

	public void info(byte [] info) {
		System_Out_Print("ThCpicDriver::info");
		// info must hold at least 8 bytes, or System.arraycopy throws.
		System.arraycopy(conv_id, 0, info, 0, SAP_CONV_ID_LN);
	}


	public void restoreState(RfcDriverState driverState) {
		// Copies the conversation ID, minproto and cpic_waiting from the snapshot, then resets
		// every other flag to an open, fully received conversation. A state of another class
		// becomes IllegalArgumentException. A null state is not caught and fails with
		// NullPointerException.
		try {
			ThCpicDriverState thcpicDriverState = (ThCpicDriverState)driverState;
			System.arraycopy(thcpicDriverState.conv_id, 0, conv_id, 0, SAP_CONV_ID_LN);
			minproto = thcpicDriverState.minproto;
			cpic_waiting = thcpicDriverState.cpic_waiting;	
			cm_retcode = 0;
			cm_data_received = 0;
			cm_status_received = 0;
			saprc = 0;
			all_received = true;
			accepted = false;
			deallocated = false;
			broken = false;
			to_flush = false;
			skip_com_head = false;
		} catch (ClassCastException cce) {
			throw new IllegalArgumentException("A " + ThCpicDriver.class.getSimpleName() + " can only be restored with a " + ThCpicDriverState.class.getSimpleName() + ", not with a " + driverState.getClass().getName());
		}
	}


	public int proto(int set_get, int proto) {
		System_Out_Print("ThCpicDriver::proto");
		// Runs comproto as synchronous, then clears 0x100. Example: mode 3, proto 0x101, minproto
		// 2 gives 0x103, and 0x003 after the mask if compression is kept.
		proto = comproto(set_get, proto, COM3_SYNC);
		return proto & (~0x100);
	}

	/* ------------------------------ cpic wrapper ------------------------------ */
	//------------------- ThSAPOCMINIT --------------------
	/**
	 Initializes the conversation; the native call fills conv_id.

	 lu: is the logical unit name that is used for the connection.

	 tp: is the name of the transaction program that is to be executed.

	 gwhost: is the SAP gateway host used to establish the connection.

	 gwserv: is the gateway service on the gwhost used to establish the connection.

	 type identifies the negotiation type used by the conversation.
	 */
    protected int ThSAPOCMINIT(int zttaasaprc, String lu, String tp, String gwhost, String gwserv,
    							String type, boolean cpic_trace, boolean snc, String sncPartnerName, int sncQOP) {
		System_Out_Print("ThCpicDriver::ThSAPOCMINIT");
		// Trace lists all parameters, omitting gwhost and gwserv when null and printing the SNC
		// details only when snc is on.
		if(act_cntl.trace) {
			Trc.TCpicNativeBegin("ThSAPOCMINIT", act_cntl.hrfc, conv_id); 
			StringBuilder text = new StringBuilder(256);
			text.append("\tdestination: ").append(act_cntl.destination).append(JCoRuntime.CRLF);
			text.append("\tzttaasaprc: ").append(zttaasaprc).append(JCoRuntime.CRLF);
			text.append("\tlu: ").append(lu).append(JCoRuntime.CRLF);
			text.append("\ttp: ").append(tp).append(JCoRuntime.CRLF);					
			if (gwhost != null) {
				text.append("\tgwhost: ").append(gwhost).append(JCoRuntime.CRLF);
			}
			if (gwserv != null) {
				text.append("\tgwserv: ").append(gwserv).append(JCoRuntime.CRLF);
			}
			text.append("\ttype: ").append(type).append(JCoRuntime.CRLF);
			text.append("\tcpic_trace: ").append(cpic_trace ? "on" : "off").append(JCoRuntime.CRLF);
			text.append("\tsnc: ").append(snc ? "on" : "off").append(JCoRuntime.CRLF);
			if(snc) {
				text.append("\tsncPartnerName: ").append(sncPartnerName).append(JCoRuntime.CRLF);
				text.append("\tsncQOP: ").append(sncQOP).append(JCoRuntime.CRLF);
			}
			Trc.ab_rfctrc(text.toString());
		}
		// The native call writes the new conversation ID into conv_id in place, so the array
		// allocated by the constructor must exist first.
		int rc = nativeThSAPOCMINIT(conv_id, zttaasaprc, act_cntl.destination, lu, tp, gwhost, gwserv, type, cpic_trace, snc, sncPartnerName, sncQOP);
		if(act_cntl.trace) {
			Trc.TCpicNativeEnd("ThSAPOCMINIT", act_cntl.hrfc, conv_id, rc); 
		}
		return rc;
	}
	private native static int nativeThSAPOCMINIT(byte[] conv_id, int zttaasaprc, String destination, String lu, String tp, String gwhost, String gwserv,
			  String type, boolean cpic_trace, boolean snc, String sncPartnerName, int sncQOP);
	//------------------- ThCMSEND -------------------
	protected int ThCMSEND(int async, byte[] buff, int leng) {
		// Same shape as the other native wrappers: a trace begin and end around the native call,
		// with its result returned unchanged.
		System_Out_Print("ThCpicDriver::ThCMSEND");
		if(act_cntl.trace) {
			Trc.TCpicNativeBegin("ThCMSEND", act_cntl.hrfc, conv_id); 
		}
		int rc = nativeThCMSEND(conv_id, async, buff, leng);
		if(act_cntl.trace) {
			Trc.TCpicNativeEnd("ThCMSEND", act_cntl.hrfc, conv_id, rc); 
		}
		return rc;
	}

	private native static int nativeThCMSEND(byte[] convID, int flush, byte[] buff, int leng);

	//--------------------- ThGetT100Gw --------------------
	protected String ThGetT100Gw(int msg_no) {
		// Returns the gateway message text for msg_no; the trace end record carries that text
		// instead of a code.
		System_Out_Print("ThCpicDriver::ThGetT100Gw");
		if(act_cntl.trace) {
			Trc.TCpicNativeBegin("ThGetT100Gw", act_cntl.hrfc, conv_id); 
		}
		String result = nativeThGetT100Gw(msg_no);
		if(act_cntl.trace) {
			Trc.TCpicNativeEnd("ThGetT100Gw", act_cntl.hrfc, conv_id, result); 
		}
		return result;
	}

	private native static String nativeThGetT100Gw(int msg_no);

	protected void get_cpic_error(String cpic_call, int rc) {
		System_Out_Print("ThCpicDriver::get_cpic_error");
		// Replaces the message. Example: ("ThCMSEND", 17) yields "CPIC-CALL: 'ThCMSEND' (17): "
		// followed by the gateway text for 17.
		clearMessage();
		StringBuilder buf = new StringBuilder(100);
		buf.append("CPIC-CALL: '");
		buf.append(cpic_call);
		buf.append("' (");
		buf.append(rc);
		buf.append("): ");
		buf.append(ThGetT100Gw(rc));
		setMessage(buf.toString());
	}

	//------------------- comclose -------------------
	protected void comclose (byte[] convid) {
		// The native call gets the convid argument, while the trace records the conv_id field;
		// callers in this class pass conv_id.
		System_Out_Print("ThCpicDriver::comclose");
		if(act_cntl.trace) {
			Trc.TCpicNativeBegin("comclose", act_cntl.hrfc, conv_id); 
		}
		nativeComclose(convid);
		if(act_cntl.trace) {
			Trc.TCpicNativeEnd("comclose", act_cntl.hrfc, conv_id, null); 
		}
	}

	private native static void nativeComclose(byte[] convID);
	// ------------------- comabort -------------------------
	protected void comabort(byte[]convid) {
		// Same shape as comclose, calling nativeComabort with the given ID.
		System_Out_Print("ThCpicDriver::comabort");
		if(act_cntl.trace) {
			Trc.TCpicNativeBegin("comabort", act_cntl.hrfc, conv_id); 
		}
		 nativeComabort(convid);
			if(act_cntl.trace) {
				Trc.TCpicNativeEnd("comabort", act_cntl.hrfc, conv_id, null); 
			}
	}
	private native static void nativeComabort(byte[]convid);

	// ThSAPCMRCV
	protected int ThSAPCMRCV(int bufsize, int timeout, int ftype, 
			                 boolean async, boolean server,  boolean jumptoabap, 
			                 int []  ztt, byte [] aDriverBuffer) {
		// The native call fills ztt with status values and aDriverBuffer with received bytes; the
		// return value itself is passed straight back.
		System_Out_Print("ThCpicDriver::ThSAPCMRCV");
		if(act_cntl.trace) {
			Trc.TCpicNativeBegin("ThSAPCMRCV", act_cntl.hrfc, conv_id); 
		}
		int rc = nativeThSAPCMRCV(conv_id, bufsize, timeout, ftype, async, server, jumptoabap, ztt, aDriverBuffer);
		if(act_cntl.trace) {
			Trc.TCpicNativeEnd("ThSAPCMRCV", act_cntl.hrfc, conv_id, rc); 
		}
		return rc;
	}

	private native static int nativeThSAPCMRCV(byte[] conv_id, int bufsize, int timeout, int ftype, 
             boolean async, boolean server, boolean jumptoabap, int []  ztt, byte [] aDriverBuffer);

	// deallocated_normal : called in comread and rflush
	/**
	* Evaluates, if the connection was closed and
    *           the caller should be informed using a closing message
    *   @param  messageBuffer - receives the closing message, may be null
    *   @param  pMessageSize - receives the length of the closing message
    *   @param  zttaadatrcv - data received indicator
    *   @param  zttaacil - number of bytes in the driver buffer
	* @return int rc indicates,
	 	    0  no problem, go ahead (nothing found)
	 	    1  cpic_free_array_exists
	 	    2  connection closed
	 */
	protected int deallocated_normal (byte[] messageBuffer, int [] pMessageSize, int zttaadatrcv, int zttaacil) {
		System_Out_Print("ThCpicDriver::deallocated_normal");
		int       rc = 0;
		String    cpic_free_message = null;
		// Set before any inspection, so even a return of 0 leaves the connection deallocated and
		// close-pending.
		deallocated = true;
		act_cntl.close_pending = true;

		// No data came with the close: return 2 with the no-data message.
		if (zttaadatrcv  == 0) {
			cpic_free_message = "connection closed (no data)";
			rc = 2;
		} else if (zttaacil > 0) {
			// Data came with the close. If isRegularRfcData finds only the trailing 0xff marker,
			// or nothing to copy, the method returns 0 at once. Otherwise the text is converted
			// and leading blanks are stripped, and the result is 1.
			byte[] buf = new byte[ABRFC_EXTERN_MSG_LN];
			int len = isRegularRfcData(buf);
			if(len == 0) {
				return 0;
			}
			if( len > 0 ) {
				char[] text = converterBytesToChar0100.ConvertArr(buf, 0, len);
				if (text != null) {
					// skip leading blanks
					int i = 0;
					while (i < text.length && text[i] == ' ') { i++; }
					cpic_free_message = new String(text, i, text.length - i);
				}
			}
			rc = 1;
		} else {
			// Data flag set but zttaacil not positive; from comread zttaacil equals
			// driver_ztt[czttaacil], so 0 bytes always yields 2. The buffer checks decide when
			// other values arrive.
			if ( driver_ztt[czttaacil] == 0
				|| driver_buffer[0] == '@'
				|| driver_buffer[0] == ' '
				|| (driver_buffer[0] == 0 && 
					driver_ztt[czttaacil] > 1 && driver_buffer[1] == 0)
				)  {
				cpic_free_message = "connection closed";
				rc = 2;
			}
		}

		// Only result 2 sets the message and, when messageBuffer is given, encodes ERROR,
		// ERROR_TEXT and END records into it. Each record is written at offset leng, and its
		// returned size is added to leng. pMessageSize must be non-null whenever messageBuffer is.
		if (rc > 1) {
			setMessage(cpic_free_message);
			if (messageBuffer != null) {
				int leng = 0;
				leng += RfcPut.ab_RfcPutToMemory  (RfcPut.ERROR,null, 0, messageBuffer, leng);
				leng += RfcPut.ab_RfcPutStringToMemory (act_cntl, 
						RfcPut.ERROR_TEXT, cpic_free_message, messageBuffer, leng);
				leng += RfcPut.ab_RfcPutToMemory  (RfcPut.END,null, 0, messageBuffer, leng);
				pMessageSize[0] = leng;
			}
		}
		return rc;
	}

	/**
    * comread() receives data from the CPIC interface, handles special
    * conditions and copies the received data into the buffer.
    * @param buffer - receives the data
    * @param bufsize - size of the buffer
    * @param bytes_read - receives the number of bytes copied into the buffer
    * @param timeout - receive timeout
    * @param jumptoabap - passed to the native receive call
	 */
	protected int comread(byte[] buffer, int bufsize, int[] bytes_read, int timeout, boolean jumptoabap) {
		// Copies one received block into buffer. Returns 0 on data. It returns 0 with bytes_read
		// set to the close message length when the partner closed and left a message, and 29 when
		// it closed with nothing to report. It returns -1 on timeout, 1 on a CPIC error, and 5 or
		// 8 when the data is lost or malformed.
		System_Out_Print("ThCpicDriver::comread");

		int rc = 0;

		if (deallocated || broken) {
			return 5; /* none recoverable */
		}

		// Receives now unless ab_comwait already did; cpic_waiting is true only for the duration
		// of the native call.
		if (cpic_waiting == false) {
			if (act_cntl.trace) {
				writeTrace(new StringBuilder(42)
					.append("ThSAPCMRCV: ").append(bufsize)
					.append(" bytes timeout ").append(timeout).toString());
			}
			// ThSAPCMRCV returns 10001 on a time out.
			cpic_waiting = true;
			rc = ThSAPCMRCV( bufsize, timeout, SYNC_CPIC, false, 
							(act_cntl.rfc_role == 'S'), jumptoabap, driver_ztt, driver_buffer);
			cpic_waiting = false;
			// A timeout in the return slot ends the read with -1 and changes no status fields.
			if (driver_ztt[czttareturn] == CM_SAP_TIMEOUT_RETRY) {
				return -1; // timeout--let the timeout logic handle accordingly 
			}
		} else {
			/* data already received - take it               */
			if (act_cntl.trace) {
				writeTrace("Data already there");
			}
			// The status and bytes left by ab_comwait in driver_ztt and driver_buffer are used as
			// they are.
			cpic_waiting = false;
		}

		cm_retcode = driver_ztt[czttaacpicrc];
		// A timeout code in the CPIC slot gets one more receive; a second timeout in the return
		// slot gives -1.
		if (cm_retcode == CM_SAP_TIMEOUT_RETRY) {
			if (act_cntl.trace) {
				writeTrace(new StringBuilder(48)
					.append("ThSAPCMRCV RETRY: ").append(bufsize)
					.append(" bytes timeout ")
					.append(timeout).toString());
				}
			cpic_waiting = true;
			rc = ThSAPCMRCV( bufsize, timeout, SYNC_CPIC, false, 
							(act_cntl.rfc_role == 'S'), jumptoabap, driver_ztt, driver_buffer);
			cpic_waiting = false;

			if (driver_ztt[czttareturn] == CM_SAP_TIMEOUT_RETRY) {
				return -1; // timeout--let the timeout logic handle accordingly 
			}
			cm_retcode = driver_ztt[czttaacpicrc];
		}

		// Status fields are refreshed for both the first and the retried receive.
		all_received = (driver_ztt[czttaastatrcv] == 1);
		cm_retcode = driver_ztt[czttaacpicrc];
		cm_data_received = driver_ztt[czttaadatrcv] + 1;
		cm_status_received = driver_ztt[czttaastatrcv] + 1;
		saprc = driver_ztt[czttaasaprc];
		// error got
		if (driver_ztt[czttaacpicrc] != CM_OK &&
				driver_ztt[czttaacpicrc] != CM_DEALLOCATED_NORMAL) {
			deallocated = true;
			writeError(new StringBuilder(20)
				.append("ThSAPCMRCV (").append(driver_ztt[czttaacpicrc]).append(')').toString());
			get_cpic_error("ThSAPCMRCV", driver_ztt[czttaacpicrc]);
			return 1; /*  recoverable error*/
		}

		// The close message, if any, is encoded straight into the caller's buffer. When
		// deallocated_normal returns 1 it writes no message, so bytes_read is 0. A result of 0
		// falls through and the received data is copied as usual.
		if (driver_ztt[czttaacpicrc] == CM_DEALLOCATED_NORMAL) {
			int[] close_length = new int[1];
			int dn_rc = deallocated_normal (buffer,close_length,driver_ztt[czttaadatrcv],
											 driver_ztt[czttaacil]);
			if (dn_rc != 0) {
				rc = 0; // OK  for the application
				if(dn_rc == 2) {
					rc = 29;
					/*convert internal Connection closed error code to something reasonable*/
				}

				bytes_read[0] = close_length[0];/* for closing messages        */
				if(act_cntl.trace) {
					writeTrace("ThSAPCMRCV");
				}
				return rc;
			}
		}
		if(act_cntl.trace) {
			writeTrace(new StringBuilder(24)
				.append(driver_ztt[czttaacil]).append(" bytes in buffer").toString());
			}
		// Received bytes that exceed bufsize cannot be delivered, so the conversation is marked
		// broken and deallocated and 5 is returned.
		if (driver_ztt[czttaacil] > bufsize) {
			broken = true;
			deallocated = true;
			setMessage("CPIC-CALL: 'ThSAPCMRCV'; buffer too small");
			writeError("ThSAPCMRCV");
			if(act_cntl.trace) {
				writeTrace(new StringBuilder(32)
					.append("Buffer too small (").append(bufsize).append(" bytes)").toString());
			}
			return 5; /* none recoverable, data is lost*/
		} // if

		int input_size = driver_ztt[czttaacil];
		int input_ptr = 0;

		// skip common header
		if (skip_com_head) {
			// The 12-byte header is skipped on one read only. Example: 100 received bytes give
			// bytes_read 88, copied from offset 12. Fewer than 12 bytes return 8.
			skip_com_head = false;
			if (3*4 > input_size) {
				setMessage("CPIC-CALL: 'ThSAPCMRCV'; no login data received");
				broken = true;
				writeError("ThSAPCMRCV");
				return 8; /* none recoverable, message protocol error*/
			} // if

			input_size -= 3*4;
			input_ptr += 3*4;
		}

		// Set before the empty check, so a return of 8 here leaves bytes_read at 0.
		bytes_read[0] = input_size;
		if (input_size == 0) {
				// Nothing to do (no more bytes available)
			setMessage("CPIC-CALL: 'ThSAPCMRCV'; no data received");
			broken = true;
			writeError("ThSAPCMRCV");
			return 8; /* none recoverable, message protocol error*/
		} // if

		System.arraycopy(driver_buffer, input_ptr, buffer, 0, input_size);
		return 0;
	}

	/**
	 * Returns null here, as getSncPartnerName does, and isSncMode returns false.
	 */
	public byte[] getSncPartnerAclKey() {
		return null;
	}

	public String getSncPartnerName() {
		return null;
	}

	public boolean isSncMode() {
		return false;
	}


	//-------------------- ThSCMRCV --------------------
	protected int ThSCMRCV(int [] ztt) {
		// Receives status only, without a data buffer; rflush uses it to drain the rest of a
		// response.
		System_Out_Print("ThCpicDriver::ThSCMRCV");
		if(act_cntl.trace) {
			Trc.TCpicNativeBegin("ThSCMRCV", act_cntl.hrfc, conv_id); 
		}
		int rc = nativeThSCMRCV(conv_id, ztt);
		if(act_cntl.trace) {
			Trc.TCpicNativeEnd("ThSCMRCV", act_cntl.hrfc, conv_id, rc); 
		}
		return rc;
	}

	private native static int nativeThSCMRCV(byte[] conv_id, int[] ztt);

	//------------------- isRegularRfcData ---------------
	/**
    * Copies the received message text (without the dummy header) into cpic_free_message.
    * @param   cpic_free_message - receives the message text
    * @return  number of bytes copied, 0 if there is no message text
	 */
	protected int isRegularRfcData(byte[] cpic_free_message) {
		System_Out_Print("ThCpicDriver::isRegularRfcData");
		// Two trailing 0xff bytes, or a single 0xff byte, mean there is no message, so the result
		// is 0.
		if ( driver_ztt[czttaacil] >= 2
				&& driver_buffer[driver_ztt[czttaacil]-1] == (byte)0xff
				&& driver_buffer[driver_ztt[czttaacil]-2] == (byte)0xff) {
			return 0;
		}
		if ( (driver_ztt[czttaacil] == 1)
				&& (driver_buffer[0] == (byte)0xff)) {
			return 0;
		}
		int ptr = 0;
		// Caps the copy at 511 bytes, so the target must hold at least that many;
		// deallocated_normal passes 512.
		int l = Math.min(driver_ztt[czttaacil], ABRFC_EXTERN_MSG_LN-1);

		// A leading four-byte appcfree marker is skipped along with the rest of the 12-byte
		// header, but only when more than 12 bytes remain. Example: 300 bytes with the marker copy
		// 288 bytes from offset 12.
		if ( (driver_ztt[czttaacil] >= appcfree.length)
				&& driver_buffer[ptr] == appcfree[0]
				&& driver_buffer[ptr + 1] == appcfree[1]
				&& driver_buffer[ptr + 2] == appcfree[2]
				&& driver_buffer[ptr + 3] == appcfree[3]
				&& (l > APCDUMMY_LN) ){
			l -= APCDUMMY_LN;
			ptr += APCDUMMY_LN;
		}

		if ( l > 0 ) {
			System.arraycopy(driver_buffer, ptr, cpic_free_message, 0, l);
			return l;
		} // if 
		return 0;
	} 

	//-------------------- internalAccept
	/**
	 * Native Method using to read the connection parameters from peer
	 * @param ztt, output reference to the status values of the received data
	 * @param scip_comm_header, reference to indicates that the communication header is skiped 
	 * @return success 0 or not success 1
	 */
	protected int internalAccept( int[] ztt, boolean[] scip_comm_header) {
		// The native call fills up to 17 name and value slots. They are applied only when it
		// returns 0, and readAbapServerHandleInformation's 0 or 1 then becomes the result shown in
		// the trace end record.
		System_Out_Print(">>ThCpicDriver::internalAccept");
		String [] conn_param_name = new String [17] ;
		String [] conn_param_value = new String [17] ;

		if(act_cntl.trace) {
			Trc.TCpicNativeBegin("internalAccept", act_cntl.hrfc, conv_id); 
		}
		int rc = nativeInternalAccept(conv_id, ztt, conn_param_name, conn_param_value, driver_buffer);
		if (rc == 0 ) {
			rc = readAbapServerHandleInformation(scip_comm_header,conn_param_name,conn_param_value);
		} 
		if(act_cntl.trace) {
			Trc.TCpicNativeEnd("internalAccept", act_cntl.hrfc, conv_id, rc); 
		}
		return rc;
	}


	private int readAbapServerHandleInformation(boolean[] scip_comm_header,
			String[] conn_param_name, String[] conn_param_value) {
		try{
		    boolean params_found = false;
		    // Null slots and unknown names are skipped. If no name is found, act_cntl is left as
		    // is and 0 is returned. Any exception, including the RfcGetException thrown below, a
		    // bad hex value or a too-short decoded array, is handled by the catch and returns 1.
		    for (int i = 0; i < conn_param_name.length; i++){
		        if (null == conn_param_name[i])
		          continue;
		        params_found = true;
		        if(conn_param_name[i].equals("conn_head_scipped")){
		            // "Y" clears the caller's skip flag; other values leave it as the caller set
		            // it.
		            if("Y".equals(conn_param_value[i]))
			            scip_comm_header[0] = false;
		        } else if(conn_param_name[i].equals("send_conn_header_info")){
		            if("N".equals(conn_param_value[i]))
		                act_cntl.send_conn_header_info = false;
		        } else if(conn_param_name[i].equals("version_format")){
		        	// The value must decode to at least four bytes: version, integer format, float
		        	// format and compression, in that order.
		        	byte[] temp = Codecs.Hex.decode(conn_param_value[i]);
		            act_cntl.version = temp[0];
		            act_cntl.intformat = temp[1];
		            act_cntl.floatformat = temp[2];
		            act_cntl.compression = temp[3];
		        } else if(conn_param_name[i].equals("charset")){
		          act_cntl.charset    = conn_param_value[i];
			      act_cntl.read_conn_header_info = false;
		        } else if(conn_param_name[i].equals("unicodeheader")){
		        	// The value must decode to at least seven bytes; the low four bits of byte 6
		        	// give real_pcs, so 0x12 gives 2.
		        	byte[] rfcUnicodeHeader = Codecs.Hex.decode(conn_param_value[i]);
		            act_cntl.ignoreConvErr = rfcUnicodeHeader[4];
		            act_cntl.real_pcs = (byte)(rfcUnicodeHeader[6] & 0xf);
		            act_cntl.unicodeHeader = rfcUnicodeHeader;
		        } else if(conn_param_name[i].equals("systnr")){
		            act_cntl.systnr = conn_param_value[i];
		        } else if(conn_param_name[i].equals("sysid")){
		            act_cntl.sysid = conn_param_value[i];
		        } else if(conn_param_name[i].equals("mandt")){
		            act_cntl.mandt = conn_param_value[i];
		        } else if(conn_param_name[i].equals("userid")){
		            act_cntl.userid = conn_param_value[i];
		        } else if(conn_param_name[i].equals("lang")){
		            act_cntl.lang = conn_param_value[i];
		        } else if(conn_param_name[i].equals("trace")){
		        	// set act_cntl.trace by received information
		        	act_cntl.trace = "X".equals(conn_param_value[i]);
		        	act_cntl.traceSetByPartner = true;
		        }
		    }
		    if (params_found){ 
		        // Validation runs only when at least one parameter arrived; versions above 4 are
		        // rejected.
		        if (act_cntl.version > 4) {
		        	String msg = new StringBuilder(45).append("Error: invalid protocol version ")
		        		.append(act_cntl.version).append(" received").toString();
		    		if (act_cntl.trace) {
		    			Trc.ab_rfctrc(msg + JCoRuntime.CRLF + JCoRuntime.CRLF);
		    		}
					throw new RfcGetException(19, msg);
		        }
	            // Maps compression 0x01, 0x05 and 0x06 to pcs 1, 2 and 4; any other value is
	            // rejected.
	            switch (act_cntl.compression) {
	                case 0x01:  act_cntl.pcs = 1; break;
	                case 0x05:  act_cntl.pcs = 2; break;
	                case 0x06:  act_cntl.pcs = 4; break;
			        default:
		        		String msg = new StringBuilder(45).append("Error: invalid compression value ")
		        			.append(act_cntl.compression).append(" received").toString();
		        		if (act_cntl.trace) {
		        			Trc.ab_rfctrc(msg + JCoRuntime.CRLF + JCoRuntime.CRLF);
		        		}
						throw new RfcGetException(19, msg);
		        }
	        // The communication code page follows the platform: the kernel environment on a
	        // non-Unicode platform, the partner's charset otherwise.
	        if(AbSysInfo.nonUnicodePlatform) {
	              // non unicode platform: use the kernel code page
	              act_cntl.setCommunicationCodepage(RfcSys.getKernelEnvironment()[1]);
	        } else { 
	              // unicode platform: use the charset sent by the partner
	              act_cntl.setCommunicationCodepage(act_cntl.charset);
	        }
            // A real_pcs of 0 takes pcs. When they are equal the Unicode header is dropped; for
            // example, 0x12 in byte 6 with compression 0x05 gives 2 on both sides and a null
            // header.
            if (act_cntl.real_pcs == 0) {
                act_cntl.real_pcs = act_cntl.pcs;
            } else if (act_cntl.real_pcs == act_cntl.pcs) {
			 //if real compression equals to normal compression then 
			 //the unicode header is not needed
                act_cntl.unicodeHeader = null;
            }
			} 
			return 0;
		}catch (Exception e) {
			Trc.criticalTrace(act_cntl.hrfc, "Error while reading ABAP server handle header parameters");
			return 1;
		}
	}

	private static native int nativeInternalAccept(byte[] convID, int[] ztt, 
			String[] conn_param_name, String[] conn_param_value, byte[] aDriverBuffer);

	/**
	  * ThGetContextInfo
	  */
	 protected int ThGetContextInfo(byte[] disp_info) {
		// disp_info is filled by the native call; the conversation ID appears only in the trace
		// records.
		System_Out_Print("ThCpicDriver::ThGetContextInfo");
		if(act_cntl.trace) {
			Trc.TCpicNativeBegin("ThGetContextInfo", act_cntl.hrfc, conv_id); 
		}
		int rc = nativeThGetContextInfo(disp_info);
		if(act_cntl.trace) {
			Trc.TCpicNativeEnd("ThGetContextInfo", act_cntl.hrfc, conv_id, rc); 
		}
		return rc;
	}

	private static native int nativeThGetContextInfo(byte[] disp_info);

	/**
      * ThClearContextInfo
      */
    protected int ThClearContextInfo() {
		// Traced wrapper, like the others, taking no arguments; the native result is returned.
		System_Out_Print("ThCpicDriver::ThClearContextInfo");
		if(act_cntl.trace) {
			Trc.TCpicNativeBegin("ThClearContextInfo", act_cntl.hrfc, conv_id); 
		}
		int rc = nativeThClearContextInfo();
		if(act_cntl.trace) {
			Trc.TCpicNativeEnd("ThClearContextInfo", act_cntl.hrfc, conv_id, rc); 
		}
		return rc;
    }
    

	private static native int nativeThClearContextInfo();
    
	 protected int setSpausinf() {
		 // Traced wrapper that passes conv_id to the native call and returns its result.
		 System_Out_Print("ThCpicDriver::setSpausinf");
			if(act_cntl.trace) {
				Trc.TCpicNativeBegin("setSpausinf", act_cntl.hrfc, conv_id); 
			}
		 int rc = nativeSetSpausinf(conv_id);
			if(act_cntl.trace) {
				Trc.TCpicNativeEnd("setSpausinf", act_cntl.hrfc, conv_id, rc); 
			}
		 return rc;
	 }

	 private static native int nativeSetSpausinf(byte[] conv_id);

	protected void writeTrace(String what) {
		// The capacity is only a size estimate. The conversation ID is prefixed so that trace
		// lines from several conversations can be told apart; callers write these only when
		// act_cntl.trace is on.
		StringBuilder text = new StringBuilder((what != null) ? what.length() + 18 : 22);
		text.append("CONVID ").append(Trc.convIDToString(conv_id)).append(' ');
		text.append(what).append(JCoRuntime.CRLF);
		Trc.ab_rfctrc(text.toString());
	}
		
	protected void writeError(String what) {
		// Appends the current message after the text and writes to the critical trace whether or
		// not act_cntl.trace is on.
		StringBuilder text = new StringBuilder(128);
		text.append("CONVID ").append(Trc.convIDToString(conv_id)).append(' ');
		text.append(what).append(JCoRuntime.CRLF);
		text.append(getMessage());
		Trc.criticalTrace(act_cntl, text.toString());
	}

	/**
	 * return part[0] = major and part[1] = minor
	 */
	private static native int nativeThCpicGetVersion(int []part);
	 
	/**
	 * Creates a UUID as a 16 byte array, returns null if the creation failed
	 */
	public static byte[] createUUID() {
		// Static, so it checks the general trace flag rather than a connection's flag; returns
		// null on any nonzero native result, otherwise the 16 filled bytes.
		if (RfcIoOpenCntl.isGeneralTraceOn()) {
			Trc.nativeBegin("createUUID");
		}
		byte[] uuID = new byte[16];
		int rc = nativeCreateUUID(uuID);
		if (RfcIoOpenCntl.isGeneralTraceOn()) {
			Trc.nativeEnd("createUUID");
			Trc.ab_rfctrc("createUUID " + (rc == 0 ? "successfully finished" : "failed with rc=" + rc) + JCoRuntime.CRLF);
		}
		if (rc != 0) {
			return null;
		}
		return uuID;
	}
	private static native int nativeCreateUUID(byte[] uuid_arr);
	private static native String nativeErrPr();
}
