/*
 * Holds formatted text runs grouped into words, and converts them between XML, tag markup and
 * plain text. parse walks an XML element tree recursively, carrying a copied Partition that
 * gathers bold, italic, underline and vertical alignment from enclosing tags, and appends one
 * Partition per text node to the last word. split regroups the runs into one Word per
 * delimiter-separated piece, with each line break as its own Word. toString and toXml render
 * partitions as tags, and toPlainText joins their texts.
 */
package com.cc.clue;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import sjg.xml.Element;

public class HtmlSnippet
{
	// FIXME: Simplify structure (remove Word class)
	private Word[] words = new Word[] { new Word() }; // Html text split into words; each word holds partitions and line breaks

	public static class Word
	{
		public List<Partition> parts = new ArrayList<Partition>();

		public String toPlainText()
		{
			String plainText = "";
			for (int i = 0; i < parts.size(); i++)
			{
				plainText += parts.get(i).isLineBreak() ? "\n" : parts.get(i).text;
			}
			return plainText;
		}

		@Override public String toString()
		{
			StringBuffer result = new StringBuffer();
			for (int i = 0; i < parts.size(); i++)
			{
				result.append(parts.get(i).toString());
			}
			return result.toString();
		}

		/**
		 * The first piece of each partition joins the current word, so differently formatted runs
		 * not separated by the delimiter stay together; parts "ab c" and "d e" split on a space,
		 * not kept, give words "ab", "c"+"d" and "e". A word with no partitions yields one word
		 * holding an empty partition.
		 */
		public List<Word> split(String del, boolean saveDelimiter)
		{
			List<Word> words = new ArrayList<Word>();
			Word w = new Word();
			words.add(w);
			List<Partition> splitParts;
			for (int i = 0; i < parts.size(); i++)
			{
				if (parts.get(i).isLineBreak())
				{
					// A break never shares a word with text: a non-empty current word is closed
					// first, and a fresh word follows the break.
					if (!w.parts.isEmpty())
					{
						w = new Word();
						words.add(w);
					}
					w.parts.add(new Partition(parts.get(i)));
					w = new Word();
					words.add(w);
					continue;
				}
				splitParts = split(parts.get(i), del, saveDelimiter);
				w.parts.add(splitParts.get(0));
				for (int j = 1; j < splitParts.size(); j++)
				{
					w = new Word();
					w.parts.add(splitParts.get(j));
					words.add(w);
				}
			}
			// Drops the empty word left after a trailing break; going backwards keeps indices
			// valid while removing.
			for (int i = words.size() - 1; i >= 0; i--)
			{
				if (words.get(i).parts.isEmpty()) words.remove(i);
			}
			if (words.isEmpty())
			{
				w = new Word();
				w.parts.add(new Partition(""));
				words.add(w);
			}
			return words;
		}

		/**
		 * With saveDelimiter the delimiter stays at the front of each following piece, otherwise
		 * it is cut out: "a b c" on a space gives "a", " b", " c" or "a", "b", "c". Adjacent
		 * delimiters give empty pieces, and every piece copies the source formatting.
		 */
		private List<Partition> split(Partition part, String delimiter, boolean saveDelimiter)
		{
			List<Partition> result = new ArrayList<Partition>();
			String token;
			int index = part.getText().indexOf(delimiter);
			int lastIndex = saveDelimiter ? 0 : -delimiter.length();
			while (index > -1)
			{
				if (saveDelimiter) token = part.getText().substring(lastIndex, index);
				else token = part.getText().substring(lastIndex + delimiter.length(), index);
				result.add(new Partition(token, part));
				lastIndex = index;
				index = part.getText().indexOf(delimiter, lastIndex + delimiter.length());
			}
			if (saveDelimiter) token = part.getText().substring(lastIndex);
			else token = part.getText().substring(lastIndex + delimiter.length());
			result.add(new Partition(token, part));
			return result;
		}

		public Partition get(int index)
		{
			return parts.get(index);
		}

		public boolean isLineBreak()
		{
			return parts.size() == 1 && parts.get(0).isLineBreak();
		}
	}

	/**
	 * One run of text with one set of bold, italic, underline and vertical-alignment values, or a
	 * line break with empty text.
	 */
	public static class Partition
	{
		public static int PLAIN_TEXT = 0;
		public static int SUPERSCRIPT = 1;
		public static int SUBSCRIPT = 2;

		private String text;
		private boolean isBold;
		private boolean isItalic;
		private boolean isUnderline;
		private boolean isLineBreak;
		private int verticalAlign;

		public Point
				startAt = new Point(); // Start position for rendering.

