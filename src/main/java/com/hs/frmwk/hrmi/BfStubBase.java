package com.hs.frmwk.hrmi;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.HNetMarshalFactory;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hnet.transport.TransportContext;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.ByteArrayOutputStream;

import org.apache.log4j.Logger;

public class BfStubBase extends StubBase implements HNetMarshalFactory
{

	protected static Logger logger =
		Logger.getLogger(BfStubBase.class);
	/**
	 * 1 is the default and the only value that also sets the forceToCompress attribute in
	 * createTransport.
	 */
	protected int compressOption = HNetConstants.COMPRESS_OPTION_COMPRESS;

	protected int receivedAckValue = 0;
	protected int receivedTotalBytes = 0;
	protected int receivedCompressOption = HNetConstants.COMPRESS_OPTION_COMPRESS;
	protected byte[] receivedProtocolBytes;

	public void setCompressOption(int compressOption)
	{
		this.compressOption = compressOption;
	}

	public int getCompressOption()
	{
		return this.compressOption;
	}

	/**
	 * creates a HNetTransport instance, cloning the default connection source
	 * if none is set. sets the compress option and the progress listener if
	 * they have.
	 * 
	 * @return the instance of the HNetTransport.
	 */
	public HNetTransport createTransport()
	{
		if (null == connectionSource)
		{
			// A clone keeps later changes to this stub's source away from the shared default.
			connectionSource = defaultConnectionSource.cloneSource();
		}

		transport =
			HNetTransportFactory.getFactory().getTransport(connectionSource, retryCount, soTimeout, retryWait);
		transport.setCompressOption(compressOption);
		// option 1 forces compression
		if (HNetConstants.COMPRESS_OPTION_COMPRESS == compressOption)
		{
			// Other values leave any attribute set by an earlier call in place; nothing here
			// clears it.
			TransportContext.setAttribute("forceToCompress", new Boolean(true));
		}

		if (null != progressListener)
		{
			transport.setProgressListener(progressListener);
		}

		return transport;
	}

	/**
	 * checks the transport connectivity
	 * 
	 * @return always true.
	 */
	public boolean isValidTransport(HNetTransport trans, byte[] validMarks)
	{
		// Both arguments are ignored, so no transport is ever rejected here.
		return true;
	}

	/**
	 * receives the ACK packet
	 */
	public void receiveAck()
	{
		byte[] result = new byte[4];
		// The ACK is exactly 4 bytes, converted to an int by NumberUtils.
		transport.receive(result, 0, 4);
		receivedAckValue = NumberUtils.toDecimalNumber(result);

		if (logger.isDebugEnabled())
		{
			logger.debug("receivedAckValue: " + receivedAckValue);
		}
	}

	/**
	 * receives the protocol header and extracts it to the members.
	 */
	public void receiveHeaders()
	{
		byte[] temp = new byte[4];

		// Header order on the wire: total length, compress option, protocol header length, then
		// that many header bytes; each number takes 4 bytes.
		transport.receive(temp, 0, 4);
		receivedTotalBytes = NumberUtils.toDecimalNumber(temp);

		transport.receive(temp, 0, 4);
		receivedCompressOption = NumberUtils.toDecimalNumber(temp);

		transport.receive(temp, 0, 4);
		int length = NumberUtils.toDecimalNumber(temp);
		// Checked before any buffer is sized from it; zero is allowed and yields an empty array.
		if (length < 0)
		{
			throw new IllegalStateException("Invalid protocol header length: " + length);
		}
		receivedProtocolBytes = receiveBytes(length);

		if (logger.isDebugEnabled())
		{
			logger.debug("receivedTotalBytes: " + receivedTotalBytes);
			logger.debug("receivedCompressOption: " + receivedCompressOption);
			logger.debug("receivedProtocolBytes: " + new String(receivedProtocolBytes));
		}
	}

	/**
	 * receives the given number of bytes in chunks, so that the buffer only
	 * grows as the data actually arrives.
	 */
	private byte[] receiveBytes(int length)
	{
		// Buffers never start above 8192 bytes. Example: 20000 is read as 8192, 8192 and 3616; 0
		// skips the loop and returns an empty array.
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0)
		{
			int n = Math.min(remaining, chunk.length);
			transport.receive(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * @return the received ACK value.
	 */
	public int getReceivedAckValue()
	{
		return receivedAckValue;
	}

	/**
	 * @return the total length of reply message.
	 */
	public int getReceivedTotalBytes()
	{
		return receivedTotalBytes;
	}

	/**
	 * @return the compress option actually applied before sending the reply
	 *         message.
	 */
	public int getReceivedCompressOption()
	{
		return receivedCompressOption;
	}

	/**
	 * @return the protocol header received.
	 */
	public byte[] getReceivedProtocolBytes()
	{
		return receivedProtocolBytes;
	}

	/**
	 * gets a HNetMarshal instance
	 */
	public HNetMarshal getInstance()
	{
		return new HNetFile(true);
	}
}
