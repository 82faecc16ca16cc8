package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.transport.TransportContext;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

/**
 * Defines an array structure, which is used to maintain HNetMarshal objects.
 * Inheriting the ArrayList class, most of the methods have the same signatures
 * and definitions to the ones declared in the ArrayList class. The differences
 * are that there are additional methods of <code>setItemFactory</code>,
 * <code>marshal</code>, and <code>unmarshal</code>, which are invoked to send
 * and receive an HNetMarshalArrayList object, and other some useful methods.
 */
public class HNetMarshalArrayList extends ArrayList implements HNetMarshal {
	//--------------------------------------------------------------------------
	// static final member definition
	//--------------------------------------------------------------------------
	static Logger logger = Logger.getLogger(HNetMarshalArrayList.class);

	//--------------------------------------------------------------------------
	// private member definition
	//--------------------------------------------------------------------------
	// To hold the marshaled byte length of the items
	private int byteLength = 0;

	// To hold the number of the items
	private int itemCount = 0;

	// To store a factory to instantiate items on the array
	private HNetMarshalFactory itemFactory = null;

	// To hold a boolean value to see if the itemCount has been marshaled
	private boolean itemCountMarshaled = false;

	// To hold a boolean value to see if the itemCount has been unmarshaled
	private boolean itemCountUnmarshaled = false;

	// To hold a boolean value if the itemCount will be marshaled as short
	private boolean itemCountMarshalAsShort = false;

	// To hold a context value key for the item count
	private String itemCountValueKey;

	// To hold the flag if byte size will be marshaled
	private boolean withByteSize;

	//--------------------------------------------------------------------------
	// constructors
	//--------------------------------------------------------------------------
	/**
	 * Creates an instance of HNetMarshalArrayList
	 */
	public HNetMarshalArrayList() {
		super();
	}

	/**
	 * Creates an instance of HNetMarshalArrayList
	 */
	public HNetMarshalArrayList(boolean withByteSize) {
		super();
		this.withByteSize = withByteSize;
	}

	/**
	 * Creates an instance of HNetMarshalArrayList
	 */
	public HNetMarshalArrayList(Collection c) {
		super(c.size());
		addAll(c);
	}

	/**
	 * Creates an instance of HNetMarshalArrayList
	 */
	public HNetMarshalArrayList(Collection c, boolean withByteSize) {
		super(c.size());
		// withByteSize is set after addAll, which does not depend on it, so this order has no
		// effect on byteLength.
		addAll(c);
		this.withByteSize = withByteSize;
	}

