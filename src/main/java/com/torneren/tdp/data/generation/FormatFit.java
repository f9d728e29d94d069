package com.torneren.tdp.data.generation;

import java.util.List;
import java.util.Objects;

/**
 * The fit of a treatment for one main type and subtype. A null subtype covers every format of the
 * main type; a null main type covers any type.
 */
public record FormatFit(String mainType, String subtype, SourceFit fit) {

    public FormatFit {
        Objects.requireNonNull(fit, "fit");
        if (mainType == null && subtype != null) {
            throw new IllegalArgumentException("A subtype needs its main type");
        }
    }

    public static FormatFit mainType(String mainType, SourceFit fit) {
        return new FormatFit(Objects.requireNonNull(mainType, "mainType"), null, fit);
    }

    public static FormatFit anyType(SourceFit fit) {
        return new FormatFit(null, null, fit);
    }

    /**
     * The fit of one source format. The exact format wins over its main type, the main type over
     * any type, and a format without an entry is not kept. Among equal entries the first counts.
     */
    public static SourceFit lookup(List<FormatFit> fits, SourceFormat source) {
        if (source.subType() != null) {
            for (FormatFit f : fits) {
                if (Objects.equals(f.mainType, source.mainType()) && source.subType().equals(f.subtype)) {
                    return f.fit;
                }
            }
        }
        for (FormatFit f : fits) {
            if (f.mainType != null && f.subtype == null && f.mainType.equals(source.mainType())) return f.fit;
        }
        for (FormatFit f : fits) {
            if (f.mainType == null) return f.fit;
        }
        return SourceFit.none("This format has no entry, so it is not kept");
    }
}
