package com.hs.frmwk.hnet.transport;

/**
 * Told how far a transfer has got. A transport calls it after each parameter it sends or
 * receives, and HNetFile after each block of file content it moves.
 */
public interface HNetProgressListener {
	/**
	 * Called after byteLength more bytes have been sent or received.
	 *
	 * @param byteLength the number of bytes just moved
	 */
	public void progressed(int byteLength);
}
