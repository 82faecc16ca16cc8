package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.transport.TransportContext;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

/**
 * Defines an array of HNetFile objects. Most of the methods have the same
 * signatures and definitions to the ones declared in the ArrayList class. The
 * differences are that there are additional methods of
 * <code>setItemFactory</code>, <code>marshal</code>, and
 * <code>unmarshal</code>, which are invoked to send and receive an
 * HNetFileArrayList object, and other some useful methods.
 */
public class HNetFileArrayList extends ArrayList implements HNetMarshal {
	//--------------------------------------------------------------------------
	// static final member definition
	//--------------------------------------------------------------------------
	static Logger logger = Logger.getLogger(HNetFileArrayList.class);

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

	// To hold a boolean value to see if it is sent via 'multicast'
	private boolean multicasted = false;

	// To hold a context value key for the item count
	private String itemCountValueKey;

	//--------------------------------------------------------------------------
	// constructors
	//--------------------------------------------------------------------------
	/**
	 * Creates an instance of HNetFileArrayList
	 */
	public HNetFileArrayList() {
		super();
	}

	/**
	 * Creates an instance of HNetFileArrayList
	 */
	public HNetFileArrayList(Collection c) {
		// Sized from the collection, then filled through this class's addAll, so byteLength is
		// summed and each item gets the multicasted flag, which is still false at this point.
		// Elements that are not HNetFile are skipped rather than thrown.
		super(c.size());
		addAll(c);
	}

