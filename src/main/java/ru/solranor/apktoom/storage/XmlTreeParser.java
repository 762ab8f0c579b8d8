/*
 * Turns a token stream into a document tree and writes that tree back out as markup text, and also
 * sorts raw tokens into highlighting kinds. parseDocument and appendNode build the tree with the
 * shared builder and keep it in the document field, which getDocument returns and collectTokens
 * clears. parseXml builds a fresh tree and walks it with XmlWriter, which appends each token to
 * the writer and returns the column reached. When a service is given, the builder and each new
 * parser are set up with it.
 */
package ru.solranor.apktoom.storage;

import android.util.Log;

import com.g.a.b.c_2;
import com.g.a.b.i;
import com.g.a.b.r;
import com.bralabex.xml.DocumentBuilder;
import com.bralabex.xml.NodeVisitor;
import com.bralabex.xml.Tokenizer;

import java.util.List;

import org.a.a.a.ac;
import org.a.a.a.l;

import ru.solranor.apktoom.service.FileItem;

public class XmlTreeParser extends GrammarLexTask<Tokenizer> {
  private FileItem service;
  private final Tokenizer tokenizer;
  protected final DocumentBuilder builder;
  protected DocumentBuilder.Document document;

  /**
   * Visits the built tree in order and writes each element as an open tag, attributes, content and
   * closing tag, updating the column after every text token.
   */
  private class XmlWriter extends NodeVisitor<Void> {
    private boolean multiline=false;
    private i writer;
    private int indent;
    private int caret;
    int column;

    public XmlWriter(i writer, int indent, int caret) {
      this.writer=writer;
      this.indent=indent;
      this.caret=caret;
      // The column starts at the caret, before any token is written.
      this.column=caret;
    }

    @Override
    public Void writeAttribute(DocumentBuilder.Attribute attribute) {
      // The separator comes from the flag set for the enclosing element: a newline when it has
      // more than one attribute, otherwise a single space.
      writer.append(multiline ?'\n':' ');
      attribute.getName().a(this);
      writer.append('=');
      attribute.getValue().a(this);
      return null;
    }

    @Override
    public Void writeElement(DocumentBuilder.Element element) {
      writer.append('<');
      writer.pushIndent(indent);
      element.getText(0).a(this);
      List<DocumentBuilder.Attribute> attributes=element.getAttributes();
      // For example, two attributes make every attribute start on a new line, while a single
      // attribute is preceded by a space.
      multiline=attributes.size() > 0x1;
      for (DocumentBuilder.Attribute attribute:attributes) attribute.a(this);
      DocumentBuilder.Content content=element.getContent();
      // A missing content node gives a self-closing "/>". Both branches pop the indent they
      // pushed, so the writer's indent stays balanced.
      if (content == null) {
        writer.append("/>");
        writer.popIndent(indent);
      } else {
        writer.append('>');
        content.a(this);
        writer.popIndent(indent);
        writer.append("</");
        // The closing name goes through the text visitor, which writes nothing when that text is
        // null.
        a(element.getText(1));
        writer.append('>');
      }
      return null;
    }

    @Override
    public Void a(org.a.a.a.d.i text) {
      if (text == null) return null;
      ac token=text.a();
      String source=token.b();
      // Type 11 gets a leading space, type 6 is escaped through XmlEscaper, and every other type
      // is written unchanged.
      switch (token.a()) {
      case 11:{
          writer.append(' ');
          writer.append(source);
          break;
        }
      case 6:{
          XmlEscaper.escape(writer, source);
          break;
        }
      default:{
          writer.append(source);
        }
      }
      int start=token.f();
      int end=token.g();
      // The column is recomputed from the writer length and the token's span each time, so it
      // follows the last written token.
      column=caretAfterToken(writer.length(), start, end, caret, column);
      return null;
    }
  }

  public XmlTreeParser(FileItem service) {
    super(Tokenizer.GRAMMAR);
    this.service=service;
    builder=new DocumentBuilder(null);
    tokenizer=new Tokenizer(null);
    if (service != null) {
      builder.cD();
      builder.a(service);
    }
    document=null;
  }

  @Override
  protected int parseXml(i writer, Tokenizer source, int indent, int caret) {
    l parser=new l(source);
    builder.a(parser);
    XmlWriter inner=new XmlWriter(writer, indent, caret);
    builder.build().a(inner);
    // If no text token was written, this is still the starting caret.
    return inner.column;
  }

  @Override
  protected void parseDocument(Tokenizer reader) {
    Log.i("APKTOOL PARSE", "parse xml");
    this.service.clearChildren();
    l parser=new l(reader);
    builder.a(parser);
    this.document=builder.build();
  }

  /**
   * The stop token is consumed as well, and end of input ends the loop even when the stop type
   * never appears.
   */
  protected void skipUntil(Tokenizer parser, int stopType) {
    int type;
    // end of input (-1) also stops the search
    do {
      type=parser.f().a();
    } while (type != stopType && type != -1);
  }

  @Override
  protected void collectTokens(List<r<c_2.a_2>> target, Tokenizer parser) {
    // getDocument returns null until the next parse.
    document=null;
    int last=0;
    while (!finished) {
      ac token=parser.f();
      int type=token.a();
      if (type == -1) break;
      c_2.a_2 kind;
      switch (type) {
      case 1:{
          kind=c_2.a_2.COMMENT;
          break;
        }
      // Falls through, so the type 8 token is tagged DECLARATION, and the tokens skipped up to
      // type 11 get no entries.
      case 8:
        // consume tokens up to type 11, then style like type 3
        skipUntil(parser, 11);
      case 3:{
          kind=c_2.a_2.DECLARATION;
          break;
        }
      case 7:
      case 10:
      case 12:
      case 13:{
          kind=c_2.a_2.PUNCTUATION;
          break;
        }
      case 14:{
          kind=c_2.a_2.OPERATOR;
          break;
        }
      case 15:{
          kind=c_2.a_2.STRING;
          break;
        }
      case 16:{
          // A name right after type 7 or 13 is a TAG, and after anything else an ATTRIBUTE. The
          // first token compares against 0, so it counts as an ATTRIBUTE.
          kind=(last == 7 || last == 13) ? c_2.a_2.TAG : c_2.a_2.ATTRIBUTE;
          break;
        }
      default:{
          kind=c_2.a_2.TEXT;
        }
      }
      // Each entry is keyed by the token's start position.
      target.add(new r<c_2.a_2>(token.f(), kind));
      last=type;
    }
  }

  @Override
  protected void appendNode(org.a.a.a.c_2 node) {
    // Feeds the node into the shared tokenizer and rebuilds the document from it.
    tokenizer.a(node);
    parseDocument(tokenizer);
  }

  @Override
  public boolean isAllowed(int index) {
    if (this.service == null) return false;
    return service.containsLine(index);
  }

  @Override
  public boolean isWhitespacePreserved() {
    return true;
  }

  @Override
  protected boolean hasService() {
    return (this.service != null);
  }

  @Override
  protected org.a.a.a.d.d_2 getDocument() {
    return document;
  }

  /**
   * Returns a new tokenizer each call, set up with the service the same way as the builder.
   */
  @Override
  protected Tokenizer createParser() {
    Tokenizer parser=new Tokenizer(null);
    if (service != null) {
      parser.cD();
      parser.a(service);
    }
    return parser;
  }

}
