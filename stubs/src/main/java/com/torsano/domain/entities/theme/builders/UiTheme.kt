// Stand-in for the host SDK's UI theme: the colours, font, buttons and player icons an ad reads.
package com.torsano.domain.entities.theme.builders

import android.graphics.Color
import com.torsano.domain.entities.theme.builders.ThemeBuilder.StorytellerResource.StorytellerDrawable
import com.torsano.domain.entities.theme.builders.ThemeBuilder.StorytellerResource.StorytellerFont

object UiTheme {
    data class Theme(
        val colors: Colors = Colors(),
        val font: StorytellerFont? = null,
        val buttons: Buttons = Buttons(),
        val player: Player = Player(),
    )

    data class Colors(val white: Shades = Shades(Color.WHITE))
    data class Shades(val primary: Int)
    data class Buttons(
        val textColor: Int = Color.WHITE,
        val backgroundColor: Int = Color.rgb(0x1E, 0x5B, 0xD6),
        val cornerRadius: Int = 8,
        val textCase: TextCaseTheme = TextCaseTheme.DEFAULT,
    )
    data class Player(val icons: Icons = Icons())
    data class Icons(val mute: MuteIcons = MuteIcons())
    data class MuteIcons(val muted: StorytellerDrawable? = null, val unmuted: StorytellerDrawable? = null)
}
