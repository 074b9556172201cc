/*
 * Connects the RFC driver interface to native routines that all take the same 64-byte adm_area,
 * which the constructor allocates and initializes. open and accept each reset the pending read
 * count and reinitialize communication, passing a flag that tells which of the two was called.
 * write sends data in chunks of at most BUFFER_SIZE and keeps a byte count reported by the native
 * side, and the next read hands back that count instead of calling native read. wait and listen
 * both end up in read, and the flush methods only trace.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.vmc.krn.statistic.Statistic;

/**
 * Implementation of low-level RFC layer to VMC.
 */
public class VmcRfcDriver extends RfcDriver {

    static {
        // Runs once when the class is loaded, so it comes before any constructor and before any of
        // the native calls declared below.
        JCoRuntime.registerNatives(VmcRfcDriver.class);
    }

    protected static final boolean RFC_DEBUG = false;
    /**
     * Both flags are false as written, so System_Out_Print prints nothing.
     */
    protected static final boolean show_system_out = RFC_DEBUG || false;

    protected static final int IO_CNTL_SIZE = 64;
    /**
     * Largest chunk one native write receives; getPacketSize reports the same value.
     */
    protected static final int BUFFER_SIZE = 28000;

    /**
     * Set false by open and true by accept, and passed unchanged to nativeVmcRfcInitComm.
     */
    private boolean accepted;
    /**
     * Every native call on this driver gets this same array, so the constructor's init must run
     * before open, accept, read, write, close or abort.
     */
    private byte[] adm_area;
    private int read_counter;
    /**
     * Byte count returned by the native write through recv; a later read returns it instead of
     * reading. The constructor, open and accept reset it to 0.
     */
    private int data_avail_size;

    public VmcRfcDriver(RfcIoOpenCntl iocntl) {
        super(iocntl);
        System_Out_Print( "VmcRfcDriver" );
        read_counter = 0;

        adm_area = new byte[IO_CNTL_SIZE];
        accepted = false;

        Trc.tConNativeBegin(act_cntl.trace, "VmRfcinit", act_cntl.hrfc );
        nativeVmcRfcInit(adm_area);
        Trc.tConNativeEnd(act_cntl.trace, "VmRfcinit", act_cntl.hrfc );
        data_avail_size = 0;
    }

    private static void System_Out_Print(String text){
        if ( show_system_out )
            System.out.println( text );
    }
    
    public int open(RfcOptions options) {
        System_Out_Print( "VmcRfcDriver::open" );
        Trc.tConStringHandle(act_cntl.trace, "VmcRfcDriver::open", act_cntl.hrfc );
        accepted = false;
        act_cntl.signon = true;

        data_avail_size = 0;

        // The native return code is passed straight back to the caller.
        return nativeVmcRfcInitComm(adm_area, accepted);
    }

    public int accept(RfcAcceptInfo acceptInfo) {
      System_Out_Print( "VmcRfcDriver::accept" );
      Trc.tConStringHandle(act_cntl.trace, "VmcRfcDriver::accept ", act_cntl.hrfc );
      accepted = true;

      data_avail_size = 0;
      return nativeVmcRfcInitComm(adm_area, accepted);
    }

    /**
     * Each pass takes at most BUFFER_SIZE bytes off buffersize, so 60000 bytes take three passes
     * (28000, 28000, 4000); a positive rc returns at once. Each pass sends from the start of
     * buffer, where the rest then moves, and only the final pass is marked last.
     */
    public int write(byte[] buffer, int buffersize, boolean last) {
      System_Out_Print( "VmcRfcDriver::write" );
      int rc = 0;

      int out_leng = BUFFER_SIZE;

      int[] recv = new int[1];
      
  	  Statistic.openInterval("VMCDriver write");
      while (buffersize > 0)
      {
        int copyBytes = Math.min(buffersize, out_leng);
        
        // Cleared on every pass, so if the native write leaves recv untouched the stored count
        // becomes 0 rather than a value from an earlier pass.
        recv[0] = 0;

        Trc.tConNativeBegin(act_cntl.trace, "nativeVmcRfcwrite", act_cntl.hrfc );        
        rc = nativeVmcRfcwrite(buffer, copyBytes, adm_area, last && copyBytes == buffersize, recv);
        Trc.tConNativeEnd(act_cntl.trace, "nativeVmcRfcwrite", act_cntl.hrfc );
        if (rc > 0) {
          return rc;
        }

        // Each pass overwrites the count, so only the value from the last pass reaches read.
        data_avail_size = recv[0];

        buffersize -= copyBytes;
        System.arraycopy(buffer, copyBytes, buffer, 0, buffersize);
      }
      Statistic.closeInterval("VMCDriver write");

      // Returns the rc of the last pass, or 0 when buffersize was 0 or negative and no pass ran.
      return rc;
    }

