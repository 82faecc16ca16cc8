/*
 * Moves a byte array over an HNet stream in one of two layouts chosen by length. A negative length
 * selects prefixed mode, where marshal writes a 4-byte count followed by the bytes and unmarshal
 * reads the count and then that many bytes. A length of zero or more selects fixed mode, where
 * exactly length bytes are written, zero-padded or cut short, and exactly length bytes are read.
 * With appendNullByte a trailing zero byte follows in both modes, and in prefixed mode the count
 * includes it. getByteLength mirrors these rules, and capacity is an alias for length.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * byte array type holder.
 * 
 * A holder holds the byte array value that is to be marshalled by the HNet
 * or will be unmarshalled from HNet and streams to the underlying InputStream.
 * 
 * @see HNetMarshal
 */
public class ByteArrayHolder implements HNetMarshal {
    static Logger logger = Logger.getLogger(ByteArrayHolder.class);

    /**
     * Starts as an empty array rather than null, so a new holder in prefixed mode marshals a count
     * of zero.
     */
    private byte[] value = new byte[0];
    /**
     * -1 selects prefixed mode; any negative value behaves the same.
     */
    private int length = -1;
    private boolean appendNullByte = false;

    public ByteArrayHolder() {
        // A null value keeps the empty array, and -1 selects prefixed mode.
        this(null, -1);
    } 

    public ByteArrayHolder(boolean appendNullByte) {
        this();
        this.appendNullByte = appendNullByte;
    } 

    public ByteArrayHolder(byte[] value) {
        this(value, -1);
    } 

    public ByteArrayHolder(byte[] value, boolean appendNullByte) {
        this(value);
        this.appendNullByte = appendNullByte;
    } 

    public ByteArrayHolder(int length) {
        this(null, length);
    } 

    public ByteArrayHolder(int length, boolean appendNullByte) {
        this(length);
        this.appendNullByte = appendNullByte;
    } 

    public ByteArrayHolder(byte[] value, int length) {
        // A null argument leaves the empty array in place, so value is not null after
        // construction.
        if (null != value) {
            this.value = value;
        } else {
            if (this.value.length > 0) {
                this.value = new byte[0];
            }
        }
        // The length is stored without a check, since a negative value is a valid mode choice.
        this.length = length;
    } 

    public ByteArrayHolder(byte[] value, int length, boolean appendNullByte) {
        this(value, length);
        this.appendNullByte = appendNullByte;
    } 

    public void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    public void setAppendNullByte(boolean appendNullByte) {
        this.appendNullByte = appendNullByte;
    }

    public boolean getAppendNullByte() {
        return appendNullByte;
    }

    public void marshal(OutputStream out) {
        try {
            if (length < 0) {
                // The count includes the trailing zero byte: a 5-byte value writes a count of 6,
                // then 5 bytes, then one 0.
                if (appendNullByte) {
                    byte[] lenBytes = NumberUtils.toBase256Number(value.length+1, 4);
                    out.write(lenBytes, 0, 4);
                } else {
                    byte[] lenBytes = NumberUtils.toBase256Number(value.length, 4);
                    out.write(lenBytes, 0, 4);                    
                }
                out.write(value);
            } else {
                // In fixed mode with length 8 and a 5-byte value, remSize is 3, so the 5 bytes are
                // followed by 3 zero bytes.
                int remSize = length - value.length;
                if (remSize > 0) {
                    out.write(value);
                    byte[] remBytes = new byte[remSize];
                    out.write(remBytes);
                } else {
                    // A value as long as or longer than length is cut to its first length bytes; a
                    // length of 0 writes nothing here.
                    out.write(value, 0, length);
                }
            }
            // The trailing zero byte is written after either layout.
            if (appendNullByte) {
                out.write(0);
            }
        } catch (IOException ex) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending byteArray parameter", ex);
        }
    }

    public void unmarshal(InputStream in) {
        try {
            int readLen = 0;
            // The received count goes into dataLen, so length keeps the holder in prefixed mode.
            int dataLen = length;
            if (length < 0) {
    	            byte[] lenBytes = new byte[4];
    	            readLen = IOUtils.read(in, lenBytes, 0, 4);
                if (readLen != 4) {
                    throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive string parameter.");
	            }
	            // The decoded count includes the trailing zero byte when one is expected, so a
	            // count of 6 leaves 5 data bytes.
	            dataLen = NumberUtils.toDecimalNumber(lenBytes);
	            if (appendNullByte) {
	                dataLen--;
	            }
	            // Rejects negative decoded counts, including a count of 0 that drops to -1 when a
	            // trailing byte is expected.
	            if (dataLen < 0) {
	                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Invalid byteArray length: "+dataLen);
	            }
	            // readBytes may return fewer bytes than asked if the stream ends; the comparison
	            // below catches that.
	            this.value = readBytes(in, dataLen);
	            readLen = this.value.length;
            } else {
                // A value shorter than length is replaced by a new array of length bytes.
                if (value.length < length) {
                    value = new byte[length];
                }
                // Reads into the existing array, so a value that is already long enough is reused
                // rather than replaced.
                readLen = IOUtils.read(in, value, 0, length);
            }
            if (appendNullByte) {
                // The trailing byte is consumed and its value is not checked, and this happens
                // before the length comparison.
                in.read();
            }
            // In prefixed mode the bytes received are checked against the declared count, and in
            // fixed mode against length.
            if (readLen != dataLen) {
            	    throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive byteArray parameter.");
            }
        } catch (Exception ex) {
            // The catch covers Exception, so the HNetExceptions thrown above are wrapped again in
            // one with the same fault code.
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving byteArray parameter", ex);
        }
    }

    private static byte[] readBytes(InputStream in, int len) throws IOException {
        // The buffer grows only as data arrives, so a large declared count does not allocate its
        // full size before any bytes are read.
        int chunkLen = Math.min(len, HNetConstants.BUFFER_LEN);
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkLen);
        byte[] chunk = new byte[chunkLen];
        int remaining = len;
        while (remaining > 0) {
            // Requests at most one chunk per call: a length of 10000 reads 4096, 4096 and then
            // 1808 bytes.
            int n = IOUtils.read(in, chunk, 0, Math.min(remaining, chunkLen));
            // Stops on a read that returns no bytes and returns what was collected so far; a
            // length of 0 skips the loop and returns an empty array.
            if (n <= 0) {
                break;
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

    public int getByteLength() {
        // Fixed mode counts length, as marshal pads or truncates to it. For example, a 5-byte
        // value in prefixed mode with a null byte gives 5 + 4 + 1 = 10.
        int len = length < 0 ? value.length : length;
        if (length < 0) {
            len += 4;
        }
        if (appendNullByte) {
            len++;
        }
        return len;
    }

    /**
     * Setting the capacity sets length, so any capacity of zero or more switches the holder to
     * fixed mode.
     */
    public void setCapacity(int capacity) {
        setLength(capacity);
    }

    public int getCapacity() {
        return getLength();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb
        .append(" [")
        .append(null!=getValue()? new String(getValue()): "null")
        .append("]");
        return sb.toString();
    }
} // end of class