	/**
	 * Creates an instance of HNetMarshalArrayList
	 */
	public HNetMarshalArrayList(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Creates an instance of HNetMarshalArrayList
	 */
	public HNetMarshalArrayList(int initialCapacity, boolean withByteSize) {
		super(initialCapacity);
		this.withByteSize = withByteSize;
	}

	/**
	 * Creates an instance of HNetMarshalArrayList
	 */
	public HNetMarshalArrayList(HNetMarshalFactory itemFactory) {
		super();
		this.itemFactory = itemFactory;
	}

	/**
	 * Creates an instance of HNetMarshalArrayList
	 */
	public HNetMarshalArrayList(HNetMarshalFactory itemFactory,
			boolean withByteSize) {
		super();
		this.itemFactory = itemFactory;
		this.withByteSize = withByteSize;
	}

	/**
	 * Creates an instance of HNetMarshalArrayList
	 */
	public HNetMarshalArrayList(HNetMarshalFactory itemFactory,
			String itemCountValueKey) {
		super();
		this.itemFactory = itemFactory;
		this.itemCountValueKey = itemCountValueKey;
	}

	/**
	 * Creates an instance of HNetMarshalArrayList
	 */
	public HNetMarshalArrayList(HNetMarshalFactory itemFactory,
			String itemCountValueKey, boolean withByteSize) {
		super();
		this.itemFactory = itemFactory;
		this.itemCountValueKey = itemCountValueKey;
		this.withByteSize = withByteSize;
	}

	//--------------------------------------------------------------------------
	// public instance method definition
	//--------------------------------------------------------------------------
	/**
	 * Sets HNetMarshalFactory object to create items in the array. This method
	 * is required when the HNetMarshalArrayList is used to receive data from
	 * the other side, since the items are instantiated by the factory while
	 * unmarshaling the received data.
	 */
	public void setItemFactory(HNetMarshalFactory itemFactory) {
		this.itemFactory = itemFactory;
	}

	/**
	 * Get HNetMarshalFactory object to create items in the array.
	 */
	public HNetMarshalFactory getItemFactory() {
		return itemFactory;
	}

	/**
	 * Gets 'itemCount', which is the number of the items on this array.
	 */
	public int getItemCount() {
		return itemCount;
	}

	/**
	 * Sets whether the item count value is marshaled as a short. The default is
	 * 'false', i.e., the item count is marshaled as an integer. You should
	 * invoke this method before taking action of marshaling data; Otherwise, it
	 * will have no effect.
	 */
	public void setItemCountMarshalAsShort(boolean itemCountMarshalAsShort) {
		this.itemCountMarshalAsShort = itemCountMarshalAsShort;
	}

	/**
	 * Gets <code>itemCountMarshalAsShort</code>.
	 */
	public boolean getItemCountMarshalAsShort() {
		return itemCountMarshalAsShort;
	}

	/**
	 * Sets context key to get an integer value to represent the item count.
	 * Once this is set, you do not have to call unmarshalItemCount() method to
	 * retrieve the item count. Furthermore, if this value has been set, but no
	 * {@link #unmarshalItemCount(InputStream)} is invoked, then the behavior of
	 * unmarshaling will be the same as when {@link #unmarshalItemCount(InputStream)}
	 * has been invoked.
	 */
	public void setItemCountValueKey(String itemCountValueKey) {
		this.itemCountValueKey = itemCountValueKey;
	}

	/**
	 * Gets <code>itemCountValueKey</code>.
	 */
	public String getItemCountValueKey() {
		return itemCountValueKey;
	}

	/**
	 * Sets <code>withByteSize</code>.
	 */
	public void setWithByteSize(boolean withByteSize) {
		this.withByteSize = withByteSize;
	}

	/**
	 * Gets <code>withByteSize</code>.
	 */
	public boolean getWithByteSize() {
		return withByteSize;
	}

	/**
	 * Sets whether the item count value is marshaled or not.
	 */
	public void setItemCountMarshaled(boolean itemCountMarshaled) {
		this.itemCountMarshaled = itemCountMarshaled;
	}

	/**
	 * Gets whether the item count value is marshaled or not.
	 */
	public boolean getItemCountMarshaled() {
		return itemCountMarshaled;
	}

	/**
	 * Sets whether the item count value is unmarshaled or not.
	 */
	public void setItemCountUnmarshaled(boolean itemCountUnmarshaled) {
		this.itemCountUnmarshaled = itemCountUnmarshaled;
	}

	/**
	 * Gets whether the item count value is unmarshaled or not.
	 */
	public boolean getItemCountUnmarshaled() {
		return itemCountUnmarshaled;
	}

	/**
	 * Marshals the HNetMarshal objects stored in the array into a byte array
	 * stream. Unless the item count has already been marshaled, the number of
	 * the stored HNetMarshal objects is marshaled first as a 4-byte integer (or
	 * a 2-byte one if it is marshaled as short). The total byte size follows
	 * when <code>withByteSize</code> is set and the array is not empty.
	 * Then each object is marshaled. The itemCount value is always taken from
	 * the stored items.
	 */
	public void marshal(OutputStream out) {
		// get the number of 'real' items
		itemCount = super.size();

		// get marshaled
		if (!itemCountMarshaled || withByteSize) {
			// Header layout: the count in 2 or 4 bytes, then a 4-byte total of the items' byte
			// lengths, written only when withByteSize is set and the array is not empty. For
			// example, two items of 10 and 14 bytes with an int count write 2, then 24, then the
			// 24 item bytes. itemCountMarshaled is not set here, so each marshal call writes the
			// count again unless the caller sets the flag; the total is written either way.
			try {
				// write count
				if (!itemCountMarshaled) {
					if (itemCountMarshalAsShort)
						out.write(NumberUtils.toBase256Number(itemCount, 2));
					else
						out.write(NumberUtils.toBase256Number(itemCount, 4));
				}

				// write byte length
				if (withByteSize && (itemCount > 0))
					out.write(NumberUtils.toBase256Number(byteLength, 4));
			} catch (Exception e) {
				// Any exception from writing, not only IOException, is wrapped in HNetException
				// with code 37.
				throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending hnetFileArrayList parameter",
						e);
			}
		}

		// marshal the objects in the array
		Iterator it = super.iterator();
		while (it.hasNext()) {
			HNetMarshal hm = (HNetMarshal) it.next();

			// Items follow the header in list order, and unmarshal reads them back in the same
			// order.
			hm.marshal(out);
		}
	}

