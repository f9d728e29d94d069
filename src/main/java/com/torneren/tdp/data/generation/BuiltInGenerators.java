package com.torneren.tdp.data.generation;

import com.torneren.tdp.data.DataCategory;
import com.torneren.tdp.data.ReferenceCatalog;
import com.torneren.tdp.data.generation.reference.PersonNameGenerator;
import com.torneren.tdp.data.generation.reference.ReferenceGenerator;
import com.torneren.tdp.data.generation.reference.StreetAddressGenerator;

import java.util.List;
import java.util.Optional;

/** The generators this library ships, one per output type code. */
public final class BuiltInGenerators {

    private static List<GeneratorAlgorithm<?, ?>> formats;

    private BuiltInGenerators() {
    }

    /** Every built-in generator, in a fixed order; the catalog-backed ones use the bundled catalog. */
    public static synchronized List<GeneratorAlgorithm<?, ?>> formats() {
        if (formats == null) {
            ReferenceCatalog catalog = ReferenceCatalog.bundled();
            formats = List.of(
                    new PersonNameGenerator(catalog, PersonNameGenerator.SourcePart.FIRST_NAME),
                    new PersonNameGenerator(catalog, PersonNameGenerator.SourcePart.LAST_NAME),
                    new PersonNameGenerator(catalog, PersonNameGenerator.SourcePart.FULL_NAME),
                    new ReferenceGenerator(catalog, DataCategory.CITY),
                    new ReferenceGenerator(catalog, DataCategory.STREET),
                    new StreetAddressGenerator(catalog),
                    new EmailGenerator(catalog),
                    new IbanGenerator(),
                    new BicGenerator(),
                    new PaymentCardGenerator());
        }
        return formats;
    }

    /** The generator for an output type code such as "IBAN". */
    public static Optional<GeneratorAlgorithm<?, ?>> generator(String typeCode) {
        return formats().stream().filter(g -> g.definition().typeCode().equals(typeCode)).findFirst();
    }
}
