package com.hs.frmwk.hnet;

/**
 * HNetConstants defines all constants of HNet C/S.
 */
public interface HNetConstants {

    public static final String TRANSPORT_FACTORY_PROP_KEY = "com.hs.frmwk.hnet.transport.HNetTransportFactory";
    public static final String TRANSPORT_PROP_KEY = "com.hs.frmwk.hnet.transport.HNetTransport";
    public static final String TEMP_FILE_PREFIX = "_hnet";
    public static final String TEMP_FILE_SUFFIX = ".tmp";
    
    /**
     * Default buffer size for creating buffered streams
     */
    public static final int BUFFER_LEN = 4096;
    
    /**
     * None of these single-byte marks is an ASCII digit, so CommandIdHolder can tell a marked
     * four-digit id from a five-digit id.
     */
    public static final byte SYNC_COMMAND_MARK = 0x00;
    public static final byte ASYNC_COMMAND_MARK = 0x01;
    public static final byte MULTICAST_MARK = 0x02;
    
    // for multicast
    public static final String MULTICAST_HNET_MSG_URI_PREFIX = "hnm://";
    public static final String MULTICAST_HNET_FILE_URI_PREFIX = "hnf://";
    public static final String MULTICAST_DIR_PATH = "multicast.dir";
    public static final String MULTICAST_MSG_PREFIX = "hnm";
    public static final String MULTICAST_OUT = "out";
    public static final String MULTICAST_IN = "in";
    public static final String MULTICAST_ATT_DIR_POSTFIX = ".d";
    public static final String MULTICAST_OUT_QUEUE = "multicast.out.queue";
    public static final String MULTICAST_IN_QUEUE = "multicast.in.queue";
    public static final String MULTICAST_SYNC_CONNS = "multicast.sync.conns";
    public static final String MULTICAST_ASYNC_CONNS = "multicast.async.conns";
    public static final String PROP_TARGET_ID = "targetId";

    /**
     * These are the first two bytes of every gzip stream, used to recognise compressed data.
     */
    public static final byte[] GZIP_MAGIC_BYTES = { 0x1f, (byte)0x8b };
    /**
     * Constant for N/A value for compress options.
     */
    public static final int COMPRESS_OPTION_NOT_APPLICABLE = -1;
    /**
     * Constant for not compress option.
     */
    public static final int COMPRESS_OPTION_NOT_COMPRESS = 0;
    /**
     * Constant for compress option.
     */
    public static final int COMPRESS_OPTION_COMPRESS = 1;
    /**
     * Constant for sendfile normal option.
     */
    public static final int COMPRESS_OPTION_SENDFILE_NORMAL = 1;
    /**
     * Constant for sendfile compress option.
     */
    public static final int COMPRESS_OPTION_SENDFILE_COMPRESS = 2;
    public static final int MIN_SIZE_TO_COMPRESS = 0;

    // Lengths of the gzip header and trailer.
    public static final int COMPRESS_FILE_HEAD_LEN = 10; 
    /**
     * The gzip trailer holds a CRC-32 and the uncompressed size modulo 2^32, four bytes each.
     */
    public static final int COMPRESS_FILE_TAIL_LEN = 8;
};
