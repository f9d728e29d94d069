package com.torneren.tdp.provisioner.app.store;

import com.torneren.tdp.provisioner.spi.ConnectionOption;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.util.Objects;

/** One stored driver option of a connection: an engine option key and the value set for it. */
@Embeddable
public class OptionValue {

    @Column(name = "option_key", length = ConnectionOption.MAX_LENGTH, nullable = false)
    private String key;

    @Column(name = "option_value", length = ConnectionOption.MAX_LENGTH, nullable = false)
    private String value;

    protected OptionValue() {
    }

    public OptionValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String key() {
        return key;
    }

    public String value() {
        return value;
    }

    /**
     * Options compare by key and value, so an unchanged option set is equal to the stored one and
     * writes nothing.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof OptionValue option
                && Objects.equals(key, option.key)
                && Objects.equals(value, option.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }
}
