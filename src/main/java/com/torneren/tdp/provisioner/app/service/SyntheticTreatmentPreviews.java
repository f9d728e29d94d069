/*
 * Validates a request to preview one to five ordered treatments on a single column. It then loads
 * indexer facts for just that column and passes them, with the algorithm catalog, to
 * ColumnPreview.synthetic, which builds the result. No source connection is opened, and every
 * input bound is checked before the indexer is called. Indexer and preview errors are rethrown as
 * ProvisionerException with their code and message kept.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.provisioner.core.masking.AlgorithmCatalog;
import com.torneren.tdp.provisioner.core.plan.AlgorithmRef;
import com.torneren.tdp.provisioner.core.ports.SourceException;
import com.torneren.tdp.provisioner.core.ports.StructureSource;
import com.torneren.tdp.provisioner.core.run.ColumnPreview;
import com.torneren.tdp.provisioner.core.run.RunException;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/** Uses indexer facts to preview treatments for a column without reading source rows. */
@Service
public class SyntheticTreatmentPreviews {

    /** Most treatments in one preview. */
    public static final int MAX_TREATMENTS = 5;
    /** Longest semantic type, consistency-key name or setting name. */
    public static final int MAX_NAME = 100;
    /** Most settings of one treatment. */
    private static final int MAX_PARAMETERS = 32;
    // Longest text setting
    private static final int MAX_SETTING_LENGTH = 500;
    /**
     * An uppercase letter followed by up to 99 uppercase letters, digits or underscores, so codes
     * are 1 to 100 characters long, the same as MAX_NAME.
     */
    private static final Pattern CODE = Pattern.compile("[A-Z][A-Z0-9_]{0,99}");

    private final StructureSource structures;
    private final AlgorithmCatalog catalog;

    public SyntheticTreatmentPreviews(StructureSource structures, AlgorithmCatalog catalog) {
        this.structures = structures;
        this.catalog = catalog;
    }

    /** Previews one ordered treatment list for a column without reading source rows. */
    public ColumnPreview.SyntheticResult preview(UUID sourceId, UUID tableId, UUID columnId,
            List<AlgorithmRef> treatments, Long generation, String semanticType) {
        if (sourceId == null || tableId == null || columnId == null) {
            throw ProvisionerException.invalid("A source, table and column are required");
        }
        // A generation of zero is accepted; only negative values are refused.
        if (generation != null && generation < 0) {
            throw ProvisionerException.invalid("The facts generation must be nonnegative");
        }
        if (semanticType != null && semanticType.length() > MAX_NAME) {
            throw ProvisionerException.invalid("The semantic type is too long");
        }
        if (treatments == null || treatments.isEmpty() || treatments.size() > MAX_TREATMENTS) {
            throw ProvisionerException.invalid("From 1 to " + MAX_TREATMENTS + " treatments are required");
        }
        // Treatments are checked in list order, so the first bad one decides the error.
        for (var treatment : treatments) {
            checkSettings(treatment);
        }
        try {
            // An absent generation reads current facts
            var columns = Set.of(columnId);
            // Only the requested column is asked for, so facts about other columns are not loaded.
            var structure = generation == null ? structures.forRuleChecks(sourceId, columns)
                    : structures.forRuleChecks(sourceId, columns, generation);
            // The returned structure must name the requested source; otherwise facts from another
            // source would be previewed under this source's id.
            if (!sourceId.equals(structure.sourceId())) {
                throw new ProvisionerException("INDEXER_CONTRACT", "The indexer sent another source");
            }
            return ColumnPreview.synthetic(structure, catalog, tableId, columnId, treatments, semanticType);
        } catch (SourceException e) {
            throw new ProvisionerException(e.code(), e.getMessage());
        } catch (RunException e) {
            throw new ProvisionerException(e.code(), e.getMessage());
        }
    }

    /** Bounds the client-supplied algorithm, key name and settings of one treatment. */
    private static void checkSettings(AlgorithmRef treatment) {
        // A null treatment fails here before any other field is read, and a version of 0 or below
        // is refused.
        if (treatment == null || !CODE.matcher(treatment.code()).matches() || treatment.version() < 1) {
            throw ProvisionerException.invalid("Each treatment needs a valid algorithm and version");
        }
        if (treatment.consistencyKey() != null
                && treatment.consistencyKey().length() > MAX_NAME) {
            throw ProvisionerException.invalid("The consistency key name is too long");
        }
        if (treatment.parameters().size() > MAX_PARAMETERS) {
            throw ProvisionerException.invalid("The treatment has too many settings");
        }
        // Entries are checked one by one; the first failing name or value throws, and the
        // remaining entries are not examined.
        treatment.parameters().forEach((name, value) -> {
            if (name.length() > MAX_NAME || !validSetting(value)) {
                throw ProvisionerException.invalid("Each setting must have a short name and scalar value");
            }
        });
    }

    private static boolean validSetting(Object value) {
        // Only scalars pass: null, any Number, a Boolean, or a String of at most 500 characters,
        // and lists, maps and other objects fail. The length limit applies only to strings because
        // && binds tighter than ||.
        return value == null || value instanceof Number || value instanceof Boolean
                || value instanceof String text && text.length() <= MAX_SETTING_LENGTH;
    }
}
