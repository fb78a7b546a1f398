package sjg.xml;

/**
 * This will represent a top level XML document and will have a string denoting the
 * header and then a single xml Element all other xml will be wrapped inside "ROOT"
 * element (Element)
 */

public class Document {

  private String header;
  private Element root;

  public Element getRoot() {

    return root;
  }

  public String getHeader() {
  
    return header;
  }

  public Document(String head, Element element) {

    header = head;
    root = element;
  }

  /**
   * An empty header makes toString emit the default declaration.
   */
  public Document(Element element) {

    this("", element);
  }

  @Override
  public String toString() {

    // A null or blank header is replaced by the standard UTF-8 declaration. Any other header is
    // joined directly to the root, so it must supply its own line break.
    if (header == null || header.strip().isEmpty()){
      //standard unicode declaration
      return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + root.toString();      
    }
    else {
      return header + root.toString();
    }
  }

}
