/*
 * Checks the compat data generator end to end. Before each test, fresh input and output folders
 * are laid out and a css.xml is written that declares properties appearance, gap and x and the
 * function color. Each test writes compat JSON under types, properties or selectors and then runs
 * main, generate or getMapOfCompatValues. It compares each written prefixed-*.xml scheme as a set
 * of rendered definition strings, and some tests also read /proc/self/fd to check that no input
 * file is still held open.
 */
package com.intellij.css.xmlSchemeGenerator.compatDataGenerator

import com.intellij.css.xmlSchemeGenerator.webrefGenerator.compatDataInputDirectoryPath
import com.intellij.css.xmlSchemeGenerator.webrefGenerator.compatDataOutputDirectoryPath
import com.intellij.css.xmlSchemeGenerator.webrefGenerator.webrefDataOutputDirectoryPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Reusable support entries: a Chrome entry with the -webkit- prefix here, and a Firefox entry with
 * -moz- on the next line.
 */
private const val WEBKIT = """"chrome": {"version_added": "1", "prefix": "-webkit-"}"""
private const val MOZ = """"firefox": {"version_added": "1", "prefix": "-moz-"}"""

class CssCompatDataSchemaGeneratorTest {
  @BeforeEach
  fun layOutFolders() {
    File("plugins").deleteRecursively()
    listOf("types", "properties", "selectors").forEach { File(compatDataInputDirectoryPath + it).mkdirs() }
    File(compatDataOutputDirectoryPath).mkdirs()
    File(webrefDataOutputDirectoryPath).mkdirs()
    // These definitions are the known names the expectations rely on; a property missing from
    // here, such as unknown, is expected to be dropped.
    File(webrefDataOutputDirectoryPath + "css.xml").writeText(
      """<definitions><property id="appearance"/><property id="gap"/><property id="x"/><function id="color"/></definitions>""")
  }

  @Test
  fun `the start writes the prefixed schemes of types, properties and selectors`() {
    // rgb is a value nested inside color. Each entity's tag kind follows its description:
    // "<color>" gives namedValue and "rgb()" gives function, and the expected prefix is written
    // without dashes.
    write("types", """"color": ${compat(WEBKIT, "<color>", """, "rgb": ${compat(MOZ, "rgb()")}""")}""")
    write("properties", """"appearance": ${compat(WEBKIT)}""")
    write("selectors", """"selection": ${compat(MOZ, "::selection")}""")
    main()
    // Runs after main so that any input file left open by the generator shows up as a non-empty
    // list.
    assertEquals(emptyList<File>(), openInputFiles())
    assertEquals(setOf("prefixed-namedValue id=color prefix=webkit", "prefixed-function id=rgb prefix=moz"), written("types"))
    assertEquals(setOf("prefixed-property id=appearance prefix=webkit"), written("properties"))
    assertEquals(setOf("pseudo-element declared-in=0 id=-moz-selection"), written("selectors"))
  }

  @Test
  fun `getMapOfCompatValues maps each property to its values' prefixed and alternative spellings`() {
    val alternative = """"safari": {"version_added": "3", "alternative_name": "x-auto"}"""
    // The expected map keeps menulist as -webkit-menulist and auto as its alternative name x-auto.
    // It leaves out abs, whose "abs()" description marks it as a function, and all of gap, whose
    // only value has no prefix.
    write("properties", """
      "-webkit-appearance": ${compat(WEBKIT, values = """, "menulist": ${compat(WEBKIT)}, "auto": ${compat(alternative)}, "abs": ${compat(MOZ, "abs()")}""")},
      "gap": ${compat(WEBKIT, values = """, "normal": ${compat(""""chrome": {"version_added": "1"}""")}""")}""")
    val map = CssCompatDataSchemaGenerator().getMapOfCompatValues()
    assertEquals(emptyList<File>(), openInputFiles())
    assertEquals(mapOf("appearance" to setOf("menulist" to setOf("-webkit-menulist"), "auto" to setOf("x-auto"))),
      map.mapValues { (_, values) -> values.map { it.valueName to it.browserSpecificEquivalents }.toSet() })
  }

