/*
 * Holds MariaDB type rules on top of the InnoDB dialect. Three shared instances differ only in
 * whether XML and vector types are enabled. All of them map UUID to the native uuid type and cap
 * decimal scale at 38. They also support sequences with nextval() column defaults and render
 * CREATE SEQUENCE statements.
 */
package com.torneren.tdp.provisioner.connector.mariadb;

import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.connector.innodb.InnoDbDialect;
import com.torneren.tdp.provisioner.connector.innodb.InnoDbRenderer;
import com.torneren.tdp.provisioner.spi.types.TableDefinition;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.math.BigInteger;

/**
 * MariaDB-specific type rules; see {@link TypeDialect}.
 */
final class MariaDbDialect extends InnoDbDialect
{
    static final MariaDbDialect INSTANCE = new MariaDbDialect();
    static final MariaDbDialect WITH_VECTORS = new MariaDbDialect(false, true);
    static final MariaDbDialect WITH_XML = new MariaDbDialect(true, true);

    private final boolean xml;
    private final boolean vectors;

    MariaDbDialect()
    {
        this(false, false);
    }

    private MariaDbDialect(boolean xml, boolean vectors)
    {
        super(MariaDbConnector.ENGINE, "utf8mb4_nopad_bin");
        this.xml = xml;
        this.vectors = vectors;
    }

    @Override
    protected boolean supportsXml()
    {
        return xml;
    }

    @Override
    protected boolean supportsVectors()
    {
        return vectors;
    }

    @Override
    protected TypeDialect.NativeType uuid()
    {
        return new TypeDialect.NativeType("uuid", LogicalType.of(LogicalType.Kind.UUID, "uuid"));
    }

    @Override
    protected int maximumDecimalScale()
    {
        return 38;
    }

    @Override
    public boolean sequences()
    {
        return true;
    }

    @Override
    protected String sequenceDefault(QualifiedName sequence)
    {
        return "nextval(" + InnoDbRenderer.table(sequence) + ")";
    }

    @Override
    public boolean sequenceBound(BigInteger value)
    {
        // Accepts values strictly inside the signed 64-bit range, plus -Long.MAX_VALUE itself.
        // Long.MAX_VALUE is rejected because its absolute value is not below the limit and it is
        // not the negated value. Long.MIN_VALUE is rejected because its absolute value exceeds the
        // limit.
        return value.abs().compareTo(BigInteger.valueOf(Long.MAX_VALUE)) < 0
            || value.equals(BigInteger.valueOf(-Long.MAX_VALUE));
    }

    @Override
    public String createSequence(TableDefinition.Sequence sequence)
    {
        StringBuilder b = new StringBuilder("CREATE SEQUENCE ")
            .append(InnoDbRenderer.table(sequence.name()))
            .append(" START WITH ").append(sequence.start())
            .append(" INCREMENT BY ").append(sequence.increment());
        // An explicit minimum wins. A descending sequence without one gets -Long.MAX_VALUE.
        // Otherwise a start at zero or below becomes the floor, so START WITH -5 adds MINVALUE -5.
        // In the remaining case no MINVALUE is written.
        if (sequence.minimum() != null)
        {
            b.append(" MINVALUE ").append(sequence.minimum());
        }
        else if (sequence.descending())
        {
            b.append(" MINVALUE ").append(-Long.MAX_VALUE);
        }
        else if (sequence.start().signum() <= 0)
        {
            b.append(" MINVALUE ").append(sequence.start());
        }
        // A descending sequence with no maximum and a non-negative start is capped at its start.
        // For example, START WITH 10 adds MAXVALUE 10.
        if (sequence.maximum() != null)
        {
            b.append(" MAXVALUE ").append(sequence.maximum());
        }
        else if (sequence.descending() && sequence.start().signum() >= 0)
        {
            b.append(" MAXVALUE ").append(sequence.start());
        }
        // A null cycle flag emits neither CYCLE nor NOCYCLE.
        if (sequence.cycle() != null)
        {
            b.append(sequence.cycle() ? " CYCLE" : " NOCYCLE");
        }
        // A cache size that is null, zero, negative or exactly 1 renders NOCACHE instead.
        if (sequence.cacheSize() != null && sequence.cacheSize() > 1)
        {
            b.append(" CACHE ").append(sequence.cacheSize());
        }
        else
        {
            b.append(" NOCACHE");
        }
        return b.toString();
    }
}
