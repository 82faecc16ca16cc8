/*
 * Sends and receives a command ID as a 5-byte ASCII field. An ID that formats to four digits is
 * padded with leading zeros by CommandIdFormatter, and the fifth byte then carries commandMark. An
 * ID of five digits fills all five bytes and carries no mark. unmarshal reverses this by checking
 * whether the fifth byte is a digit. Receive failures and unparsable digits become HNetException
 * with the receive fault code.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Command ID holder.
 * 
 * A holder holds the command ID value that is to be marshalled by the HNet
 * or will be unmarshalled from HNet and streams to the underlying InputStream.
 * 
 * @see HNetMarshal
 */
public class CommandIdHolder implements HNetMarshal {
    static Logger logger = Logger.getLogger(CommandIdHolder.class);

    private int value = 0;
    /**
     * Defaults to 0, the same value as HNetConstants.SYNC_COMMAND_MARK.
     */
    private byte commandMark = 0;

    public CommandIdHolder() { 
    } 

    public CommandIdHolder(int value) {
        this.value = value;
    } 

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public byte[] toByteArray() {
        byte[] bytes = new byte[5];
        try {
            String commandDigits = CommandIdFormatter.format(value);
            byte[] commandDigitBytes = commandDigits.getBytes();
            // Value 42 formats to "0042", so four bytes are copied and the mark fills the fifth;
            // 12345 fills all five and no mark is written.
            System.arraycopy(commandDigitBytes, 0, bytes, 0, Math.min(5, commandDigitBytes.length));
            if (commandDigitBytes.length < 5) {
                bytes[4] = commandMark;
            }
        } catch (Exception ex) {
            // format throws for IDs of 100000 or more; the error is logged and the array stays all
            // zero bytes, so marshal still writes five bytes.
            logger.warn("Error in toByteArray: "+this.value);
        }
        return bytes; 
    }

    public void marshal(OutputStream out) {
        try {
            out.write(toByteArray(), 0, 5);
        } catch (IOException ex) {
            // Unlike unmarshal, the IOException is not attached as the cause.
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "Cannot send commandId parameter.");
        }
    }

    public void unmarshal(InputStream in) {
        try {
        	    byte[] bytes = new byte[5];
            int readLen = IOUtils.read(in, bytes, 0, 5);
            if (readLen != 5) {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive commandId parameter.");
            }
            // A fifth byte that is not a digit is a mark: digits "0042" followed by 0x01 give
            // value 42 and mark 1, while "12345" gives 12345 and mark 0.
            if (!Character.isDigit((char)bytes[4])) {
                this.value = CommandIdFormatter.parse(new String(bytes, 0, 4));
                this.commandMark = bytes[4];
            } else {
                this.value = CommandIdFormatter.parse(new String(bytes));
                this.commandMark = 0;
            }
        } catch (IOException ex) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving commandId parameter", ex);
        } catch (NumberFormatException ex) {
            // Covers any non-digit in the parsed part, for example a mark byte inside the first
            // four bytes.
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot parse command id.", ex);
        }
    }

    public void setCommandMark(byte commandMark) {
        this.commandMark = commandMark;
    }

    public byte getCommandMark() {
        return this.commandMark;
    }

    public int getByteLength() {
        return 5;
    }

    /**
     * The field is always five bytes wide, so the requested capacity is ignored.
     */
    public void setCapacity(int capacity) {
        // do nothing...
    }

    public int getCapacity() {
        return 5;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb
        .append(" [")
        .append(getValue())
        .append(" ]");
        return sb.toString();
    }
} // end of class
