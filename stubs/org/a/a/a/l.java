package org.a.a.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for ANTLR 4's CommonTokenStream (the obfuscated org.a.a.a.l): takes every token of a
 * lexer, gives the parser those of the default channel and gives back the source text of a range
 * of tokens, hidden ones (whitespace, comments) included: a(ctx) = getText(RuleContext),
 * a(start, stop) = getText(Token, Token).
 */
public class l implements af {

    private final List<ac> tokens = new ArrayList<>();
    private int p;

    public l(r source) {
        ac t;
        do {
            t = source.f();
            t.index = tokens.size();
            tokens.add(t);
        } while (t.type != ac.EOF);
        p = skipHidden(0);
    }

    private int skipHidden(int i) {
        while (i < tokens.size() - 1 && tokens.get(i).channel != ac.DEFAULT_CHANNEL) {
            i++;
        }
        return i;
    }

    @Override
    public ac lt(int k) {
        int i = p;
        for (int n = 1; n < k && i < tokens.size() - 1; n++) {
            i = skipHidden(i + 1);
        }
        return tokens.get(i);
    }

    @Override
    public void consume() {
        if (p < tokens.size() - 1) {
            p = skipHidden(p + 1);
        }
    }

    public List<ac> getTokens() {
        return tokens;
    }

    public String a(v ctx) {
        return a(ctx.f, ctx.g);
    }

    /** "" when either token is missing or stop comes before start; EOF adds no text. */
    public String a(ac start, ac stop) {
        if (start == null || stop == null || start.index < 0 || stop.index < start.index) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = start.index; i <= stop.index && i < tokens.size(); i++) {
            ac t = tokens.get(i);
            if (t.type != ac.EOF) {
                sb.append(t.text);
            }
        }
        return sb.toString();
    }
}
