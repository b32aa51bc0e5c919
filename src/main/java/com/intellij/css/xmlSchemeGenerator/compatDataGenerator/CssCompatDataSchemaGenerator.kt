/*
 * Reads browser-compatibility JSON files from "types", "properties" and "selectors" folders and
 * writes the vendor prefixes and alternative names they record as XML definitions, one output file
 * per folder. For each folder, generate first fills excludeProperties and then rebuilds xmlBuilder
 * from all of that folder's files and saves it. This order matters because every generator method
 * skips excluded names. The two shared fields are xmlBuilder, replaced per folder, and
 * excludeProperties, which only grows. getMapOfCompatValues reads just the properties folder and
 * also consults excludeProperties, so its result depends on whether generate ran first.
 */
package com.intellij.css.xmlSchemeGenerator.compatDataGenerator

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.css.xmlSchemeGenerator.webrefGenerator.CssWebrefSchemaGenerator
import com.intellij.css.xmlSchemeGenerator.webrefGenerator.XmlBuilderImpl
import com.intellij.css.xmlSchemeGenerator.webrefGenerator.compatDataInputDirectoryPath
import com.intellij.css.xmlSchemeGenerator.webrefGenerator.compatDataOutputDirectoryPath
import com.intellij.css.xmlSchemeGenerator.webrefGenerator.saveToFile
import com.intellij.psi.css.impl.util.scheme.CssElementDescriptorFactory2
import java.io.File
import java.io.FileReader

class CssCompatDataSchemaGenerator {

  /**
   * A var because generateXmlDefinitionsFromFiles swaps in a new builder for each folder, so each
   * saved file holds only that folder's tags.
   */
  var xmlBuilder = XmlBuilderImpl()
  val cssDescriptorsFactory = CssElementDescriptorFactory2()

  /**
   * Checked in list order with firstOrNull, and only the first match is stripped. For example,
   * "-webkit-appearance" yields prefix "-webkit-" and name "appearance".
   */
  val browserPrefixes = listOf("-moz-", "-webkit-", "-ms-")
  /**
   * Filled by generateListOfExclusion and never cleared, so a name excluded while handling one
   * folder is also skipped in later folders.
   */
  val excludeProperties: MutableSet<String> = mutableSetOf()

  init {
    // Reloaded once here, before generateListOfExclusion looks up properties and functions in this
    // factory.
    cssDescriptorsFactory.reload()
  }

  fun generate() {
    val languageEntityNames = listOf("types", "properties", "selectors")
    for (languageEntityName: String in languageEntityNames) {
      val dirName = compatDataInputDirectoryPath + languageEntityName
      val dir = File(dirName)

      // A missing folder ends the whole run with return, so folders later in the list are not
      // written either.
      if (!dir.exists() || !dir.isDirectory) {
        return
      }

      val files: Array<File> = dir.listFiles()!!

      generateListOfExclusion(files, languageEntityName)
      generateXmlDefinitionsFromFiles(files)
      saveToFile(compatDataOutputDirectoryPath + "prefixed-$languageEntityName.xml")
    }
  }

