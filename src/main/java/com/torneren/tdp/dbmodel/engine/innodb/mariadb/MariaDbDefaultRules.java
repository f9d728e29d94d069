package com.torneren.tdp.dbmodel.engine.innodb.mariadb;

import com.torneren.tdp.dbmodel.engine.innodb.InnoDbDefaultRules;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.util.regex.Pattern;

/**
 * Column defaults as MariaDB reports them in {@code information_schema.columns}: literals quoted,
 * {@code NULL} as text for an explicit null default, and expressions as written, such as
 * {@code current_timestamp()} or {@code nextval(`shop`.`order_seq`)}.
 */
public final class MariaDbDefaultRules extends InnoDbDefaultRules {

    /** A backtick quoted or unquoted name. */
    private static final String NAME = "(`(?:[^`]|``)+`|[0-9A-Za-z$_\\x{80}-\\x{FFFF}]+)";

    /** {@code nextval(seq)}, {@code nextval(schema.seq)} or {@code next value for seq}. */
    private static final Pattern NEXTVAL = Pattern.compile(
            "(?:nextval\\s*\\(\\s*" + NAME + "(?:\\s*\\.\\s*" + NAME + ")?\\s*\\)"
                    + "|next\\s+value\\s+for\\s+" + NAME + "(?:\\s*\\.\\s*" + NAME + ")?)",
            Pattern.CASE_INSENSITIVE);

    public MariaDbDefaultRules() {}

    /**
     * The catalog's default in the normalized form: MariaDB already quotes literals, so only the
     * text {@code NULL}, an explicit null default, becomes no default.
     */
    public static String defaultExpression(String rawDefault) {
        return rawDefault == null || rawDefault.strip().equalsIgnoreCase("null") ? null : rawDefault;
    }

    /** The sequence a {@code nextval} default names; an unqualified one is in the given schema. */
    @Override
    public QualifiedName nextvalSequence(String expression, String schema) {
        if (expression == null) {
            return null;
        }
        var matcher = NEXTVAL.matcher(expression.strip());
        if (!matcher.matches()) {
            return null;
        }
        int first = matcher.group(1) != null ? 1 : 3;
        String second = matcher.group(first + 1);
        return second == null
                ? QualifiedName.of(schema, name(matcher.group(first)))
                : QualifiedName.of(name(matcher.group(first)), name(second));
    }

    private static String name(String written) {
        return written.startsWith("`") ? written.substring(1, written.length() - 1).replace("``", "`") : written;
    }
}
