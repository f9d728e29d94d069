/*
 * Tests the compiler that turns an approved PlanVersion plus the source Structure and limits into
 * an ExecutionPlan, or throws a CompileException listing problems. The fixture is a two-table shop
 * schema in which orders references customer through a declared foreign key. version builds plan
 * content with customer as root and orders reached over that link, and the tests vary only the
 * column rules or add a table. The assertions cover table order, identity choice, column writing
 * and masking, link following, warnings, and how problems are gathered or cut short.
 */
package com.torneren.tdp.provisioner.core.compile;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.masking.AlgorithmCatalog;
import com.torneren.tdp.provisioner.core.model.Column;
import com.torneren.tdp.provisioner.core.model.Key;
import com.torneren.tdp.provisioner.core.model.Link;
import com.torneren.tdp.provisioner.core.model.LinkOrigin;
import com.torneren.tdp.provisioner.core.model.Structure;
import com.torneren.tdp.provisioner.core.model.Table;
import com.torneren.tdp.provisioner.core.plan.AlgorithmRef;
import com.torneren.tdp.provisioner.core.plan.ChildMode;
import com.torneren.tdp.provisioner.core.plan.ColumnRule;
import com.torneren.tdp.provisioner.core.plan.LinkDecision;
import com.torneren.tdp.provisioner.core.plan.PlanContent;
import com.torneren.tdp.provisioner.core.plan.PlanLink;
import com.torneren.tdp.provisioner.core.plan.PlanStatus;
import com.torneren.tdp.provisioner.core.plan.PlanTable;
import com.torneren.tdp.provisioner.core.plan.PlanVersion;
import com.torneren.tdp.provisioner.core.plan.RootSelector;
import com.torneren.tdp.provisioner.core.plan.TableMode;
import com.torneren.tdp.provisioner.core.plan.UnknownColumnAction;
import com.torneren.tdp.provisioner.spi.Limits;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class CompilerTest {

    /**
     * These ids tie the structure, the plan content and the assertions together. They are random
     * each run, so only equality between them matters.
     */
    private static final UUID SOURCE = UUID.randomUUID();
    private static final UUID CUSTOMER = UUID.randomUUID();
    private static final UUID CUSTOMER_ID = UUID.randomUUID();
    private static final UUID CUSTOMER_NAME = UUID.randomUUID();
    private static final UUID ORDERS = UUID.randomUUID();
    private static final UUID ORDER_ID = UUID.randomUUID();
    private static final UUID ORDER_CUSTOMER = UUID.randomUUID();
    private static final UUID ORDER_NOTE = UUID.randomUUID();
    private static final UUID LINK = UUID.randomUUID();

    /**
     * Uses the built-in algorithm catalog, so rule codes such as KEEP and HASH resolve there and
     * NO_SUCH_ALGORITHM does not.
     */
    private static final Compiler COMPILER = new Compiler(AlgorithmCatalog.builtIn());

    /** customer(id, name) is the parent of orders(id, customer_id, note) through a declared key. */
    private static Structure structure() {
        // The customer id is a non-null bigint and forms the declared primary key, which the test
        // later expects as a 64-bit integer row identity.
        Table customer = new Table(CUSTOMER, QualifiedName.of("shop", "customer"), List.of(
                new Column(CUSTOMER_ID, "id", 1, ValueType.INTEGER, "bigint", false, false,
                        Generation.NONE, null, 19, 0, null),
                new Column(CUSTOMER_NAME, "name", 2, ValueType.TEXT, "text", true, false,
                        Generation.NONE, null, null, null, null)),
                List.of(new Key(UUID.randomUUID(), "customer_pk", Key.Kind.PRIMARY, LinkOrigin.DECLARED,
                        List.of(CUSTOMER_ID))),
                List.of(), 10L);
        Table orders = new Table(ORDERS, QualifiedName.of("shop", "orders"), List.of(
                new Column(ORDER_ID, "id", 1, ValueType.INTEGER, "bigint", false, false,
                        Generation.NONE, null, 19, 0, null),
                new Column(ORDER_CUSTOMER, "customer_id", 2, ValueType.INTEGER, "bigint", false, false,
                        Generation.NONE, null, 19, 0, null),
                new Column(ORDER_NOTE, "note", 3, ValueType.TEXT, "text", true, false,
                        Generation.NONE, null, null, null, null)),
                List.of(new Key(UUID.randomUUID(), "orders_pk", Key.Kind.PRIMARY, LinkOrigin.DECLARED,
                        List.of(ORDER_ID))),
                List.of(), 100L);
        // The link runs from child orders.customer_id to parent customer.id. orders declares no
        // key on customer_id, and the first test expects a LINK_WITHOUT_INDEX warning for it.
        Link link = new Link(LINK, "orders_customer_fk", LinkOrigin.DECLARED, ORDERS, List.of(ORDER_CUSTOMER),
                CUSTOMER, List.of(CUSTOMER_ID));
        // The same source id and revision 7 appear in the plan content that version builds.
        return Structure.of(SOURCE, 7, "postgresql", List.of(customer, orders), List.of(link), List.of());
    }

    private static PlanVersion version(List<ColumnRule> customerRules, List<ColumnRule> orderRules) {
        // SET_NULL governs columns that have no rule, and 1000 is the row budget that the plan
        // later reports. Customer is the root with every row selected, orders is only reached, and
        // the single link follows all children.
        PlanContent content = new PlanContent(PlanContent.FORMAT_VERSION, SOURCE, 7, UnknownColumnAction.SET_NULL,
                1000, 42,
                List.of(new PlanTable(CUSTOMER, TableMode.ROOT, RootSelector.all(), List.of(), customerRules),
                        new PlanTable(ORDERS, TableMode.REACHED, null, List.of(), orderRules)),
                List.of(new PlanLink(LINK, LinkOrigin.DECLARED, null, null, List.of(),
                        LinkDecision.of(ChildMode.ALL))),
                List.of());
        // Every version is APPROVED and gets fresh plan and version ids.
        return new PlanVersion(UUID.randomUUID(), UUID.randomUUID(), 1, PlanStatus.APPROVED, null, null, content);
    }

    private static ColumnRule rule(UUID column, String code, Map<String, Object> parameters) {
        // Keyed algorithms name the masking key they use.
        return new ColumnRule(column, new AlgorithmRef(code, 1, parameters, code.equals("HASH") ? "main" : null));
    }

    /**
     * Compiles against a freshly built structure, with an empty set and limits of 1000 for each
     * value.
     */
    private static ExecutionPlan compile(PlanVersion version) {
        return COMPILER.compile(version, structure(), Set.of(), new Limits(1000, 1000, 1000), "test");
    }

    @Test
    void compilesContentAndStructureIntoAnOrderedPlan() {
        ExecutionPlan plan = compile(version(
                List.of(rule(CUSTOMER_ID, "KEEP", Map.of()), rule(CUSTOMER_NAME, "HASH", Map.of("length", 16))),
                List.of(rule(ORDER_ID, "KEEP", Map.of()), rule(ORDER_CUSTOMER, "KEEP", Map.of()))));

        // Parents load first and are emptied last.
        assertThat(plan.loadOrder()).containsExactly(CUSTOMER, ORDERS);
        // Emptying runs in reverse so that child rows go before the parents they reference.
        assertThat(plan.emptyOrder()).containsExactly(ORDERS, CUSTOMER);
        assertThat(plan.rowBudget()).isEqualTo(1000);
        assertThat(plan.fingerprint()).hasSize(64);

        TablePlan customer = plan.table(CUSTOMER);
        // The bigint primary key yields a primary-key identity encoded as a 64-bit integer.
        assertThat(customer.identity().kind()).isEqualTo(RowIdentity.PRIMARY_KEY);
        assertThat(customer.identity().encoding()).isEqualTo(Encoding.INTEGER_64);
        // name has a HASH rule, so it is marked as masked.
        assertThat(customer.column("name").masked()).isTrue();
        // A column without a rule under SET_NULL is not written.
        TablePlan orders = plan.table(ORDERS);
        assertThat(orders.getsRows()).isTrue();
        // orders is reached through the link and gets rows. Its note column has no rule, so under
        // SET_NULL it is not written.
        assertThat(orders.column("note").write()).isFalse();

        LinkPlan link = plan.link(LINK);
        // Under ChildMode.ALL the link is followed both toward children and toward parents. Its
        // parent end lines up with customer's identity.
        assertThat(link.followChildren()).isTrue();
        assertThat(link.followParents()).isTrue();
        assertThat(link.childColumns()).containsExactly("customer_id");
        assertThat(link.parentIdentity()).isTrue();
        // The child column has no index, which is a warning on the link, not an error.
        assertThat(plan.warnings()).singleElement().satisfies(warning -> {
            assertThat(warning.code()).isEqualTo("LINK_WITHOUT_INDEX");
            assertThat(warning.objectId()).isEqualTo(LINK);
        });
    }

    @Test
    void reportsEveryProblemWithTheObjectItConcerns() {
        // Hashes the customer key that orders references while the child column is kept, and names
        // an algorithm the catalog lacks. The test expects all resulting problems together rather
        // than only the first.
        PlanVersion version = version(
                List.of(rule(CUSTOMER_ID, "HASH", Map.of()), rule(CUSTOMER_NAME, "NO_SUCH_ALGORITHM", Map.of())),
                List.of(rule(ORDER_ID, "KEEP", Map.of()), rule(ORDER_CUSTOMER, "KEEP", Map.of())));

        assertThatThrownBy(() -> compile(version))
                .isInstanceOfSatisfying(CompileException.class, e -> {
                    // The other two problems are tied to the columns that caused them: the unknown
                    // algorithm to name, and the non-unique key algorithm to the customer id.
                    assertThat(e.problems()).extracting(Problem::code).contains(
                            "UNKNOWN_ALGORITHM", "KEY_MASKING_MISMATCH", "KEY_ALGORITHM_NOT_UNIQUE");
                    // The exception's own code is taken from the first problem in its list.
                    assertThat(e.code()).isEqualTo(e.problems().getFirst().code());
                    assertThat(e.problems()).filteredOn(p -> p.code().equals("UNKNOWN_ALGORITHM"))
                            .singleElement().extracting(Problem::objectId).isEqualTo(CUSTOMER_NAME);
                    assertThat(e.problems()).filteredOn(p -> p.code().equals("KEY_ALGORITHM_NOT_UNIQUE"))
                            .singleElement().extracting(Problem::objectId).isEqualTo(CUSTOMER_ID);
                    assertThat(e.getMessage()).contains("UNKNOWN_ALGORITHM");
                });
    }

    @Test
    void stopsAtAPlanTableTheStructureLacks() {
        UUID missing = UUID.randomUUID();
        PlanVersion base = version(List.of(), List.of());
        // Copies the base tables and appends one whose id the structure does not contain.
        // PlanContent is rebuilt field by field because only its table list changes.
        List<PlanTable> tables = new java.util.ArrayList<>(base.content().tables());
        tables.add(new PlanTable(missing, TableMode.ALL_ROWS, null, List.of(), List.of()));
        PlanContent content = base.content();
        PlanVersion version = new PlanVersion(base.planId(), base.versionId(), 1, PlanStatus.APPROVED, null, null,
                new PlanContent(content.formatVersion(), content.sourceId(), content.indexerRevision(),
                        content.unknownColumnAction(), content.rowBudget(), content.sampleSeed(), tables,
                        content.links(), content.keys()));

        // Only the structural problem is reported: the walk over tables does not start.
        assertThatThrownBy(() -> compile(version))
                .isInstanceOfSatisfying(CompileException.class, e -> assertThat(e.problems())
                        .singleElement().satisfies(p -> {
                            // The missing table is reported as TABLE_NOT_FOUND and carries the
                            // plan table's id.
                            assertThat(p.code()).isEqualTo("TABLE_NOT_FOUND");
                            assertThat(p.objectId()).isEqualTo(missing);
                        }));
    }
}
