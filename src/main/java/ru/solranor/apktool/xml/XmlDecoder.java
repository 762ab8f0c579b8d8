/*
 * Builds a tree by feeding tokens from a t instance into one shared u document, then either keeps
 * its root (parse) or walks it with the inner printer to write markup and report a column
 * (readTree). collectEvents reads tokens one at a time instead and pairs each token's g() value
 * with a c_2.a_2 kind chosen from its type. addChunk pushes input into the single buffer and
 * reparses it, so each call replaces root. When a FileItem is given, the document and every t from
 * createParser get cD() and then a(service), and line queries go to it.
 */
package ru.solranor.apktool.xml;

import android.util.Log;

import com.bralabex.t;
import com.bralabex.u;
import com.bralabex.v;

import java.util.List;

import org.a.a.a.ac;
import org.a.a.a.af;
import org.a.a.a.r;

import ru.solranor.apktool.service.FileItem;

public class XmlDecoder extends XmlParserBase {
    /**
     * May be null; hasFlag, hasService, createParser and the constructor check for that.
     */
    private FileItem service;
    /**
     * One instance reused across addChunk calls, each call adding input to it before a full
     * reparse.
     */
    private final t buffer;
    /**
     * Null until parse runs; collectEvents resets it to null.
     */
    protected u.d_2 root;
    protected final u document;

    public XmlDecoder(FileItem listener) {
        super(t.f);
        service = listener;
        document = new u((af) null);
        buffer = new t((org.a.a.a.f) null);
        if (listener != null) {
            document.cD();
            document.a(listener);
        }
        root = null;
    }

    @Override
    protected int readTree(com.g.a.b.i writer, t lexer, int depth, int indent) {
        org.a.a.a.l tokens = new org.a.a.a.l(lexer);
        document.a(tokens);
        XmlPrinter printer = new XmlPrinter(writer, depth, indent);
        document.e().a(printer);
        return printer.column;
    }

    @Override
    protected int readTree(com.g.a.b.i writer, r lexer, int depth, int indent) {
        return readTree(writer, (t) lexer, depth, indent);
    }

    @Override
    protected void parse(t lexer) {
        Log.i("APKTOOL PARSE", "parse xml");
        service.clearChildren();
        org.a.a.a.l tokens = new org.a.a.a.l(lexer);
        document.a(tokens);
        root = document.e();
    }

    // Skips tokens until one of the given type (or the end of input) has been read.
    protected void nop(t lexer, int type) {
        ac token;
        do {
            token = lexer.f();
        } while (token.a() != type && token.a() != -1);
    }

    @Override
    protected void collectEvents(List<com.g.a.b.r<com.g.a.b.c_2.a_2>> events, t lexer) {
        root = null;
        int previousType = 0;
        while (!cancelled) {
            ac token = lexer.f();
            int type = token.a();
            if (type == -1) {
                break;
            }
            com.g.a.b.c_2.a_2 kind;
            switch (type) {
                case 1:
                    kind = com.g.a.b.c_2.a_2.i;
                    break;
                case 3:
                    kind = com.g.a.b.c_2.a_2.o;
                    break;
                case 7:
                case 10:
                case 12:
                case 13:
                    kind = com.g.a.b.c_2.a_2.n;
                    break;
                // Tokens up to and including the next type-11 token are consumed without events,
                // and the event still uses this type-8 token's g() value; previousType then
                // becomes 8.
                case 8:
                    nop(lexer, 11);
                    kind = com.g.a.b.c_2.a_2.o;
                    break;
                case 14:
                    kind = com.g.a.b.c_2.a_2.m;
                    break;
                case 15:
                    kind = com.g.a.b.c_2.a_2.l;
                    break;
                // Example: types 7 then 16 give n then j, while 3 then 16 give o then p.
                case 16:
                    if (previousType != 7 && previousType != 13) {
                        kind = com.g.a.b.c_2.a_2.p;
                    } else {
                        kind = com.g.a.b.c_2.a_2.j;
                    }
                    break;
                default:
                    kind = com.g.a.b.c_2.a_2.k_2;
            }
            events.add(new com.g.a.b.r(token.g(), kind));
            previousType = type;
        }
    }