  /**
   * Returns, keyed by unprefixed property name, the values that have prefixed or alternative
   * spellings in some browser. Properties whose sets end up empty are removed, so every key has at
   * least one entry.
   */
  fun getMapOfCompatValues(): Map<String, Set<ValueBrowserSpecificEquivalents>> {
    val mapOfCompatValues = mutableMapOf<String, MutableSet<ValueBrowserSpecificEquivalents>>()
    val dirName = compatDataInputDirectoryPath + "properties"
    val dir = File(dirName)

    if (!dir.exists() || !dir.isDirectory) {
      return mapOfCompatValues
    }

    val files: Array<File> = dir.listFiles()!!

    for (file: File in files) {
      val reader = FileReader(file)
      val rootElementObject = reader.use { JsonParser.parseReader(it).asJsonObject }
      if (rootElementObject != null) {
        val cssElementObject = rootElementObject.getAsJsonObject("css")
        val properties = cssElementObject.getAsJsonObject("properties")
        for ((propertyName, propertyObject: JsonElement) in properties.entrySet()) {
          if (propertyName in excludeProperties) continue
          // Prefixed and unprefixed spellings share one key, so values of "-moz-foo" and "foo"
          // merge into the set under "foo".
          val prefixInName = browserPrefixes.firstOrNull { propertyName.startsWith(it) } ?: ""
          val unprefixedPropertyName = propertyName.removePrefix(prefixInName)
          mapOfCompatValues.getOrPut(unprefixedPropertyName) { mutableSetOf() }
          for ((valueName, valueObject: JsonElement) in propertyObject.asJsonObject.entrySet()) {
            // The "__compat" key holds the property's own support data, not a value.
            if (valueName == "__compat") continue
            val browsersSupportObject = getBrowsersSupportObject(valueObject) ?: continue
            val (prefixes: HashSet<String>, alternatives: HashSet<String>) = getPrefixesAndAlternativeNamesSets(browsersSupportObject)
            val description = getDescription(valueObject)
            val type = CssWebrefSchemaGenerator.getCssEntityType(description)
            // A value with neither prefixes nor alternative names has nothing to map. Values whose
            // description classifies as a function are skipped as well.
            if ((prefixes.isEmpty() && alternatives.isEmpty()) || type == "function") continue
            val browserSpecificEquivalents = mutableSetOf<String>()
            // For example, value "fit-content" with prefixes {"-moz-"} and alternative "intrinsic"
            // gives {"-moz-fit-content", "intrinsic"}.
            browserSpecificEquivalents.addAll(prefixes.map { prefix -> "$prefix$valueName" })
            browserSpecificEquivalents.addAll(alternatives)
            mapOfCompatValues[unprefixedPropertyName]?.add(ValueBrowserSpecificEquivalents(valueName, browserSpecificEquivalents))
          }
          // drop properties that ended up without any browser-specific values
          if (mapOfCompatValues[unprefixedPropertyName]?.isEmpty() == true) {
            mapOfCompatValues.remove(unprefixedPropertyName)
          }
        }
      }
    }
    return mapOfCompatValues
  }

  fun generateXmlDefinitionsFromFiles(listFiles: Array<File>) {
    // A fresh builder means tags from the previous folder are not written again.
    this.xmlBuilder = XmlBuilderImpl()
    // Each file's definitions are added while this root tag's lambda runs.
    this.xmlBuilder.addTag("definitions") {
      it.setAttribute("xmlns", "urn:schemas-jetbrains-com:css-xml")
      for (file: File in listFiles) {
        generateXmlDefinitionsFromFile(file)
      }
    }
  }

  fun generateXmlDefinitionsFromFile(file: File) {
    val reader = FileReader(file)
    val rootElementObject = reader.use { JsonParser.parseReader(it).asJsonObject }
    if (rootElementObject != null) {
      val cssElementObject = rootElementObject.getAsJsonObject("css")
      val types = cssElementObject.getAsJsonObject("types")
      val properties = cssElementObject.getAsJsonObject("properties")
      val selectors = cssElementObject.getAsJsonObject("selectors")
      // A file may hold any of the three sections, and absent ones are skipped.
      if (types != null) generateXmlDefinitionsFromTypes(types)
      if (properties != null) generateXmlDefinitionsFromProperties(properties)
      if (selectors != null) generateXmlDefinitionsFromSelectors(selectors)
    }
  }

  fun saveToFile(filePath: String) {
    val xmlFile = File(filePath)
    // createNewFile leaves an existing file in place, and the builder then writes to it.
    xmlFile.createNewFile()
    this.xmlBuilder.saveToFile(xmlFile)
  }

  fun generateXmlDefinitionsFromProperties(properties: JsonObject) {
    // An already-prefixed name becomes a prefixed-property tag for the bare name, so "-moz-foo"
    // gives id "foo" with prefix "moz". Unprefixed names instead take their prefixes from the
    // support data.
    for ((propertyName, propertyObject: JsonElement) in properties.entrySet()) {
      if (propertyName in excludeProperties) continue
      val prefixInName = browserPrefixes.firstOrNull { propertyName.startsWith(it) }
      if (prefixInName != null) {
        generateXmlDefinition("property", propertyName.removePrefix(prefixInName), prefixInName)
      }
      else {
        generateXmlDefinitionsFrom("property", propertyObject, propertyName)
      }
    }
  }

  fun generateXmlDefinitionsFromTypes(types: JsonObject) {
    // Only the first key is treated as the type, and first() throws if types is empty. The type's
    // own entries are then walked as its named values.
    val typeObjectKey = types.keySet().first()
    val typeObject = types.getAsJsonObject(typeObjectKey)
    val description = getDescription(typeObject)
    val entityType = CssWebrefSchemaGenerator.getCssEntityType(description)
    if (entityType != null) {
      generateXmlDefinitionsFrom(entityType, typeObject, typeObjectKey)
    }
    for ((namedValue, namedValueObject: JsonElement) in typeObject.entrySet()) {
      if (namedValue in excludeProperties) continue
      val description = getDescription(namedValueObject)
      val entityType = CssWebrefSchemaGenerator.getCssEntityType(description)
      if (entityType != null) {
        generateXmlDefinitionsFrom(entityType, namedValueObject, namedValue)
      }
    }
  }