		public Partition(String text, boolean bold, boolean italic, boolean underline, int verticalAlign)
		{
			this.isBold = bold;
			this.isItalic = italic;
			this.isUnderline = underline;
			this.text = text;
			this.verticalAlign = verticalAlign;
		}

		private Partition(boolean isLineBreak)
		{
			this("");
			this.isLineBreak = isLineBreak;
		}

		public static Partition lineBreak()
		{
			return new Partition(true);
		}

		public Partition(String text, boolean isBold, boolean isItalic, int verticalAlign)
		{
			this(text, isBold, isItalic, false, verticalAlign);
		}

		/**
		 * Takes formatting but not the line-break flag, so the new partition is always text.
		 */
		public Partition(String text, Partition format)
		{
			this(text, format.isBold, format.isItalic, format.isUnderline, format.verticalAlign);
		}

		public Partition(String text)
		{
			this(text, false, false, false, PLAIN_TEXT);
		}

		public Partition()
		{
			this("");
		}

		public Partition(Partition partition)
		{
			this(partition.text, partition.isBold, partition.isItalic, partition.isUnderline, partition.verticalAlign);
			this.isLineBreak = partition.isLineBreak;
		}

		public void setBold(boolean isBold)
		{
			this.isBold = isBold;
		}

		public void setItalic(boolean isItalic)
		{
			this.isItalic = isItalic;
		}

		public void setUnderline(boolean isUnderline)
		{
			this.isUnderline = isUnderline;
		}

		public void setText(String text)
		{
			this.text = text;
		}

		public void setVerticalAlign(int verticalAlign)
		{
			this.verticalAlign = verticalAlign;
		}

		public String getText()
		{
			return text;
		}

		public boolean isBold()
		{
			return isBold;
		}

		public boolean isItalic()
		{
			return isItalic;
		}

		public boolean isUnderline()
		{
			return isUnderline;
		}

		public boolean isLineBreak()
		{
			return isLineBreak;
		}

		public int getVerticalAlign()
		{
			return verticalAlign;
		}

		/**
		 * Opening tags are appended and closing tags prepended so they nest: bold with underline
		 * gives <b><u>text</u></b>. A run with none of the three flags is wrapped in span instead.
		 */
		@Override public String toString()
		{
			if (isLineBreak) return "<br/>";
			String prefix = "";
			String suffix = "";
			if (isBold)
			{
				prefix += "<b>";
				suffix = "</b>" + suffix;
			}
			if (isItalic)
			{
				prefix += "<i>";
				suffix = "</i>" + suffix;
			}
			if (isUnderline)
			{
				prefix += "<u>";
				suffix = "</u>" + suffix;
			}
			if (!isBold && !isItalic && !isUnderline)
			{
				prefix = "<span>";
				suffix = "</span>";
			}
			return prefix + Element.marshalJavaToXml(text) + suffix;
		}
	}

	public HtmlSnippet()
	{
		this(new Partition[0]);
	}

	/**
	 * The given partitions are stored as they are, not copied, in the single initial word.
	 */
	public HtmlSnippet(Partition[] parts)
	{
		this.words[0].parts = new ArrayList();
		for (Partition part : parts)
		{
			this.words[0].parts.add(part);
		}
	}

	public HtmlSnippet(String plainText)
	{
		this(new Partition[] { new Partition(plainText) });
	}

	/**
	 * Flattens all words in order, returning the stored Partition objects themselves, so changing
	 * them changes this snippet.
	 */
	public Partition[] getParts()
	{
		int length = 0;
		for (int i = 0; i < words.length; i++)
		{
			length += words[i].parts.size();
		}
		Partition[] parts = new Partition[length];
		for (int i = 0, k = 0; i < words.length; i++)
		{
			for (int j = 0; j < words[i].parts.size(); j++, k++)
			{
				parts[k] = words[i].parts.get(j);
			}
		}
		return parts;
	}

	public Word[] getWords()
	{
		return words;
	}

	/**
	 * Each word is split on its own, so pieces never merge across existing word boundaries; the
	 * result holds new Partition objects and this snippet is left unchanged.
	 */
	public HtmlSnippet split(String delimiter, boolean saveDelimiter)
	{
		List<Word> result = new ArrayList<Word>();
		for (int i = 0; i < words.length; i++)
		{
			result.addAll(words[i].split(delimiter, saveDelimiter));
		}
		HtmlSnippet snippet = new HtmlSnippet();
		snippet.words = new Word[result.size()];
		for (int i = 0; i < snippet.words.length; i++)
		{
			snippet.words[i] = result.get(i);
		}
		return snippet;
	}