    @Override
    protected void collectEvents(List events, r lexer) {
        collectEvents(events, (t) lexer);
    }

    @Override
    protected void addChunk(org.a.a.a.c_2 input) {
        buffer.a(input);
        parse(buffer);
    }

    @Override
    protected void parse(r lexer) {
        parse((t) lexer);
    }

    @Override
    public boolean hasFlag(int line) {
        // Without a service no line is flagged.
        return service == null ? false : service.containsLine(line);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    protected boolean hasService() {
        return service != null;
    }

    @Override
    protected r getReader() {
        return createParser();
    }

    @Override
    protected org.a.a.a.d.d_2 getRoot() {
        return root;
    }

    @Override
    protected t createParser() {
        t lexer = new t((org.a.a.a.f) null);
        if (service != null) {
            lexer.cD();
            lexer.a(service);
        }
        return lexer;
    }

    /**
     * Visitor whose a(...) overloads forward to the matching b(...), so each node is written as it
     * is visited.
     */
    private class XmlPrinter extends v {
        /**
         * Starts at indent and is recomputed by every leaf through updateColumn.
         */
        int column;
        
        /**
         * Set per element from its attribute count, just before that element's attributes are
         * written.
         */
        private boolean multiline = false;

        private com.g.a.b.i writer;
        private int depth;
        private int indent;

        public XmlPrinter(com.g.a.b.i writer, int depth, int indent) {
            super();
            this.writer = writer;
            this.depth = depth;
            this.indent = indent;
            column = indent;
        }

        @Override
        public Object a(u.a_2 attribute) {
            return b(attribute);
        }

        @Override
        public Object a(u.e_2 element) {
            return b(element);
        }

        @Override
        public Object a(org.a.a.a.d.i node) {
            return b(node);
        }

        @Override
        public Void b(u.a_2 attribute) {
            // Example: with attributes x and y each is preceded by a newline; a lone attribute
            // gets a space.
            writer.b(multiline ? '\n' : ' ');
            attribute.b().a(this);
            writer.b('=');
            attribute.c().a(this);
            return null;
        }

        @Override
        public Void b(u.e_2 element) {
            // Child 0 supplies the opening name and child 1 the closing one; a null b() means no
            // content, giving a self-closed tag.
            writer.b('<');
            writer.a(depth);
            element.a(0).a(this);
            List<u.a_2> attributes = element.c();
            multiline = attributes.size() > 1;
            for (u.a_2 attribute : attributes) {
                attribute.a(this);
            }
            u.c_2 content = element.b();
            if (content == null) {
                writer.a((CharSequence) "/>");
                writer.b(depth);
            } else {
                writer.b('>');
                content.a(this);
                writer.b(depth);
                writer.a((CharSequence) "</");
                b(element.a(1));
                writer.b('>');
            }
            return null;
        }

        @Override
        public Void b(org.a.a.a.d.i node) {
            // A null node writes nothing and leaves column unchanged.
            if (node == null) {
                return null;
            }
            ac token = node.a();
            String text = token.b();
            // Type 6 text goes through XmlEscaper, type 11 gets a leading space and then raw text,
            // and other types are written raw.
            switch (token.a()) {
                case 6:
                    XmlEscaper.appendEscaped(writer, text);
                    break;
                case 11:
                    writer.b(' ');
                    // fallthrough
                default:
                    writer.a((CharSequence) text);
            }
            int start = token.f();
            int stop = token.g();
            // Uses the writer's length after this token plus the token's f() and g() values to
            // move column on.
            column = XmlParserBase.updateColumn(writer.length(), start, stop, indent, column);
            return null;
        }

    }
}
