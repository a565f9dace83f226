/*
 * Signals a relink where size and duration match but the fingerprint differs.
 */
package de.torbevio.kensaudioapp.data

class AmbiguousRelinkException :
    IllegalArgumentException(
        "Größe und Dauer passen, der Fingerprint weicht jedoch ab.",
    )
