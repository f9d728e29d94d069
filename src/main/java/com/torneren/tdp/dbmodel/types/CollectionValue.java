package com.torneren.tdp.dbmodel.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** An Oracle VARRAY or nested table value with scalar elements, which may be null. */
public record CollectionValue(CollectionSpec.Form form, CollectionSpec.Element element, List<Object> elements) {

    public CollectionValue {
        Objects.requireNonNull(form, "form");
        Objects.requireNonNull(element, "element");
        elements = Collections.unmodifiableList(new ArrayList<>(elements));
    }

    /** Canonical bytes: equal values give identical bytes. */
    public byte[] bytes() {
        return ValueCodec.bytes(this);
    }
}
