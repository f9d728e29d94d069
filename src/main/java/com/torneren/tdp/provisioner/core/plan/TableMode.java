package com.torneren.tdp.provisioner.core.plan;

/**
 * A table's mode.
 */
public enum TableMode {
	ROOT,
	REACHED,
	ALL_ROWS,
	EMPTY,
	EXCLUDE;

	/**
	 * {@code takesRows()}: ROOT, REACHED and ALL_ROWS. {@code emptied()}: every mode except
	 * EXCLUDE.
	 */
	public boolean takesRows() {
		// EMPTY is emptied but takes no rows.
		return this == ROOT || this == REACHED || this == ALL_ROWS;
	}

	public boolean emptied() {
		return this != EXCLUDE;
	}
}
