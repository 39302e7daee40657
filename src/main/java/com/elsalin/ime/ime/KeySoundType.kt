/*
 * Enumerates key sound categories: none, standard, spacebar, delete and return.
 */
package com.elsalin.ime.ime

enum class KeySoundType {
    NONE,
    STANDARD,
    SPACEBAR,
    DELETE,
    RETURN
}