  @Test
  fun `entities without support and properties the descriptors do not know are left out`() {
    // Expected to drop -webkit-appearance (not supported), -webkit-gap (removed), and unknown (not
    // declared). For x, only Edge's -ms- entry survives: the Chrome prefix was removed and the
    // Firefox entry is unsupported.
    write("properties", """
      "-webkit-appearance": ${compat(""""chrome": {"version_added": false}""")},
      "-webkit-gap": ${compat(""""chrome": [{"version_added": "1", "version_removed": "5"}]""")},
      "unknown": ${compat(WEBKIT)},
      "x": ${compat(""""chrome": [{"version_added": "9"}, {"version_added": "1", "version_removed": "9", "prefix": "-webkit-"}],
        "firefox": {"version_added": false, "prefix": "-moz-"}, "edge": {"version_added": "12", "prefix": "-ms-"}""")}""")
    // -moz-gone is expected to vanish because its only support was removed, while unlisted gains
    // the -moz- prefix from the MOZ entry.
    write("selectors", """
      "unlisted": ${compat(MOZ, ":unlisted")},
      "-moz-gone": ${compat(""""firefox": {"version_added": "1", "version_removed": "2"}""", ":-moz-gone")}""")
    CssCompatDataSchemaGenerator().generate()
    assertEquals(setOf("prefixed-property id=x prefix=ms"), written("properties"))
    assertEquals(setOf("pseudo-class declared-in=0 id=-moz-unlisted"), written("selectors"))
  }

  @Test
  fun `names that carry a prefix, alternative names and selectors of no kind`() {
    // -webkit-x has no prefix field, so webkit must come from the name itself. grid-gap is
    // expected as a plain property that nests the gap property it stands for.
    write("properties", """
      "-webkit-x": ${compat(""""chrome": {"version_added": "1"}""")},
      "gap": ${compat(""""chrome": [{"version_added": "66"}, {"version_added": "57", "alternative_name": "grid-gap"}]""")}""")
    // nameless has no description, so it has no selector kind and is expected to produce no
    // definition.
    write("selectors", """
      "-moz-focusring": ${compat(""""firefox": {"version_added": "4"}""", ":-moz-focusring")},
      "nameless": ${compat(MOZ)}""")
    CssCompatDataSchemaGenerator().generate()
    assertEquals(setOf("prefixed-property id=x prefix=webkit", "property declared-in=0 id=grid-gap [property id=gap]"), written("properties"))
    assertEquals(setOf("pseudo-class declared-in=0 id=-moz-focusring"), written("selectors"))
  }

  /** An entity in the compat data source form; values are further entries beside "__compat". */
  private fun compat(support: String, description: String? = null, values: String = "") =
    """{"__compat": {${description?.let { "\"description\": \"`$it`\", " } ?: ""}"support": {$support}}$values}"""

  /**
   * Each kind gets a test.json wrapped in css and then the kind.
   */
  private fun write(kind: String, entities: String) =
    File(compatDataInputDirectoryPath + "$kind/test.json").writeText("""{"css": {"$kind": {$entities}}}""")

  /** The files under the compat data input folder that this process still holds open. */
  private fun openInputFiles() = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { it.canonicalFile }.getOrNull() }
    .filter { it.startsWith(File(compatDataInputDirectoryPath).canonicalFile) }

  /** The definitions of a written scheme, each as its tag, its attributes and its nested tags. */
  private fun written(kind: String): Set<String> {
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(File(compatDataOutputDirectoryPath + "prefixed-$kind.xml")).documentElement
    // The root must be definitions in the css-xml namespace before any child is read.
    assertEquals("definitions urn:schemas-jetbrains-com:css-xml", "${root.tagName} ${root.getAttribute("xmlns")}")
    return children(root).map(::render).toSet()
  }

  /**
   * Only Element nodes are kept, so whitespace text left by the indented output is skipped.
   */
  private fun children(element: Element) =
    (0 until element.childNodes.length).map { element.childNodes.item(it) }.filterIsInstance<Element>()

  /**
   * Renders attributes in the order the DOM lists them and renders nested definitions recursively,
   * each in brackets.
   */
  private fun render(element: Element): String = element.tagName +
    (0 until element.attributes.length).joinToString("") { " ${element.attributes.item(it).nodeName}=${element.attributes.item(it).nodeValue}" } +
    children(element).joinToString("") { " [${render(it)}]" }
}
