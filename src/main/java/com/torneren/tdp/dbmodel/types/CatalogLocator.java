package com.torneren.tdp.dbmodel.types;

import java.util.Arrays;
import java.util.Objects;

/** An Oracle value that points at data elsewhere: an external file, a row address or a URI. */
public sealed interface CatalogLocator extends CatalogValue permits CatalogLocator.ExternalFile,
        CatalogLocator.RowAddress, CatalogLocator.Uri {

    /** A BFILE: directory alias and file name. */
    record ExternalFile(String directory, String name) implements CatalogLocator {
        public ExternalFile {
            Objects.requireNonNull(directory, "directory");
            Objects.requireNonNull(name, "name");
        }

        @Override
        public CatalogType type() {
            return CatalogType.ORACLE_BFILE;
        }
    }

    /** A ROWID or UROWID in its text form. */
    record RowAddress(CatalogType type, String address) implements CatalogLocator {
        public RowAddress {
            if (type != CatalogType.ORACLE_ROWID && type != CatalogType.ORACLE_UROWID) {
                throw new IllegalArgumentException(type + " is not a row address type");
            }
            Objects.requireNonNull(address, "address");
        }
    }

    /** A URIType value of a concrete subtype: its url and, for subtypes that have one, the spare bytes. */
    record Uri(CatalogType type, String url, byte[] spare) implements CatalogLocator {
        public Uri {
            if (type == null || !type.oracleUriSubtype()) {
                throw new IllegalArgumentException(type + " is not a URI subtype");
            }
            spare = spare == null ? null : spare.clone();
        }

        @Override
        public byte[] spare() {
            return spare == null ? null : spare.clone();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Uri uri && type == uri.type && Objects.equals(url, uri.url)
                    && Arrays.equals(spare, uri.spare);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, url) * 31 + Arrays.hashCode(spare);
        }

        @Override
        public String toString() {
            return "Uri[" + type + ", " + url + "]";
        }
    }
}
