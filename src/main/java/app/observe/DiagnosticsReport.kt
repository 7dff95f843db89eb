package app.observe

/** Sections of a diagnostics report, each a title and what it shows. */
class DiagnosticsReport {
    val sections = LinkedHashMap<String, String>()

    fun add(title: String, value: Any) {
        sections[title] = value.toString()
    }
}
