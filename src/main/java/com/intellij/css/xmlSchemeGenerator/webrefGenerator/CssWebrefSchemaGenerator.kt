package com.intellij.css.xmlSchemeGenerator.webrefGenerator

class CssWebrefSchemaGenerator {
  companion object {
    /**
     * Gives the css-xml tag kind of a name as the descriptions write it ("::before", ":hover",
     * "abs()", "<color>"), or null for any other name.
     */
    fun getCssEntityType(name: String): String? = when {
      name.startsWith("::") -> "pseudo-element"
      name.startsWith(":") -> "pseudo-class"
      name.endsWith("()") -> "function"
      name.startsWith("<") && name.endsWith(">") -> "namedValue"
      else -> null
    }
  }
}
