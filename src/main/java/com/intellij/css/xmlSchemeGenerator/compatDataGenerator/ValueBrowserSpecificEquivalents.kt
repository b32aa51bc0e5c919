/*
 * Holds an optional value name and an optional set of equivalent strings, both defaulting to null.
 */
package com.intellij.css.xmlSchemeGenerator.compatDataGenerator

class ValueBrowserSpecificEquivalents(
    val valueName: String? = null,
    val browserSpecificEquivalents: Set<String>? = null,
)
