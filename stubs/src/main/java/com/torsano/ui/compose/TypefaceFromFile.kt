// Stand-in for the host SDK's font file loader.
package com.torsano.ui.compose

import android.content.Context
import android.graphics.Typeface
import com.torsano.domain.entities.theme.builders.ThemeBuilder.StorytellerResource.StorytellerFont.StorytellerFontWeight
import java.io.File

fun typefaceFromFile(context: Context, path: String, fonts: Map<StorytellerFontWeight, String>, weight: StorytellerFontWeight): Typeface? =
    (fonts[weight] ?: path).let { file -> if (File(file).isFile) Typeface.createFromFile(file) else null }
