package com.torneren.tdp.provisioner.core.masking.algorithms;

import com.torneren.tdp.provisioner.core.masking.ColumnContext;
import com.torneren.tdp.provisioner.core.masking.MaskingAlgorithm;
import com.torneren.tdp.provisioner.core.masking.MaskingException;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;

import java.util.Optional;

/** Shared plumbing for the built-in algorithms. */
abstract class Base implements MaskingAlgorithm {

    /** The algorithm could not produce a replacement for this value. */
    MaskingException notMaskable(String why) {
        return new MaskingException(MaskingException.Reason.VALUE_NOT_MASKABLE, code() + ": " + why);
    }

    /**
     * Validates the produced value against the column capacity and returns it
     * unchanged, or throws.
     */
    String checked(String produced, ColumnContext column) {
        Optional<String> shortfall = column.capacity().shortfall(produced);
        if (shortfall.isPresent()) {
            throw new MaskingException(MaskingException.Reason.VALUE_TOO_LONG,
                    code() + ": the masked value does not fit into "
                            + column.name() + ": " + shortfall.get());
        }
        return produced;
    }

    /** Throws when the algorithm needs a key and none is given. */
    void requireKey(MaskingKey key) {
        if (keyed() && key == null) {
            throw new MaskingException(MaskingException.Reason.KEY_MISSING,
                    code() + " needs a masking key");
        }
    }

    /** The domain separation string for key derivation. */
    String purpose() {
        return code() + "/v" + version();
    }
}
