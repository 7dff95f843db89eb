package app.observe;

import tools.jackson.databind.JsonNode;

/**
 * Converts a Jackson scalar node to a display string, or null for anything else.
 */
public final class JsonScalars {
    /**
     * Objects, arrays, JSON null and a null argument all give null. Strings come back without
     * quotes.
     */
    public static final String asScalarText(JsonNode node) {
        if (node == null) {
            return null;
        }
        if (node.isString()) {
            return node.asString();
        }
        if (node.isNumber() || node.isBoolean()) {
            return node.toString();
        }
        return null;
    }
}
