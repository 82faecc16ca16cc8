/*
 * Rows are added as copies and then sorted in place by a comparator that walks the chosen column
 * indexes until one differs; getRow reads by position after sorting.
 */
package com.hs.frmwk.util.sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Rows of a fixed number of columns that can be put in ascending order by some of their columns.
 * The columns sorted on must hold mutually Comparable values.
 */
public class SortTable {

	private int columnCount = 0;

	private List rows = new ArrayList();

	public SortTable(int columnCount) {
		this.columnCount = columnCount;
	}

	/**
	 * Adds a row holding the first columnCount values of columns.
	 */
	public void addRow(Object[] columns) {
		Object[] row = new Object[this.columnCount];
		// Copies exactly columnCount values: a longer array loses its extra values, and a shorter
		// one throws ArrayIndexOutOfBoundsException.
		System.arraycopy(columns, 0, row, 0, this.columnCount);
		this.rows.add(new SortTableRow(row));
	}

	/**
	 * Sorts the rows by the first of sortColumns, rows with equal values there by the next one,
	 * and so on. Rows equal in all of them keep their order.
	 */
	public void sort(final int[] sortColumns) {
		Collections.sort(this.rows, new Comparator() {
			public int compare(Object o1, Object o2) {
				int result = 0;
				// Stops at the first column that differs. With rows (1, b) and (1, a) and
				// sortColumns {0, 1}, column 0 ties and column 1 puts (1, a) first. An empty
				// sortColumns leaves the order as it is.
				for (int i = 0; i < sortColumns.length && 0 == result; i++) {
					Comparable c1 = (Comparable) ((SortTableRow) o1).getColumn(sortColumns[i]);
					// A null value in a sorted column throws NullPointerException.
					result = c1.compareTo(((SortTableRow) o2).getColumn(sortColumns[i]));
				}
				return result;
			}
		});
	}

	public SortTableRow getRow(int index) {
		return (SortTableRow) this.rows.get(index);
	}
}
