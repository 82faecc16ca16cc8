/*
 * A runtime exception that carries a numeric fault code. Codes 1 to 8 are network faults, 31 to 33
 * marshal faults, 34 to 37 receive and send faults, 38 and 39 compression faults, and 999 is the
 * general error. The exception keeps its own cause field, and fillInStackTrace is overridden so no
 * stack trace of its own is recorded. The printStackTrace overloads print the class name and then
 * the cause's trace. isNetworkFault tests the code range, and toString puts the code before the
 * message.
 */
package com.hs.frmwk.hnet;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * HNetException is a RuntimeException with HNet C/S specified error code.
 */
public class HNetException extends RuntimeException {
    /** max error number */
    public static final int MAX_ERROR_NUMBER = 999;

    /**
     * The general error uses the top value, 999.
     */
    public static final int GENERAL_ERROR               = MAX_ERROR_NUMBER;
    public static final int CONNECTION_REFUSED          = 1;
    public static final int NO_ROUTE_TO_HOST            = 2;
    public static final int TCP_ERROR                   = 3;
    public static final int SOCKET_ERROR                = 4;
    public static final int SOCKET_TIMEOUT              = 5;
    public static final int UNKNOWN_HOST                = 6;
    public static final int NET_INTERRUPTED             = 7;
    public static final int NET_IO_ERROR                = 8;
    // Marshall Errors
    public static final int PARAM_NOT_SERIALIZABLE      = 31;
    public static final int OBJECT_STREAM_ERROR         = 32;
    public static final int OBJECT_STREAM_CORRUPTED     = 33;
    // Unmarshall Errors
    public static final int SYNC_FAILED                 = 34;
    public static final int CANNOT_RECEIVE_PARAMS       = 35;
    public static final int PROXY_INVOKE_ERROR          = 36;
    public static final int CANNOT_SEND_PARAMS          = 37;
    // Compress Errors
    public static final int FAIL_TO_COMPRESS            = 38;
    public static final int FAIL_TO_UNCOMPRESS          = 39;


    private int faultCode = 0;
    /**
     * Kept separately from Throwable's own cause; getCause returns this field.
     */
    private Throwable cause = null;

    public HNetException(int faultCode) {
        this(faultCode, "HNetException", null);
    }
    
    public HNetException(int faultCode, String msg) {
        this(faultCode, msg, null);
    }

    public HNetException(int faultCode, Throwable cause) {
        // The cause must not be null, because its message is read before delegation.
        this(faultCode, cause.getMessage(), cause);
    }

    public HNetException(int faultCode, String msg, Throwable cause) {
        // Throwable's constructor calls the overridden fillInStackTrace, which returns null at
        // this point because cause is not yet set, so no stack trace is captured.
        super(msg);
        this.faultCode = faultCode;
        this.cause = cause;
    }
    
    public boolean isNetworkFault() {
        // Only codes 1 to 30 count as network faults: SOCKET_TIMEOUT (5) is true, while
        // CANNOT_RECEIVE_PARAMS (35), GENERAL_ERROR (999) and 0 are false.
        return (faultCode > 0 && faultCode < 31);
    }
    
    public int getFaultCode() {
        return this.faultCode;
    }
    
    public Throwable getCause() {
        return this.cause;
    }
    
    public String getMessage() {
        return super.getMessage();
    }
    
    public String toString() {
        // For example, code 35 with message "x" gives "[HNetException: 35] x".
        StringBuffer sb = new StringBuffer("[HNetException: ");
        sb
        .append(faultCode)
        .append("] ")
        .append(super.getMessage());
        return sb.toString();
    }
    /**
     * Returns the cause instead of filling in a stack trace.
     *
     */
    public Throwable fillInStackTrace() {
        return this.cause;
    }

    /**
     * @see java.lang.Throwable#printStackTrace()
     */
    public void printStackTrace() {
        printStackTrace(System.err);
    }

    /**
     * Prints the Exception trace to the specified PrintStream
     *
     * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
     */
    public void printStackTrace(PrintStream s) {
        // Prints only the class name, not the message; with no cause, nothing else is printed.
        s.println(getClass().getName());
        if (null != this.cause) {
            this.cause.printStackTrace(s);
        }
    }

    /**
     * Prints the exception trace to the specified PrintWriter.
     *
     * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
     */
    public void printStackTrace(PrintWriter s) {
        s.println(getClass().getName());
        if (null != this.cause) {
            this.cause.printStackTrace(s);
        }
        // Flushes so that output buffered in the PrintWriter appears immediately.
        s.flush();
    }
}