  fun generateXmlDefinitionsFromSelectors(selectors: JsonObject) {
    for ((selectorName, selectorObject: JsonElement) in selectors.entrySet()) {
      if (selectorName in excludeProperties) continue
      val description = getDescription(selectorObject)
      val selectorType = CssWebrefSchemaGenerator.getCssEntityType(description) ?: continue
      val prefixInName = browserPrefixes.firstOrNull { selectorName.startsWith(it) }
      if (prefixInName != null) {
        // A selector that already carries a vendor prefix is emitted as a plain tag under its full
        // name with declared-in "0".
        generateXmlDefinition(selectorType, selectorName, null)
      }
      else {
        // isSelector makes each support prefix be joined onto the name rather than put in a prefix
        // attribute.
        generateXmlDefinitionsFrom(selectorType, selectorObject, selectorName, true)
      }
    }
  }

  /**
   * Emits one tag per prefix implemented in some browser and, for properties only, one tag per
   * alternative name. If the entity has no "__compat.support" object, nothing is emitted.
   */
  private fun generateXmlDefinitionsFrom(
    cssEntityKind: String,
    cssEntityObject: JsonElement,
    name: String,
    isSelector: Boolean = false
  ) {
    val browsersSupportObject: JsonObject = getBrowsersSupportObject(cssEntityObject) ?: return
    val (uniquePrefixes: HashSet<String>, alternativeNames: HashSet<String>) = getPrefixesAndAlternativeNamesSets(browsersSupportObject)

    for (prefix in uniquePrefixes) {
      if (isSelector) {
        generateXmlDefinition(cssEntityKind, prefix + name, null)
      }
      else {
        // Functions get a prefixed-function tag, and the prefix is trimmed of its dashes, so
        // "-webkit-" becomes "webkit".
        if (cssEntityKind == "function") {
          xmlBuilder.addTag("prefixed-function") {
            it.setAttribute("id", name)
            it.setAttribute("prefix", prefix.removePrefix("-").removeSuffix("-"))
          }
        }
        else generateXmlDefinition(cssEntityKind, name, prefix)
      }
    }

    for (alternativeName in alternativeNames) {
      if (cssEntityKind == "property") {
        xmlBuilder.addTag("property") {
          it.setAttribute("id", alternativeName)
          it.setAttribute("declared-in", "0")
          // The nested tag names the standard property that the alternative name stands for.
          // Alternative names of other kinds are dropped.
          xmlBuilder.addTag("property") {
            it.setAttribute("id", name)
          }
        }
      }
    }
  }

  /**
   * A browser entry may be one object or an array of objects, and each item is checked. A prefix
   * or alternative name counts only if isImplementedInBrowser accepts its own entry. The HashSets
   * merge duplicates across browsers.
   */
  private fun getPrefixesAndAlternativeNamesSets(browsersSupportObject: JsonObject): Pair<HashSet<String>, HashSet<String>> {
    val uniquePrefixes = HashSet<String>()
    val alternativeNamesSet = HashSet<String>()
    for ((_, browserSupportObject: JsonElement) in browsersSupportObject.entrySet()) {
      if (browserSupportObject.isJsonObject) {
        browserSupportObject.asJsonObject.getAsJsonPrimitive("alternative_name")?.let {
          if (isImplementedInBrowser(browserSupportObject)) alternativeNamesSet.add(it.asString)
        }
        browserSupportObject.asJsonObject.getAsJsonPrimitive("prefix")?.let {
          if (isImplementedInBrowser(browserSupportObject)) uniquePrefixes.add(it.asString)
        }
      }
      else if (browserSupportObject.isJsonArray) {
        for (supportObject in browserSupportObject.asJsonArray) {
          supportObject.asJsonObject.getAsJsonPrimitive("alternative_name")?.let {
            if (isImplementedInBrowser(supportObject)) alternativeNamesSet.add(it.asString)
          }
          supportObject.asJsonObject.getAsJsonPrimitive("prefix")?.let {
            if (isImplementedInBrowser(supportObject)) uniquePrefixes.add(it.asString)
          }
        }
      }
    }
    return Pair(uniquePrefixes, alternativeNamesSet)
  }

