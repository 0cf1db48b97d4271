/*
 * Font weights that label and field pass to Fonts.get.
 */
package ir.zentelin.app.ui

enum class W { REGULAR, MEDIUM, BOLD, BLACK }
