/*
 * One sort key: a column name and a direction, where descending false means ascending; asc and
 * desc build each direction.
 */
package com.torneren.tdp.provisioner.spi.query;

import java.util.Objects;

public record Order(String column, boolean descending) {

    public Order {
        Objects.requireNonNull(column, "column");
    }

    public static Order asc(String column) {
        return new Order(column, false);
    }

    public static Order desc(String column) {
        return new Order(column, true);
    }
}
