package com.hs.frmwk.hnet.transport.tcp;

import com.hs.frmwk.hnet.transport.AbstractHNetTransport;

/**
 * Transport over a tcp socket channel (HNetSocketChannel): the command goes out on the socket's
 * output stream and the reply comes back on its input stream.
 */
public class HNetTcpConnection extends AbstractHNetTransport {
}
