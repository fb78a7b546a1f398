/*
 * Exercises the sjg.xml parser and element tree together with HtmlSnippet. One shared XML string,
 * holding escaped attributes and inline formatting tags, is parsed, written back with toString and
 * parsed again. The result is checked for decoded values, child order and interleaved
 * text-and-element contents. HtmlSnippet is checked to split a clue into formatted parts and to
 * write markup that reads back the same. Direct Element edits are checked against their serialized
 * form.
 */
package sjg.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cc.clue.HtmlSnippet;

import java.util.Enumeration;

import org.junit.jupiter.api.Test;

class XmlRoundTripTest {

  /**
   * The first clue carries entities and inline tags for every formatting check, while the
   * self-closing second clue only serves the child-order check.
   */
  private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<puzzle kind=\"crossword\" title=\"Tom &amp; &quot;Jerry&quot;\">\n"
      + "  <clue word=\"1\" number=\"1\">A <b>bold</b> and <i>italic</i> word<br/>x<sup>2</sup> &lt; 5 &amp; more</clue>\n"
      + "  <clue word=\"2\"/>\n"
      + "</puzzle>";

  @Test
  void parseWriteAndParseAgainKeepsTheTree() {
    Document first = Parser.parse(XML);
    // getHeader keeps the XML declaration including its trailing newline.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n", first.getHeader());
    Document second = Parser.parse(first.toString());

    Element root = second.getRoot();
    assertEquals("puzzle", root.getName());
    assertEquals("Tom & \"Jerry\"", root.getAttributeValue("title"));
    // Equal output from the first and second trees shows that writing is stable across a round
    // trip.
    assertEquals(first.toString(), second.toString());

    // elements("clue") yields matching children in document order, so the first is the formatted
    // clue and the second carries word 2.
    Enumeration<Element> clues = root.elements("clue");
    Element clue = clues.nextElement();
    assertEquals("2", clues.nextElement().getAttributeValue("word"));
    assertFalse(clues.hasMoreElements());
    // text, element, text, element, text, br, text, sup, text: in document order
    Enumeration<Object> contents = clue.mixedContents();
    assertEquals("A ", contents.nextElement());
    assertEquals("b", ((Element) contents.nextElement()).getName());
    assertEquals(" and ", contents.nextElement());
    assertEquals("i", ((Element) contents.nextElement()).getName());
    assertEquals(" word", contents.nextElement());
    assertEquals("br", ((Element) contents.nextElement()).getName());
    assertEquals("x", contents.nextElement());
    assertEquals("sup", ((Element) contents.nextElement()).getName());
    // Text values come back with entities decoded, and the next line checks that toString escapes
    // them again.
    assertEquals(" < 5 & more", contents.nextElement());
    assertTrue(clue.toString().contains("&lt; 5 &amp; more"));
  }

  @Test
  void htmlSnippetReadsFormattingAndWritesItBack() {
    Element clue = Parser.parse(XML).getRoot().child("clue");
    HtmlSnippet snippet = HtmlSnippet.parse(clue);
    // Part indexes follow the mixed-contents order, so part 1 is the bold run, 3 the italic run, 5
    // the br and 7 the superscript.
    HtmlSnippet.Partition[] parts = snippet.getParts();

    // toPlainText drops the tags and turns the br into a newline.
    assertEquals("A bold and italic word\nx2 < 5 & more", snippet.toPlainText());
    assertTrue(parts[1].isBold());
    assertEquals("bold", parts[1].getText());
    assertTrue(parts[3].isItalic());
    assertTrue(parts[5].isLineBreak());
    assertEquals(HtmlSnippet.Partition.SUPERSCRIPT, parts[7].getVerticalAlign());

    // toXml writes markup that reads back as the same parts
    Element copy = new Element("clue");
    snippet.toXml(copy);
    // Reparsing the serialized copy checks that the written markup survives a full write and read.
    HtmlSnippet reread = HtmlSnippet.parse(Parser.parse(copy.toString()).getRoot());
    assertEquals("A bold and italic word\nx2 < 5 & more", reread.toPlainText());
    assertTrue(reread.getParts()[1].isBold());
  }

  @Test
  void elementEditsReplaceAndRemove() {
    Element element = new Element("cell");
    // A second addAttribute with the same name replaces the first, so x ends as "2". The expected
    // string also shows that neither the null-valued attribute nor the element added with null is
    // written.
    element.addAttribute("x", 1);
    element.addAttribute("x", "2");
    element.addAttribute("gone", (String) null);
    element.addElement("empty", null);
    element.setContents("a<b");
    // setContents text is escaped on output, so "a<b" is written as "a&lt;b".
    assertEquals("<cell x=\"2\">a&lt;b</cell>", element.toString());
    element.removeAttribute("x");
    assertNull(element.getAttributeValue("x"));
    // An element given no contents returns null here rather than an empty string.
    assertNull(new Element("e").getContentsUntrimmed());
  }
}
