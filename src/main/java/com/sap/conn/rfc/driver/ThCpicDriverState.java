package com.sap.conn.rfc.driver;

public class ThCpicDriverState implements RfcDriverState 
{
    private static final long serialVersionUID = 300012082005L;

    byte[]   conv_id;    
    protected int      minproto;                        //min.common RFC protocol ver
    protected boolean  cpic_waiting;                    //true if waiting for CPIC call
    protected boolean  late_open;                       //Open function executed
    protected String lu;
    protected int[] driver_ztt= new int[6];             //Interface structure for ThCPIC Driver
    public ThCpicDriverState()
    {  
    }
    
    /**
     * Copies exactly 8 bytes of the conversation ID, so the driver's conv_id must have at least 8
     * bytes. late_open and lu are not copied, and driver_ztt starts as all zeros.
     */
    ThCpicDriverState(ThCpicDriver driver)
    {
        this.conv_id = new byte[ThCpicDriver.SAP_CONV_ID_LN];
        System.arraycopy(driver.conv_id,0,this.conv_id,0,ThCpicDriver.SAP_CONV_ID_LN);
        this.minproto = driver.minproto;
        this.cpic_waiting = driver.cpic_waiting;
    }
    

}
