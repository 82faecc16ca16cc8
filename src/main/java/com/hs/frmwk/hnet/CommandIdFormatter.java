package com.hs.frmwk.hnet;

/**
 * CommandIdFormatter formats and parses command ID.
 */
public class CommandIdFormatter {
    private CommandIdFormatter() {}

    /**
     * Format commandId.
     * It adds 0s before the commandId.
     * As a result, the commandId is formatted with at least 4 digits: 0000.
     *
     * @param commandId the commandId
     *
     * @return the formatted commandId.
     */
    public static String format(int commandId) throws NumberFormatException {
        // Pads to four digits, e.g. 7 becomes "0007" and 123 becomes "0123". Values from 1000 to
        // 99999 pass through unchanged; 100000 and above throw.
        StringBuffer sb = new StringBuffer(5);
        if (commandId < 10) {
            sb.append("000").append(commandId);
        } else if (commandId < 100) {
            sb.append("00").append(commandId);
        } else if (commandId < 1000) {
            sb.append("0").append(commandId);
        } else if (commandId < 100000) {
            sb.append(commandId);
        } else {
            throw new NumberFormatException("Invalid command id("+commandId+")");
        }
        return sb.toString();
    }

    /**
     * Parse commandId.
     *
     * @param commandId the commandId to be parsed
     *
     * @return the parsed commandId
     */
    public static int parse(String commandId) throws NumberFormatException {
        // Leading zeros are accepted, so "0007" parses back to 7.
        return Integer.parseInt(commandId);
    }
} // end of class
