package com.hs.frmwk.hnet;

/**
 * Creates the HNetMarshal items that an array parameter fills while it is unmarshalled.
 */
public interface HNetMarshalFactory
{
	/**
	 * Gets an item to unmarshal into.
	 * @return a new HNetMarshal
	 */
	public HNetMarshal getInstance();
}