	// NOTE: LineBreak is with char '\n' in result.
	public String toPlainText()
	{
		String plainText = "";
		for (int i = 0; i < words.length; i++)
		{
			plainText += words[i].toPlainText();
		}
		return plainText;
	}

	/**
	 * Appends to the last word, so after split a new partition extends the final word.
	 */
	public void addPartition(Partition partition)
	{
		words[words.length - 1].parts.add(partition);
	}

	public void addLineBreak()
	{
		addPartition(Partition.lineBreak());
	}

	/**
	 * All non-break partitions are copied into the one word of a new snippet, so grouping from
	 * split is lost; input holding only breaks becomes one empty partition.
	 */
	public HtmlSnippet withoutLineBreaks()
	{
		HtmlSnippet snippet = new HtmlSnippet();
		for (int i = 0; i < words.length; i++)
		{
			for (int j = 0; j < words[i].parts.size(); j++)
			{
				Partition part = words[i].parts.get(j);
				if (!part.isLineBreak()) snippet.addPartition(new Partition(part));
			}
		}
		if (snippet.getParts().length == 0) snippet.addPartition(new Partition(""));
		return snippet;
	}

	@Override public String toString()
	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < words.length; i++)
		{
			result.append(words[i].toString());
		}
		return result.toString();
	}

	/**
	 * All parsed runs end up in one word; the root element's own name is checked too, so a root b
	 * tag makes all text bold.
	 */
	public static HtmlSnippet parse(Element xmlSnippet)
	{
		HtmlSnippet result = new HtmlSnippet();
		parseHtmlPartition(xmlSnippet, result, new Partition());
		return result;
	}

	public void toXml(Element wrapXml)
	{
		Partition[] parts = getParts();
		for (int i = 0; i < parts.length; i++)
		{
			wrapXml.addContents(parts[i].toString());
		}
	}

	/**
	 * Each call changes only its own copy of the inherited format, so formatting does not leak to
	 * siblings: in <b>x</b>y only x is bold. Tags other than the six handled names pass the
	 * inherited format on unchanged.
	 */
	private static void parseHtmlPartition(Element formatTagXml, HtmlSnippet snippet, Partition parentFormat)
	{
		String text;
		Element xml;
		Partition format = new Partition(parentFormat); // NOTE: Prototype needed for recursion. Prototype = copy of format object passed into method, that pass into every recursion (format is copied from parent xml tag: <b>, <i>, <u>, ...). It accumulates properties of parent tags. Then on this basis text is created.
		String name = formatTagXml.getName().toLowerCase(Locale.ROOT);
		// A br tag only adds a break; its contents are not read.
		if (name.equals("br"))
		{
			snippet.addLineBreak();
			return;
		}
		else if (name.equals("b"))
		{
			format.setBold(true);
		}
		else if (name.equals("i"))
		{
			format.setItalic(true);
		}
		else if (name.equals("u"))
		{
			format.setUnderline(true);
		}
		else if (name.equals("sub"))
		{
			format.setVerticalAlign(Partition.SUBSCRIPT);
		}
		else if (name.equals("sup"))
		{
			format.setVerticalAlign(Partition.SUPERSCRIPT);
		}
		Enumeration contents = formatTagXml.mixedContents();
		// With no mixed contents the untrimmed contents become one partition, a null turning into
		// an empty string in addTextPartition.
		if (!contents.hasMoreElements())
		{
			addTextPartition(snippet, format, formatTagXml.getContentsUntrimmed());
		}
		else
		{
			while (contents.hasMoreElements()) // NOTE: content is String or Element
			{
				Object elementOrText = contents.nextElement();
				if (elementOrText instanceof Element)
				{
					xml = (Element) elementOrText;
					parseHtmlPartition(xml, snippet, format); // NOTE: HTML tag is found, so parse
				}
				else
				{
					text = elementOrText.toString();
					// Only whitespace holding a newline, carriage return or tab is dropped as
					// layout between tags; plain spaces, such as the one in </b> <i>, become their
					// own partition.
					if (text.trim().length() == 0) // NOTE: Text is whitespace only
					{
						if (text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0 || text.indexOf('\t') >= 0) continue; // Whitespace containing return/tab is skipped
					}
					addTextPartition(snippet, format, text);
				}
			}
		}
	}

	/**
	 * A fresh copy per text node gives each run its own Partition and startAt.
	 */
	private static void addTextPartition(HtmlSnippet snippet, Partition format, String text)
	{
		if (text == null) text = "";
		Partition textPartition = new Partition(format);
		textPartition.setText(text);
		snippet.addPartition(textPartition);
	}
}
