/*
 * Forwards a command stored in a file to an HNet server over TCP, marked as asynchronous. The
 * consumed item is the file path. The file holds a 5-byte header whose first 4 characters are a
 * decimal command id, then a 4-byte size, then that many parameter bytes. consume reads these
 * parts, opens a connection to the configured server and port, waits for one byte from the server,
 * and then sends the three parts. It returns 3 on any failure.
 */
package com.hs.frmwk.adapters.appinteg.consumers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;
import com.hs.frmwk.hrmi.TcpConnectionSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.Logger;

public class HNetFileConsumer
    implements Consumer
{
    static Logger logger = Logger.getLogger(HNetFileConsumer.class);

    /**
     * Server and port are set from consumer attributes through BeanUtils by DefaultWatcherManager.
     */
    private String server = "";
    private int port = 9030;

    public
    HNetFileConsumer()
    {

    }

    public
    void setServer(String server)
    {
        this.server = server;
    }

    public
    String getServer()
    {
        return this.server;
    }

    public
    void setPort(int port)
    {
        this.port = port;
    }

    public
    int getPort()
    {
        return this.port;
    }

    public
    void initialize()
    {
    }

    public
    int consume(ConsumeContext context, Object stuffs)
        throws AppIntegrationException
    {
        int sc = 0;

        logger.info("Consuming: " + stuffs);
        File file = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        TcpConnectionSource cs = null;

        try
        {
            // stuffs must be a String path; any other type fails the cast and gives status 3.
            file = new File((String) stuffs);
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            byte[] commandIdBuf = new byte[5];
            // Reads the 5-byte header, but only the first 4 bytes are parsed; for example, "0012"
            // followed by one more byte gives command id 12. Non-digit text throws
            // NumberFormatException and gives 3.
            int readLen = bis.read(commandIdBuf, 0, 5);
            int commandId = Integer.parseInt(new String(commandIdBuf, 0, 4));
            // Command id 0 is logged as a warning but still returns 0, and nothing is sent.
            if (0 == commandId)
            {
                logger.warn("Invalid command Id: " + commandId);
            }
            else
            {
                byte[] totalSizeBuf = new byte[4];
                readLen = IOUtils.read(bis, totalSizeBuf, 0, 4); // read totalSize
                // NumberUtils converts the 4 size bytes to decimal to size the parameter buffer;
                // the raw size bytes themselves are forwarded unchanged.
                int totalSize = NumberUtils.toDecimalNumber(totalSizeBuf);
                byte[] paramsBuf = new byte[totalSize];
                readLen = IOUtils.read(bis, paramsBuf, 0, totalSize); // read params
                // The fifth header byte read from the file is overwritten with the async mark
                // before it is sent.
                commandIdBuf[4] = HNetConstants.ASYNC_COMMAND_MARK;

                cs = new TcpConnectionSource(this.server, this.port);
                HNetTransport trans = HNetTransportFactory.getFactory().getTransport(cs);
                byte[] mark = new byte[1];
                // One byte is received from the server before anything is sent; its value is not
                // checked.
                trans.receive(mark, 0, 1);
                trans.send(commandIdBuf, 0, 5);
                trans.send(totalSizeBuf, 0, 4);
                trans.send(paramsBuf, 0, totalSize);
                // Closed and set to null here on success so the finally block does not close it
                // again; after an exception cs is still set and finally closes it.
                cs.close();
                cs = null;
                trans = null;
            }
        }
        catch (Exception ex)
        {
            sc = 3;
            logger.warn("Failed to consume " + stuffs, ex);
        }
        finally
        {
            // Each close has its own try, so one failure does not skip the others, and close
            // exceptions never change sc.
            try
            {
                if (null != bis)
                {
                    bis.close();
                }
            }
            catch (Exception ignore)
            {
            }

            try
            {
                if (null != fis)
                {
                    fis.close();
                }
            }
            catch (Exception ignore)
            {
            }

            try
            {
                if (null != cs)
                {
                    cs.close();
                }
            }
            catch (Exception ignore)
            {
            }
        }

        return sc;
    }
}
