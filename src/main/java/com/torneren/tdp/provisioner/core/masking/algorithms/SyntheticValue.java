/*
 * Wraps a configurable text generator as a keyed masking rule for text columns. The constructor
 * rejects generators that declare either adapter-owned parameter name. bind checks the key and
 * column, strips those names from the settings, and configures the generator for the column
 * capacity. The returned masker keeps values that the blank rule keeps and otherwise asks the
 * generator for a value chosen through HMAC digests.
 */
package com.torneren.tdp.provisioner.core.masking.algorithms;

import com.torneren.tdp.data.generation.ConfiguredGenerator;
import com.torneren.tdp.data.generation.GenerationDefinition;
import com.torneren.tdp.data.generation.GeneratorAlgorithm;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.masking.BlankValues;
import com.torneren.tdp.provisioner.core.masking.ColumnContext;
import com.torneren.tdp.provisioner.core.masking.KeyDerivation;
import com.torneren.tdp.provisioner.core.masking.Masker;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.masking.Parameter;
import com.torneren.tdp.provisioner.core.masking.Params;
import com.torneren.tdp.provisioner.core.masking.Protection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Adapts a value-generation algorithm to a masking rule. Generated values are
 * chosen through keyed digests derived from the mask-specific key.
 */
public final class SyntheticValue extends Base {
    private final String code;
    private final int version;
    private final GeneratorAlgorithm<?, ?> generator;

    /**
     * The null checks run before the blank check, so a null code fails with NullPointerException;
     * version must be at least 1.
     */
    public SyntheticValue(String code, int version, GeneratorAlgorithm<?, ?> generator) {
        this.code = Objects.requireNonNull(code);
        this.version = version;
        this.generator = Objects.requireNonNull(generator);
        if (code.isBlank() || version < 1) {
            throw new IllegalArgumentException("A code and positive version are required");
        }
        // bind removes these two names before configuring the generator, so a generator parameter
        // with either name would never receive its value; rejecting it here fails at construction
        // instead.
        if (generator.parameters().stream().anyMatch(p -> p.name().equals("fillBlanks")
                || p.name().equals("followSource"))) {
            throw new IllegalArgumentException(
                    "fillBlanks and followSource are reserved by the masking adapter");
        }
    }

    @Override
    public String code() {
        return code;
    }

    @Override
    public int version() {
        return version;
    }

    @Override
    public String title() {
        return "Synthetic " + generator.definition().typeName();
    }

    @Override
    public String summary() {
        return "Replaces values with synthetic " + generator.definition().typeName()
                + " data. The same input, key and settings give repeatable results.";
    }

    @Override
    public String description() {
        return generator.definition().guarantee() + " "
                + generator.definition().limitations()
                + " NULL stays NULL. Blank values stay unchanged unless filling blanks is enabled. Some generators normalize equivalent source spellings before keyed choices.";
    }

    @Override
    public Set<ValueType> types() {
        return Set.of(ValueType.TEXT);
    }

    @Override
    public boolean keyed() {
        return true;
    }

    @Override
    public boolean unique() {
        return false;
    }

    @Override
    public boolean formatPreserving() {
        return false;
    }

    @Override
    public boolean recommendedGenerator() {
        return true;
    }

    @Override
    public Optional<GenerationDefinition> generation() {
        return Optional.of(generator.definition());
    }

    @Override
    public Protection protection() {
        return Protection.REPLACED;
    }

    @Override
    public List<Parameter> parameters() {
        // Generator parameters come first, then the blank-handling and source-fit options;
        // List.copyOf makes the result unmodifiable.
        var out = new ArrayList<>(generator.parameters().stream().map(Parameter::of).toList());
        out.add(BlankValues.parameter());
        out.add(Parameter.of(SourceFit.parameter()));
        return List.copyOf(out);
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Masker bind(ColumnContext column, Map<String, Object> parameters, MaskingKey key) {
        // The key is checked before the parameters or the column, so a missing key is reported
        // first.
        requireKey(key);
        var p = new Params(this, parameters);
        if (column.type() != ValueType.TEXT) {
            throw p.invalid("requires a text column");
        }
        boolean fillBlanks = p.bool("fillBlanks", false);
        // Copies the caller's map so that removing the adapter-only keys leaves it unchanged; a
        // null map gives empty settings.
        var settings = new HashMap<String, Object>();
        if (parameters != null) {
            settings.putAll(parameters);
        }
        settings.remove("fillBlanks");
        settings.remove("followSource");
        final ConfiguredGenerator<?> configured;
        try {
            // Generator configuration errors are reported as invalid parameters of this rule,
            // keeping the generator's message.
            configured = generator.configure(settings, column.capacity());
        } catch (IllegalArgumentException e) {
            throw p.invalid(e.getMessage());
        }
        // Digests use a key derived by HMAC from the masking key and purpose(), so the same input,
        // key and settings give the same output.
        var keyed = new Keyed(KeyDerivation.hmac(key, purpose()));
        return (value, row) -> {
            if (BlankValues.keep(value, fillBlanks)) {
                return value;
            }
            try {
                // The column is TEXT, so a value that is not kept is cast to String; the generated
                // value is passed through checked, and a generator rejection of the input becomes
                // a not-maskable error.
                return checked(configured.generateKeyed(keyed::digest, (String) value).value(), column);
            } catch (IllegalArgumentException e) {
                throw notMaskable(e.getMessage());
            }
        };
    }
}
