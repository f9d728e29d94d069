package com.torneren.tdp.dbmodel.types;

import java.util.List;

/** A MySQL or MariaDB SET value: the labels it holds, in column definition order. */
public record SetValue(List<String> labels) {

    public SetValue {
        labels = List.copyOf(labels);
    }

    /** Canonical bytes: equal values give identical bytes. */
    public byte[] bytes() {
        return ValueCodec.bytes(this);
    }
}
