package com.torneren.tdp.dbmodel.types;

import java.util.List;
import java.util.Objects;

/**
 * A PostgreSQL reg* value: the catalog object it names, or, when the name could not be read, the
 * bare oid, which means nothing outside the source database.
 */
public sealed interface CatalogReference extends CatalogValue permits CatalogReference.Named,
        CatalogReference.Unresolved {

    /** A reference by object kind, qualified name parts and, for functions and operators, argument types. */
    record Named(CatalogType type, String objectKind, List<String> names, List<String> arguments)
            implements CatalogReference {
        public Named {
            requireReference(type);
            Objects.requireNonNull(objectKind, "objectKind");
            names = List.copyOf(names);
            arguments = List.copyOf(arguments);
        }
    }

    /** A reference known only by its oid (unsigned 32 bits). */
    record Unresolved(CatalogType type, long oid) implements CatalogReference {
        public Unresolved {
            requireReference(type);
            if (oid < 0 || oid > 0xFFFF_FFFFL) {
                throw new IllegalArgumentException("An oid cannot be " + oid);
            }
        }
    }

    private static void requireReference(CatalogType type) {
        if (type == null || !type.reference()) {
            throw new IllegalArgumentException(type + " is not a reference type");
        }
    }
}
