/*
 * Carries one boolean across an HNet stream as a number of fixed width. marshal writes 1 or 0
 * encoded by NumberUtils into byteSize bytes, and unmarshal reads exactly byteSize bytes back and
 * decodes them. Every constructor and setter that takes a width rejects zero or negative values,
 * and both sides must use the same width for the bytes to line up. Stream failures are rethrown as
 * HNetException with the send or receive fault code.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Boolean type holder.
 * 
 * A holder holds the Boolean value that is to be marshalled by the HNet
 * or will be unmarshalled from HNet and streams to the underlying InputStream.
 * 
 * @see HNetMarshal
 */
public class BooleanHolder implements HNetMarshal {
    static Logger logger = Logger.getLogger(BooleanHolder.class);

    private boolean value = false;
    /**
     * Defaults to a two-byte field whenever no width is given.
     */
    private int byteSize = 2;

    public BooleanHolder() { 
    } 

    public BooleanHolder(int byteSize) {
        if (byteSize <= 0) {
            throw new IllegalArgumentException("Invalid byte size: "+byteSize);
        }
        this.byteSize = byteSize;
    } 

    public BooleanHolder(boolean value) {
        this.value = value;
    } 

    public BooleanHolder(boolean value, int byteSize) {
        // The delegated constructor leaves the width at the default of 2 until the check below
        // replaces it.
        this(value);
        if (byteSize <= 0) {
            throw new IllegalArgumentException("Invalid byte size: "+byteSize);
        }
        this.byteSize = byteSize;
    } 

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setByteSize(int byteSize) {
        if (byteSize <= 0) {
            throw new IllegalArgumentException("Invalid byte size: "+byteSize);
        }
        this.byteSize = byteSize;
    }

    public int getByteSize() {
        return byteSize;
    }

    public void marshal(OutputStream out) {
        try {
            // True is encoded as 1 and false as 0, each filled out to byteSize bytes, so the
            // default width always writes two bytes.
            out.write(value?
                    NumberUtils.toBase256Number(1, byteSize):
                    NumberUtils.toBase256Number(0, byteSize)
            );
        } catch (IOException ex) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending boolean parameter", ex);
        }        
    }

    public void unmarshal(InputStream in) {
        try {
            byte[] bytes = new byte[byteSize];
            int readLen = IOUtils.read(in, bytes, 0, byteSize);
            // A short read, such as a stream that ends after 1 of 2 bytes, fails here instead of
            // decoding a partly filled array.
            if (readLen != byteSize) {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive boolean parameter.");
            }
            int n = NumberUtils.toDecimalNumber(bytes);
            // Any nonzero decoded value counts as true, not just 1, so a decoded 2 also reads as
            // true.
            this.value = (0 == n ? false: true);
        } catch (IOException ex) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving boolean parameter", ex);
        }
    }

    public int getByteLength() {
        return byteSize;
    }

    /**
     * The width changes only through setByteSize or a constructor, so the requested capacity is
     * ignored.
     */
    public void setCapacity(int capacity) {
        // do nothing...
    }

    public int getCapacity() {
        return byteSize;
    }

    public String toString() {
        // Object.toString supplies the class name and hash code before the value.
        StringBuffer sb = new StringBuffer(super.toString());
        sb
        .append(" [")
        .append(getValue())
        .append("]");
        return sb.toString();
    }
} // end of class
