/*
 * Maps each InboxKind to the drawable and Palette colour that the chips use; both when expressions
 * have no else branch, so every new kind needs a branch in each, and colours are read from Palette
 * on each access.
 */
package ir.zentelin.app.notifications

import ir.zentelin.app.R
import ir.zentelin.app.data.InboxKind
import ir.zentelin.app.ui.Palette

/** نماد و رنگ هر دسته. */
val InboxKind.icon: Int get() = when (this) {
    InboxKind.REMINDER -> R.drawable.ic_clock
    InboxKind.SECURITY -> R.drawable.ic_shield
    InboxKind.PROMO -> R.drawable.ic_tag
    InboxKind.NOTICE -> R.drawable.ic_bell
}

val InboxKind.color: Int get() = when (this) {
    InboxKind.REMINDER -> Palette.accent
    InboxKind.SECURITY -> Palette.danger
    InboxKind.PROMO -> Palette.warning
    InboxKind.NOTICE -> Palette.muted
}
