/*
 * Holds one row's values by index; the array is kept as given, not copied.
 */
package com.hs.frmwk.util.sort;

/**
 * One row of a SortTable.
 */
public class SortTableRow {

	private Object[] columns = null;

	public SortTableRow(Object[] columns) {
		this.columns = columns;
	}

	public Object getColumn(int index) {
		return this.columns[index];
	}
}
