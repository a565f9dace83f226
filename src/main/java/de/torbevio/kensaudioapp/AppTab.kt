/*
 * Lists the top-level tabs, each with its German display label.
 */
package de.torbevio.kensaudioapp

enum class AppTab(val label: String) {
    LIBRARY("Bibliothek"),
    PLAYER("Player"),
    SETTINGS("Einstellungen"),
}
