package sjg.xml;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One XML element: its name, its attributes in the order they were added, and its contents in
 * document order. A content is an Element, a String of text, or a fragment of markup added with
 * addContents(String), which is written out as it is.
 */
public class Element {

  /**
   * Markup added with addContents(String); its text is already valid XML.
   */
  private static class Markup {
    private final String xml;

    Markup(String xml) {
      this.xml = xml;
    }

    @Override
    public String toString() {
      return xml;
    }
  }

  private final String name;
  /**
   * Insertion order is kept, and replacing a value keeps the attribute's place.
   */
  private final Map<String, String> attributes = new LinkedHashMap<String, String>();
  /**
   * Holds Element, String and Markup. Strings are escaped on output and Markup is written raw;
   * toString tells them apart by type.
   */
  private final List<Object> contents = new ArrayList<Object>();

  public Element(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Sets or replaces an attribute; a null value removes it, so nothing is written for it.
   */
  public void addAttribute(String name, String value) {
    if (value == null)
      attributes.remove(name);
    else
      attributes.put(name, value);
  }

  public void addAttribute(String name, int value) {
    addAttribute(name, String.valueOf(value));
  }

  public void addAttribute(String name, float value) {
    addAttribute(name, String.valueOf(value));
  }

  public void addAttribute(String name, double value) {
    addAttribute(name, String.valueOf(value));
  }

  public void addAttribute(String name, boolean value) {
    addAttribute(name, String.valueOf(value));
  }

  /**
   * Colours are written as #RRGGBB.
   */
  public void addAttribute(String name, Color value) {
    // getRGB puts alpha in the top byte. The mask drops it and %06X pads, so pure blue becomes
    // #0000FF.
    addAttribute(name, value == null ? null : String.format("#%06X", value.getRGB() & 0xFFFFFF));
  }

  /**
   * @return the attribute's value, or null when the element has no such attribute
   */
  public String getAttributeValue(String name) {
    return attributes.get(name);
  }

  public void removeAttribute(String name) {
    attributes.remove(name);
  }

  public void addContents(Element element) {
    contents.add(element);
  }

  /**
   * Adds a fragment of XML, written out unchanged: text in it must already be escaped with
   * marshalJavaToXml. Plain text goes in through setContents or addElement.
   */
  public void addContents(String xml) {
    if (xml != null)
      contents.add(new Markup(xml));
  }

  /**
   * Appends text, escaped when written; used by the Parser.
   */
  void addText(String text) {
    // The text is stored as a String, not Markup, so it is escaped when written.
    contents.add(text);
  }

  /**
   * Replaces all contents with one text, escaped when written; null leaves the element empty.
   */
  public void setContents(String text) {
    contents.clear();
    if (text != null)
      contents.add(text);
  }

  /**
   * Adds a child element holding the given text (none when text is null) and returns it.
   */
  public Element addElement(String name, String text) {
    Element child = new Element(name);
    // With a null text the child stays empty and is written as <name/>.
    child.setContents(text);
    addContents(child);
    return child;
  }

  /**
   * @return the first child element with the given name, or null
   */
  public Element child(String name) {
    for (Object content : contents)
      if (content instanceof Element && ((Element) content).name.equals(name))
        return (Element) content;
    return null;
  }

  /**
   * @return the child elements with the given name, in document order
   */
  public Enumeration<Element> elements(String name) {
    List<Element> result = new ArrayList<Element>();
    for (Object content : contents)
      if (content instanceof Element && ((Element) content).name.equals(name))
        result.add((Element) content);
    return Collections.enumeration(result);
  }

  /**
   * @return the contents in document order: Elements and Strings of text as written
   */
  public Enumeration<Object> mixedContents() {
    // This is a copy, so later changes to this element do not affect the enumeration.
    return Collections.enumeration(new ArrayList<Object>(contents));
  }

  /**
   * @return all text directly inside this element joined, whitespace kept, or null when it holds
   *         no text
   */
  public String getContentsUntrimmed() {
    StringBuilder text = null;
    for (Object content : contents) {
      // Markup fragments are joined in as their raw XML, without unescaping.
      if (!(content instanceof Element)) {
        if (text == null)
          text = new StringBuilder();
        text.append(content.toString());
      }
    }
    // An empty String text gives "", while no text at all gives null.
    return text == null ? null : text.toString();
  }

  /**
   * Escapes the characters that XML text and attribute values can not hold as they are.
   */
  public static String marshalJavaToXml(String text) {
    // Null escapes to the empty string.
    if (text == null)
      return "";
    StringBuilder result = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        // Apostrophes are left as they are, which holds only because toString always quotes
        // attribute values with double quotes.
        case '&': result.append("&amp;"); break;
        case '<': result.append("&lt;"); break;
        case '>': result.append("&gt;"); break;
        case '"': result.append("&quot;"); break;
        default: result.append(c);
      }
    }
    return result.toString();
  }

  /**
   * @return this element as XML text
   */
  @Override
  public String toString() {
    StringBuilder xml = new StringBuilder();
    xml.append('<').append(name);
    for (Map.Entry<String, String> attribute : attributes.entrySet())
      xml.append(' ').append(attribute.getKey()).append("=\"")
          .append(marshalJavaToXml(attribute.getValue())).append('"');
    // Only an element with no contents at all is written self-closing. An empty text still gives
    // <a></a>.
    if (contents.isEmpty())
      return xml.append("/>").toString();
    xml.append('>');
    for (Object content : contents)
      xml.append(content instanceof String ? marshalJavaToXml((String) content) : content.toString());
    return xml.append("</").append(name).append('>').toString();
  }
}
