/*
 * Holds fixed settings for the CSS scheme generator: relative directory paths for webref and
 * browser-compat JSON input, for generated output and for conversion logs, plus log file names, a
 * set of basic tag names and lists of modules and definitions to leave out. All values are
 * constants, with no shared mutable state or required call order.
 */
package com.intellij.css.xmlSchemeGenerator.webrefGenerator

/**
 * Each directory path is relative and ends with a slash, so a file name can be appended directly
 * to form a full path.
 */
internal const val webrefDataInputDirectoryPath = "plugins/css/xmlSchemeGenerator/resources/sources/webrefJsons/"

internal const val compatDataInputDirectoryPath = "plugins/css/xmlSchemeGenerator/resources/sources/browserCompatDataJsons/"

internal const val webrefDataOutputDirectoryPath = "plugins/css/xmlSchemeGenerator/resources/result/webref/"

internal const val compatDataOutputDirectoryPath = "plugins/css/xmlSchemeGenerator/resources/result/browser-specific/"

internal const val convertationInfoDirectoryPath = "plugins/css/xmlSchemeGenerator/resources/logs/convertationInfo/"

/**
 * These log file names carry no directory part of their own.
 */
internal const val propertiesWithoutValueDescriptionFileName = "propertiesWithoutValueDescription.txt"

internal const val namedValuesWithoutValueDescriptionFileName = "namedValuesWithoutValueDescription.txt"

internal const val unhandledAtRuleDescriptorsFileName = "unhandledAtRuleDescriptors.txt"

internal const val errorValueDefinitionsFileName = "errorValueDefinitions.txt"

internal const val errorDefinitionsDirectory = "plugins/css/xmlSchemeGenerator/resources/logs/errorValueDefinitions/"

/**
 * Set membership is case-sensitive, so "javaScript" matches only in that exact camel case, unlike
 * the lowercase hyphenated entries.
 */
internal val BASIC_TAG_NAMES: Set<String> = setOf(
  "any",
  "expression",
  "javaScript",
  "selector",
  "integer",
  "positive-integer",
  "number",
  "uri",
  "percentage",
  "length",
  "urange",
  "angle",
  "time",
  "flex",
  "frequency",
  "resolution",
  "hex-color",
  "name",
  "text",
  "string",
  "decibel",
  "semitones",
  "empty",
  "property",
  "inline",
  "invoke",
  "group"
)

/**
 * Entries are full file names with the extension, so a match needs "css-gap.json" rather than
 * "css-gap".
 */
internal val excludedModules: List<String> = listOf("css-gap.json")

/**
 * Each pair is a definition kind and a name, and pairs compare on both parts, so "function" to
 * "image" is excluded while "property" to "image" is not; names such as "em unit" and "repeat()"
 * must match exactly as written.
 */
internal val excludeDefinitions: Set<Pair<String, String>> = setOf(
  "namedValue" to "spread-shadow",
  "namedValue" to "custom-params",
  "namedValue" to "color-interpolation-method",
  "property" to "font-width",
  "property" to "glyph-orientation-vertical",
  "property" to "transform-origin",
  "property" to "font-stretch",
  "property" to "background",
  "property" to "syntax",
  "function" to "image",
  "function" to "repeat",
  "function" to "format",
  "namedValue" to "single-transition-property",
  "namedValue" to "em unit",
  "namedValue" to "rem unit",
  "namedValue" to "ex unit",
  "namedValue" to "rex unit",
  "namedValue" to "cap unit",
  "namedValue" to "rcap unit",
  "namedValue" to "ch unit",
  "namedValue" to "rch unit",
  "namedValue" to "ic unit",
  "namedValue" to "ric unit",
  "namedValue" to "lh unit",
  "namedValue" to "rlh unit",
  "namedValue" to "fr unit",
  "namedValue" to "repeat()",
  "namedValue" to "attr-args",
  "namedValue" to "calc-value",
  "function" to "rgb",
  "function" to "rgba",
  "function" to "hsl",
  "function" to "hsla",
  "function" to "hwb",
  "function" to "lab",
  "function" to "oklab",
  "function" to "lch",
  "function" to "oklch"
)
