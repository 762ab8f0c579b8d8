/*
 * On a syntax error this parser only reports it and goes on, and expect() never consumes the wrong
 * token, unlike ANTLR's default error strategy, which first tries to delete one extraneous token
 * or conjure one missing token.
 */
package com.bralabex.xml;

import java.util.List;

import org.a.a.a.ac;
import org.a.a.a.af;
import org.a.a.a.d.f;
import org.a.a.a.d.i;
import org.a.a.a.u;
import org.a.a.a.v;

import static com.bralabex.xml.Tokenizer.*;

/**
 * Stands in for the generated XML parser (com.bralabex.u, here com.bralabex.xml.DocumentBuilder): a
 * small hand-written recursive-descent parser of the ANTLR grammars-v4 XMLParser rules over the
 * Tokenizer's tokens. build() parses a whole document; syntax errors go to the error listeners
 * and the parse goes on.
 *
 * document : prolog? misc* element misc* ;
 * prolog   : XMLDeclOpen attribute* SPECIAL_CLOSE ;
 * element  : '<' Name attribute* ('>' content '<' '/' Name '>' | '/>') ;
 * content  : (chardata | element | reference | CDATA | PI | COMMENT)* ;
 * attribute: Name '=' STRING ;
 * misc     : COMMENT | PI | SEA_WS | DTD ;
 */
public class DocumentBuilder extends u {

    public DocumentBuilder(af input) {
        super(input);
    }

    public Document build() {
        Document doc = new Document();
        if (la(1) == XMLDeclOpen) {
            doc.add(prolog());
        }
        misc(doc);
        if (la(1) == OPEN) {
            doc.add(element());
        } else {
            expected("'<'");
        }
        misc(doc);
        while (la(1) != ac.EOF) {
            syntaxError(lt(1), "extraneous input '" + lt(1).b() + "' expecting <EOF>");
            take(doc);
        }
        return close(doc);
    }

    private void misc(v ctx) {
        while (la(1) == COMMENT || la(1) == PI || la(1) == SEA_WS || la(1) == DTD) {
            take(ctx);
        }
    }

    private Prolog prolog() {
        Prolog ctx = new Prolog();
        take(ctx);
        while (la(1) == Name) {
            ctx.add(attribute());
        }
        expect(ctx, SPECIAL_CLOSE, "'?>'");
        return close(ctx);
    }

    private Element element() {
        Element ctx = new Element();
        take(ctx);
        ac name = lt(1);
        if (!expect(ctx, Name, "Name")) {
            // nothing that makes a tag: leave it
            return close(ctx);
        }
        while (la(1) == Name) {
            ctx.add(attribute());
        }
        if (la(1) == SLASH_CLOSE) {
            take(ctx);
            return close(ctx);
        }
        if (!expect(ctx, CLOSE, "'>'")) {
            return close(ctx);
        }
        ctx.add(content());
        if (la(1) == OPEN && la(2) == SLASH) {
            take(ctx);
            take(ctx);
            ac end = lt(1);
            // The grammars-v4 element rule accepts any Name in the closing tag; this stub also
            // reports a closing name that differs from the opening one, as in <a></b>.
            if (expect(ctx, Name, "Name") && !end.b().equals(name.b())) {
                syntaxError(end, "closing tag '" + end.b() + "' does not match '" + name.b() + "'");
            }
            expect(ctx, CLOSE, "'>'");
        } else {
            expected("'</" + name.b() + ">'");
        }
        return close(ctx);
    }

    private Content content() {
        Content ctx = new Content();
        while (true) {
            int t = la(1);
            if (t == TEXT || t == SEA_WS) {
                Chardata data = new Chardata();
                take(data);
                ctx.add(close(data));
            } else if (t == EntityRef || t == CharRef) {
                Reference ref = new Reference();
                take(ref);
                ctx.add(close(ref));
            } else if (t == CDATA || t == PI || t == COMMENT) {
                take(ctx);
            } else if (t == OPEN && la(2) != SLASH) {
                ctx.add(element());
            } else {
                return close(ctx);
            }
        }
    }

    private Attribute attribute() {
        Attribute ctx = new Attribute();
        take(ctx);
        if (expect(ctx, EQUALS, "'='")) {
            expect(ctx, STRING, "STRING");
        }
        return close(ctx);
    }

    private boolean expect(v ctx, int type, String what) {
        if (la(1) == type) {
            take(ctx);
            return true;
        }
        expected(what);
        return false;
    }

    private void expected(String what) {
        ac t = lt(1);
        syntaxError(t, (t.a() == ac.EOF ? "missing " + what + " at '<EOF>'" : "mismatched input '" + t.b() + "' expecting " + what));
    }

    public static class Document extends v {
    }

    public static class Prolog extends v {
    }

    public static class Content extends v {
    }

    public static class Chardata extends v {
    }

    public static class Reference extends v {
    }

    public static class Element extends v {

        /** The tag name (0) or the name of the closing tag (1); null when absent. */
        public i getText(int index) {
            return token(Name, index);
        }

        public List<Attribute> getAttributes() {
            return rules(Attribute.class);
        }

        /** Null for an element written self-closing. */
        public Content getContent() {
            return rule(Content.class, 0);
        }

        @Override
        public <T> T a(f<? extends T> visitor) {
            if (visitor instanceof NodeVisitor) {
                return ((NodeVisitor<? extends T>) visitor).writeElement(this);
            }
            return super.a(visitor);
        }
    }

    public static class Attribute extends v {

        public i getName() {
            return token(Name, 0);
        }

        public i getValue() {
            return token(STRING, 0);
        }

        @Override
        public <T> T a(f<? extends T> visitor) {
            if (visitor instanceof NodeVisitor) {
                return ((NodeVisitor<? extends T>) visitor).writeAttribute(this);
            }
            return super.a(visitor);
        }
    }
}
