// Stand-in for the host SDK's theme resources: fonts and drawables given as resources or files.
package com.torsano.domain.entities.theme.builders

object ThemeBuilder {
    sealed class StorytellerResource {
        sealed class StorytellerFont : StorytellerResource() {
            data class FontResource(val resource: Int) : StorytellerFont()
            data class FontFile(val path: String, val fonts: Map<StorytellerFontWeight, String> = emptyMap()) : StorytellerFont()

            enum class StorytellerFontWeight(val weight: Int) { REGULAR(400), BOLD(700) }
        }

        sealed class StorytellerDrawable : StorytellerResource() {
            data class DrawableResource(val drawable: Int) : StorytellerDrawable()
            data class DrawableFile(val path: String) : StorytellerDrawable()
        }
    }
}