    public int read(byte[] buffer, int buffersize, int[] bytes_read) {
  	  System_Out_Print( "VmcRfcDriver::read" );
	    int rc = 0;
	    // One-element array so the native read can report a trace setting back.
	    int[] trace = new int[1];
	
	    int lenl = buffersize; /* available buffer space */

	    read_counter++;

	    // A count left by write is returned once as bytes_read[0] with rc 0 and then cleared; buffer is
	    // not touched on this path.
	    if(data_avail_size > 0) {
	    	bytes_read[0] = data_avail_size;
	    	data_avail_size = 0;
		    return 0;
	    } 

	    trace[0] = act_cntl.trace ? 1 : 0;
	  	
        Trc.tConNativeBegin(act_cntl.trace, "nativeVmcRfcread", act_cntl.hrfc );
	    rc = nativeVmcRfcread(buffer, lenl, bytes_read, trace, adm_area);
        Trc.tConNativeEnd(act_cntl.trace, "nativeVmcRfcread", act_cntl.hrfc );
	
      	// The native side can switch tracing on; a returned 0 never switches it off.
      	if (trace[0] == 1) {
      		act_cntl.trace = true;
  	    } 
	    
	    // Return code 29 only adds a message; the code itself is still returned.
	    if (rc == 29)
	    	setMessage("connection closed (no data)");
       	
	    return rc;
    }

    public int rflush() {
      System_Out_Print( "VmcRfcDriver::rflush" );
      Trc.tConString(act_cntl.trace, "VMCServer: rflush");
      return 0;
    }

    public int wflush() {
      System_Out_Print( "VmcRfcDriver::wflush" );
      Trc.tConString(act_cntl.trace, "VMCServer: wflush");

      return 0;
    }

    public void close() {
      System_Out_Print( "VmcRfcDriver::close" );
      Trc.tConNativeBegin(act_cntl.trace, "nativeVmcRfcClose", act_cntl.hrfc );
      nativeVmcRfcClose(adm_area);
      Trc.tConNativeEnd(act_cntl.trace, "nativeVmcRfcClose", act_cntl.hrfc );
    }

    public boolean isPartnerReachable() {
      return true;
    }

    public int wait(byte[] buffer, int bufsize, int [] bytes_read) {
      System_Out_Print( "VmcRfcDriver::wait" );
      Trc.tConString(act_cntl.trace, "VMCServer: wait");
      // Same as read: a pending count from write is returned first, otherwise the native read
      // runs.
      return read(buffer, bufsize, bytes_read);
    }

    public int getPacketSize() {
        System_Out_Print( "VmcRfcDriver::devbuf" );
        return BUFFER_SIZE;
    }

    public int listen(byte[] buffer, int bufsize, int [] bytes_read, int timeout) {
        System_Out_Print( "VmcRfcDriver::listen" );
        Trc.tConString(act_cntl.trace, "VMCServer: listen");
        // timeout is not used; the call goes listen, then wait, then read.
        return wait(buffer, bufsize, bytes_read);
    }

    public void info(byte[] info) {
    }

    public int proto(int set_get, int proto) {
      System_Out_Print( "VmcRfcDriver::proto" );
      // For set_get 0, 1 or 3 every bit set in mask is cleared from proto, so proto 883 (882 plus
      // 1) comes back as 1; any other set_get returns proto unchanged.
      int mask = 882;
      switch (set_get)
      {
        case 0 :
        case 1 :
        case 3 :
                 return proto & ~mask;
      }
      return proto;
    }

    public void abort() {
        System_Out_Print( "VmcRfcDriver::abort" );
        Trc.tConNativeBegin(act_cntl.trace, "ab_comVMCabort", act_cntl.hrfc );
        nativeVmcRfcAbort(adm_area);
        Trc.tConNativeEnd(act_cntl.trace, "ab_comVMCabort", act_cntl.hrfc );
    }

        /**
         * No driver state to save or restore, and no SNC partner data; SNC mode is reported as
         * off.
         */
        public RfcDriverState getRfcDriverState() { return null; }
    public void restoreState(RfcDriverState driverState) {}
    public String getSncPartnerName(){ return null; }
    public byte[] getSncPartnerAclKey(){ return null; }
    public boolean isSncMode() { return false; }

    private static native int  nativeVmcRfcInit(byte[] admArea);
    private static native int  nativeVmcRfcInitComm(byte[] admArea, boolean accepted);
    private static native int  nativeVmcRfcClose(byte[] admArea);
    private static native int  nativeVmcRfcAbort(byte[] admArea);
    private static native int  nativeVmcRfcread(byte[] buffer, int bufferSize, int[] bytesRead, int[] trace, byte[] admArea);
    private static native int  nativeVmcRfcwrite(byte[] buffer, int bufferSize, byte[] admArea, boolean last, int[] recv);
}
