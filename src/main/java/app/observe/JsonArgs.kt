package app.observe

import tools.jackson.databind.JsonNode

/** Reads tool arguments. */
object JsonArgs {
    /** A non-blank string argument, or null when it is missing, blank or not a string. */
    fun string(args: JsonNode, name: String): String? =
        args.get(name)?.takeIf { it.isString }?.asString()?.takeIf { it.isNotBlank() }

    /** A whole-number argument that fits an Int, or null. */
    fun optInt(args: JsonNode, name: String): Int? =
        args.get(name)?.takeIf { it.isIntegralNumber && it.canConvertToInt() }?.asInt()
}