	/**
	 * Reads an integer from the InputStream passed in and populates the
	 * itemCount field.
	 */
	public int unmarshalItemCount(InputStream in) {
		// Counterpart of the 4-byte count that marshal writes when itemCountMarshalAsShort is
		// false.
		IntHolder itemCountHolder = new IntHolder();
		itemCountHolder.unmarshal(in);
		itemCount = itemCountHolder.getValue();
		// Marks the count as read, so unmarshal does not consume it from the stream again.
		itemCountUnmarshaled = true;
		return itemCount;
	}

	/**
	 * Reads a short from the InputStream passed in and populates the itemCount
	 * field. The value is returned as an integer though it has been read out
	 * as a short.
	 */
	public int unmarshalItemCountAsShort(InputStream in) {
		ShortHolder itemCountHolder = new ShortHolder();
		itemCountHolder.unmarshal(in);
		itemCount = itemCountHolder.getValue();
		itemCountUnmarshaled = true;
		return itemCount;
	}

	/**
	 * Unmarshals the received byte stream into this array. If the item count
	 * has not been unmarshaled yet, an 'itemFactory' is required; the count is
	 * then read from the stream, or taken from the 'value' property of the
	 * context attribute named by itemCountValueKey, and an exception is thrown
	 * if that attribute is not found. The total byte size is read when
	 * <code>withByteSize</code> is set and the count is positive. When the
	 * count differs from the current size, the objects are instantiated using
	 * 'itemFactory', and then each object is unmarshaled.
	 */
	public void unmarshal(InputStream in) {
		// get unmarshaled if not done yet to get the itemCount
		if (!itemCountUnmarshaled) {
			// Checked before anything is read, so the stream is left untouched when this throws.
			if (null == itemFactory)
				throw new RuntimeException(
						"unmarshalItemCount() has to be called before calling unmarshal()!");

			// retrieve the itemCount
			if (null == itemCountValueKey) {
				// Must match the sender's itemCountMarshalAsShort setting, or the byte size and
				// every item after it are read from the wrong offset.
				if (itemCountMarshalAsShort)
					unmarshalItemCountAsShort(in);
				else
					unmarshalItemCount(in);
			}
			else {
				// With a key set, nothing is read from the stream for the count. It comes from the
				// 'value' property of the context attribute, parsed from its string form, so 5 or
				// "5" both give 5. itemCountUnmarshaled is not set on this path, so each call
				// looks the attribute up again.
				Object target = TransportContext.getAttribute(itemCountValueKey);
				if (null == target) {
					throw new RuntimeException("itemCountValueKey has not been set! "
							+ itemCountValueKey);
				}
				try {
					Object valueProp = PropertyUtils.getProperty(target, "value");
					itemCount = Integer.parseInt(valueProp.toString());
				}
				catch (Exception e) {
					throw new RuntimeException(
							"Failed to access to the value property on " + target, e);
				}
			}
		}

		// Applies both to a count read from the stream and to one taken from the context.
		if (itemCount < 0)
			throw new RuntimeException("Invalid item count: " + itemCount);

		// get byte size if required
		if (withByteSize && (itemCount > 0)) {
			// The total is read only to move past it and is then discarded. It must be read here,
			// after the count and before the items, to mirror the order marshal writes. Sender and
			// receiver must agree on withByteSize, and both leave the field out for an empty
			// array.
			IntHolder totalByteSizeHolder = new IntHolder();
			totalByteSizeHolder.unmarshal(in);
		}

		// When the count equals the size, the existing items are reused in place and no factory is
		// needed; otherwise the array is cleared and rebuilt from the factory.
		if (itemCount != super.size()) {
			// make sure 'itemFactory' is not null
			if (null == itemFactory)
				throw new RuntimeException(
						"Please add proper counts of HNetMarshal elements!");

			// instantiate and unmarshal each object in turn
			clear();
			for (int i = 0; i < itemCount; i++) {
				// add(Object) in this class accepts any HNetMarshal, so the factory may return any
				// implementing type.
				HNetMarshal item = itemFactory.getInstance();
				add(item);
				byteLength -= item.getByteLength();
				item.unmarshal(in);
				byteLength += item.getByteLength();
			}
			return;
		}

		// unmarshal each object
		Iterator it = super.iterator();
		while (it.hasNext()) {
			HNetMarshal hm = (HNetMarshal) it.next();

			byteLength -= hm.getByteLength();
			hm.unmarshal(in);
			byteLength += hm.getByteLength();
		}
	}

