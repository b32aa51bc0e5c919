// Stand-in for the IDE's CSS descriptor factory, which no registry serves. It knows only the
// css-xml schemes in the folder that webrefDataOutputDirectoryPath names, and only the members
// that the compat generator calls.
package com.intellij.psi.css.impl.util.scheme

import com.intellij.css.xmlSchemeGenerator.webrefGenerator.webrefDataOutputDirectoryPath
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

class CssElementDescriptorFactory2 {
  private var definitions: List<Element> = emptyList()

  /** Parses every *.xml scheme in the folder; a missing folder loads none. */
  fun reload() {
    val schemes = File(webrefDataOutputDirectoryPath).listFiles { file -> file.name.endsWith(".xml") } ?: emptyArray()
    val documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    definitions = schemes.flatMap { scheme ->
      val children = documentBuilder.parse(scheme).documentElement.childNodes
      (0 until children.length).map { children.item(it) }.filterIsInstance<Element>()
    }
  }

  fun findProperty(name: String): Collection<Element> = find("property", name)

  fun findFunction(name: String): Collection<Element> = find("function", name)

  private fun find(tagName: String, id: String): Collection<Element> =
    definitions.filter { it.tagName == tagName && it.getAttribute("id") == id }
}
