/*
 * Declares one HNet conversation between two ends. A caller sets a channel, a command id, a
 * context command id and a compress option. It then adds named or unnamed parameters and moves
 * them together with sendAll or receiveAll. Alternatively it moves a single parameter or a raw
 * byte range with send and receive. A progress listener can be set to hear how many bytes each
 * step moved.
 */
package com.hs.frmwk.hnet.transport;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetMarshal;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * One HNet conversation over a channel: parameters are added, then sent or received together,
 * optionally after the command id and the total size.
 */
public interface HNetTransport {

    public void setChannel(HNetChannel channel);

    public HNetChannel getChannel();

    public InputStream getInputStream();

    public OutputStream getOutputStream();

    public void setCommandId(int commandId);

    public int getCommandId();

    public void setContextCommandId(int contextCommandId);

    public int getContextCommandId();

    public void setCompressOption(int compressOption);

    public int getCompressOption();

    public void add(HNetMarshal param);

    public void add(String name, HNetMarshal param);

    public boolean sendAll() throws HNetException;

    /**
     * With withTotalSize true, the 5-byte command id and the 4-byte total size go out ahead of the
     * parameters, the layout HNetQueueConnection posts as a message body.
     */
    public boolean sendAll(boolean withTotalSize) throws HNetException;

    public boolean receiveAll() throws HNetException;

    public boolean receiveAll(boolean withTotalSize) throws HNetException;

    public void clearParams();

    public void close();

    public List getParamList();

    public HNetMarshal getParam(int index);

    public HNetMarshal getParam(String name);

    public int getParamCount();

    /**
     * Raw bytes skip parameter marshaling; on the queue transport, bytes written this way lead the
     * next posted message.
     */
    public int send(byte[] buffer, int off, int len) throws HNetException;

    public int receive(byte[] buffer, int off, int len) throws HNetException;

    public boolean send(HNetMarshal onlyParam) throws HNetException;

    /**
     * On the queue transport this finds no data, since that channel's input stream is always
     * empty.
     */
    public boolean receive(HNetMarshal onlyParam) throws HNetException;

    public boolean send(String name, HNetMarshal onlyParam) throws HNetException;

    public boolean receive(String name, HNetMarshal onlyParam) throws HNetException;

    public void setProgressListener(HNetProgressListener listener);

    public int getTotalSize();
}
