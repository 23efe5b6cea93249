/*
 * Builds a short description of a parse exception: its class name, followed by "at line L, column
 * C" when any pattern finds a position in its message.
 */
package com.torsano.modules.vast.error

object ErrorDescriber {
    // Patterns that pull a line and column out of a parser's exception message,
    // e.g. "lineNumber: 42; columnNumber: 8".
    val patterns: List<Regex> = listOf(
        Regex("lineNumber:\\s*(\\d+);\\s*columnNumber:\\s*(\\d+)", RegexOption.IGNORE_CASE),
        Regex(
            "line\\s*(?:number)?\\s*[:=]?\\s*(\\d+)[,; ]+\\s*column\\s*(?:number)?\\s*[:=]?\\s*(\\d+)",
            RegexOption.IGNORE_CASE
        ),
        Regex("position:[^\\n@]{0,120}@(\\d+):(\\d+)", RegexOption.IGNORE_CASE),
    )

    fun describe(e: Exception): String {
        // Anonymous classes have a blank simple name, so the full binary name is used instead.
        val exceptionName = e.javaClass.simpleName.ifBlank { e.javaClass.name }
        val message = e.message.orEmpty()
        val location = patterns
            .firstNotNullOfOrNull { pattern -> pattern.find(message)?.groupValues }
            ?.let { (_, line, column) -> "line $line, column $column" }
        return location?.let { "$exceptionName at $it" } ?: exceptionName
    }
}