	/**
	 * Creates an instance of HNetFileArrayList
	 */
	public HNetFileArrayList(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Creates an instance of HNetFileArrayList
	 */
	public HNetFileArrayList(HNetMarshalFactory itemFactory) {
		super();
		this.itemFactory = itemFactory;
	}

	/**
	 * Creates an instance of HNetFileArrayList
	 */
	public HNetFileArrayList(HNetMarshalFactory itemFactory,
			String itemCountValueKey) {
		super();
		this.itemFactory = itemFactory;
		this.itemCountValueKey = itemCountValueKey;
	}

	//--------------------------------------------------------------------------
	// public instance method definition
	//--------------------------------------------------------------------------
	/**
	 * Specifies that it will be sent via 'multicast'
	 */
	public void setMulticasted(boolean multicasted) {
		// Only items added after this call receive the flag; items already in the array keep their
		// own setting.
		this.multicasted = multicasted;
	}

	/**
	 * Sets HNetMarshalFactory object to create items in the array. This method
	 * is required when the HNetFileArrayList is used to receive data from the
	 * other side, since the items are instantiated by the factory while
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
	 * Sets 'itemCount', which is the number of the items on this array.
	 */
	public void setItemCount(int itemCount) {
		// marshal overwrites this with the real size, so a value set here only matters to
		// unmarshal, and only when the count is also flagged as unmarshaled.
		this.itemCount = itemCount;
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
	 * Marshals the HNetFile objects stored in the array into a byte array
	 * stream. The number of the stored HNetFile objects is marshaled first as a
	 * 4-byte integer (or a 2-byte one if it is marshaled as short), unless it
	 * has already been marshaled, and then each object is marshaled. The
	 * itemCount value is always taken from the stored items.
	 */
	public void marshal(OutputStream out) {
		// get the number of 'real' items
		itemCount = super.size();

		// get marshaled
		if (!itemCountMarshaled) {
			try {
				// The count is written as a fixed number of base-256 digits, 2 or 4. For example,
				// 300 items need two digits, 1 and 44, since 300 = 1 * 256 + 44.
				if (itemCountMarshalAsShort)
					out.write(NumberUtils.toBase256Number(itemCount, 2));
				else
					out.write(NumberUtils.toBase256Number(itemCount, 4));

				// Once this is set, later marshal calls on the same instance write only the items,
				// and getByteLength stops counting the count bytes. Call
				// setItemCountMarshaled(false) to send the header again.
				itemCountMarshaled = true;
			} catch (IOException ioe) {
				throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending hnetFileArrayList parameter",
						ioe);
			}
		}

		// marshal the objects in the array
		Iterator it = super.iterator();
		while (it.hasNext()) {
			HNetMarshal hm = (HNetMarshal) it.next();

			// Items are written in list order, and unmarshal reads them back in the same order.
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
		// Marks the count as read, so unmarshal does not consume it from the stream a second time.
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
	 * if that attribute is not found. When the count differs from the current
	 * size, the objects are instantiated using 'itemFactory', and then each
	 * object is unmarshaled.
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
				// This choice must match the sender's itemCountMarshalAsShort setting; a mismatch
				// shifts every following item read by two bytes.
				if (itemCountMarshalAsShort)
					unmarshalItemCountAsShort(in);
				else
					unmarshalItemCount(in);
			}
			else {
				// With a key set, nothing is read from the stream. The count is the 'value'
				// property of the context attribute, parsed from its string form, so a value of 5
				// or "5" both give 5. itemCountUnmarshaled is not set on this path, so each call
				// looks up the attribute again.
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

		// Applies to every source of the count, including one given through setItemCount.
		if (itemCount < 0)
			throw new RuntimeException("Invalid item count: " + itemCount);

		// When the count equals the current size, the existing items are reused and filled in
		// place, so a pre-populated array needs no factory; otherwise the array is rebuilt from
		// the factory. A count of zero on an empty array reads nothing more.
		if (itemCount != super.size()) {
			// make sure 'itemFactory' is not null
			if (null == itemFactory)
				throw new RuntimeException(
						"Please add proper counts of HNetMarshal elements!");

			// instantiate and unmarshal each object in turn
			clear();
			for (int i = 0; i < itemCount; i++) {
				// Each item goes through add(Object), so the factory must return HNetFile
				// instances or a RuntimeException is thrown.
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
	 * This method does nothing.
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
	 * Gets the marshaled size, which is based on the items in the array.
	 */
	public int getByteLength() {
		// The count bytes are included only until the count has been written. For example, items
		// of 100 and 20 bytes with an int count give 124 before marshal and 120 after.
		if (!itemCountMarshaled)
			return (byteLength + (itemCountMarshalAsShort ? 2 : 4));
		else
			return byteLength;
	}

	/**
	 * Inserts an HNetMarshal object as an item to the specified index in the
	 * array. If the passed object is not an HNetMarshal, a runtime exception
	 * will be thrown.
	 */
	public void add(int index, Object element) {
		// Unlike add(Object), this accepts any HNetMarshal and does not copy the multicasted flag
		// to the item.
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
	 * Appends an HNetFile object as an item in the array.Returns true if it is
	 * appended successfully. If the passed object is not an HNetFile, a
	 * runtime exception will be thrown.
	 */
	public boolean add(Object o) {
		if (o instanceof HNetFile) {
			HNetFile hnf = (HNetFile) o;
			hnf.setMulticasted(multicasted);
			// ArrayList.add always returns true, so counting the length before the append never
			// leaves it out of step.
			byteLength += hnf.getByteLength();

			return super.add(hnf);
		}
		else
			throw new RuntimeException(
					"Cannot add an object which is not an HNetFile!");
	}

	/**
	 * Appends HNetFile objects as items in the array.Returns true if items are
	 * appended successfully. The collection should include only HNetFile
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
				HNetFile hnf = (HNetFile) it.next();
				hnf.setMulticasted(multicasted);
				if (!super.add(hnf))
					anyFailed = true;
				else
					byteLength += hnf.getByteLength();
			}
			catch (Exception e) {
				anyFailed = true;
			}
		}

		return !anyFailed;
	}

	/**
	 * Appends the HNetFile objects in the collection to the end of the array;
	 * the index is not used as an insert position. Returns true if items are
	 * appended successfully.
	 */
	public boolean addAll(int index, Collection c) {
		boolean anyFailed = false;

		// traverse to insert
		Iterator it = c.iterator();
		int offset = 0;
		while (it.hasNext()) {
			if (++offset > index) {
				try {
					HNetFile hnf = (HNetFile) it.next();
					hnf.setMulticasted(multicasted);
					if (!super.add(hnf))
						anyFailed = true;
					else
						byteLength += hnf.getByteLength();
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
		HNetMarshal hnf = (HNetMarshal) super.remove(index);
		byteLength -= hnf.getByteLength();

		return hnf;
	}

	/**
	 * Removes an item in the array.
	 */
	public boolean remove(Object o) {
		// The cast comes first, so an argument that is not an HNetFile throws ClassCastException
		// instead of returning false.
		HNetFile hnf = (HNetFile) o;

		boolean removed = super.remove(hnf);
		if (removed)
			byteLength -= hnf.getByteLength();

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
				HNetFile hnf = (HNetFile) it.next();
				// Each element of the collection removes at most one matching entry, so duplicates
				// in the array need duplicates in the collection.
				if (!super.remove(hnf))
					anyFailed = true;
				else
					byteLength -= hnf.getByteLength();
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
				HNetFile hnf = (HNetFile) it.next();
				if (!c.contains(hnf)) {
					// Removing through the iterator keeps the traversal valid; removing from the
					// list directly would throw ConcurrentModificationException. it.remove goes
					// through remove(int), which subtracts the item's length.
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
	 * Replaces the item at the specified position with the HNetFile object
	 * specified, and returns the old one if set successfully. Returns null if
	 * failed.
	 */
	public Object set(int index, Object element) {
		HNetMarshal ohnf = null;
		try {
			HNetFile hnf = (HNetFile) element;
			ohnf = (HNetMarshal) super.set(index, hnf);
			byteLength -= ohnf.getByteLength();
			byteLength += hnf.getByteLength();
		}
		catch (Exception e) {
		}

		return ohnf;
	}

	/**
	 * Gets the count of the items in the array, which are really files, and not
	 * directories.
	 */
	public int getExistingFileCount() {
		int count = 0;

		Iterator it = super.iterator();
		while (it.hasNext()) {
			HNetFile hnf = (HNetFile) it.next();
			// Only entries whose isFile returns true are counted.
			if (hnf.isFile())
				count++;
		}

		return count;
	}

	/**
	 * Removes the items in the array which are not existing files, including
	 * directories.
	 */
	public void removeNonExistingFiles() {
		Iterator it = super.iterator();
		while (it.hasNext()) {
			HNetFile hnf = (HNetFile) it.next();
			if (!hnf.isFile()) {
				// remove(int) subtracts the item's length.
				it.remove();
			}
		}
	}

} // end of HNetFileArrayList