  /**
   * With prefix "-ms-" and kind "property", the tag is prefixed-property with prefix "ms". With a
   * null prefix, the tag is the plain kind with declared-in "0".
   */
  private fun generateXmlDefinition(xmlEntityKind: String, name: String, prefix: String?) {
    val tagName = if (prefix != null) "prefixed-$xmlEntityKind" else xmlEntityKind

    xmlBuilder.addTag(tagName) {
      it.setAttribute("id", name)
      if (prefix != null) {
        it.setAttribute("prefix", prefix.removePrefix("-").removeSuffix("-"))
      }
      else it.setAttribute("declared-in", "0")
    }
  }

  /**
   * Gson returns null when a key is absent, so the result is null if either "__compat" or
   * "support" is missing.
   */
  private fun getBrowsersSupportObject(cssEntityObject: JsonElement): JsonObject? = cssEntityObject
    .asJsonObject
    ?.getAsJsonObject("__compat")
    ?.getAsJsonObject("support")

  /**
   * Yields "" when there is no description and strips one surrounding pair of backticks, so
   * "`<color>`" becomes "<color>".
   */
  private fun getDescription(cssEntityObject: JsonElement): String = cssEntityObject
    .asJsonObject
    ?.getAsJsonObject("__compat")
    ?.getAsJsonPrimitive("description")
    ?.asString
    ?.removePrefix("`")
    ?.removeSuffix("`") ?: ""

  /**
   * Excludes entities that no browser currently implements. For types and properties, it also
   * excludes entities whose unprefixed name has no match in the descriptor factory. Selectors are
   * excluded only for lack of support.
   */
  fun generateListOfExclusion(listFiles: Array<File>, languageEntityName: String) {
    for (file: File in listFiles) {
      val reader = FileReader(file)
      val rootElementObject = reader.use { JsonParser.parseReader(it).asJsonObject }
      if (rootElementObject != null) {
        val cssElementObject = rootElementObject.getAsJsonObject("css")
        val languageEntities = cssElementObject.getAsJsonObject(languageEntityName)
        for ((cssEntityName, cssEntityObject: JsonElement) in languageEntities.entrySet()) {
          if (!hasAnyBrowserSupport(cssEntityObject)) {
            excludeProperties.add(cssEntityName)
            continue
          }
          if (languageEntityName == "selectors") continue

          // exclude entities that have no unprefixed definition in the known CSS descriptors
          val prefixInName = browserPrefixes.firstOrNull { cssEntityName.startsWith(it) } ?: ""
          val unprefixedPropertyName = cssEntityName.removePrefix(prefixInName)
          val unprefixedDefinition: Collection<*>? = when (languageEntityName) {
            "properties" -> cssDescriptorsFactory.findProperty(unprefixedPropertyName)
            "types" -> cssDescriptorsFactory.findFunction(unprefixedPropertyName)
            else -> null
          }

          // A null result and an empty collection both mean there is no known unprefixed
          // definition.
          if (unprefixedDefinition == null || unprefixedDefinition.isEmpty()) {
            excludeProperties.add(cssEntityName)
          }
        }
      }
    }
  }

  /**
   * A version_added of false reads as the string "false". Any entry carrying version_removed is
   * treated as not implemented, whatever its value.
   */
  private fun isImplementedInBrowser(browserSupportObject: JsonElement): Boolean {
    val added = browserSupportObject.asJsonObject.getAsJsonPrimitive("version_added")
    val removed = browserSupportObject.asJsonObject.getAsJsonPrimitive("version_removed")
    return added.asString != "false" && removed == null
  }

  private fun hasAnyBrowserSupport(propertyObject: JsonElement): Boolean {
    val browsersSupportObject: JsonObject = getBrowsersSupportObject(propertyObject) ?: return false
    for ((browserName, browserSupportObject: JsonElement) in browsersSupportObject.entrySet()) {
      // "mirror" entries are skipped and never count as support.
      if (browserName == "mirror") continue
      else if (browserSupportObject.isJsonObject) {
        if (isImplementedInBrowser(browserSupportObject)) return true
      }
      else if (browserSupportObject.isJsonArray) {
        for (supportObject in browserSupportObject.asJsonArray) {
          if (isImplementedInBrowser(supportObject)) return true
        }
      }
    }
    // Also reached when the support object has no entries.
    return false
  }
}

/**
 * Runs a full generation over all three folders with a new generator.
 */
fun main() {
  CssCompatDataSchemaGenerator().generate()
}