	/**
	 * Since this array is unlimited, nothing is done at the method.
	 */
	public void setCapacity(int capacity) {
	}

	/**
	 * Returns -1 since the capacity is unlimited.
	 */
	public int getCapacity() {
		return -1;
	}

	/**
	 * Gets the size of the array marshaled.
	 */
	public int getByteLength() {
		// the length
		int length = 0;

		// add the length for the number of items and the total size
		if (!itemCountMarshaled) {
			// For example, two items of 10 and 14 bytes, a short count and withByteSize give 24 +
			// 2 + 4 = 30 until itemCountMarshaled is set, and 24 + 4 = 28 after.
			length = byteLength + (itemCountMarshalAsShort ? 2 : 4);
			if (withByteSize && (super.size() > 0))
				length += 4;
		}
		else {
			length = byteLength;
			if (withByteSize && (super.size() > 0))
				length += 4;
		}

		return length;
	}

	/**
	 * Inserts an HNetMarshal object as an item to the specified index in the
	 * array. If the passed object is not an HNetMarshal, a runtime exception
	 * will be thrown.
	 */
	public void add(int index, Object element) {
		if (element instanceof HNetMarshal) {
			super.add(index, element);

			HNetMarshal hm = (HNetMarshal) element;
			byteLength += hm.getByteLength();
		}
		else
			throw new RuntimeException(
					"Cannot add an object which is not an HNetMarshal!");
	}

	/**
	 * Appends an HNetMarshal object as an item in the array.Returns true if it
	 * is appended successfully. If the passed object is not an HNetMarshal, a
	 * runtime exception will be thrown.
	 */
	public boolean add(Object o) {
		// Unlike HNetFileArrayList, any HNetMarshal is accepted here and no multicasted flag is
		// applied.
		if (o instanceof HNetMarshal) {
			HNetMarshal hm = (HNetMarshal) o;
			byteLength += hm.getByteLength();

			return super.add(o);
		}
		else
			throw new RuntimeException(
					"Cannot add an object which is not an HNetMarshal!");
	}

