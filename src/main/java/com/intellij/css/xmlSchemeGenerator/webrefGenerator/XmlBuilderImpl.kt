package com.intellij.css.xmlSchemeGenerator.webrefGenerator

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/**
 * Builds an XML document tag by tag: a tag added while another tag's block runs becomes that tag's
 * child.
 */
class XmlBuilderImpl {
  val document: Document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
  private var currentParent: Node = document

  fun addTag(name: String, block: (Element) -> Unit) {
    val element = document.createElement(name)
    val parent = currentParent
    parent.appendChild(element)
    currentParent = element
    block(element)
    currentParent = parent
  }
}

/**
 * Writes the document as indented XML.
 */
fun XmlBuilderImpl.saveToFile(file: File) {
  val transformer = TransformerFactory.newInstance().newTransformer()
  transformer.setOutputProperty(OutputKeys.INDENT, "yes")
  transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
  transformer.transform(DOMSource(document), StreamResult(file))
}
