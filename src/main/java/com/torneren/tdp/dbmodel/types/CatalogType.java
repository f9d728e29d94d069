package com.torneren.tdp.dbmodel.types;

/**
 * Engine catalog types whose values only mean something to the engine that made them: PostgreSQL
 * object identifiers, transaction ids, snapshots and reg* references, and Oracle row addresses,
 * external files, URI types and object references.
 */
public enum CatalogType {
    OID, XID, XID8, CID, TID, PG_LSN, PG_SNAPSHOT, TXID_SNAPSHOT,
    REGCLASS, REGCOLLATION, REGCONFIG, REGDICTIONARY, REGNAMESPACE, REGOPER, REGOPERATOR,
    REGPROC, REGPROCEDURE, REGROLE, REGTYPE,
    ORACLE_ROWID, ORACLE_UROWID, ORACLE_BFILE,
    ORACLE_URITYPE, ORACLE_HTTPURITYPE, ORACLE_DBURITYPE, ORACLE_XDBURITYPE, ORACLE_FTPURITYPE,
    ORACLE_REF;

    /** The PostgreSQL reg* types, whose values name a catalog object. */
    public boolean reference() {
        return name().startsWith("REG");
    }

    /** Oracle row addresses, external files and URI types: values that point at data elsewhere. */
    public boolean oracleLocator() {
        return this == ORACLE_ROWID || this == ORACLE_UROWID || this == ORACLE_BFILE || oracleUri();
    }

    /** URIType and its subtypes. */
    public boolean oracleUri() {
        return oracleUriSubtype() || this == ORACLE_URITYPE;
    }

    /** The concrete URI subtypes a stored value can have; the URIType supertype is not one. */
    public boolean oracleUriSubtype() {
        return this == ORACLE_HTTPURITYPE || this == ORACLE_DBURITYPE || this == ORACLE_XDBURITYPE
                || this == ORACLE_FTPURITYPE;
    }

    /** URI subtypes whose objects carry a spare RAW attribute after the url. */
    public boolean oracleUriHasSpare() {
        return this == ORACLE_HTTPURITYPE || this == ORACLE_DBURITYPE || this == ORACLE_XDBURITYPE;
    }

    /**
     * Whether a column of this type can hold a value of the given type: the URIType supertype
     * holds every URI subtype, and every type holds itself.
     */
    public boolean accepts(CatalogType value) {
        return value == this || this == ORACLE_URITYPE && value != null && value.oracleUriSubtype();
    }
}