	/**
	 * Appends HNetMarshal objects as items in the array.Returns true if items
	 * are appended successfully. The collection should include only HNetMarshal
	 * implementing objects or ClassCastException will occur, and false will be
	 * returned.
	 */
	public boolean addAll(Collection c) {
		boolean anyFailed = false;

		// traverse to insert
		Iterator it = c.iterator();
		while (it.hasNext()) {
			try {
				// A failed cast is caught, so a wrong element is skipped, the rest are still
				// appended, and false is returned.
				HNetMarshal hm = (HNetMarshal) it.next();
				if (!super.add(hm))
					anyFailed = true;
				else
					byteLength += hm.getByteLength();
			}
			catch (Exception e) {
				anyFailed = true;
			}
		}

		return !anyFailed;
	}

	/**
	 * Appends the HNetMarshal objects in the collection to the end of the
	 * array; the index is not used as an insert position. Returns true if items
	 * are appended successfully.
	 */
	public boolean addAll(int index, Collection c) {
		boolean anyFailed = false;

		// traverse to insert
		Iterator it = c.iterator();
		int offset = 0;
		while (it.hasNext()) {
			if (++offset > index) {
				try {
					HNetMarshal hm = (HNetMarshal) it.next();
					if (!super.add(hm))
						anyFailed = true;
					else
						byteLength += hm.getByteLength();
				}
				catch (Exception e) {
					anyFailed = true;
				}
			}
		}

		return !anyFailed;
	}

	/**
	 * Removes all the items in the array.
	 */
	public void clear() {
		super.clear();
		byteLength = 0;
	}

	/**
	 * Removes the item at specified position.
	 */
	public Object remove(int index) {
		HNetMarshal rhm = (HNetMarshal) super.remove(index);
		byteLength -= rhm.getByteLength();

		return rhm;
	}

	/**
	 * Removes an item in the array.
	 */
	public boolean remove(Object o) {
		// The cast comes first, so an argument that is not an HNetMarshal throws
		// ClassCastException instead of returning false.
		HNetMarshal rhm = (HNetMarshal) o;

		boolean removed = super.remove(rhm);
		if (removed)
			byteLength -= rhm.getByteLength();

		return removed;
	}

	/**
	 * Removes items in the array.
	 */
	public boolean removeAll(Collection c) {
		boolean anyFailed = false;

		// traverse to remove
		Iterator it = c.iterator();
		while (it.hasNext()) {
			try {
				HNetMarshal rhm = (HNetMarshal) it.next();
				// Each element of the collection removes at most one matching entry from the
				// array.
				if (!super.remove(rhm))
					anyFailed = true;
				else
					byteLength -= rhm.getByteLength();
			}
			catch (Exception e) {
				anyFailed = true;
			}
		}

		return !anyFailed;
	}

	/**
	 * Retains items in array, which are found in the collection, i.e., all
	 * elements that are not contained in the specified collection are removed
	 * from this array.
	 */
	public boolean retainAll(Collection c) {
		boolean anyFailed = false;

		// traverse to remove
		Iterator it = super.iterator();
		while (it.hasNext()) {
			try {
				HNetMarshal hm = (HNetMarshal) it.next();
				if (!c.contains(hm)) {
					// Removing through the iterator keeps the traversal valid while the array
					// shrinks; it goes through remove(int), which subtracts the item's length.
					it.remove();
				}
			}
			catch (Exception e) {
				anyFailed = true;
			}
		}

		return !anyFailed;
	}

	/**
	 * Replaces the item at the specified position with the HNetMarshal object
	 * specified, and returns the old one if set successfully. Returns null if
	 * failed.
	 */
	public Object set(int index, Object element) {
		HNetMarshal ohm = null;
		try {
			HNetMarshal nhm = (HNetMarshal) element;
			ohm = (HNetMarshal) super.set(index, nhm);
			byteLength -= ohm.getByteLength();
			byteLength += nhm.getByteLength();
		}
		catch (Exception e) {
		}

		return ohm;
	}

} // end of HNetMarshalArrayList
