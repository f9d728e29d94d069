package com.torneren.tdp.provisioner.core.plan;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Source data conditions: SQL text or {@code IN}-lists of column values.
 */
public sealed interface Condition permits Condition.SqlText, Condition.IdList {

	/** SQL condition text. */
	record SqlText(String sql) implements Condition {

		public SqlText {
			Objects.requireNonNull(sql, "sql");
		}

		@Override
		public String toString() {
			// Only the length is shown. The SQL text never appears in toString.
			return "SqlText[" + sql.length() + " chars]";
		}
	}

	/** An IN-list over one column's values. */
	record IdList(UUID columnId, List<Object> values) implements Condition {

		public IdList {
			Objects.requireNonNull(columnId, "columnId");
			// The values are copied. A null list or null value throws, so an IN-list cannot hold
			// null.
			values = List.copyOf(values);
		}

		@Override
		public String toString() {
			return "IdList[" + columnId + ", " + values.size() + " values]";
		}
	}
}
