/*
 * Keeps a string-to-string map together with a running count of its marshalled size, updated on
 * every set so getByteLength needs no scan. On the wire it is an entry count written through
 * MarshalUtils, followed for each entry by the key and then the value as variable-length
 * StringHolders. unmarshal empties the map and refills it through set, which rebuilds the size
 * counter as entries arrive. The typed getters parse the stored string and fall back to 0 or
 * false.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.MarshalUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

public class Prop implements HNetMarshal
{
	/**
	 * Created lazily on the first set or unmarshal; a null map and an empty one both marshal as a
	 * zero count.
	 */
	private HashMap map = null;

	/**
	 * Starts at 4 for the entry count; each entry adds 4 plus the key's bytes and 4 plus the
	 * value's bytes.
	 */
	private int byteLength = 4;

	public void set(String key, String value)
	{
		if (null == map)
		{
			map = new HashMap();
		}

		String prev = (String) map.put(key, value);
		// Replacing a key keeps the key's share and swaps only the value's. After set("ab","xyz")
		// on an empty Prop the size is 4+6+7=17; a following set("ab","q") makes it 17-7+5=15.
		if (null != prev)
		{
			byteLength -= 4 + prev.getBytes().length;
		}
		else
		{
			byteLength += 4 + key.getBytes().length;
		}

		byteLength += 4 + value.getBytes().length;
	}

	public String get(String key)
	{
		if (null != map)
		{
			return ((String) map.get(key));
		}

		return (null);
	}

	public int getInt(String key)
	{
		int val = 0;
		String stringVal = get(key);

		try
		{
			// A missing key passes null, which parseInt rejects with NumberFormatException, so
			// missing and non-numeric values both yield 0.
			val = Integer.parseInt(stringVal);
		}
		catch(Exception e)
		{
		}
		
		return (val);
	}

	public long getLong(String key)
	{
		long val = 0;
		String stringVal = get(key);

		try
		{
			val = Long.parseLong(stringVal);
		}
		catch(Exception e)
		{
		}
		
		return (val);
	}

	public boolean getBoolean(String key)
	{
		boolean val = false;
		String stringVal = get(key);

		try
		{
			// Only "true" or "yes", in any letter case, give true; every other string and a
			// missing key give false.
			val = "true".equalsIgnoreCase(stringVal) || "yes".equalsIgnoreCase(stringVal);
		}
		catch(Exception e)
		{
		}
		
		return (val);
	}

	public void clear()
	{
		if (null != map)
		{
			map.clear();
		}
		byteLength = 4;
	}

	public void marshal(final OutputStream out)
	{
		int size = ((null == map) ? 0 : map.size());
		MarshalUtils.marshal(out, size);

		if (null != map)
		{
			// HashMap iteration order is unspecified, so entries may go out in any order;
			// unmarshal does not depend on it because it rebuilds a map.
			for (Iterator it = map.keySet().iterator(); it.hasNext(); )
			{
				String key = (String) it.next();
				String value = (String) map.get(key);

				new StringHolder(key).marshal(out);
				new StringHolder(value).marshal(out);
			}
		}
	}

	public String toString()
	{
		StringBuffer sb;

		sb = new StringBuffer(super.toString()).append(" {");

		boolean isFirst = true;
		if (null != map)
		{
			for (Iterator it = map.keySet().iterator(); it.hasNext(); )
			{
				String key = (String) it.next();
				String value = (String) map.get(key);

				if (!isFirst)
				{
					sb.append(", ");
				}
				else
				{
					isFirst = false;
				}
				sb.append(key);
				sb.append("=");
				sb.append(value);
			}
		}

		sb.append("}");

		return(sb.toString());
	}
	
	public void unmarshal(final InputStream in)
	{
		if (null == map)
		{
			map = new HashMap();
		}
		else
		{
			// clear also resets byteLength to 4, so the set calls below rebuild the size from the
			// incoming entries alone.
			clear();
		}

		int size = MarshalUtils.unmarshalInt(in);
		for (int i = 0; i != size; i++)
		{
			StringHolder keyHolder = new StringHolder();
			StringHolder valueHolder = new StringHolder();

			keyHolder.unmarshal(in);
			valueHolder.unmarshal(in);

			set(keyHolder.getValue(), valueHolder.getValue());
		}
	}

	public void setCapacity(final int capacity)
	{
	}

	public int getCapacity()
	{
		return (-1);
	}

	public int getByteLength()
	{
		return (byteLength);
	}
}
