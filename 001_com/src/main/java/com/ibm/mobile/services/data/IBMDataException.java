package com.ibm.mobile.services.data;

public class IBMDataException extends Exception
{ 
    private static final long serialVersionUID = -7535887060275784558L;
	public static final int MBISTAT_OK = 200;
	public static final int MBISTAT_REQUEST_TIMEOUT = 408;
	public static final int MBISTAT_CONFLICT = 409;
	public static final int MBISTAT_GATEWAY_TIMEOUT = 504;
	public static final int MBISTAT_DUPLICATE = 1500;
	public static final int MBISTAT_INVALID_REQ = 1501;
	public static final int MBISTAT_REQUEST_NOT_SENT_NO_CONNECTION = 1502;
	public static final int ERROR_LOGIN_WITH_EXISTING_USER = 1400;
	public static final int ERROR_INTERNAL = 1401;
	public static final int ERROR_BAD_REQUEST = 400;
	public static final String MBI_FOUNDATION = "MBaaS_Local";
	public static final String MBI_FOUNDATION_REMOTE = "MBaaS_Remote";
	
	private String mDomain;
    private Throwable mCause;
	private int mCode = -1;
 
	public IBMDataException(String msg){
    		super(msg);
    }
    
    public IBMDataException(Throwable t) {
    		mCause = t;
    }
    
    public IBMDataException(String domain, String msg) {
		super(msg);
		mDomain = domain;
	}
    
    /**
     * Domain used for IBM errors.
     */
    public IBMDataException(String domain, String msg, Throwable t, int code) {
    		super(msg);
        mDomain = domain;
        mCause = t;
        mCode = code;
    }
    
    /** 
     * The domain and code attributes can be used to identify specific types of errors.
     */
    public int getCode() {
		return mCode;
	}

    /**
     * The domain and code attributes can be used to identify specific types of errors.
     */
	public String getDomain() {
		return mDomain;
	}
	
	/**
	 * The IBM Data exception can be used to wrap another error.  This can be
	 * used to expose additional detail on the failure for further troubleshooting.
	 */
	@Override
	public Throwable getCause() {
		return mCause;
	}
	
	/** 
	 * The text returned here is a concatenation of the local error message provided
	 * by this class and the message of the error provided as a cause in case the cause
	 * attribute was used.
	 */
	@Override
	public String getMessage() {
	   	String m1 = super.getMessage();
    		String m2 = getCause()!=null?getCause().getMessage():null;
    		String out = null;
		if (m1!=null||m2!=null)
		{
			StringBuffer desc = new StringBuffer();
	        if (m1!=null) desc.append(m1);
	        if (m2!=null) {
	        		if (desc.length()>0) desc.append(" - ");
	        		desc.append(m2);
	        		}
            out = desc.toString();
        }
		
		return out;
	}
	
	@Override
	public void printStackTrace() {
        super.printStackTrace();
        if (getCause()!=null)
            getCause().printStackTrace();

	}

    /**
     * The toString() call will contain message information from this class and in
     * case cause was used, from the cause specified error as well.
     */
	@Override
	public String toString() {
        StringBuffer desc = new StringBuffer(this.getClass().getName());
        desc.append(": ");
        
        String sep = null;
        
        if (mDomain!=null&&mDomain.length()>0) { 
            desc.append(mDomain); 
            sep = " - "; 
        }
        
        String m = super.getMessage();
        
        if (m!=null&&m.length()>0) {
             if (sep!=null) desc.append(sep); else sep = " - ";
             desc.append(m);
        }
        
        String c = getCause()!=null?getCause().toString():null;
        
        if (c!=null&&c.length()>0) {
             if (sep!=null) desc.append(sep);
             desc.append(c); 
        }
        
        return desc.toString();
	}
	
}
