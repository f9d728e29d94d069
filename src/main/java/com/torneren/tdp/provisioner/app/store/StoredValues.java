/*
 * Converts decoded structured input (nested maps, lists and scalars) into a tree of persistence
 * entities, and rebuilds the plain structure from it. Each entity's static of() checks the map's
 * keys, sets bits in the shared presentFields and nullFields masks, converts scalars, and builds
 * child rows with owner and itemOrder filled in. value() walks the same tree to rebuild maps in
 * declaration order and lists in stored order. Child rows are saved by cascade from their parent,
 * so the whole tree must be built by of() before the root is persisted. AttributeValue instead
 * stores any value as a typed node tree, each node paired with an AttributeQuery.
 */
package com.torneren.tdp.provisioner.app.store;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Immutable;

/**
 * Immutable entity model for structured values, with bit masks tracking which fields were present or null.
 */
public final class StoredValues
        {
    /**
     * Holder for the nested entity types only; it is never instantiated.
     */
    private StoredValues() {
    }

    /**
     * Base for every stored value. presentFields has one bit per field whose key appeared in the
     * input. nullFields sets the same bit only when that key's value was null. Together they keep
     * three states apart per field: absent (clear in both), explicit null (set in both) and a
     * value (set only in presentFields). A long gives room for at most 64 fields per type.
     */
    @MappedSuperclass
    public static abstract class Value {
        /**
         * Assigned at construction, so every new instance, each child included, has a fresh random
         * key before it is persisted.
         */
        @Id
        UUID id = UUID.randomUUID();
        /**
         * Starts at 0 on a new instance, so every field counts as absent until of() sets its bit.
         * Each value() tests this mask first and leaves a key out of the output entirely when its
         * bit is clear.
         */
        @Column(name = "present_fields", nullable = false)
        long presentFields;
        /**
         * Read only after the presence bit has passed. If this bit were set without the matching
         * presence bit, value() would still leave the key out, because the presence test comes
         * first.
         */
        @Column(name = "null_fields", nullable = false)
        long nullFields;

        /**
         * For a row read back from the database, this returns the stored key. The persistence
         * provider writes that key over the random one the field initializer made during
         * construction.
         */
        public UUID id() {
            return id;
        }

        /**
         * Returns the plain structure this instance was built from: a map for record types, or the
         * bare element for single-value list items.
         */
        public abstract Object value();
    }

    @Entity(name = "prv_Execution")
    @Immutable
    @Table(name = "prv_v_execution")
    public static class Execution
            extends Value {
        /**
         * Filled from the input's toString, so a number 42 given here reads back as the string
         * "42".
         */
        @Column(name = "v_fingerprint", length = 1000)
        String fingerprint;
        /**
         * Boxed, so an absent key and an explicit null both leave the column null; only the two
         * masks tell them apart.
         */
        @Column(name = "v_row_budget")
        Long rowBudget;
        /**
         * Subselect fetching loads each eager list with one extra query covering all loaded
         * owners, not a join, which lets many eager List collections sit on one entity. The
         * element's owner field holds the foreign key, and itemOrder fixes the read order.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionTables> tables = new ArrayList<>();
        /**
         * Same eager, ordered mapping as tables. Each element's owner field writes owner_id, and
         * item_order keeps the input positions.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionLinks> links = new ArrayList<>();
        /**
         * Holds scalar elements that are stored as text, so every element comes back from value()
         * as a String or null.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionEmptyOrder> emptyOrder = new ArrayList<>();
        /**
         * Scalar list like emptyOrder; element values are stored through toString and read back in
         * item_order order.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionLoadOrder> loadOrder = new ArrayList<>();
        /**
         * Each element is a record with its own two scalar lists, so loading this list pulls in
         * two more child tables.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionCycles> cycles = new ArrayList<>();
        /**
         * Record elements with a nested feeds list; the child's owner field points back to this
         * Execution.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionSequences> sequences = new ArrayList<>();
        /**
         * Record elements holding code and message text; order is kept through itemOrder like
         * every other list here.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionWarnings> warnings = new ArrayList<>();

        /**
         * Builds from a decoded map; input that is not a Map fails with ClassCastException.
         * Unknown keys are rejected before anything is read. Each known key sets its presence bit:
         * fingerprint 1, rowBudget 2, tables 4, links 8, emptyOrder 16, loadOrder 32, cycles 64,
         * sequences 128, warnings 256.
         */
        public static Execution of(Object input) {
            // A null input returns null rather than an empty record. When this is reached as a
            // list element from a parent's loop, the parent's next step (setting owner) then fails
            // with NullPointerException.
            if (input == null) return null;
            // Created before the keys are checked, so the random id is assigned even if the input
            // is rejected right after.
            var result = new Execution();
            // The cast only checks that the input is a Map; key and value types are not checked
            // here. A null key, or keys of mixed types such as String and Integer, make the
            // TreeSet below throw, because it compares keys by natural order.
            var map = (Map<String, ?>) input;
            // The TreeSet sorts the leftover keys so the error message lists them in a stable
            // order.
            var unknown = new TreeSet<>(map.keySet());
            // Leaves only the names outside the nine known fields. For {fingerprint, extra} the
            // set ends as [extra], and the throw happens before any bit is set, so a rejected
            // input never produces a half-built record.
            unknown.removeAll(Set.of("fingerprint", "rowBudget", "tables", "links", "emptyOrder", "loadOrder", "cycles", "sequences", "warnings"));
            if (!unknown.isEmpty())
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            // Presence is decided by containsKey, not get. {"fingerprint": null} therefore sets
            // bit 1, while {} leaves it clear.
            if (map.containsKey("fingerprint"))
                result.presentFields |= 1;
            // The null bit is only ever set together with the presence bit.
            if (map.containsKey("fingerprint") && map.get("fingerprint") == null)
                result.nullFields |= 1;
            // map.get returns null both for a missing key and for an explicit null. This single
            // guard covers both cases and leaves the column null, and the bits keep the
            // difference.
            if (map.get("fingerprint") != null)
                result.fingerprint = map.get("fingerprint").toString();
            // Bit 2 follows the same three steps as bit 1: presence, then null, then the converted
            // value.
            if (map.containsKey("rowBudget"))
                result.presentFields |= 2;
            if (map.containsKey("rowBudget") && map.get("rowBudget") == null)
                result.nullFields |= 2;
            // Any Number is accepted and narrowed with longValue: 2.9 becomes 2, and a BigInteger
            // beyond the long range keeps only its low 64 bits. A non-number throws
            // ClassCastException.
            if (map.get("rowBudget") != null)
                result.rowBudget = ((Number) map.get("rowBudget")).longValue();
            // Bit 4 marks the list as present. An empty list sets this bit and adds no children,
            // so value() later emits [] rather than dropping the key.
            if (map.containsKey("tables"))
                result.presentFields |= 4;
            if (map.containsKey("tables") && map.get("tables") == null)
                result.nullFields |= 4;
            // The value must be a Collection, otherwise the cast fails with ClassCastException. A
            // Map given where a list belongs is not a Collection, so it fails here too.
            if (map.get("tables") != null)
                for (var element : (Collection<Object>) map.get("tables")) {
                    // Each element is turned into its own record. A null element returns null from
                    // ExecutionTables.of, so the owner assignment on the next line throws
                    // NullPointerException.
                    var item = ExecutionTables.of(element);
                    // The list is mapped by owner, so this back-reference, not the list, is what
                    // fills owner_id when the row is written.
                    item.owner = result;
                    // Taken before the add, so three elements get positions 0, 1 and 2 in the
                    // collection's iteration order, and @OrderBy reads them back in that order.
                    item.itemOrder = result.tables.size();
                    result.tables.add(item);
                }
            // Bit 8 for links, handled the same way as tables, with positions restarting at 0 for
            // this list.
            if (map.containsKey("links"))
                result.presentFields |= 8;
            if (map.containsKey("links") && map.get("links") == null)
                result.nullFields |= 8;
            if (map.get("links") != null)
                for (var element : (Collection<Object>) map.get("links")) {
                    // A null element leads to NullPointerException on the owner line, as with
                    // tables.
                    var item = ExecutionLinks.of(element);
                    item.owner = result;
                    item.itemOrder = result.links.size();
                    result.links.add(item);
                }
            // Bit 16 for emptyOrder. Its elements are scalars whose of() never returns null, so a
            // null element is kept as a null entry.
            if (map.containsKey("emptyOrder"))
                result.presentFields |= 16;
            if (map.containsKey("emptyOrder") && map.get("emptyOrder") == null)
                result.nullFields |= 16;
            if (map.get("emptyOrder") != null)
                for (var element : (Collection<Object>) map.get("emptyOrder")) {
                    // Scalar wrapping means a non-string element such as 3 is stored as "3".
                    var item = ExecutionEmptyOrder.of(element);
                    item.owner = result;
                    item.itemOrder = result.emptyOrder.size();
                    result.emptyOrder.add(item);
                }
            // Bit 32 for loadOrder, a scalar list handled like emptyOrder.
            if (map.containsKey("loadOrder"))
                result.presentFields |= 32;
            if (map.containsKey("loadOrder") && map.get("loadOrder") == null)
                result.nullFields |= 32;
            if (map.get("loadOrder") != null)
                for (var element : (Collection<Object>) map.get("loadOrder")) {
                    var item = ExecutionLoadOrder.of(element);
                    item.owner = result;
                    item.itemOrder = result.loadOrder.size();
                    result.loadOrder.add(item);
                }
            // Bit 64 for cycles, whose elements are records holding two scalar lists.
            if (map.containsKey("cycles"))
                result.presentFields |= 64;
            if (map.containsKey("cycles") && map.get("cycles") == null)
                result.nullFields |= 64;
            if (map.get("cycles") != null)
                for (var element : (Collection<Object>) map.get("cycles")) {
                    var item = ExecutionCycles.of(element);
                    item.owner = result;
                    item.itemOrder = result.cycles.size();
                    result.cycles.add(item);
                }
            // Bit 128 for sequences, whose elements are records with a nested feeds list.
            if (map.containsKey("sequences"))
                result.presentFields |= 128;
            if (map.containsKey("sequences") && map.get("sequences") == null)
                result.nullFields |= 128;
            if (map.get("sequences") != null)
                for (var element : (Collection<Object>) map.get("sequences")) {
                    var item = ExecutionSequences.of(element);
                    item.owner = result;
                    item.itemOrder = result.sequences.size();
                    result.sequences.add(item);
                }
            // Bit 256 for warnings, the ninth and last field, which is bit 8 counted from zero.
            if (map.containsKey("warnings"))
                result.presentFields |= 256;
            if (map.containsKey("warnings") && map.get("warnings") == null)
                result.nullFields |= 256;
            if (map.get("warnings") != null)
                for (var element : (Collection<Object>) map.get("warnings")) {
                    var item = ExecutionWarnings.of(element);
                    item.owner = result;
                    item.itemOrder = result.warnings.size();
                    result.warnings.add(item);
                }
            // The tree is fully linked here: every child has its owner and position, so persisting
            // this root cascades to all descendants.
            return result;
        }

        /**
         * Emits keys in declaration order, not input order, and only those whose presence bit is
         * set. Absent fields stay absent and explicit nulls stay null. A present, non-null string
         * field whose column reads back null is emitted as "", and a present, non-null list is
         * never emitted as null.
         */
        public Object value() {
            // LinkedHashMap keeps the put order, which follows the declaration order below,
            // whatever order the input map had.
            var map = new LinkedHashMap<String, Object>();
            // Trace for fingerprint "abc": presentFields 1 and nullFields 0 give "abc". With
            // nullFields 1 the key maps to null, and with presentFields 0 the key is left out.
            if ((presentFields & 1) != 0)
                map.put("fingerprint", (nullFields & 1) != 0 ? null : (fingerprint == null ? "" : fingerprint));
            // Numbers are emitted as the stored Long, so a rowBudget that came in as Integer 5
            // comes back as Long 5.
            if ((presentFields & 2) != 0)
                map.put("rowBudget", (nullFields & 2) != 0 ? null : rowBudget);
            // Each element is converted with its own value(). Stream.toList returns an
            // unmodifiable list that allows null elements, so a null scalar element survives the
            // round trip.
            if ((presentFields & 4) != 0)
                map.put("tables", (nullFields & 4) != 0 ? null : tables.stream().map(Value::value).toList());
            // Record elements come back as maps, one per stored row, in item_order order.
            if ((presentFields & 8) != 0)
                map.put("links", (nullFields & 8) != 0 ? null : links.stream().map(Value::value).toList());
            // Scalar elements come back as bare strings, because each element's value() returns
            // the unwrapped value.
            if ((presentFields & 16) != 0)
                map.put("emptyOrder", (nullFields & 16) != 0 ? null : emptyOrder.stream().map(Value::value).toList());
            if ((presentFields & 32) != 0)
                map.put("loadOrder", (nullFields & 32) != 0 ? null : loadOrder.stream().map(Value::value).toList());
            // Each cycle comes back as a map holding its own tables and links lists.
            if ((presentFields & 64) != 0)
                map.put("cycles", (nullFields & 64) != 0 ? null : cycles.stream().map(Value::value).toList());
            if ((presentFields & 128) != 0)
                map.put("sequences", (nullFields & 128) != 0 ? null : sequences.stream().map(Value::value).toList());
            if ((presentFields & 256) != 0)
                map.put("warnings", (nullFields & 256) != 0 ? null : warnings.stream().map(Value::value).toList());
            // The returned map is mutable; only the nested lists are unmodifiable.
            return map;
        }
    }

    /**
     * One element of Execution.tables. Its positional fields and nested objects make it the widest
     * record in the tree.
     */
    @Entity(name = "prv_ExecutionTables")
    @Immutable
    @Table(name = "prv_v_execution_tables")
    public static class ExecutionTables
            extends Value {
        /**
         * Back-reference set by Execution.of. owner_id is written from this field.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        Execution owner;
        /**
         * Primitive int, so a row always has a position; Execution.of assigns it from the list
         * size.
         */
        @Column(name = "item_order")
        int itemOrder;
        /**
         * Parsed form of the input id. It is used for output only when wireIdWire is null.
         */
        @Column(name = "v_id")
        UUID wireId;
        /**
         * Exact input text of the id, preferred by value() so the original case is kept.
         */
        @Column(name = "v_id_wire", length = 1000)
        String wireIdWire;
        @Column(name = "v_name", length = 1000)
        String name;
        /**
         * Stored through toString; when present but reading back null, it is emitted as "".
         */
        @Column(name = "v_mode", length = 1000)
        String mode;
        /**
         * Boxed, so null is allowed; of() accepts only a real Boolean here.
         */
        @Column(name = "v_gets_rows")
        Boolean getsRows;
        /**
         * This side holds identity_id, so the identity row is saved by cascade and linked from
         * here. An absent identity and an explicit null both leave the column null; only the bits
         * tell them apart.
         */
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "identity_id")
        ExecutionTablesIdentity identity;
        /**
         * Text field with bit 32; non-string inputs are stored through toString.
         */
        @Column(name = "v_load_path", length = 1000)
        String loadPath;
        /**
         * Scalar list, bit 64; elements come back as strings.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionTablesSelectColumns> selectColumns = new ArrayList<>();
        /**
         * Bit 128; any Number is narrowed with longValue, so 7.9 becomes 7.
         */
        @Column(name = "v_row_estimate")
        Long rowEstimate;
        /**
         * This side holds root_id and cascades saves to the root row. With no fetch type given,
         * the JPA default for a one-to-one link is eager, so the root loads together with this
         * entry.
         */
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "root_id")
        ExecutionTablesRoot root;
        /**
         * List of records with kind, characters and values; bit 512.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionTablesExclusions> exclusions = new ArrayList<>();
        /**
         * Scalar list, bit 1024.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionTablesExcludedThrough> excludedThrough = new ArrayList<>();
        /**
         * Scalar list, bit 2048.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionTablesExcludedThroughCycle> excludedThroughCycle = new ArrayList<>();
        /**
         * List of column records, bit 4096, which is the thirteenth field.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionTablesColumns> columns = new ArrayList<>();

        /**
         * Same scheme as Execution.of, with thirteen fields from id (bit 1) to columns (bit 4096).
         * Unknown keys are rejected first.
         */
        public static ExecutionTables of(Object input) {
            // As in Execution.of, a null input returns null, and the calling loop then fails on
            // the owner assignment.
            if (input == null) return null;
            var result = new ExecutionTables();
            var map = (Map<String, ?>) input;
            var unknown = new TreeSet<>(map.keySet());
            unknown.removeAll(Set.of("id", "name", "mode", "getsRows", "identity", "loadPath", "selectColumns", "rowEstimate", "root", "exclusions", "excludedThrough", "excludedThroughCycle", "columns"));
            if (!unknown.isEmpty())
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            // The single id bit covers both stored columns, wireId and wireIdWire.
            if (map.containsKey("id"))
                result.presentFields |= 1;
            if (map.containsKey("id") && map.get("id") == null)
                result.nullFields |= 1;
            // Parsing validates the id; a malformed string fails here with
            // IllegalArgumentException.
            if (map.get("id") != null)
                result.wireId = UUID.fromString(map.get("id").toString());
            // Keeps the exact input text, because UUID.toString would lowercase it on output.
            if (map.get("id") != null)
                result.wireIdWire = map.get("id").toString();
            // Bit 2 for name; stored through toString.
            if (map.containsKey("name"))
                result.presentFields |= 2;
            if (map.containsKey("name") && map.get("name") == null)
                result.nullFields |= 2;
            if (map.get("name") != null)
                result.name = map.get("name").toString();
            // Bit 4 for mode; stored through toString.
            if (map.containsKey("mode"))
                result.presentFields |= 4;
            if (map.containsKey("mode") && map.get("mode") == null)
                result.nullFields |= 4;
            if (map.get("mode") != null)
                result.mode = map.get("mode").toString();
            // Bit 8 for getsRows.
            if (map.containsKey("getsRows"))
                result.presentFields |= 8;
            if (map.containsKey("getsRows") && map.get("getsRows") == null)
                result.nullFields |= 8;
            // Only a real Boolean is accepted; the string "true" fails with ClassCastException.
            if (map.get("getsRows") != null)
                result.getsRows = (Boolean) map.get("getsRows");
            // Bit 16 for identity. Only the nested object's own of() checks its keys, so an
            // unknown key inside identity fails there.
            if (map.containsKey("identity"))
                result.presentFields |= 16;
            if (map.containsKey("identity") && map.get("identity") == null)
                result.nullFields |= 16;
            // No owner or itemOrder is set, because the link is held by this side's identity_id
            // column and not by the child.
            if (map.get("identity") != null)
                result.identity = ExecutionTablesIdentity.of(map.get("identity"));
            // Bit 32 for loadPath.
            if (map.containsKey("loadPath"))
                result.presentFields |= 32;
            if (map.containsKey("loadPath") && map.get("loadPath") == null)
                result.nullFields |= 32;
            if (map.get("loadPath") != null)
                result.loadPath = map.get("loadPath").toString();
            // Bit 64 for selectColumns; a non-Collection value fails the cast below.
            if (map.containsKey("selectColumns"))
                result.presentFields |= 64;
            if (map.containsKey("selectColumns") && map.get("selectColumns") == null)
                result.nullFields |= 64;
            if (map.get("selectColumns") != null)
                for (var element : (Collection<Object>) map.get("selectColumns")) {
                    // Scalar element of() never returns null, so the owner assignment is always
                    // safe from NullPointerException here, even for null elements.
                    var item = ExecutionTablesSelectColumns.of(element);
                    item.owner = result;
                    item.itemOrder = result.selectColumns.size();
                    result.selectColumns.add(item);
                }
            // Bit 128 for rowEstimate.
            if (map.containsKey("rowEstimate"))
                result.presentFields |= 128;
            if (map.containsKey("rowEstimate") && map.get("rowEstimate") == null)
                result.nullFields |= 128;
            if (map.get("rowEstimate") != null)
                result.rowEstimate = ((Number) map.get("rowEstimate")).longValue();
            // Bit 256 for root; a non-Map value fails inside ExecutionTablesRoot.of with
            // ClassCastException.
            if (map.containsKey("root"))
                result.presentFields |= 256;
            if (map.containsKey("root") && map.get("root") == null)
                result.nullFields |= 256;
            if (map.get("root") != null)
                result.root = ExecutionTablesRoot.of(map.get("root"));
            // Bit 512 for exclusions. These elements are records, so a null element fails on the
            // owner assignment.
            if (map.containsKey("exclusions"))
                result.presentFields |= 512;
            if (map.containsKey("exclusions") && map.get("exclusions") == null)
                result.nullFields |= 512;
            if (map.get("exclusions") != null)
                for (var element : (Collection<Object>) map.get("exclusions")) {
                    var item = ExecutionTablesExclusions.of(element);
                    item.owner = result;
                    item.itemOrder = result.exclusions.size();
                    result.exclusions.add(item);
                }
            // Bit 1024 for excludedThrough, a scalar list.
            if (map.containsKey("excludedThrough"))
                result.presentFields |= 1024;
            if (map.containsKey("excludedThrough") && map.get("excludedThrough") == null)
                result.nullFields |= 1024;
            if (map.get("excludedThrough") != null)
                for (var element : (Collection<Object>) map.get("excludedThrough")) {
                    var item = ExecutionTablesExcludedThrough.of(element);
                    item.owner = result;
                    item.itemOrder = result.excludedThrough.size();
                    result.excludedThrough.add(item);
                }
            // Bit 2048 for excludedThroughCycle, a scalar list.
            if (map.containsKey("excludedThroughCycle"))
                result.presentFields |= 2048;
            if (map.containsKey("excludedThroughCycle") && map.get("excludedThroughCycle") == null)
                result.nullFields |= 2048;
            if (map.get("excludedThroughCycle") != null)
                for (var element : (Collection<Object>) map.get("excludedThroughCycle")) {
                    var item = ExecutionTablesExcludedThroughCycle.of(element);
                    item.owner = result;
                    item.itemOrder = result.excludedThroughCycle.size();
                    result.excludedThroughCycle.add(item);
                }
            // Bit 4096 for columns; its elements are records, and a null element fails on the
            // owner line.
            if (map.containsKey("columns"))
                result.presentFields |= 4096;
            if (map.containsKey("columns") && map.get("columns") == null)
                result.nullFields |= 4096;
            if (map.get("columns") != null)
                for (var element : (Collection<Object>) map.get("columns")) {
                    var item = ExecutionTablesColumns.of(element);
                    item.owner = result;
                    item.itemOrder = result.columns.size();
                    result.columns.add(item);
                }
            // Returned with its children linked but not yet saved; the caller's Execution stores
            // it through cascade.
            return result;
        }

        /**
         * Emits the thirteen keys in declaration order and only for set presence bits. Strings
         * fall back to "", and nested objects fall back to null.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            // Prefers the raw text. An id given in upper case therefore comes back in upper case,
            // and only when wireIdWire is null does wireId.toString supply lowercase text.
            if ((presentFields & 1) != 0)
                map.put("id", (nullFields & 1) != 0 ? null : (wireIdWire != null ? wireIdWire : (wireId == null ? null : wireId.toString())));
            // name with presentFields 2 and nullFields 0 and a null column yields "", not null.
            if ((presentFields & 2) != 0)
                map.put("name", (nullFields & 2) != 0 ? null : (name == null ? "" : name));
            if ((presentFields & 4) != 0)
                map.put("mode", (nullFields & 4) != 0 ? null : (mode == null ? "" : mode));
            // A present, non-null flag whose column reads back null is emitted as null, since
            // Booleans have no fallback.
            if ((presentFields & 8) != 0)
                map.put("getsRows", (nullFields & 8) != 0 ? null : getsRows);
            // A present, non-null nested object is emitted through its own value(). If the link
            // reads back null anyway, null is emitted, since nested objects have no empty fallback
            // the way strings do.
            if ((presentFields & 16) != 0)
                map.put("identity", (nullFields & 16) != 0 ? null : (identity == null ? null : identity.value()));
            if ((presentFields & 32) != 0)
                map.put("loadPath", (nullFields & 32) != 0 ? null : (loadPath == null ? "" : loadPath));
            // Comes back as a list of strings, with null elements kept.
            if ((presentFields & 64) != 0)
                map.put("selectColumns", (nullFields & 64) != 0 ? null : selectColumns.stream().map(Value::value).toList());
            // Emitted as Long, whatever Number type came in.
            if ((presentFields & 128) != 0)
                map.put("rowEstimate", (nullFields & 128) != 0 ? null : rowEstimate);
            // A present root is rebuilt through its own value(), which gives a map of its four
            // fields.
            if ((presentFields & 256) != 0)
                map.put("root", (nullFields & 256) != 0 ? null : (root == null ? null : root.value()));
            // Each exclusion comes back as a map with kind, characters and values.
            if ((presentFields & 512) != 0)
                map.put("exclusions", (nullFields & 512) != 0 ? null : exclusions.stream().map(Value::value).toList());
            if ((presentFields & 1024) != 0)
                map.put("excludedThrough", (nullFields & 1024) != 0 ? null : excludedThrough.stream().map(Value::value).toList());
            if ((presentFields & 2048) != 0)
                map.put("excludedThroughCycle", (nullFields & 2048) != 0 ? null : excludedThroughCycle.stream().map(Value::value).toList());
            // Each column record comes back as a map of up to six keys.
            if ((presentFields & 4096) != 0)
                map.put("columns", (nullFields & 4096) != 0 ? null : columns.stream().map(Value::value).toList());
            // Keys whose presence bit is clear are left out; nothing is filled in for them.
            return map;
        }
    }

    /**
     * Nested object of a table entry, reached through ExecutionTables.identity; it has no owner
     * field of its own.
     */
    @Entity(name = "prv_ExecutionTablesIdentity")
    @Immutable
    @Table(name = "prv_v_execution_tables_identity")
    public static class ExecutionTablesIdentity
            extends Value {
        /**
         * Text field with bit 1; emitted as "" if present but read back null.
         */
        @Column(name = "v_kind", length = 1000)
        String kind;
        /**
         * Text field with bit 2.
         */
        @Column(name = "v_encoding", length = 1000)
        String encoding;
        /**
         * Scalar list owned by this object through ExecutionTablesIdentityColumns.owner.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionTablesIdentityColumns> columns = new ArrayList<>();

        /**
         * Bits: kind 1, encoding 2, columns 4.
         */
        public static ExecutionTablesIdentity of(Object input) {
            // Null input returns null, but ExecutionTables.of only calls this for a non-null
            // value, so there it never yields null.
            if (input == null) return null;
            var result = new ExecutionTablesIdentity();
            var map = (Map<String, ?>) input;
            var unknown = new TreeSet<>(map.keySet());
            // Only kind, encoding and columns are allowed; any other key throws before any bit is
            // set.
            unknown.removeAll(Set.of("kind", "encoding", "columns"));
            if (!unknown.isEmpty())
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            // Bit 1 for kind.
            if (map.containsKey("kind"))
                result.presentFields |= 1;
            if (map.containsKey("kind") && map.get("kind") == null)
                result.nullFields |= 1;
            if (map.get("kind") != null)
                result.kind = map.get("kind").toString();
            // Bit 2 for encoding.
            if (map.containsKey("encoding"))
                result.presentFields |= 2;
            if (map.containsKey("encoding") && map.get("encoding") == null)
                result.nullFields |= 2;
            if (map.get("encoding") != null)
                result.encoding = map.get("encoding").toString();
            // Bit 4 for columns; an empty list still sets the bit and comes back as [].
            if (map.containsKey("columns"))
                result.presentFields |= 4;
            if (map.containsKey("columns") && map.get("columns") == null)
                result.nullFields |= 4;
            if (map.get("columns") != null)
                for (var element : (Collection<Object>) map.get("columns")) {
                    // Scalar elements: the element's of() never returns null.
                    var item = ExecutionTablesIdentityColumns.of(element);
                    item.owner = result;
                    item.itemOrder = result.columns.size();
                    result.columns.add(item);
                }
            // Not yet linked to its parent; ExecutionTables.of stores it in its identity field,
            // which writes identity_id.
            return result;
        }

        /**
         * Rebuilds the three keys in declaration order, each only when its presence bit is set.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("kind", (nullFields & 1) != 0 ? null : (kind == null ? "" : kind));
            if ((presentFields & 2) != 0)
                map.put("encoding", (nullFields & 2) != 0 ? null : (encoding == null ? "" : encoding));
            // Returns a list of strings, with null elements kept as null.
            if ((presentFields & 4) != 0)
                map.put("columns", (nullFields & 4) != 0 ? null : columns.stream().map(Value::value).toList());
            return map;
        }
    }

    /**
     * Scalar element of ExecutionTablesIdentity.columns, held as one text column with a position.
     */
    @Entity(name = "prv_ExecutionTablesIdentityColumns")
    @Immutable
    @Table(name = "prv_v_execution_tables_identity_columns")
    public static class ExecutionTablesIdentityColumns
            extends Value {
        /**
         * Back-reference that writes owner_id; set by ExecutionTablesIdentity.of.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        ExecutionTablesIdentity owner;
        /**
         * Position within the owner's list, counted from 0.
         */
        @Column(name = "item_order")
        int itemOrder;
        /**
         * Declared with the largest possible length, so the column is sized for long text.
         */
        @Column(name = "v_value", length = Integer.MAX_VALUE)
        String value;

        /**
         * List elements here are scalars, not maps. Wrapping the element in a singleton map lets
         * it reuse the same bit logic. singletonMap accepts a null value, so a null element is
         * recorded as present and null instead of throwing. No unknown-key check is needed because
         * the only key is made here. Non-string elements are stored through toString, so 7 reads
         * back as "7".
         */
        public static ExecutionTablesIdentityColumns of(Object input) {
            // There is no null guard, unlike the record types: the element is recorded whatever it
            // is.
            var result = new ExecutionTablesIdentityColumns();
            // The map holds exactly one key, so the presence check that follows always passes.
            var map = Collections.singletonMap("value", input);
            if (map.containsKey("value"))
                result.presentFields |= 1;
            if (map.containsKey("value") && map.get("value") == null)
                result.nullFields |= 1;
            // toString of the element: a list given as an element would be stored as its printed
            // form, for example "[1, 2]".
            if (map.get("value") != null)
                result.value = map.get("value").toString();
            return result;
        }

        /**
         * Returns the bare element, not a map, so the parent's list comes out as a plain list of
         * strings. of() always sets the presence bit, so a null result means an explicit null
         * element.
         */
        public Object value() {
            // The map only carries the shared bit logic; the value is returned bare.
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("value", (nullFields & 1) != 0 ? null : (value == null ? "" : value));
            return map.get("value");
        }
    }

    /**
     * Scalar element of ExecutionTables.selectColumns.
     */
    @Entity(name = "prv_ExecutionTablesSelectColumns")
    @Immutable
    @Table(name = "prv_v_execution_tables_select_columns")
    public static class ExecutionTablesSelectColumns
            extends Value {
        /**
         * Writes owner_id for the selectColumns list.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        ExecutionTables owner;
        /**
         * Position from ExecutionTables.of, counted from 0.
         */
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_value", length = Integer.MAX_VALUE)
        String value;

        /**
         * Same single-value wrapping as ExecutionTablesIdentityColumns.of.
         */
        public static ExecutionTablesSelectColumns of(Object input) {
            // Never returns null, so the parent's owner assignment always works.
            var result = new ExecutionTablesSelectColumns();
            var map = Collections.singletonMap("value", input);
            if (map.containsKey("value"))
                result.presentFields |= 1;
            if (map.containsKey("value") && map.get("value") == null)
                result.nullFields |= 1;
            // A number 5 is stored as "5" and comes back as a String.
            if (map.get("value") != null)
                result.value = map.get("value").toString();
            return result;
        }

        /**
         * Returns the stored string, "" if present but read back null, or null for an explicit
         * null element.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("value", (nullFields & 1) != 0 ? null : (value == null ? "" : value));
            return map.get("value");
        }
    }

    /**
     * Nested object of a table entry, linked one-to-one through ExecutionTables.root; it has no
     * owner field of its own.
     */
    @Entity(name = "prv_ExecutionTablesRoot")
    @Immutable
    @Table(name = "prv_v_execution_tables_root")
    public static class ExecutionTablesRoot
            extends Value {
        /**
         * This side holds condition_id and cascades saves to the condition row.
         */
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "condition_id")
        ExecutionTablesRootCondition condition;
        /**
         * Text field with bit 2.
         */
        @Column(name = "v_sample", length = 1000)
        String sample;
        /**
         * Scalar list with bit 4, owned through ExecutionTablesRootOrder.owner.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionTablesRootOrder> order = new ArrayList<>();
        /**
         * Bit 8; narrowed with longValue, so a BigInteger above the long range keeps only its low
         * 64 bits.
         */
        @Column(name = "v_limit")
        Long limit;

        /**
         * Bits: condition 1, sample 2, order 4, limit 8. limit is narrowed with longValue like
         * other numbers.
         */
        public static ExecutionTablesRoot of(Object input) {
            // Reached only with a non-null value from ExecutionTables.of, so in that path it never
            // returns null.
            if (input == null) return null;
            var result = new ExecutionTablesRoot();
            var map = (Map<String, ?>) input;
            var unknown = new TreeSet<>(map.keySet());
            // Only condition, sample, order and limit are allowed.
            unknown.removeAll(Set.of("condition", "sample", "order", "limit"));
            if (!unknown.isEmpty())
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            // Bit 1 for condition.
            if (map.containsKey("condition"))
                result.presentFields |= 1;
            if (map.containsKey("condition") && map.get("condition") == null)
                result.nullFields |= 1;
            // A nested map goes through ExecutionTablesRootCondition.of, which runs its own key
            // check.
            if (map.get("condition") != null)
                result.condition = ExecutionTablesRootCondition.of(map.get("condition"));
            if (map.containsKey("sample"))
                result.presentFields |= 2;
            if (map.containsKey("sample") && map.get("sample") == null)
                result.nullFields |= 2;
            if (map.get("sample") != null)
                result.sample = map.get("sample").toString();
            // Bit 4 for order.
            if (map.containsKey("order"))
                result.presentFields |= 4;
            if (map.containsKey("order") && map.get("order") == null)
                result.nullFields |= 4;
            if (map.get("order") != null)
                for (var element : (Collection<Object>) map.get("order")) {
                    // Scalar element, never null, so the owner line cannot fail.
                    var item = ExecutionTablesRootOrder.of(element);
                    item.owner = result;
                    item.itemOrder = result.order.size();
                    result.order.add(item);
                }
            // Bit 8 for limit; a string "10" fails the Number cast with ClassCastException.
            if (map.containsKey("limit"))
                result.presentFields |= 8;
            if (map.containsKey("limit") && map.get("limit") == null)
                result.nullFields |= 8;
            if (map.get("limit") != null)
                result.limit = ((Number) map.get("limit")).longValue();
            return result;
        }

        /**
         * Rebuilds condition as a nested map, or null if its link reads back null.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("condition", (nullFields & 1) != 0 ? null : (condition == null ? null : condition.value()));
            if ((presentFields & 2) != 0)
                map.put("sample", (nullFields & 2) != 0 ? null : (sample == null ? "" : sample));
            // Order elements come back as strings.
            if ((presentFields & 4) != 0)
                map.put("order", (nullFields & 4) != 0 ? null : order.stream().map(Value::value).toList());
            // Emitted as Long.
            if ((presentFields & 8) != 0)
                map.put("limit", (nullFields & 8) != 0 ? null : limit);
            return map;
        }
    }

    /**
     * Filter-like object with one text field and two counts, linked from
     * ExecutionTablesRoot.condition.
     */
    @Entity(name = "prv_ExecutionTablesRootCondition")
    @Immutable
    @Table(name = "prv_v_execution_tables_root_condition")
    public static class ExecutionTablesRootCondition
            extends Value {
        /**
         * Text field with bit 1.
         */
        @Column(name = "v_kind", length = 1000)
        String kind;
        /**
         * Long with bit 2; 3.7 is stored as 3.
         */
        @Column(name = "v_characters")
        Long characters;
        /**
         * Long with bit 4.
         */
        @Column(name = "v_values")
        Long values;

        /**
         * Bits: kind 1, characters 2, values 4. Both numbers are narrowed with longValue, so
         * fractions are dropped.
         */
        public static ExecutionTablesRootCondition of(Object input) {
            // Reached only for a non-null condition value.
            if (input == null) return null;
            var result = new ExecutionTablesRootCondition();
            var map = (Map<String, ?>) input;
            var unknown = new TreeSet<>(map.keySet());
            // Only kind, characters and values are allowed.
            unknown.removeAll(Set.of("kind", "characters", "values"));
            if (!unknown.isEmpty())
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            // Bit 1 for kind.
            if (map.containsKey("kind"))
                result.presentFields |= 1;
            if (map.containsKey("kind") && map.get("kind") == null)
                result.nullFields |= 1;
            if (map.get("kind") != null)
                result.kind = map.get("kind").toString();
            // Bit 2 for characters; a non-Number value fails with ClassCastException.
            if (map.containsKey("characters"))
                result.presentFields |= 2;
            if (map.containsKey("characters") && map.get("characters") == null)
                result.nullFields |= 2;
            if (map.get("characters") != null)
                result.characters = ((Number) map.get("characters")).longValue();
            // Bit 4 for values.
            if (map.containsKey("values"))
                result.presentFields |= 4;
            if (map.containsKey("values") && map.get("values") == null)
                result.nullFields |= 4;
            if (map.get("values") != null)
                result.values = ((Number) map.get("values")).longValue();
            // Not linked to the parent here; ExecutionTablesRoot.of stores it in condition.
            return result;
        }

        /**
         * Emits up to three keys; the numbers stay Long or null.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("kind", (nullFields & 1) != 0 ? null : (kind == null ? "" : kind));
            if ((presentFields & 2) != 0)
                map.put("characters", (nullFields & 2) != 0 ? null : characters);
            if ((presentFields & 4) != 0)
                map.put("values", (nullFields & 4) != 0 ? null : values);
            return map;
        }
    }

    /**
     * Scalar element of ExecutionTablesRoot.order.
     */
    @Entity(name = "prv_ExecutionTablesRootOrder")
    @Immutable
    @Table(name = "prv_v_execution_tables_root_order")
    public static class ExecutionTablesRootOrder
            extends Value {
        /**
         * Writes owner_id; set by ExecutionTablesRoot.of.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        ExecutionTablesRoot owner;
        /**
         * Position in the order list, counted from 0.
         */
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_value", length = Integer.MAX_VALUE)
        String value;

        /**
         * Same single-value wrapping as ExecutionTablesIdentityColumns.of.
         */
        public static ExecutionTablesRootOrder of(Object input) {
            // No null guard; a null element is kept as an explicit null.
            var result = new ExecutionTablesRootOrder();
            var map = Collections.singletonMap("value", input);
            if (map.containsKey("value"))
                result.presentFields |= 1;
            if (map.containsKey("value") && map.get("value") == null)
                result.nullFields |= 1;
            // Stored through toString.
            if (map.get("value") != null)
                result.value = map.get("value").toString();
            return result;
        }

        /**
         * Returns the bare string, "" or null.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("value", (nullFields & 1) != 0 ? null : (value == null ? "" : value));
            return map.get("value");
        }
    }

    /**
     * Record element of ExecutionTables.exclusions, with the same three fields as a root condition
     * but also an owner and a position.
     */
    @Entity(name = "prv_ExecutionTablesExclusions")
    @Immutable
    @Table(name = "prv_v_execution_tables_exclusions")
    public static class ExecutionTablesExclusions
            extends Value {
        /**
         * Writes owner_id for the exclusions list.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        ExecutionTables owner;
        /**
         * Position from ExecutionTables.of.
         */
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_kind", length = 1000)
        String kind;
        @Column(name = "v_characters")
        Long characters;
        @Column(name = "v_values")
        Long values;

        /**
         * Same fields and bits as ExecutionTablesRootCondition, but stored as a list element with
         * an owner and a position.
         */
        public static ExecutionTablesExclusions of(Object input) {
            // A null element returns null, and the parent loop then fails on the owner assignment.
            if (input == null) return null;
            var result = new ExecutionTablesExclusions();
            var map = (Map<String, ?>) input;
            var unknown = new TreeSet<>(map.keySet());
            // Any key other than kind, characters and values throws.
            unknown.removeAll(Set.of("kind", "characters", "values"));
            if (!unknown.isEmpty())
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            // Bit 1 for kind.
            if (map.containsKey("kind"))
                result.presentFields |= 1;
            if (map.containsKey("kind") && map.get("kind") == null)
                result.nullFields |= 1;
            if (map.get("kind") != null)
                result.kind = map.get("kind").toString();
            // Bit 2 for characters, narrowed with longValue.
            if (map.containsKey("characters"))
                result.presentFields |= 2;
            if (map.containsKey("characters") && map.get("characters") == null)
                result.nullFields |= 2;
            if (map.get("characters") != null)
                result.characters = ((Number) map.get("characters")).longValue();
            // Bit 4 for values, narrowed with longValue.
            if (map.containsKey("values"))
                result.presentFields |= 4;
            if (map.containsKey("values") && map.get("values") == null)
                result.nullFields |= 4;
            if (map.get("values") != null)
                result.values = ((Number) map.get("values")).longValue();
            return result;
        }

        /**
         * Comes back as a map, not a bare value, because this is a record element.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("kind", (nullFields & 1) != 0 ? null : (kind == null ? "" : kind));
            if ((presentFields & 2) != 0)
                map.put("characters", (nullFields & 2) != 0 ? null : characters);
            if ((presentFields & 4) != 0)
                map.put("values", (nullFields & 4) != 0 ? null : values);
            return map;
        }
    }

    /**
     * Scalar element of ExecutionTables.excludedThrough.
     */
    @Entity(name = "prv_ExecutionTablesExcludedThrough")
    @Immutable
    @Table(name = "prv_v_execution_tables_excluded_through")
    public static class ExecutionTablesExcludedThrough
            extends Value {
        /**
         * Writes owner_id for excludedThrough.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        ExecutionTables owner;
        /**
         * Position from ExecutionTables.of.
         */
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_value", length = Integer.MAX_VALUE)
        String value;

        /**
         * Same single-value wrapping as ExecutionTablesIdentityColumns.of.
         */
        public static ExecutionTablesExcludedThrough of(Object input) {
            // No null guard; every element gets a row.
            var result = new ExecutionTablesExcludedThrough();
            var map = Collections.singletonMap("value", input);
            if (map.containsKey("value"))
                result.presentFields |= 1;
            if (map.containsKey("value") && map.get("value") == null)
                result.nullFields |= 1;
            // Stored through toString.
            if (map.get("value") != null)
                result.value = map.get("value").toString();
            return result;
        }

        /**
         * Returns the bare string, "" or null.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("value", (nullFields & 1) != 0 ? null : (value == null ? "" : value));
            return map.get("value");
        }
    }

    /**
     * Scalar element of ExecutionTables.excludedThroughCycle.
     */
    @Entity(name = "prv_ExecutionTablesExcludedThroughCycle")
    @Immutable
    @Table(name = "prv_v_execution_tables_excluded_through_cycle")
    public static class ExecutionTablesExcludedThroughCycle
            extends Value {
        /**
         * Writes owner_id for excludedThroughCycle.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        ExecutionTables owner;
        /**
         * Position from ExecutionTables.of.
         */
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_value", length = Integer.MAX_VALUE)
        String value;

        /**
         * Same single-value wrapping as ExecutionTablesIdentityColumns.of.
         */
        public static ExecutionTablesExcludedThroughCycle of(Object input) {
            // No null guard; every element gets a row.
            var result = new ExecutionTablesExcludedThroughCycle();
            var map = Collections.singletonMap("value", input);
            if (map.containsKey("value"))
                result.presentFields |= 1;
            if (map.containsKey("value") && map.get("value") == null)
                result.nullFields |= 1;
            // Stored through toString.
            if (map.get("value") != null)
                result.value = map.get("value").toString();
            return result;
        }

        /**
         * Returns the bare string, "" or null.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("value", (nullFields & 1) != 0 ? null : (value == null ? "" : value));
            return map.get("value");
        }
    }

    /**
     * Record element of ExecutionTables.columns describing one column.
     */
    @Entity(name = "prv_ExecutionTablesColumns")
    @Immutable
    @Table(name = "prv_v_execution_tables_columns")
    public static class ExecutionTablesColumns
            extends Value {
        /**
         * Writes owner_id for the columns list.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        ExecutionTables owner;
        /**
         * Position from ExecutionTables.of.
         */
        @Column(name = "item_order")
        int itemOrder;
        /**
         * Text with bit 1.
         */
        @Column(name = "v_name", length = 1000)
        String name;
        /**
         * Text with bit 2.
         */
        @Column(name = "v_type", length = 1000)
        String type;
        /**
         * Boxed Boolean with bit 4.
         */
        @Column(name = "v_written")
        Boolean written;
        /**
         * Long text with bit 8.
         */
        @Column(name = "v_algorithm", length = Integer.MAX_VALUE)
        String algorithm;
        /**
         * Long with bit 16.
         */
        @Column(name = "v_algorithm_version")
        Long algorithmVersion;
        /**
         * Long text with bit 32; stored through toString like the other text fields.
         */
        @Column(name = "v_consistency_key", length = Integer.MAX_VALUE)
        String consistencyKey;

        /**
         * Bits: name 1, type 2, written 4, algorithm 8, algorithmVersion 16, consistencyKey 32.
         * written must be a real Boolean, and algorithmVersion any Number narrowed with longValue.
         */
        public static ExecutionTablesColumns of(Object input) {
            // A null element returns null, and the parent loop then fails on the owner assignment.
            if (input == null) return null;
            var result = new ExecutionTablesColumns();
            var map = (Map<String, ?>) input;
            var unknown = new TreeSet<>(map.keySet());
            // The six known keys; anything else throws.
            unknown.removeAll(Set.of("name", "type", "written", "algorithm", "algorithmVersion", "consistencyKey"));
            if (!unknown.isEmpty())
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            // Bit 1 for name.
            if (map.containsKey("name"))
                result.presentFields |= 1;
            if (map.containsKey("name") && map.get("name") == null)
                result.nullFields |= 1;
            if (map.get("name") != null)
                result.name = map.get("name").toString();
            // Bit 2 for type.
            if (map.containsKey("type"))
                result.presentFields |= 2;
            if (map.containsKey("type") && map.get("type") == null)
                result.nullFields |= 2;
            if (map.get("type") != null)
                result.type = map.get("type").toString();
            // Bit 4 for written; the string "false" fails the Boolean cast.
            if (map.containsKey("written"))
                result.presentFields |= 4;
            if (map.containsKey("written") && map.get("written") == null)
                result.nullFields |= 4;
            if (map.get("written") != null)
                result.written = (Boolean) map.get("written");
            // Bit 8 for algorithm.
            if (map.containsKey("algorithm"))
                result.presentFields |= 8;
            if (map.containsKey("algorithm") && map.get("algorithm") == null)
                result.nullFields |= 8;
            if (map.get("algorithm") != null)
                result.algorithm = map.get("algorithm").toString();
            // Bit 16 for algorithmVersion; 2.5 is stored as 2.
            if (map.containsKey("algorithmVersion"))
                result.presentFields |= 16;
            if (map.containsKey("algorithmVersion") && map.get("algorithmVersion") == null)
                result.nullFields |= 16;
            if (map.get("algorithmVersion") != null)
                result.algorithmVersion = ((Number) map.get("algorithmVersion")).longValue();
            // Bit 32 for consistencyKey.
            if (map.containsKey("consistencyKey"))
                result.presentFields |= 32;
            if (map.containsKey("consistencyKey") && map.get("consistencyKey") == null)
                result.nullFields |= 32;
            if (map.get("consistencyKey") != null)
                result.consistencyKey = map.get("consistencyKey").toString();
            return result;
        }

        /**
         * Emits up to six keys in declaration order.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("name", (nullFields & 1) != 0 ? null : (name == null ? "" : name));
            if ((presentFields & 2) != 0)
                map.put("type", (nullFields & 2) != 0 ? null : (type == null ? "" : type));
            // A flag present but read back null is emitted as null.
            if ((presentFields & 4) != 0)
                map.put("written", (nullFields & 4) != 0 ? null : written);
            if ((presentFields & 8) != 0)
                map.put("algorithm", (nullFields & 8) != 0 ? null : (algorithm == null ? "" : algorithm));
            // Emitted as Long.
            if ((presentFields & 16) != 0)
                map.put("algorithmVersion", (nullFields & 16) != 0 ? null : algorithmVersion);
            if ((presentFields & 32) != 0)
                map.put("consistencyKey", (nullFields & 32) != 0 ? null : (consistencyKey == null ? "" : consistencyKey));
            return map;
        }
    }

    /**
     * Record element of Execution.links, with fifteen fields including its own id, text fields,
     * three scalar lists, a nested filter and three flags.
     */
    @Entity(name = "prv_ExecutionLinks")
    @Immutable
    @Table(name = "prv_v_execution_links")
    public static class ExecutionLinks
            extends Value {
        /**
         * Writes owner_id for Execution.links.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        Execution owner;
        /**
         * Position from Execution.of.
         */
        @Column(name = "item_order")
        int itemOrder;
        /**
         * Parsed id, used for output only when wireIdWire is null.
         */
        @Column(name = "v_id")
        UUID wireId;
        /**
         * Exact input text of the id.
         */
        @Column(name = "v_id_wire", length = 1000)
        String wireIdWire;
        @Column(name = "v_name", length = 1000)
        String name;
        /**
         * Text with bit 4.
         */
        @Column(name = "v_origin", length = 1000)
        String origin;
        /**
         * Text with bit 8.
         */
        @Column(name = "v_child", length = 1000)
        String child;
        /**
         * Text with bit 16.
         */
        @Column(name = "v_parent", length = 1000)
        String parent;
        /**
         * Scalar list with bit 32.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionLinksChildColumns> childColumns = new ArrayList<>();
        /**
         * Scalar list with bit 64.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionLinksParentColumns> parentColumns = new ArrayList<>();
        /**
         * Boolean with bit 128.
         */
        @Column(name = "v_follow_parents")
        Boolean followParents;
        /**
         * Text with bit 256.
         */
        @Column(name = "v_child_mode", length = 1000)
        String childMode;
        /**
         * This side holds child_filter_id and cascades saves to the filter row.
         */
        @OneToOne(cascade = CascadeType.ALL)
        @JoinColumn(name = "child_filter_id")
        ExecutionLinksChildFilter childFilter;
        /**
         * Text with bit 1024.
         */
        @Column(name = "v_child_sample", length = 1000)
        String childSample;
        /**
         * Scalar list with bit 2048.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionLinksChildOrder> childOrder = new ArrayList<>();
        /**
         * Long with bit 4096.
         */
        @Column(name = "v_child_limit")
        Long childLimit;
        /**
         * Boolean with bit 8192.
         */
        @Column(name = "v_child_indexed")
        Boolean childIndexed;
        /**
         * Boolean with bit 16384, which is 1 shifted left by 14.
         */
        @Column(name = "v_for_parent_rows")
        Boolean forParentRows;

        /**
         * Fifteen fields, from id (bit 1) to forParentRows (bit 16384). The three flags must be
         * real Booleans, and childLimit is narrowed with longValue.
         */
        public static ExecutionLinks of(Object input) {
            // A null element returns null, and Execution.of then fails on the owner assignment.
            if (input == null) return null;
            var result = new ExecutionLinks();
            var map = (Map<String, ?>) input;
            var unknown = new TreeSet<>(map.keySet());
            // The fifteen known keys; anything else throws before any bit is set.
            unknown.removeAll(Set.of("id", "name", "origin", "child", "parent", "childColumns", "parentColumns", "followParents", "childMode", "childFilter", "childSample", "childOrder", "childLimit", "childIndexed", "forParentRows"));
            if (!unknown.isEmpty())
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            // Bit 1 covers both id columns.
            if (map.containsKey("id"))
                result.presentFields |= 1;
            if (map.containsKey("id") && map.get("id") == null)
                result.nullFields |= 1;
            // Parsing validates the id; a malformed string fails here with
            // IllegalArgumentException.
            if (map.get("id") != null)
                result.wireId = UUID.fromString(map.get("id").toString());
            // Keeps the exact input text, because UUID.toString would lowercase it on output.
            if (map.get("id") != null)
                result.wireIdWire = map.get("id").toString();
            // Bit 2 for name.
            if (map.containsKey("name"))
                result.presentFields |= 2;
            if (map.containsKey("name") && map.get("name") == null)
                result.nullFields |= 2;
            if (map.get("name") != null)
                result.name = map.get("name").toString();
            // Bit 4 for origin.
            if (map.containsKey("origin"))
                result.presentFields |= 4;
            if (map.containsKey("origin") && map.get("origin") == null)
                result.nullFields |= 4;
            if (map.get("origin") != null)
                result.origin = map.get("origin").toString();
            // Bit 8 for child.
            if (map.containsKey("child"))
                result.presentFields |= 8;
            if (map.containsKey("child") && map.get("child") == null)
                result.nullFields |= 8;
            if (map.get("child") != null)
                result.child = map.get("child").toString();
            // Bit 16 for parent.
            if (map.containsKey("parent"))
                result.presentFields |= 16;
            if (map.containsKey("parent") && map.get("parent") == null)
                result.nullFields |= 16;
            if (map.get("parent") != null)
                result.parent = map.get("parent").toString();
            // Bit 32 for childColumns; a non-Collection value fails the cast.
            if (map.containsKey("childColumns"))
                result.presentFields |= 32;
            if (map.containsKey("childColumns") && map.get("childColumns") == null)
                result.nullFields |= 32;
            if (map.get("childColumns") != null)
                for (var element : (Collection<Object>) map.get("childColumns")) {
                    // Scalar element, never null.
                    var item = ExecutionLinksChildColumns.of(element);
                    item.owner = result;
                    item.itemOrder = result.childColumns.size();
                    result.childColumns.add(item);
                }
            // Bit 64 for parentColumns.
            if (map.containsKey("parentColumns"))
                result.presentFields |= 64;
            if (map.containsKey("parentColumns") && map.get("parentColumns") == null)
                result.nullFields |= 64;
            if (map.get("parentColumns") != null)
                for (var element : (Collection<Object>) map.get("parentColumns")) {
                    // Scalar element, never null.
                    var item = ExecutionLinksParentColumns.of(element);
                    item.owner = result;
                    item.itemOrder = result.parentColumns.size();
                    result.parentColumns.add(item);
                }
            // Bit 128 for followParents; it must be a real Boolean.
            if (map.containsKey("followParents"))
                result.presentFields |= 128;
            if (map.containsKey("followParents") && map.get("followParents") == null)
                result.nullFields |= 128;
            if (map.get("followParents") != null)
                result.followParents = (Boolean) map.get("followParents");
            // Bit 256 for childMode.
            if (map.containsKey("childMode"))
                result.presentFields |= 256;
            if (map.containsKey("childMode") && map.get("childMode") == null)
                result.nullFields |= 256;
            if (map.get("childMode") != null)
                result.childMode = map.get("childMode").toString();
            // Bit 512 for childFilter.
            if (map.containsKey("childFilter"))
                result.presentFields |= 512;
            if (map.containsKey("childFilter") && map.get("childFilter") == null)
                result.nullFields |= 512;
            // A nested map is checked by ExecutionLinksChildFilter.of; no owner is set, because
            // this side holds the key.
            if (map.get("childFilter") != null)
                result.childFilter = ExecutionLinksChildFilter.of(map.get("childFilter"));
            // Bit 1024 for childSample.
            if (map.containsKey("childSample"))
                result.presentFields |= 1024;
            if (map.containsKey("childSample") && map.get("childSample") == null)
                result.nullFields |= 1024;
            if (map.get("childSample") != null)
                result.childSample = map.get("childSample").toString();
            // Bit 2048 for childOrder.
            if (map.containsKey("childOrder"))
                result.presentFields |= 2048;
            if (map.containsKey("childOrder") && map.get("childOrder") == null)
                result.nullFields |= 2048;
            if (map.get("childOrder") != null)
                for (var element : (Collection<Object>) map.get("childOrder")) {
                    // Scalar element, never null.
                    var item = ExecutionLinksChildOrder.of(element);
                    item.owner = result;
                    item.itemOrder = result.childOrder.size();
                    result.childOrder.add(item);
                }
            // Bit 4096 for childLimit, narrowed with longValue.
            if (map.containsKey("childLimit"))
                result.presentFields |= 4096;
            if (map.containsKey("childLimit") && map.get("childLimit") == null)
                result.nullFields |= 4096;
            if (map.get("childLimit") != null)
                result.childLimit = ((Number) map.get("childLimit")).longValue();
            // Bit 8192 for childIndexed.
            if (map.containsKey("childIndexed"))
                result.presentFields |= 8192;
            if (map.containsKey("childIndexed") && map.get("childIndexed") == null)
                result.nullFields |= 8192;
            if (map.get("childIndexed") != null)
                result.childIndexed = (Boolean) map.get("childIndexed");
            // Bit 16384 for forParentRows.
            if (map.containsKey("forParentRows"))
                result.presentFields |= 16384;
            if (map.containsKey("forParentRows") && map.get("forParentRows") == null)
                result.nullFields |= 16384;
            if (map.get("forParentRows") != null)
                result.forParentRows = (Boolean) map.get("forParentRows");
            // Fully linked apart from its own owner, which Execution.of sets next.
            return result;
        }

        /**
         * Emits up to fifteen keys in declaration order.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            // Same id rule as ExecutionTables: the raw text first, then the lowercase UUID text.
            if ((presentFields & 1) != 0)
                map.put("id", (nullFields & 1) != 0 ? null : (wireIdWire != null ? wireIdWire : (wireId == null ? null : wireId.toString())));
            if ((presentFields & 2) != 0)
                map.put("name", (nullFields & 2) != 0 ? null : (name == null ? "" : name));
            if ((presentFields & 4) != 0)
                map.put("origin", (nullFields & 4) != 0 ? null : (origin == null ? "" : origin));
            if ((presentFields & 8) != 0)
                map.put("child", (nullFields & 8) != 0 ? null : (child == null ? "" : child));
            if ((presentFields & 16) != 0)
                map.put("parent", (nullFields & 16) != 0 ? null : (parent == null ? "" : parent));
            // Child columns come back as strings.
            if ((presentFields & 32) != 0)
                map.put("childColumns", (nullFields & 32) != 0 ? null : childColumns.stream().map(Value::value).toList());
            if ((presentFields & 64) != 0)
                map.put("parentColumns", (nullFields & 64) != 0 ? null : parentColumns.stream().map(Value::value).toList());
            if ((presentFields & 128) != 0)
                map.put("followParents", (nullFields & 128) != 0 ? null : followParents);
            if ((presentFields & 256) != 0)
                map.put("childMode", (nullFields & 256) != 0 ? null : (childMode == null ? "" : childMode));
            // A nested filter comes back as a map, or null if the link reads back null.
            if ((presentFields & 512) != 0)
                map.put("childFilter", (nullFields & 512) != 0 ? null : (childFilter == null ? null : childFilter.value()));
            if ((presentFields & 1024) != 0)
                map.put("childSample", (nullFields & 1024) != 0 ? null : (childSample == null ? "" : childSample));
            if ((presentFields & 2048) != 0)
                map.put("childOrder", (nullFields & 2048) != 0 ? null : childOrder.stream().map(Value::value).toList());
            // Emitted as Long.
            if ((presentFields & 4096) != 0)
                map.put("childLimit", (nullFields & 4096) != 0 ? null : childLimit);
            if ((presentFields & 8192) != 0)
                map.put("childIndexed", (nullFields & 8192) != 0 ? null : childIndexed);
            // Boolean or null, without fallback.
            if ((presentFields & 16384) != 0)
                map.put("forParentRows", (nullFields & 16384) != 0 ? null : forParentRows);
            return map;
        }
    }

    /**
     * Scalar element of ExecutionLinks.childColumns.
     */
    @Entity(name = "prv_ExecutionLinksChildColumns")
    @Immutable
    @Table(name = "prv_v_execution_links_child_columns")
    public static class ExecutionLinksChildColumns
            extends Value {
        /**
         * Writes owner_id for childColumns.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        ExecutionLinks owner;
        /**
         * Position from ExecutionLinks.of.
         */
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_value", length = Integer.MAX_VALUE)
        String value;

        /**
         * Same single-value wrapping as ExecutionTablesIdentityColumns.of.
         */
        public static ExecutionLinksChildColumns of(Object input) {
            // No null guard; a null element is kept.
            var result = new ExecutionLinksChildColumns();
            var map = Collections.singletonMap("value", input);
            if (map.containsKey("value"))
                result.presentFields |= 1;
            if (map.containsKey("value") && map.get("value") == null)
                result.nullFields |= 1;
            // Stored through toString.
            if (map.get("value") != null)
                result.value = map.get("value").toString();
            return result;
        }

        /**
         * Returns the bare string, "" or null.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("value", (nullFields & 1) != 0 ? null : (value == null ? "" : value));
            return map.get("value");
        }
    }

    /**
     * Scalar element of ExecutionLinks.parentColumns.
     */
    @Entity(name = "prv_ExecutionLinksParentColumns")
    @Immutable
    @Table(name = "prv_v_execution_links_parent_columns")
    public static class ExecutionLinksParentColumns
            extends Value {
        /**
         * Writes owner_id for parentColumns.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        ExecutionLinks owner;
        /**
         * Position from ExecutionLinks.of.
         */
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_value", length = Integer.MAX_VALUE)
        String value;

        /**
         * Same single-value wrapping as ExecutionTablesIdentityColumns.of.
         */
        public static ExecutionLinksParentColumns of(Object input) {
            // No null guard; a null element is kept.
            var result = new ExecutionLinksParentColumns();
            var map = Collections.singletonMap("value", input);
            if (map.containsKey("value"))
                result.presentFields |= 1;
            if (map.containsKey("value") && map.get("value") == null)
                result.nullFields |= 1;
            // Stored through toString.
            if (map.get("value") != null)
                result.value = map.get("value").toString();
            return result;
        }

        /**
         * Returns the bare string, "" or null.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("value", (nullFields & 1) != 0 ? null : (value == null ? "" : value));
            return map.get("value");
        }
    }

    /**
     * Filter object reached one-to-one from ExecutionLinks; it has no owner field.
     */
    @Entity(name = "prv_ExecutionLinksChildFilter")
    @Immutable
    @Table(name = "prv_v_execution_links_child_filter")
    public static class ExecutionLinksChildFilter
            extends Value {
        /**
         * Text with bit 1.
         */
        @Column(name = "v_kind", length = 1000)
        String kind;
        /**
         * Long with bit 2.
         */
        @Column(name = "v_characters")
        Long characters;
        /**
         * Long with bit 4.
         */
        @Column(name = "v_values")
        Long values;

        /**
         * Same fields and bits as ExecutionTablesRootCondition; linked one-to-one from
         * ExecutionLinks.childFilter.
         */
        public static ExecutionLinksChildFilter of(Object input) {
            // Reached only with a non-null filter value.
            if (input == null) return null;
            var result = new ExecutionLinksChildFilter();
            var map = (Map<String, ?>) input;
            var unknown = new TreeSet<>(map.keySet());
            // Only kind, characters and values are allowed.
            unknown.removeAll(Set.of("kind", "characters", "values"));
            if (!unknown.isEmpty())
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            // Bit 1 for kind.
            if (map.containsKey("kind"))
                result.presentFields |= 1;
            if (map.containsKey("kind") && map.get("kind") == null)
                result.nullFields |= 1;
            if (map.get("kind") != null)
                result.kind = map.get("kind").toString();
            // Bit 2 for characters.
            if (map.containsKey("characters"))
                result.presentFields |= 2;
            if (map.containsKey("characters") && map.get("characters") == null)
                result.nullFields |= 2;
            if (map.get("characters") != null)
                result.characters = ((Number) map.get("characters")).longValue();
            // Bit 4 for values.
            if (map.containsKey("values"))
                result.presentFields |= 4;
            if (map.containsKey("values") && map.get("values") == null)
                result.nullFields |= 4;
            if (map.get("values") != null)
                result.values = ((Number) map.get("values")).longValue();
            return result;
        }

        /**
         * Emits up to three keys.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("kind", (nullFields & 1) != 0 ? null : (kind == null ? "" : kind));
            if ((presentFields & 2) != 0)
                map.put("characters", (nullFields & 2) != 0 ? null : characters);
            if ((presentFields & 4) != 0)
                map.put("values", (nullFields & 4) != 0 ? null : values);
            return map;
        }
    }

    /**
     * Scalar element of ExecutionLinks.childOrder.
     */
    @Entity(name = "prv_ExecutionLinksChildOrder")
    @Immutable
    @Table(name = "prv_v_execution_links_child_order")
    public static class ExecutionLinksChildOrder
            extends Value {
        /**
         * Writes owner_id for childOrder.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        ExecutionLinks owner;
        /**
         * Position from ExecutionLinks.of.
         */
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_value", length = Integer.MAX_VALUE)
        String value;

        /**
         * Same single-value wrapping as ExecutionTablesIdentityColumns.of.
         */
        public static ExecutionLinksChildOrder of(Object input) {
            // No null guard; a null element is kept.
            var result = new ExecutionLinksChildOrder();
            var map = Collections.singletonMap("value", input);
            if (map.containsKey("value"))
                result.presentFields |= 1;
            if (map.containsKey("value") && map.get("value") == null)
                result.nullFields |= 1;
            // Stored through toString.
            if (map.get("value") != null)
                result.value = map.get("value").toString();
            return result;
        }

        /**
         * Returns the bare string, "" or null.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("value", (nullFields & 1) != 0 ? null : (value == null ? "" : value));
            return map.get("value");
        }
    }

    /**
     * Scalar element of Execution.emptyOrder.
     */
    @Entity(name = "prv_ExecutionEmptyOrder")
    @Immutable
    @Table(name = "prv_v_execution_empty_order")
    public static class ExecutionEmptyOrder
            extends Value {
        /**
         * Writes owner_id for emptyOrder.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        Execution owner;
        /**
         * Position from Execution.of.
         */
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_value", length = Integer.MAX_VALUE)
        String value;

        /**
         * Same single-value wrapping as ExecutionTablesIdentityColumns.of.
         */
        public static ExecutionEmptyOrder of(Object input) {
            // No null guard; a null element is kept.
            var result = new ExecutionEmptyOrder();
            var map = Collections.singletonMap("value", input);
            if (map.containsKey("value"))
                result.presentFields |= 1;
            if (map.containsKey("value") && map.get("value") == null)
                result.nullFields |= 1;
            // Stored through toString.
            if (map.get("value") != null)
                result.value = map.get("value").toString();
            return result;
        }

        /**
         * Returns the bare string, "" or null.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("value", (nullFields & 1) != 0 ? null : (value == null ? "" : value));
            return map.get("value");
        }
    }

    /**
     * Scalar element of Execution.loadOrder.
     */
    @Entity(name = "prv_ExecutionLoadOrder")
    @Immutable
    @Table(name = "prv_v_execution_load_order")
    public static class ExecutionLoadOrder
            extends Value {
        /**
         * Writes owner_id for loadOrder.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        Execution owner;
        /**
         * Position from Execution.of.
         */
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_value", length = Integer.MAX_VALUE)
        String value;

        /**
         * Same single-value wrapping as ExecutionTablesIdentityColumns.of.
         */
        public static ExecutionLoadOrder of(Object input) {
            // No null guard; a null element is kept.
            var result = new ExecutionLoadOrder();
            var map = Collections.singletonMap("value", input);
            if (map.containsKey("value"))
                result.presentFields |= 1;
            if (map.containsKey("value") && map.get("value") == null)
                result.nullFields |= 1;
            // Stored through toString.
            if (map.get("value") != null)
                result.value = map.get("value").toString();
            return result;
        }

        /**
         * Returns the bare string, "" or null.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("value", (nullFields & 1) != 0 ? null : (value == null ? "" : value));
            return map.get("value");
        }
    }

    /**
     * Record element of Execution.cycles, holding two scalar lists.
     */
    @Entity(name = "prv_ExecutionCycles")
    @Immutable
    @Table(name = "prv_v_execution_cycles")
    public static class ExecutionCycles
            extends Value {
        /**
         * Writes owner_id for Execution.cycles.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        Execution owner;
        /**
         * Position from Execution.of.
         */
        @Column(name = "item_order")
        int itemOrder;
        /**
         * Scalar list with bit 1, owned through ExecutionCyclesTables.owner.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionCyclesTables> tables = new ArrayList<>();
        /**
         * Scalar list with bit 2, owned through ExecutionCyclesLinks.owner.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionCyclesLinks> links = new ArrayList<>();

        /**
         * Bits: tables 1, links 2. Both lists hold scalar elements that come back as strings.
         */
        public static ExecutionCycles of(Object input) {
            // A null element returns null, and Execution.of then fails on the owner assignment.
            if (input == null) return null;
            var result = new ExecutionCycles();
            var map = (Map<String, ?>) input;
            var unknown = new TreeSet<>(map.keySet());
            // Only tables and links are allowed.
            unknown.removeAll(Set.of("tables", "links"));
            if (!unknown.isEmpty())
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            // Bit 1 for tables.
            if (map.containsKey("tables"))
                result.presentFields |= 1;
            if (map.containsKey("tables") && map.get("tables") == null)
                result.nullFields |= 1;
            if (map.get("tables") != null)
                for (var element : (Collection<Object>) map.get("tables")) {
                    // Scalar element, never null.
                    var item = ExecutionCyclesTables.of(element);
                    item.owner = result;
                    item.itemOrder = result.tables.size();
                    result.tables.add(item);
                }
            // Bit 2 for links.
            if (map.containsKey("links"))
                result.presentFields |= 2;
            if (map.containsKey("links") && map.get("links") == null)
                result.nullFields |= 2;
            if (map.get("links") != null)
                for (var element : (Collection<Object>) map.get("links")) {
                    // Scalar element, never null.
                    var item = ExecutionCyclesLinks.of(element);
                    item.owner = result;
                    item.itemOrder = result.links.size();
                    result.links.add(item);
                }
            return result;
        }

        /**
         * Emits the two lists, each as strings with null elements kept.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("tables", (nullFields & 1) != 0 ? null : tables.stream().map(Value::value).toList());
            if ((presentFields & 2) != 0)
                map.put("links", (nullFields & 2) != 0 ? null : links.stream().map(Value::value).toList());
            return map;
        }
    }

    /**
     * Scalar element of ExecutionCycles.tables.
     */
    @Entity(name = "prv_ExecutionCyclesTables")
    @Immutable
    @Table(name = "prv_v_execution_cycles_tables")
    public static class ExecutionCyclesTables
            extends Value {
        /**
         * Writes owner_id for the cycle's tables list.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        ExecutionCycles owner;
        /**
         * Position from ExecutionCycles.of.
         */
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_value", length = Integer.MAX_VALUE)
        String value;

        /**
         * Same single-value wrapping as ExecutionTablesIdentityColumns.of.
         */
        public static ExecutionCyclesTables of(Object input) {
            // No null guard; a null element is kept.
            var result = new ExecutionCyclesTables();
            var map = Collections.singletonMap("value", input);
            if (map.containsKey("value"))
                result.presentFields |= 1;
            if (map.containsKey("value") && map.get("value") == null)
                result.nullFields |= 1;
            // Stored through toString.
            if (map.get("value") != null)
                result.value = map.get("value").toString();
            return result;
        }

        /**
         * Returns the bare string, "" or null.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("value", (nullFields & 1) != 0 ? null : (value == null ? "" : value));
            return map.get("value");
        }
    }

    /**
     * Scalar element of ExecutionCycles.links.
     */
    @Entity(name = "prv_ExecutionCyclesLinks")
    @Immutable
    @Table(name = "prv_v_execution_cycles_links")
    public static class ExecutionCyclesLinks
            extends Value {
        /**
         * Writes owner_id for the cycle's links list.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        ExecutionCycles owner;
        /**
         * Position from ExecutionCycles.of.
         */
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_value", length = Integer.MAX_VALUE)
        String value;

        /**
         * Same single-value wrapping as ExecutionTablesIdentityColumns.of.
         */
        public static ExecutionCyclesLinks of(Object input) {
            // No null guard; a null element is kept.
            var result = new ExecutionCyclesLinks();
            var map = Collections.singletonMap("value", input);
            if (map.containsKey("value"))
                result.presentFields |= 1;
            if (map.containsKey("value") && map.get("value") == null)
                result.nullFields |= 1;
            // Stored through toString.
            if (map.get("value") != null)
                result.value = map.get("value").toString();
            return result;
        }

        /**
         * Returns the bare string, "" or null.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("value", (nullFields & 1) != 0 ? null : (value == null ? "" : value));
            return map.get("value");
        }
    }

    /**
     * Record element of Execution.sequences.
     */
    @Entity(name = "prv_ExecutionSequences")
    @Immutable
    @Table(name = "prv_v_execution_sequences")
    public static class ExecutionSequences
            extends Value {
        /**
         * Writes owner_id for Execution.sequences.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        Execution owner;
        /**
         * Position from Execution.of.
         */
        @Column(name = "item_order")
        int itemOrder;
        /**
         * Text with bit 1.
         */
        @Column(name = "v_counter", length = 1000)
        String counter;
        /**
         * Scalar list with bit 2, owned through ExecutionSequencesFeeds.owner.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<ExecutionSequencesFeeds> feeds = new ArrayList<>();
        /**
         * Boolean with bit 4.
         */
        @Column(name = "v_above_masked_range")
        Boolean aboveMaskedRange;

        /**
         * Bits: counter 1, feeds 2, aboveMaskedRange 4. aboveMaskedRange must be a real Boolean.
         */
        public static ExecutionSequences of(Object input) {
            // A null element returns null, and Execution.of then fails on the owner assignment.
            if (input == null) return null;
            var result = new ExecutionSequences();
            var map = (Map<String, ?>) input;
            var unknown = new TreeSet<>(map.keySet());
            // Only counter, feeds and aboveMaskedRange are allowed.
            unknown.removeAll(Set.of("counter", "feeds", "aboveMaskedRange"));
            if (!unknown.isEmpty())
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            // Bit 1 for counter.
            if (map.containsKey("counter"))
                result.presentFields |= 1;
            if (map.containsKey("counter") && map.get("counter") == null)
                result.nullFields |= 1;
            if (map.get("counter") != null)
                result.counter = map.get("counter").toString();
            // Bit 2 for feeds.
            if (map.containsKey("feeds"))
                result.presentFields |= 2;
            if (map.containsKey("feeds") && map.get("feeds") == null)
                result.nullFields |= 2;
            if (map.get("feeds") != null)
                for (var element : (Collection<Object>) map.get("feeds")) {
                    // Scalar element, never null.
                    var item = ExecutionSequencesFeeds.of(element);
                    item.owner = result;
                    item.itemOrder = result.feeds.size();
                    result.feeds.add(item);
                }
            // Bit 4 for aboveMaskedRange.
            if (map.containsKey("aboveMaskedRange"))
                result.presentFields |= 4;
            if (map.containsKey("aboveMaskedRange") && map.get("aboveMaskedRange") == null)
                result.nullFields |= 4;
            if (map.get("aboveMaskedRange") != null)
                result.aboveMaskedRange = (Boolean) map.get("aboveMaskedRange");
            return result;
        }

        /**
         * Emits up to three keys in declaration order.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("counter", (nullFields & 1) != 0 ? null : (counter == null ? "" : counter));
            if ((presentFields & 2) != 0)
                map.put("feeds", (nullFields & 2) != 0 ? null : feeds.stream().map(Value::value).toList());
            if ((presentFields & 4) != 0)
                map.put("aboveMaskedRange", (nullFields & 4) != 0 ? null : aboveMaskedRange);
            return map;
        }
    }

    /**
     * Scalar element of ExecutionSequences.feeds.
     */
    @Entity(name = "prv_ExecutionSequencesFeeds")
    @Immutable
    @Table(name = "prv_v_execution_sequences_feeds")
    public static class ExecutionSequencesFeeds
            extends Value {
        /**
         * Writes owner_id for feeds.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        ExecutionSequences owner;
        /**
         * Position from ExecutionSequences.of.
         */
        @Column(name = "item_order")
        int itemOrder;
        @Column(name = "v_value", length = Integer.MAX_VALUE)
        String value;

        /**
         * Same single-value wrapping as ExecutionTablesIdentityColumns.of.
         */
        public static ExecutionSequencesFeeds of(Object input) {
            // No null guard; a null element is kept.
            var result = new ExecutionSequencesFeeds();
            var map = Collections.singletonMap("value", input);
            if (map.containsKey("value"))
                result.presentFields |= 1;
            if (map.containsKey("value") && map.get("value") == null)
                result.nullFields |= 1;
            // Stored through toString.
            if (map.get("value") != null)
                result.value = map.get("value").toString();
            return result;
        }

        /**
         * Returns the bare string, "" or null.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("value", (nullFields & 1) != 0 ? null : (value == null ? "" : value));
            return map.get("value");
        }
    }

    /**
     * Record element of Execution.warnings, with two long text fields.
     */
    @Entity(name = "prv_ExecutionWarnings")
    @Immutable
    @Table(name = "prv_v_execution_warnings")
    public static class ExecutionWarnings
            extends Value {
        /**
         * Writes owner_id for Execution.warnings.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        Execution owner;
        /**
         * Position from Execution.of.
         */
        @Column(name = "item_order")
        int itemOrder;
        /**
         * Text with bit 1.
         */
        @Column(name = "v_code", length = Integer.MAX_VALUE)
        String code;
        /**
         * Text with bit 2.
         */
        @Column(name = "v_message", length = Integer.MAX_VALUE)
        String message;

        /**
         * Bits: code 1, message 2. Non-string values are stored through toString.
         */
        public static ExecutionWarnings of(Object input) {
            // A null element returns null, and Execution.of then fails on the owner assignment.
            if (input == null) return null;
            var result = new ExecutionWarnings();
            var map = (Map<String, ?>) input;
            var unknown = new TreeSet<>(map.keySet());
            // Only code and message are allowed.
            unknown.removeAll(Set.of("code", "message"));
            if (!unknown.isEmpty())
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            // Bit 1 for code.
            if (map.containsKey("code"))
                result.presentFields |= 1;
            if (map.containsKey("code") && map.get("code") == null)
                result.nullFields |= 1;
            if (map.get("code") != null)
                result.code = map.get("code").toString();
            // Bit 2 for message.
            if (map.containsKey("message"))
                result.presentFields |= 2;
            if (map.containsKey("message") && map.get("message") == null)
                result.nullFields |= 2;
            if (map.get("message") != null)
                result.message = map.get("message").toString();
            return result;
        }

        /**
         * Emits up to two keys; a present text that reads back null becomes "".
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("code", (nullFields & 1) != 0 ? null : (code == null ? "" : code));
            if ((presentFields & 2) != 0)
                map.put("message", (nullFields & 2) != 0 ? null : (message == null ? "" : message));
            return map;
        }
    }

    /**
     * Standalone list of ids, stored as a header row plus one row per element.
     */
    @Entity(name = "prv_IdentityColumns")
    @Immutable
    @Table(name = "prv_v_identity_columns")
    public static class IdentityColumns
            extends Value {
        /**
         * Owned through IdentityColumnsItems.owner and read back in item_order order.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<IdentityColumnsItems> items = new ArrayList<>();

        /**
         * Takes a bare collection, not a map, and wraps it under the single key "items". value()
         * unwraps it again, so callers see a plain list of id strings. Null input returns before
         * Map.of, which would throw on a null value.
         */
        public static IdentityColumns of(Object input) {
            if (input == null) return null;
            var result = new IdentityColumns();
            // The wrapper has one key whose value is known to be non-null, so bit 1 is always set
            // and the null bit never is.
            var map = Map.of("items", input);
            if (map.containsKey("items"))
                result.presentFields |= 1;
            if (map.containsKey("items") && map.get("items") == null)
                result.nullFields |= 1;
            // The input must be a Collection; a Map or a single string fails here with
            // ClassCastException.
            if (map.get("items") != null)
                for (var element : (Collection<Object>) map.get("items")) {
                    // Never returns null, so the owner line always works, even for a null id
                    // element.
                    var item = IdentityColumnsItems.of(element);
                    item.owner = result;
                    item.itemOrder = result.items.size();
                    result.items.add(item);
                }
            return result;
        }

        /**
         * The wrapper map mirrors the other single-key types.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("items", (nullFields & 1) != 0 ? null : items.stream().map(Value::value).toList());
            // Returns the list itself, not the wrapper map.
            return map.get("items");
        }
    }

    /**
     * Single id element of IdentityColumns, stored both parsed and as raw text.
     */
    @Entity(name = "prv_IdentityColumnsItems")
    @Immutable
    @Table(name = "prv_v_identity_columns_items")
    public static class IdentityColumnsItems
            extends Value {
        /**
         * Writes owner_id for IdentityColumns.items.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        IdentityColumns owner;
        /**
         * Position from IdentityColumns.of.
         */
        @Column(name = "item_order")
        int itemOrder;
        /**
         * Parsed UUID, used for output only if valueWire reads back null.
         */
        @Column(name = "v_value")
        UUID value;
        /**
         * Raw input text, returned as is by value().
         */
        @Column(name = "v_value_wire", length = 1000)
        String valueWire;

        /**
         * UUID.fromString rejects a malformed id with IllegalArgumentException. The input text is
         * also kept as given, so value() returns exactly what came in.
         */
        public static IdentityColumnsItems of(Object input) {
            // No null guard; a null element records an explicit null and skips parsing.
            var result = new IdentityColumnsItems();
            var map = Collections.singletonMap("value", input);
            if (map.containsKey("value"))
                result.presentFields |= 1;
            if (map.containsKey("value") && map.get("value") == null)
                result.nullFields |= 1;
            // A UUID object given as input also works, since its toString parses back.
            if (map.get("value") != null)
                result.value = UUID.fromString(map.get("value").toString());
            // UUID.toString always gives lowercase hex. Without this raw copy, an id written in
            // uppercase would change on the way out.
            if (map.get("value") != null)
                result.valueWire = map.get("value").toString();
            return result;
        }

        /**
         * Returns the bare id string or null.
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            // Prefers the raw text and falls back to the parsed UUID only when the raw column is
            // null.
            if ((presentFields & 1) != 0)
                map.put("value", (nullFields & 1) != 0 ? null : (valueWire != null ? valueWire : (value == null ? null : value.toString())));
            // For an explicit null element this returns null, which stays as a null entry in the
            // owner's list.
            return map.get("value");
        }
    }

    /**
     * Key/value map stored as a header row plus one row per entry.
     */
    @Entity(name = "prv_RestoreData")
    @Immutable
    @Table(name = "prv_v_restore_data")
    public static class RestoreData
            extends Value {
        /**
         * Owned through RestoreDataEntries.owner; the stored order is the input map's iteration
         * order.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<RestoreDataEntries> entries = new ArrayList<>();

        /**
         * Flattens a key/value map into an ordered list of entry rows. Entry values are stored
         * through toString, so non-string values come back as strings: {"a": 5} reads back as
         * {"a": "5"}. A null value stays null because its entry sets the null bit. Input that is
         * not a Map fails with ClassCastException.
         */
        public static RestoreData of(Object input) {
            // Only a null input returns null; an empty map gives a record with bit 1 set and no
            // entries.
            if (input == null) return null;
            var result = new RestoreData();
            // Entries follow the input map's iteration order, and itemOrder preserves that order.
            var entries = new ArrayList<Map<String, Object>>();
            ((Map<String, Object>) input).forEach((key, entryValue) -> {
                // Each entry becomes a two-key map in the exact shape RestoreDataEntries.of
                // accepts, so its key check always passes.
                var e = new LinkedHashMap<String, Object>();
                // A null key, which some maps allow, throws NullPointerException here. Non-string
                // keys are turned into text, so the key 1 is stored as "1".
                e.put("key", key.toString());
                // A null value is kept in the map, and RestoreDataEntries.of then records it
                // through the null bit.
                e.put("value", entryValue);
                entries.add(e);
            });
            // Map.of rejects null values, but entries is always a list here. For instances built
            // this way the entries bit is therefore always present and never null.
            Map<String, ?> map = Map.of("entries", entries);
            if (map.containsKey("entries"))
                result.presentFields |= 1;
            if (map.containsKey("entries") && map.get("entries") == null)
                result.nullFields |= 1;
            if (map.get("entries") != null)
                for (var element : (Collection<Object>) map.get("entries")) {
                    // Each element is a non-null map, so this never returns null.
                    var item = RestoreDataEntries.of(element);
                    item.owner = result;
                    item.itemOrder = result.entries.size();
                    result.entries.add(item);
                }
            return result;
        }

        /**
         * Turns the stored entries back into a single map in stored order. An instance without the
         * entries bit yields an empty map through getOrDefault.
         */
        public Object value() {
            // Rebuilds the list of entry maps first, then folds it into a single map.
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("entries", (nullFields & 1) != 0 ? null : entries.stream().map(Value::value).toList());
            var result = new LinkedHashMap<String, Object>();
            for (var entry : (List<Object>) map.getOrDefault("entries", java.util.List.of())) {
                // Each element is the map from RestoreDataEntries.value. A present key that reads
                // back null is already turned into "", so the toString below does not fail.
                var entryMap = (Map<?, ?>) entry;
                // Keys come from a map, so they are unique on the way in. A repeated key would
                // keep the later value.
                result.put(entryMap.get("key").toString(), entryMap.get("value"));
            }
            // Values come back as strings or null, whatever their type on the way in.
            return result;
        }
    }

    /**
     * One key/value pair of RestoreData, both stored as long text.
     */
    @Entity(name = "prv_RestoreDataEntries")
    @Immutable
    @Table(name = "prv_v_restore_data_entries")
    public static class RestoreDataEntries
            extends Value {
        /**
         * Writes owner_id for RestoreData.entries.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        RestoreData owner;
        /**
         * Position from RestoreData.of, which follows the input map's iteration order.
         */
        @Column(name = "item_order")
        int itemOrder;
        /**
         * Key text with bit 1.
         */
        @Column(name = "v_key", length = Integer.MAX_VALUE)
        String key;
        /**
         * Value text with bit 2.
         */
        @Column(name = "v_value", length = Integer.MAX_VALUE)
        String value;

        /**
         * Built by RestoreData.of, which always supplies both keys. The value goes through
         * toString, so its type is lost.
         */
        public static RestoreDataEntries of(Object input) {
            // RestoreData.of never passes null here.
            if (input == null) return null;
            var result = new RestoreDataEntries();
            var map = (Map<String, ?>) input;
            var unknown = new TreeSet<>(map.keySet());
            // Only key and value are allowed; the maps built by RestoreData.of have exactly these
            // two.
            unknown.removeAll(Set.of("key", "value"));
            if (!unknown.isEmpty())
                throw new IllegalArgumentException("Unmapped structured fields: " + unknown);
            // Bit 1 for key; it is always set on entries built by RestoreData.of.
            if (map.containsKey("key"))
                result.presentFields |= 1;
            if (map.containsKey("key") && map.get("key") == null)
                result.nullFields |= 1;
            if (map.get("key") != null)
                result.key = map.get("key").toString();
            // Bit 2 for value.
            if (map.containsKey("value"))
                result.presentFields |= 2;
            // Set for a null map value, so value() returns null rather than "".
            if (map.containsKey("value") && map.get("value") == null)
                result.nullFields |= 2;
            if (map.get("value") != null)
                result.value = map.get("value").toString();
            return result;
        }

        /**
         * A present, non-null key or value that reads back null is emitted as "".
         */
        public Object value() {
            var map = new LinkedHashMap<String, Object>();
            if ((presentFields & 1) != 0)
                map.put("key", (nullFields & 1) != 0 ? null : (key == null ? "" : key));
            if ((presentFields & 2) != 0)
                map.put("value", (nullFields & 2) != 0 ? null : (value == null ? "" : value));
            // Always a map with both keys for entries built by RestoreData.of.
            return map;
        }
    }

    /**
     * One node in a typed tree that can hold any decoded value, unlike the fixed record types
     * above.
     */
    @Entity(name = "prv_AttributeValue")
    @Immutable
    @Table(name = "prv_v_attribute_value")
    public static class AttributeValue
            extends Value {
        /**
         * Parent node for both OBJECT and ARRAY children. It is null on the root.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "owner_id")
        AttributeValue owner;
        /**
         * Declared Integer, not int, because the root node has no owner and no position, so the
         * column stays null there.
         */
        @Column(name = "item_order")
        Integer itemOrder;
        /**
         * Each node is paired with one query row through the query's owner field. of() always
         * assigns one, including to every child.
         */
        @OneToOne(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.LAZY, optional = false)
        AttributeQuery query;
        /**
         * One of NULL, OBJECT, ARRAY, BOOLEAN, INTEGER, DECIMAL or STRING, written by of().
         * value() switches on it.
         */
        @Column(name = "v_kind", length = 1000)
        String kind;
        /**
         * Set only on children of an OBJECT node, from the map key. It stays null on the root and
         * on array elements.
         */
        @Column(name = "v_name", length = Integer.MAX_VALUE)
        String name;
        /**
         * Used only by STRING nodes.
         */
        @Column(name = "v_text_value", length = Integer.MAX_VALUE)
        String textValue;
        /**
         * Integer and decimal values are kept as text so digits beyond the range of long or double
         * are not lost.
         */
        @Column(name = "v_integer_value", length = Integer.MAX_VALUE)
        String integerValue;
        /**
         * Text form of a non-integer Number, used only by DECIMAL nodes.
         */
        @Column(name = "v_decimal_value", length = Integer.MAX_VALUE)
        String decimalValue;
        /**
         * Used only by BOOLEAN nodes.
         */
        @Column(name = "v_boolean_value")
        Boolean booleanValue;
        /**
         * Holds members only for OBJECT and ARRAY nodes and stays empty for leaf kinds. itemOrder
         * keeps the insertion order on reload.
         */
        @OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
        @Fetch(FetchMode.SUBSELECT)
        @OrderBy("itemOrder ASC")
        List<AttributeValue> children = new ArrayList<>();

        /**
         * Returns the value with trailing zeros removed, but only if it fits in 38 total digits
         * with at most scale of them after the point; otherwise returns null. With scale 4,
         * 12.3400 becomes 12.34 (precision 4, scale 2, two integer digits, within 38 - 4 = 34) and
         * is returned. 1.23456 keeps scale 5, which is above 4, so the result is null. Stripping
         * can make the scale negative: 1200 becomes 1.2E+3, with precision 2 and scale -2, which
         * counts as 2 - (-2) = 4 integer digits.
         */
        static BigDecimal queryNumber(BigDecimal value, int scale) {
            // Zero strips to 0 with scale 0, so 0.000 passes for any scale of 0 or more.
            var normalized = value.stripTrailingZeros();
            // Two limits: fractional digits up to scale, and integer digits up to 38 - scale. With
            // scale 2, 0.001 has scale 3 and gives null. 1E+40 has precision 1 and scale -40, so
            // it counts 41 integer digits, above 36, and gives null.
            return normalized.scale() <= scale && normalized.precision() - normalized.scale() <= 38 - scale ? normalized : null;
        }

        /**
         * Turns any decoded value into a tree. Maps become OBJECT nodes whose children carry the
         * map key as name. Collections become ARRAY nodes with unnamed children. Everything else
         * becomes a leaf. Every node, the root and each child alike, gets a query. Null input
         * yields a NULL node, never a null reference, so a null map value or null list element
         * still gets a child and keeps its position.
         */
        public static AttributeValue of(Object input) {
            // Built first, so every node, a NULL node included, has its own random id.
            var result = new AttributeValue();
            if (input == null)
                result.kind = "NULL";
            else if (input instanceof Map<?, ?> map) {
                // Map values of any kind are allowed, since each one becomes its own child node.
                result.kind = "OBJECT";
                // Children are numbered in the map's iteration order. value() therefore rebuilds
                // the map in that order, which matches the source only when the source map has a
                // stable order.
                map.forEach((key, entryValue) -> {
                    // Recurses once per nesting level, so very deep input is limited by the call
                    // stack.
                    var child = AttributeValue.of(entryValue);
                    // Non-string keys are stored as text, so key 1 becomes name "1". A null key,
                    // which some maps allow, throws NullPointerException here.
                    child.name = key.toString();
                    // Rebuilds the child's query after the name is set. The query made at the end
                    // of the recursive of() call was built while name was still null, and this
                    // assignment replaces it.
                    child.query = AttributeQuery.of(child);
                    // The back-reference writes owner_id, which makes this node a child of the
                    // OBJECT node.
                    child.owner = result;
                    // Taken before the add, so positions follow the map's iteration order from 0.
                    child.itemOrder = result.children.size();
                    result.children.add(child);
                });
            } else if (input instanceof Collection<?> collection) {
                // Any Collection counts, a Set included; positions then follow that collection's
                // iteration order.
                result.kind = "ARRAY";
                for (var element : collection) {
                    // Array children keep a null name, so value() reads them only by position.
                    var child = AttributeValue.of(element);
                    child.owner = result;
                    child.itemOrder = result.children.size();
                    result.children.add(child);
                }
            } else if (input instanceof Boolean flag) {
                // Boolean is checked before Number, since Boolean is not a Number.
                result.kind = "BOOLEAN";
                // Stored boxed, and read back as the same Boolean.
                result.booleanValue = flag;
            } else if (input instanceof Byte || input instanceof Short || input instanceof Integer
                    || input instanceof Long || input instanceof BigInteger) {
                // Only Byte, Short, Integer, Long and BigInteger count as INTEGER. They are stored
                // as decimal text, so a BigInteger of any size survives. Other Number types,
                // BigDecimal, Double and Float among them, fall through to DECIMAL.
                result.kind = "INTEGER";
                // Decimal text such as "-42" or a BigInteger with hundreds of digits, parsed back
                // with new BigInteger in value().
                result.integerValue = input.toString();
            } else if (input instanceof Number number) {
                // Non-finite doubles and floats are rejected because their text, "NaN" or
                // "Infinity", could not be read back by new BigDecimal in value().
                if (number instanceof Double doubleValue && !Double.isFinite(doubleValue)
                        || number instanceof Float floatValue && !Float.isFinite(floatValue))
                    throw new IllegalArgumentException("Attribute numbers must be finite");
                // Any other Number, for example an AtomicInteger 5, lands here with text "5" and
                // reads back as BigDecimal 5.
                result.kind = "DECIMAL";
                // A Double 0.1 stores "0.1", and a Double 1.0E10 stores "1.0E10", which BigDecimal
                // also parses. Decimals always read back as BigDecimal, never as the Double or
                // Float that went in.
                result.decimalValue = number.toString();
            } else {
                // Any other type is stored through toString and reads back as a String, so its
                // original type is not kept.
                result.kind = "STRING";
                // A Character 'x' is stored as "x" and comes back as a String.
                result.textValue = input.toString();
            }
            // Built last, once kind and the value column are set, so the query comes from the
            // finished node.
            result.query = AttributeQuery.of(result);
            return result;
        }

        /**
         * Rebuilds the plain Java value from the tree. Maps come back as LinkedHashMap in child
         * order and arrays as immutable lists. Numbers are narrowed by size, not restored to their
         * original type.
         */
        public Object value() {
            // Assigned by exactly one switch arm or left by the throw.
            Object result;
            // A string switch with no null case throws NullPointerException when kind is null.
            switch (kind) {
                // Puts a null back in its map slot or list position, so a null member is not lost.
                case "NULL" -> result = null;
                // Children were loaded in item_order order, so the map is filled in the stored
                // order.
                case "OBJECT" -> {
                    var map = new LinkedHashMap<String, Object>();
                    // Names are unique when the children come from a map. If two children ever
                    // shared a name, the later one would overwrite the earlier.
                    for (var child : children)
                        map.put(child.name, child.value());
                    result = map;
                }
                // Stream.toList keeps null elements, so a NULL child comes back as null at its
                // index.
                case "ARRAY" -> result = children.stream().map(Value::value).toList();
                // Returns the stored Boolean as is.
                case "BOOLEAN" -> result = booleanValue;
                case "INTEGER" -> {
                    // Parses the stored decimal text, which of() wrote from a Byte, Short,
                    // Integer, Long or BigInteger.
                    var bigInt = new BigInteger(integerValue);
                    // Picks the smallest of Integer, Long or BigInteger that holds the value.
                    // 2147483647 has bitLength 31 and returns Integer. 2147483648 has bitLength 32
                    // and returns Long. -2147483648 has bitLength 31 and stays Integer. 2^63 has
                    // bitLength 64 and stays BigInteger. A Long 5 that went in comes back as
                    // Integer 5.
                    result = bigInt.bitLength() < 32 ? bigInt.intValue() : (bigInt.bitLength() < 64 ? bigInt.longValue() : bigInt);
                }
                // BigDecimal keeps the written digits: a Double 1.50 stored as "1.5" comes back as
                // 1.5 with scale 1.
                case "DECIMAL" -> result = new BigDecimal(decimalValue);
                // A STRING node whose text reads back null comes back as "".
                case "STRING" -> result = textValue == null ? "" : textValue;
                // Reached only for a kind outside the seven that of() writes.
                default -> throw new IllegalStateException("Unknown attribute type");
            }
            // The result may be null only for a NULL node, or for a BOOLEAN node whose column
            // reads back null.
            return result;
        }
    }
}
