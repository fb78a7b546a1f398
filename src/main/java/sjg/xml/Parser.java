package sjg.xml;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a Document from XML text with the JDK's own parser. Text between tags is kept as
 * written; comments and processing instructions inside the root are dropped.
 */
public class Parser {

  /**
   * Collects the elements as SAX reports them; adjacent pieces of text are joined into one.
   */
  private static class TreeBuilder extends DefaultHandler {
    private final Deque<Element> open = new ArrayDeque<Element>();
    private final StringBuilder text = new StringBuilder();
    private Element root;

    private void flushText() {
      // Text outside the root, where no element is open, is dropped.
      if (text.length() > 0 && !open.isEmpty())
        open.peek().addText(text.toString());
      text.setLength(0);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      // Pending text is flushed first, so it stays before the new child in document order.
      flushText();
      Element element = new Element(qName);
      for (int i = 0; i < attributes.getLength(); i++)
        element.addAttribute(attributes.getQName(i), attributes.getValue(i));
      // The first element opened is the root, and each later one becomes a child of the element on
      // top of the stack.
      if (open.isEmpty())
        root = element;
      else
        open.peek().addContents(element);
      open.push(element);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      flushText();
      open.pop();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      // SAX may split one run of text over several calls, so the pieces are gathered until the
      // next tag.
      text.append(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
      // Ignorable whitespace is kept as well, so the text stays as written.
      text.append(ch, start, length);
    }
  }

  /**
   * @param xml the XML text
   * @return the document: the text before the root element as header, and the root
   * @throws IllegalArgumentException when the text is not well-formed XML
   */
  public static Document parse(String xml) {
    // A byte order mark read through a StringReader is ordinary content before the prolog, and the
    // parser would reject it.
    if (xml.startsWith("\uFEFF"))
      xml = xml.substring(1);
    TreeBuilder builder = new TreeBuilder();
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // This feature name belongs to the JDK's Xerces-based parser. Where it is unknown,
      // setFeature throws, and that surfaces as IllegalArgumentException.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.newSAXParser().parse(new InputSource(new StringReader(xml)), builder);
    } catch (Exception e) {
      throw new IllegalArgumentException("Not well-formed XML: " + e.getMessage(), e);
    }
    // The header is the raw text before the root, such as the declaration and doctype. It is empty
    // when the root comes first.
    return new Document(xml.substring(0, rootStart(xml)), builder.root);
  }

  /**
   * Skips the declaration, comments, processing instructions and doctype before the root.
   */
  private static int rootStart(String xml) {
    int i = 0;
    while (i < xml.length()) {
      if (xml.startsWith("<?", i))
        i = xml.indexOf("?>", i) + 2;
      else if (xml.startsWith("<!--", i))
        i = xml.indexOf("-->", i) + 3;
      else if (xml.startsWith("<!", i))
        i = doctypeEnd(xml, i);
      else if (xml.charAt(i) == '<')
        return i;
      else
        i++;
    }
    // Reached only when the text holds no element.
    return 0;
  }

  private static int doctypeEnd(String xml, int start) {
    int depth = 0;
    for (int i = start; i < xml.length(); i++) {
      char c = xml.charAt(i);
      // Brackets are counted so that a '>' inside the doctype's internal subset does not end it.
      if (c == '[')
        depth++;
      else if (c == ']')
        depth--;
      else if (c == '>' && depth == 0)
        return i + 1;
    }
    return xml.length();
  }
}
