/*
 * Holds two fixed name lists, 100 first names and 100 last names, as immutable List.of values. The
 * private constructor keeps the class a static holder only.
 */
package com.torneren.tdp.provisioner.core.masking.algorithms;

import java.util.List;

/** Common first and last names. */
final class Names {
    /**
     * Indices run from 0 to 99: index 0 is "Anna" and index 99 is "Gloria". List.of keeps the
     * order, so an index always names the same entry.
     */
    static final List<String> FIRST = List.of("Anna", "Ben", "Clara", "David", "Elena", "Felix",
            "Gina", "Hugo", "Ines", "Jonas", "Karin", "Luca", "Mara", "Nico", "Olga", "Paul", "Rita",
            "Samuel", "Tina", "Urs", "Vera", "Walter", "Yara", "Zoe", "Adrian", "Bea", "Carlo",
            "Doris", "Emil", "Flavia", "Georg", "Hanna", "Ivan", "Julia", "Kurt", "Lena", "Marco",
            "Nora", "Oskar", "Petra", "Rafael", "Sara", "Thomas", "Ursula", "Viktor", "Wanda",
            "Xenia", "Yves", "Alma", "Bruno", "Chiara", "Dario", "Eva", "Fabio", "Greta", "Henri",
            "Ida", "Jan", "Kim", "Leo", "Mia", "Noah", "Olivia", "Pia", "Quentin", "Rosa", "Simon",
            "Tara", "Ugo", "Valentin", "Wilma", "Aaron", "Bianca", "Cedric", "Delia", "Erik",
            "Fiona", "Gian", "Helen", "Igor", "Jana", "Kevin", "Laura", "Milan", "Nadia", "Otto",
            "Paula", "Remo", "Sofia", "Timo", "Uma", "Vincent", "Willi", "Aline", "Boris", "Celine",
            "Dominik", "Elsa", "Franz", "Gloria");

    /**
     * This list also has 100 entries, from "Keller" at 0 to "Jordi" at 99. Near spellings such as
     * Meier, Meyer and Mayer are separate entries. Reordering or resizing either list changes
     * which name any index picks.
     */
    static final List<String> LAST = List.of("Keller", "Meier", "Brunner", "Frei", "Huber", "Lang",
            "Moser", "Roth", "Steiner", "Vogel", "Weber", "Zimmermann", "Baumann", "Fischer",
            "Gerber", "Graf", "Hofer", "Kaufmann", "Koch", "Lehmann", "Marti", "Meyer", "Schmid",
            "Suter", "Wyss", "Berger", "Bianchi", "Bucher", "Egli", "Favre", "Ferrari", "Gasser",
            "Haas", "Imhof", "Jost", "Kunz", "Lutz", "Martin", "Muller", "Nagel", "Oswald",
            "Pfister", "Rossi", "Ruegg", "Sutter", "Thoma", "Ulrich", "Vetter", "Walser", "Zaugg",
            "Amrein", "Bader", "Conti", "Dubois", "Eberle", "Fuchs", "Galli", "Hartmann", "Iseli",
            "Jaeger", "Kern", "Ludwig", "Mayer", "Neuhaus", "Ott", "Peter", "Rey", "Schneider",
            "Tanner", "Urech", "Villa", "Wagner", "Arnold", "Blaser", "Cattaneo", "Dietrich",
            "Engel", "Frey", "Gut", "Hess", "Isler", "Jenni", "Kohler", "Lienhard", "Maurer",
            "Nussbaum", "Pfeiffer", "Rentsch", "Sommer", "Thalmann", "Vonlanthen", "Widmer",
            "Bachmann", "Christen", "Deplazes", "Erni", "Frick", "Glauser", "Hug", "Jordi");

    /**
     * Prevents instances.
     */
    private Names() {}
}
