// Stand-in for the host SDK's text case setting.
package com.torsano.domain.entities.theme.builders

enum class TextCaseTheme { DEFAULT, UPPERCASE, LOWERCASE }
