package com.cc.loader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Simple JavaScript XML loader for handling JavaScript files containing XML data.
 * This loader handles files that have XML data embedded in JavaScript variables.
 */
public class SimpleJsLoader {

    private byte[] contentBuffer;
    private final static boolean DEBUG = false;

    // Pattern to match JavaScript variable with quoted XML content
    private static final Pattern JS_VAR_PATTERN = Pattern.compile(
            "var\\s+(\\w+)\\s*=\\s*\"(.*?)\";",
            Pattern.DOTALL
    );

    public SimpleJsLoader(byte[] data) {
        this.contentBuffer = data;
    }

    /**
     * Checks if the file contains JavaScript with embedded XML.
     */
    public boolean detectIfJsWithXml() {
        try {
            // UTF-8 is always supported, so the catch here is never reached.
            String content = new String(contentBuffer, "UTF-8");
            // Look for a variable declaration, an XML header and the applet element
            if ((content.contains("var ") &&
                    content.contains("<?xml") &&
                    content.contains("crossword-compiler-applet"))) {
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            System.err.println("Error detecting JS with XML: " + e.getMessage());
        }
        return false;
    }

    /**
     * Extracts XML data from JavaScript files that contain embedded XML.
     */
    public byte[] extractXmlData() throws IOException {
        try {
            String content = new String(contentBuffer, "UTF-8");

            // Look for JavaScript variable with XML content
            Matcher matcher = JS_VAR_PATTERN.matcher(content);

            // Only the first matching variable is used. Any later variables are ignored.
            if (matcher.find()) {
                String varName = matcher.group(1);
                String escapedXmlContent = matcher.group(2);

                if (DEBUG) {
                    System.out.println("SimpleJsLoader: Found variable: " + varName);
                }

                // Use Apache Commons Text to unescape the JavaScript string
                String xmlContent = StringEscapeUtils.unescapeJava(escapedXmlContent);

                if (DEBUG) {
                    System.out.println("SimpleJsLoader: Extracted XML content length: " + xmlContent.length());
                }

                return xmlContent.getBytes("UTF-8");
            }

            // Fallback: look for XML starting pattern
            int xmlStart = content.indexOf("<?xml");
            if (xmlStart >= 0) {
                String xmlContent = content.substring(xmlStart);
                // Find end of XML (look for closing tag)
                int endTag = xmlContent.indexOf("</crossword-compiler-applet>");
                // The tag must be present after the header. The result includes the closing tag
                // itself.
                if (endTag > 0) {
                    xmlContent = xmlContent.substring(0, endTag + "</crossword-compiler-applet>".length());

                    // Unescape the fallback content too
                    xmlContent = StringEscapeUtils.unescapeJava(xmlContent);

                    if (DEBUG) {
                        System.out.println("SimpleJsLoader: Found XML via fallback method, length: " + xmlContent.length());
                    }
                    return xmlContent.getBytes("UTF-8");
                }
            }

            // If we can't extract, throw an exception
            System.err.println("SimpleJsLoader: Could not extract XML content from JavaScript file");
            throw new IOException("Could not extract XML content from JavaScript file");

        } catch (UnsupportedEncodingException e) {
            System.err.println("SimpleJsLoader: Encoding error: " + e.getMessage());
            throw new IOException("Error extracting XML data: " + e.getMessage(), e);
        } catch (Exception e) {
            System.err.println("SimpleJsLoader: Unexpected error: " + e.getMessage());
            throw new IOException("Error extracting XML data: " + e.getMessage(), e);
        }
    }
}
