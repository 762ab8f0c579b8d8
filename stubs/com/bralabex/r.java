package com.bralabex;

import java.util.List;

import org.a.a.a.ac;
import org.a.a.a.d.f;
import org.a.a.a.d.g;
import org.a.a.a.d.i;
import org.a.a.a.v;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.ReferenceType;

import static com.bralabex.q.*;

/**
 * Stands in for the generated smali parser (com.bralabex.r) and its rule contexts (its nested
 * classes, which the visitor com.bralabex.p visits): a small hand-written recursive-descent parser
 * over the tokens of the lexer com.bralabex.q. e() parses a whole file into a gb; syntax errors go
 * to the error listeners (cr() counts them) and the parse goes on at the next line.
 *
 * The contexts that the checks look at, by what they hold:
 * gb file; q .class; gl .super; aj .implements; z .field; fa .method; fh prototype, fn its
 * parameter types; a_2 access flags; ft with fw .registers/.locals; ad method and fj field
 * reference (a = the class; an instruction keeps the class, and its member follows it in the method
 * body); em integral, ae 32-bit and af 64-bit literal; fu register list and fv
 * register range; gg every item of a method body, of which the instructions are (by format of
 * dexlib2): ao 11n, ap 11x, aq 12x, at const-class, av check-cast, aw new-instance, ax const-string
 * (21c, 31c), bo sget/sput (21c) and 31t, bp 31i, const-method-handle and const-method-type, az
 * 21ih, ba 21lh, bb 21s, bn 21t, bd 22b, be instance-of, bg new-array, bf iget/iput (22c), bj 22cs,
 * bi 22s, bh 22t, bk 22x, bl 23x, bq 32x, by invoke (35c), bx filled-new-array, bv invoke-custom,
 * bw 35mi, cc 35ms, bs invoke/range, bu filled-new-array/range, ce 45cc, cd 4rcc, cf 51l; other
 * instructions are Instruction. au, ay, br, ca and cb belong to formats this grammar does not tell
 * apart: no input yields them.
 */
public class r extends org.a.a.a.u {

    public r(org.a.a.a.af input) {
        super(input);
    }

    // ---- file level

    public gb e() {
        gb ctx = new gb();
        while (la(1) != ac.EOF) {
            ac t = lt(1);
            String d = t.a() == DIRECTIVE ? directive(t) : "";
            switch (d) {
                case ".class":
                    ctx.add(classSpec());
                    break;
                case ".super":
                    ctx.add(superSpec());
                    break;
                case ".implements":
                    ctx.add(implementsSpec());
                    break;
                case ".source":
                    Directive source = new Directive();
                    take(source);
                    operand(source, t, STRING, "STRING");
                    ctx.add(endLine(source, t));
                    break;
                case ".field":
                    ctx.add(field());
                    break;
                case ".method":
                    ctx.add(method());
                    break;
                case ".annotation":
                    ctx.add(annotation());
                    break;
                default:
                    syntaxError(t, "mismatched input '" + t.b() + "' expecting a class, field or method directive");
                    skipLine(ctx, t);
            }
        }
        return close(ctx);
    }

    private q classSpec() {
        ac start = lt(1);
        q ctx = new q();
        take(ctx);
        ctx.add(accessList(false));
        operand(ctx, start, CLASS_DESCRIPTOR, "CLASS_DESCRIPTOR");
        return endLine(ctx, start);
    }

    private gl superSpec() {
        ac start = lt(1);
        gl ctx = new gl();
        take(ctx);
        operand(ctx, start, CLASS_DESCRIPTOR, "CLASS_DESCRIPTOR");
        return endLine(ctx, start);
    }

    private aj implementsSpec() {
        ac start = lt(1);
        aj ctx = new aj();
        take(ctx);
        operand(ctx, start, CLASS_DESCRIPTOR, "CLASS_DESCRIPTOR");
        return endLine(ctx, start);
    }

    private z field() {
        ac start = lt(1);
        z ctx = new z();
        take(ctx);
        ctx.add(accessList(true));
        if (memberName(ctx, start) && operand(ctx, start, COLON, "':'") && typeDesc(ctx, start, false)) {
            if (la(1) == EQUAL && sameLine(start)) {
                take(ctx);
                encodedValue(ctx, start);
            }
        }
        endLine(ctx, start);
        // as in smali, the annotations that follow belong to the field, and .end field may be left out
        while (isDirective(".annotation")) {
            ctx.add(annotation());
        }
        if (isDirective(".end field")) {
            take(ctx);
        }
        return close(ctx);
    }

    private fa method() {
        ac start = lt(1);
        fa ctx = new fa();
        take(ctx);
        ctx.add(accessList(true));
        if (memberName(ctx, start)) {
            methodPrototype(ctx, start);
        }
        endLine(ctx, start);
        while (true) {
            ac t = lt(1);
            if (t.a() == ac.EOF) {
                expected("'.end method'");
                break;
            }
            if (t.a() == DIRECTIVE) {
                String d = directive(t);
                if (d.equals(".end method")) {
                    take(ctx);
                    break;
                }
                if (d.equals(".method") || d.equals(".field") || d.equals(".class")) {
                    expected("'.end method'");
                    break;
                }
            }
            ctx.add(statement());
            if (member != null) {
                ctx.add(member);
                member = null;
            }
        }
        return close(ctx);
    }

    // access flags up to the member name: a flag word followed by '(' or ':' is the name
    private a_2 accessList(boolean beforeName) {
        a_2 ctx = new a_2();
        ac start = lt(1);
        while (la(1) == ACCESS_SPEC && sameLine(start)
                && !(beforeName && (la(2) == LPAREN || la(2) == COLON || !sameLine(lt(2), lt(1))))) {
            take(ctx);
        }
        return close(ctx);
    }

    private boolean memberName(v parent, ac start) {
        int t = la(1);
        if (sameLine(start) && (t == WORD || t == REGISTER || t == ACCESS_SPEC || t == INSTRUCTION || t == BOOL
                || t == NULL || t == INT || t == FLOAT || t == DOUBLE)) {
            MemberName ctx = new MemberName();
            take(ctx);
            parent.add(close(ctx));
            return true;
        }
        expected("a member name");
        return false;
    }

    private boolean methodPrototype(v parent, ac start) {
        fh ctx = new fh();
        if (!operand(ctx, start, LPAREN, "'('")) {
            parent.add(close(ctx));
            return false;
        }
        if (isType(la(1))) {
            fn params = new fn();
            while (isType(la(1)) && sameLine(start)) {
                TypeDesc type = new TypeDesc();
                take(type);
                params.add(close(type));
            }
            ctx.add(close(params));
        }
        boolean ok = operand(ctx, start, RPAREN, "')'") && typeDesc(ctx, start, true);
        parent.add(close(ctx));
        return ok;
    }

    private boolean typeDesc(v parent, ac start, boolean orVoid) {
        int t = la(1);
        if (sameLine(start) && (t == CLASS_DESCRIPTOR || t == ARRAY_DESCRIPTOR || t == PRIMITIVE_TYPE || (orVoid && t == VOID_TYPE)
                || (t == WORD && lt(1).b().length() == 1 && "ZBSCIJFD".indexOf(lt(1).b().charAt(0)) >= 0))) {
            TypeDesc ctx = new TypeDesc();
            take(ctx);
            parent.add(close(ctx));
            return true;
        }
        expected("a type");
        return false;
    }

    // ---- method body

    private gg statement() {
        ac t = lt(1);
        if (t.a() == LABEL) {
            Label ctx = new Label();
            take(ctx);
            return close(ctx);
        }
        if (t.a() == INSTRUCTION) {
            return instruction();
        }
        if (t.a() == DIRECTIVE) {
            String d = directive(t);
            Directive ctx = new Directive();
            switch (d) {
                case ".registers":
                case ".locals":
                    ft regsItem = new ft();
                    fw regs = new fw();
                    regs.a = d.equals(".locals");
                    take(regs);
                    if (sameLine(t) && isIntegral(la(1))) {
                        regs.b = new em();
                        take(regs.b);
                        regs.add(close(regs.b));
                    } else {
                        expected("an integer");
                    }
                    regsItem.add(close(regs));
                    return endLine(regsItem, t);
                case ".line":
                    take(ctx);
                    literalOperand(ctx, t);
                    return endLine(ctx, t);
                case ".prologue":
                case ".epilogue":
                    take(ctx);
                    return endLine(ctx, t);
                case ".source":
                    take(ctx);
                    if (la(1) == STRING && sameLine(t)) {
                        take(ctx);
                    }
                    return endLine(ctx, t);
                case ".local":
                    take(ctx);
                    if (operand(ctx, t, REGISTER, "REGISTER") && la(1) == COMMA && sameLine(t)) {
                        take(ctx);
                        if ((la(1) == STRING || la(1) == NULL) && sameLine(t)) {
                            take(ctx);
                        } else {
                            expected("STRING");
                        }
                        if (operand(ctx, t, COLON, "':'") && typeDesc(ctx, t, false) && la(1) == COMMA && sameLine(t)) {
                            take(ctx);
                            operand(ctx, t, STRING, "STRING");
                        }
                    }
                    return endLine(ctx, t);
                case ".end local":
                case ".restart local":
                    take(ctx);
                    operand(ctx, t, REGISTER, "REGISTER");
                    return endLine(ctx, t);
                case ".param":
                    take(ctx);
                    if (operand(ctx, t, REGISTER, "REGISTER") && la(1) == COMMA && sameLine(t)) {
                        take(ctx);
                        operand(ctx, t, STRING, "STRING");
                    }
                    endLine(ctx, t);
                    while (isDirective(".annotation")) {
                        ctx.add(annotation());
                    }
                    if (isDirective(".end param")) {
                        take(ctx);
                    }
                    return close(ctx);
                case ".catch":
                case ".catchall":
                    take(ctx);
                    if ((d.equals(".catchall") || typeDesc(ctx, t, false)) && operand(ctx, t, LBRACE, "'{'")
                            && operand(ctx, t, LABEL, "LABEL") && operand(ctx, t, DOTDOT, "'..'")
                            && operand(ctx, t, LABEL, "LABEL") && operand(ctx, t, RBRACE, "'}'")) {
                        operand(ctx, t, LABEL, "LABEL");
                    }
                    return endLine(ctx, t);
                case ".annotation":
                    return annotation();
                case ".array-data":
                    take(ctx);
                    literalOperand(ctx, t);
                    endLine(ctx, t);
                    while (la(1) != ac.EOF && la(1) != DIRECTIVE) {
                        ac item = lt(1);
                        literalOperand(ctx, item);
                        endLine(ctx, item);
                    }
                    endDirective(ctx, ".end array-data");
                    return close(ctx);
                case ".packed-switch":
                    take(ctx);
                    literalOperand(ctx, t);
                    endLine(ctx, t);
                    while (la(1) != ac.EOF && la(1) != DIRECTIVE) {
                        ac item = lt(1);
                        operand(ctx, item, LABEL, "LABEL");
                        endLine(ctx, item);
                    }
                    endDirective(ctx, ".end packed-switch");
                    return close(ctx);
                case ".sparse-switch":
                    take(ctx);
                    endLine(ctx, t);
                    while (la(1) != ac.EOF && la(1) != DIRECTIVE) {
                        ac item = lt(1);
                        if (literalOperand(ctx, item) && operand(ctx, item, ARROW, "'->'")) {
                            operand(ctx, item, LABEL, "LABEL");
                        }
                        endLine(ctx, item);
                    }
                    endDirective(ctx, ".end sparse-switch");
                    return close(ctx);
            }
            syntaxError(t, "mismatched input '" + t.b() + "' expecting an instruction or directive");
            skipLine(ctx, t);
            return close(ctx);
        }
        Instruction ctx = new Instruction();
        syntaxError(t, "mismatched input '" + t.b() + "' expecting an instruction or directive");
        skipLine(ctx, t);
        return close(ctx);
    }

    private gg instruction() {
        ac t = lt(1);
        Opcode op = opcode(t.b());
        int ref = op.referenceType;
        String name = op.name;
        gg ctx;
        switch (op.format) {
            case Format11n: ctx = new ao(); break;
            case Format11x: ctx = new ap(); break;
            case Format12x: ctx = new aq(); break;
            case Format21c:
            case Format31c:
                if (ref == ReferenceType.TYPE) {
                    ctx = name.startsWith("const-class") ? new at() : name.startsWith("check-cast") ? new av() : new aw();
                } else if (ref == ReferenceType.FIELD) {
                    ctx = new bo();
                } else if (ref == ReferenceType.STRING) {
                    ctx = new ax();
                } else {
                    ctx = new bp();
                }
                break;
            case Format21ih: ctx = new az(); break;
            case Format21lh: ctx = new ba(); break;
            case Format21s: ctx = new bb(); break;
            case Format21t: ctx = new bn(); break;
            case Format22b: ctx = new bd(); break;
            case Format22c: ctx = ref == ReferenceType.FIELD ? new bf() : name.startsWith("instance-of") ? new be() : new bg(); break;
            case Format22cs: ctx = new bj(); break;
            case Format22s: ctx = new bi(); break;
            case Format22t: ctx = new bh(); break;
            case Format22x: ctx = new bk(); break;
            case Format23x: ctx = new bl(); break;
            case Format31i: ctx = new bp(); break;
            case Format31t: ctx = new bo(); break;
            case Format32x: ctx = new bq(); break;
            case Format35c: ctx = ref == ReferenceType.METHOD ? new by() : ref == ReferenceType.TYPE ? new bx() : new bv(); break;
            case Format35mi: ctx = new bw(); break;
            case Format35ms: ctx = new cc(); break;
            case Format3rc: ctx = ref == ReferenceType.METHOD ? new bs() : ref == ReferenceType.TYPE ? new bu() : new Instruction(); break;
            case Format45cc: ctx = new ce(); break;
            case Format4rcc: ctx = new cd(); break;
            case Format51l: ctx = new cf(); break;
            default: ctx = new Instruction();
        }
        take(ctx);
        boolean ok;
        switch (op.format) {
            case Format11n:
            case Format21s:
                ok = reg(ctx, t) && comma(ctx, t) && integral(ctx, t);
                break;
            case Format11x:
                ok = reg(ctx, t);
                break;
            case Format12x:
            case Format22x:
            case Format32x:
                ok = reg(ctx, t) && comma(ctx, t) && reg(ctx, t);
                break;
            case Format21c:
            case Format31c:
                ok = reg(ctx, t) && comma(ctx, t) && reference(ctx, t, ref);
                break;
            case Format21ih:
            case Format31i:
                ok = reg(ctx, t) && comma(ctx, t) && literal(ctx, t, new ae(), false);
                break;
            case Format21lh:
            case Format51l:
                ok = reg(ctx, t) && comma(ctx, t) && literal(ctx, t, new af(), true);
                break;
            case Format21t:
            case Format31t:
                ok = reg(ctx, t) && comma(ctx, t) && operand(ctx, t, LABEL, "LABEL");
                break;
            case Format22b:
            case Format22s:
                ok = reg(ctx, t) && comma(ctx, t) && reg(ctx, t) && comma(ctx, t) && integral(ctx, t);
                break;
            case Format22c:
                ok = reg(ctx, t) && comma(ctx, t) && reg(ctx, t) && comma(ctx, t) && reference(ctx, t, ref);
                break;
            case Format22cs:
                ok = reg(ctx, t) && comma(ctx, t) && reg(ctx, t) && comma(ctx, t) && operand(ctx, t, WORD, "an offset");
                break;
            case Format22t:
                ok = reg(ctx, t) && comma(ctx, t) && reg(ctx, t) && comma(ctx, t) && operand(ctx, t, LABEL, "LABEL");
                break;
            case Format23x:
                ok = reg(ctx, t) && comma(ctx, t) && reg(ctx, t) && comma(ctx, t) && reg(ctx, t);
                break;
            case Format35c:
                ok = registerList(ctx, t) && comma(ctx, t) && reference(ctx, t, ref);
                break;
            case Format35mi:
            case Format35ms:
                ok = registerList(ctx, t) && comma(ctx, t) && operand(ctx, t, WORD, "an index");
                break;
            case Format3rc:
                ok = registerRange(ctx, t) && comma(ctx, t) && reference(ctx, t, ref);
                break;
            case Format3rmi:
            case Format3rms:
                ok = registerRange(ctx, t) && comma(ctx, t) && operand(ctx, t, WORD, "an index");
                break;
            case Format45cc:
                ok = registerList(ctx, t) && comma(ctx, t) && reference(ctx, t, ReferenceType.METHOD) && comma(ctx, t) && methodPrototype(ctx, t);
                break;
            case Format4rcc:
                ok = registerRange(ctx, t) && comma(ctx, t) && reference(ctx, t, ReferenceType.METHOD) && comma(ctx, t) && methodPrototype(ctx, t);
                break;
            case Format10t:
            case Format20t:
            case Format30t:
                ok = operand(ctx, t, LABEL, "LABEL");
                break;
            case Format20bc:
                ok = operand(ctx, t, WORD, "an error kind") && comma(ctx, t) && reference(ctx, t, ref);
                break;
            default:
                ok = true;
        }
        return ok ? endLine(ctx, t) : skipLine(ctx, t);
    }

    private boolean reg(v ctx, ac start) {
        return operand(ctx, start, REGISTER, "REGISTER");
    }

    private boolean comma(v ctx, ac start) {
        return operand(ctx, start, COMMA, "','");
    }

    private boolean integral(v ctx, ac start) {
        if (sameLine(start) && isIntegral(la(1))) {
            em lit = new em();
            take(lit);
            ctx.add(close(lit));
            return true;
        }
        expected("an integer");
        return false;
    }

    private boolean literal(v ctx, ac start, v lit, boolean wide) {
        int t = la(1);
        if (sameLine(start) && (isIntegral(t) || t == FLOAT || t == BOOL || (wide && t == DOUBLE))) {
            take(lit);
            ctx.add(close(lit));
            return true;
        }
        expected("a number");
        return false;
    }

    private boolean registerList(v ctx, ac start) {
        if (!operand(ctx, start, LBRACE, "'{'")) {
            return false;
        }
        fu list = new fu();
        if (la(1) == REGISTER && sameLine(start)) {
            take(list);
            while (la(1) == COMMA && sameLine(start)) {
                take(list);
                if (!reg(list, start)) {
                    ctx.add(close(list));
                    return false;
                }
            }
        }
        ctx.add(close(list));
        return operand(ctx, start, RBRACE, "'}'");
    }

    private boolean registerRange(v ctx, ac start) {
        if (!operand(ctx, start, LBRACE, "'{'")) {
            return false;
        }
        if (la(1) == REGISTER && sameLine(start)) {
            fv range = new fv();
            range.a = range.b = take(range);
            if (la(1) == DOTDOT && sameLine(start)) {
                take(range);
                range.b = lt(1);
                if (!reg(range, start)) {
                    ctx.add(close(range));
                    return false;
                }
            }
            ctx.add(close(range));
        }
        return operand(ctx, start, RBRACE, "'}'");
    }

    // the operand of an instruction that refers to a type, field, method, prototype or handle
    private boolean reference(v ctx, ac start, int ref) {
        switch (ref) {
            case ReferenceType.STRING:
                return operand(ctx, start, STRING, "STRING");
            case ReferenceType.TYPE:
                if (ctx instanceof aw) {
                    return la(1) == ARRAY_DESCRIPTOR ? operand(ctx, start, ARRAY_DESCRIPTOR, "a type")
                            : operand(ctx, start, CLASS_DESCRIPTOR, "CLASS_DESCRIPTOR");
                }
                return typeDesc(ctx, start, false);
            case ReferenceType.FIELD:
            case ReferenceType.METHOD:
                return memberReference(ctx, start, ref == ReferenceType.METHOD, true);
            case ReferenceType.METHOD_PROTO:
                return methodPrototype(ctx, start);
            case ReferenceType.METHOD_HANDLE:
                Literal handle = new Literal();
                boolean ok = handleKind(handle, start) && operand(handle, start, WORD, "'@'")
                        && memberReference(handle, start, la(4) == LPAREN, false);
                ctx.add(close(handle));
                return ok;
            default:
                // call sites and the like: the rest of the line
                Literal rest = new Literal();
                while (la(1) != ac.EOF && sameLine(start)) {
                    take(rest);
                }
                ctx.add(close(rest));
                return true;
        }
    }

    // invoke-static, static-get ... of a method handle
    private boolean handleKind(v ctx, ac start) {
        if ((la(1) == WORD || la(1) == INSTRUCTION) && sameLine(start)) {
            take(ctx);
            return true;
        }
        expected("a method handle kind");
        return false;
    }

    // the member reference of the instruction being parsed, which method() adds after the instruction
    private gg member;

    // Lp/A;->name(...)R or Lp/A;->name:T. The class and '->' go to the parent. The member (ad or fj, a = the class)
    // goes there too, but an instruction's member is the next item of the method body: the checks visit a method's
    // items, and of an instruction only its registers, literals and class.
    private boolean memberReference(v parent, ac start, boolean method, boolean afterInstruction) {
        gg ctx = method ? new ad() : new fj();
        ac owner = lt(1);
        boolean ok = typeDesc(parent, start, false);
        String type = ok ? owner.b() : "";
        if (method) {
            ((ad) ctx).a = type;
        } else {
            ((fj) ctx).a = type;
        }
        ok = ok && operand(parent, start, ARROW, "'->'") && memberName(ctx, start)
                && (method ? methodPrototype(ctx, start) : operand(ctx, start, COLON, "':'") && typeDesc(ctx, start, false));
        if (afterInstruction) {
            member = close(ctx);
        } else {
            parent.add(close(ctx));
        }
        return ok;
    }

    // ---- annotations and values

    private Annotation annotation() {
        ac start = lt(1);
        Annotation ctx = new Annotation();
        take(ctx);
        if (operand(ctx, start, WORD, "a visibility")) {
            operand(ctx, start, CLASS_DESCRIPTOR, "CLASS_DESCRIPTOR");
        }
        endLine(ctx, start);
        elements(ctx, ".end annotation");
        return close(ctx);
    }

    // name = value lines up to the end directive
    private void elements(v ctx, String end) {
        while (la(1) != ac.EOF && !isDirective(end)) {
            ac item = lt(1);
            if (item.a() == DIRECTIVE) {
                break;
            }
            if (memberName(ctx, item) && operand(ctx, item, EQUAL, "'='")) {
                encodedValue(ctx, item);
            }
            endLine(ctx, item);
        }
        endDirective(ctx, end);
    }

    private void encodedValue(v parent, ac start) {
        Literal ctx = new Literal();
        int t = la(1);
        if ((t == CLASS_DESCRIPTOR || t == ARRAY_DESCRIPTOR) && la(2) == ARROW) {
            memberReference(ctx, start, la(4) == LPAREN, false);
        } else if (t == CLASS_DESCRIPTOR || t == ARRAY_DESCRIPTOR || t == PRIMITIVE_TYPE || t == VOID_TYPE) {
            take(ctx);
        } else if (t == LBRACE) {
            take(ctx);
            while (la(1) != RBRACE && la(1) != ac.EOF && la(1) != DIRECTIVE || isDirective(".subannotation") || isDirective(".enum")) {
                ac item = lt(1);
                encodedValue(ctx, item);
                if (la(1) == COMMA) {
                    take(ctx);
                } else if (la(1) != RBRACE) {
                    break;
                }
            }
            operand(ctx, lt(1), RBRACE, "'}'");
        } else if (isDirective(".subannotation")) {
            take(ctx);
            operand(ctx, start, CLASS_DESCRIPTOR, "CLASS_DESCRIPTOR");
            endLine(ctx, start);
            elements(ctx, ".end subannotation");
        } else if (isDirective(".enum")) {
            take(ctx);
            memberReference(ctx, start, false, false);
        } else if (t == LPAREN) {
            methodPrototype(ctx, start);
        } else if ((t == WORD || t == INSTRUCTION) && la(2) == WORD && "@".equals(lt(2).b())) {
            take(ctx);
            take(ctx);
            memberReference(ctx, start, la(4) == LPAREN, false);
        } else if (isIntegral(t) || t == FLOAT || t == DOUBLE || t == STRING || t == BOOL || t == NULL) {
            take(ctx);
        } else {
            expected("a value");
        }
        parent.add(close(ctx));
    }

    private boolean literalOperand(v ctx, ac start) {
        int t = la(1);
        if (sameLine(start) && (isIntegral(t) || t == FLOAT || t == DOUBLE || t == BOOL)) {
            take(ctx);
            return true;
        }
        expected("a number");
        return false;
    }

    // ---- helpers

    private static String directive(ac t) {
        return t.b().replaceAll("\\s+", " ");
    }

    private boolean isDirective(String name) {
        return la(1) == DIRECTIVE && directive(lt(1)).equals(name);
    }

    private void endDirective(v ctx, String name) {
        if (isDirective(name)) {
            take(ctx);
        } else {
            expected("'" + name + "'");
        }
    }

    private static boolean isIntegral(int t) {
        return t == INT || t == LONG || t == SHORT || t == BYTE || t == CHAR;
    }

    private static boolean isType(int t) {
        return t == CLASS_DESCRIPTOR || t == ARRAY_DESCRIPTOR || t == PRIMITIVE_TYPE;
    }

    private boolean sameLine(ac start) {
        return sameLine(lt(1), start);
    }

    private static boolean sameLine(ac t, ac start) {
        return t.a() != ac.EOF && t.getLine() == start.getLine();
    }

    /** Takes the next token if it has the type and is on the line of start, else reports it. */
    private boolean operand(v ctx, ac start, int type, String what) {
        if (la(1) == type && sameLine(start)) {
            take(ctx);
            return true;
        }
        expected(what);
        return false;
    }

    private void expected(String what) {
        ac t = lt(1);
        syntaxError(t, t.a() == ac.EOF ? "missing " + what + " at '<EOF>'" : "mismatched input '" + t.b() + "' expecting " + what);
    }

    /** Reports what is left on the line of start as extraneous and skips it. */
    private <C extends v> C endLine(C ctx, ac start) {
        if (sameLine(start)) {
            syntaxError(lt(1), "extraneous input '" + lt(1).b() + "'");
            return skipLine(ctx, start);
        }
        return close(ctx);
    }

    /** Skips the rest of the line of start (at least one token). */
    private <C extends v> C skipLine(C ctx, ac start) {
        if (lt(1) == start) {
            take(ctx);
        }
        while (sameLine(start)) {
            take(ctx);
        }
        return close(ctx);
    }

    // ---- contexts

    /** The base of the contexts: a visitor p gets the method for the context's own class. */
    public static class Ctx extends v {

        @SuppressWarnings("unchecked")
        @Override
        public <T> T a(f<? extends T> visitor) {
            if (visitor instanceof p) {
                return accept((p<? extends T>) visitor);
            }
            return visitor.a((g) this);
        }

        <T> T accept(p<T> visitor) {
            return visitor.a((g) this);
        }
    }

    /** An item of a method body. */
    public static class gg extends Ctx {
    }

    public static class gb extends Ctx {
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class q extends Ctx {
        public a_2 b() { return rule(a_2.class, 0); }
        public i c() { return token(CLASS_DESCRIPTOR, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class gl extends Ctx {
        public i b() { return token(CLASS_DESCRIPTOR, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class aj extends Ctx {
        public i b() { return token(CLASS_DESCRIPTOR, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class z extends Ctx {
        public a_2 b() { return rule(a_2.class, 0); }
        public MemberName c() { return rule(MemberName.class, 0); }
        public TypeDesc d() { return rule(TypeDesc.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class fa extends Ctx {
        public a_2 b() { return rule(a_2.class, 0); }
        public MemberName c() { return rule(MemberName.class, 0); }
        public fh d() { return rule(fh.class, 0); }
        public List<gg> e() { return rules(gg.class); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class fh extends Ctx {
        /** The parameter types, null for "()". */
        public fn b() { return rule(fn.class, 0); }
        public TypeDesc c() { return rule(TypeDesc.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class fn extends Ctx {
    }

    public static class a_2 extends Ctx {
        public List<i> b() { return tokens(ACCESS_SPEC); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class TypeDesc extends Ctx {
    }

    public static class MemberName extends Ctx {
    }

    public static class Label extends gg {
    }

    public static class Directive extends gg {
    }

    public static class Instruction extends gg {
    }

    public static class Annotation extends gg {
    }

    public static class Literal extends Ctx {
    }

    public static class ft extends gg {
        public fw b() { return rule(fw.class, 0); }
    }

    /** .registers (a false) or .locals (a true) with its count b. */
    public static class fw extends Ctx {
        public boolean a;
        public em b;
    }

    public static class ad extends gg {
        /** The class of the method. */
        public String a;
        public MemberName b() { return rule(MemberName.class, 0); }
        public fh c() { return rule(fh.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class fj extends gg {
        /** The class of the field. */
        public String a;
        public MemberName b() { return rule(MemberName.class, 0); }
        public TypeDesc c() { return rule(TypeDesc.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class em extends Ctx {
        public i b() { return token(LONG, 0); }
        public i c() { return token(INT, 0); }
        public i d() { return token(SHORT, 0); }
        public i e() { return token(CHAR, 0); }
        public i f() { return token(BYTE, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class ae extends Ctx {
        public i b() { return token(LONG, 0); }
        public i c() { return token(INT, 0); }
        public i d() { return token(SHORT, 0); }
        public i e() { return token(BYTE, 0); }
        public i f() { return token(FLOAT, 0); }
        public i g() { return token(CHAR, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class af extends Ctx {
        public i b() { return token(INT, 0); }
        public i c() { return token(LONG, 0); }
        public i d() { return token(SHORT, 0); }
        public i e() { return token(BYTE, 0); }
        public i f() { return token(FLOAT, 0); }
        public i g() { return token(DOUBLE, 0); }
        public i h() { return token(CHAR, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class fu extends Ctx {
        public List<i> b() { return tokens(REGISTER); }
    }

    /** {a .. b}; a single register is both a and b. */
    public static class fv extends Ctx {
        public ac a, b;
    }

    // instructions whose first operand is one register
    public static class OneReg extends gg {
        public i c() { return token(REGISTER, 0); }
    }

    public static class ao extends OneReg {
        public em d() { return rule(em.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class ap extends OneReg {
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class aq extends gg {
        public List<i> c() { return tokens(REGISTER); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class at extends OneReg {
        public TypeDesc d() { return rule(TypeDesc.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class au extends gg {
        public i b() { return token(REGISTER, 0); }
        public TypeDesc c() { return rule(TypeDesc.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class av extends OneReg {
        public TypeDesc d() { return rule(TypeDesc.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class aw extends OneReg {
        public i d() {
            i type = token(CLASS_DESCRIPTOR, 0);
            return type != null ? type : token(ARRAY_DESCRIPTOR, 0);
        }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class ax extends OneReg {
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class ay extends OneReg {
        public TypeDesc d() { return rule(TypeDesc.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class az extends OneReg {
        public ae d() { return rule(ae.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class ba extends OneReg {
        public af d() { return rule(af.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class bb extends OneReg {
        public em d() { return rule(em.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class bd extends gg {
        public em c() { return rule(em.class, 0); }
        public List<i> d() { return tokens(REGISTER); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class be extends gg {
        public TypeDesc c() { return rule(TypeDesc.class, 0); }
        public List<i> d() { return tokens(REGISTER); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class bf extends gg {
        /** The class of the field. */
        public TypeDesc b() { return rule(TypeDesc.class, 0); }
        public List<i> c() { return tokens(REGISTER); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class bg extends gg {
        public TypeDesc c() { return rule(TypeDesc.class, 0); }
        public List<i> d() { return tokens(REGISTER); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class bh extends gg {
        public List<i> b() { return tokens(REGISTER); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class bi extends gg {
        public em c() { return rule(em.class, 0); }
        public List<i> d() { return tokens(REGISTER); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class bj extends gg {
        public List<i> d() { return tokens(REGISTER); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class bk extends gg {
        public i a(int index) { return token(REGISTER, index); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class bl extends gg {
        public List<i> c() { return tokens(REGISTER); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class bn extends OneReg {
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class bo extends OneReg {
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class bp extends OneReg {
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class bq extends gg {
        public List<i> c() { return tokens(REGISTER); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    // invoke-like instructions: the class of the method they call
    public static class Invoke extends gg {
        TypeDesc target() { return rule(TypeDesc.class, 0); }
    }

    public static class br extends Invoke {
        public TypeDesc c() { return target(); }
        public fv d() { return rule(fv.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class bs extends Invoke {
        public TypeDesc c() { return target(); }
        public fv d() { return rule(fv.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class bu extends Invoke {
        public TypeDesc c() { return target(); }
        public fv d() { return rule(fv.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class bv extends gg {
        public fu b() { return rule(fu.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class bw extends gg {
        public fu b() { return rule(fu.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class cb extends gg {
        public fu b() { return rule(fu.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class cc extends gg {
        public fu b() { return rule(fu.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class by extends Invoke {
        public fu c() { return rule(fu.class, 0); }
        public TypeDesc d() { return target(); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class bx extends Invoke {
        public fu c() { return rule(fu.class, 0); }
        public TypeDesc d() { return target(); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class ca extends Invoke {
        public fu c() { return rule(fu.class, 0); }
        public TypeDesc d() { return target(); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class cd extends Invoke {
        public TypeDesc c() { return target(); }
        /** The prototype after the method reference. */
        public fh d() { return rule(fh.class, 0); }
        public fv e() { return rule(fv.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class ce extends Invoke {
        public fu c() { return rule(fu.class, 0); }
        public TypeDesc d() { return target(); }
        /** The prototype after the method reference. */
        public fh e() { return rule(fh.class, 0); }
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }

    public static class cf extends OneReg {
        @Override <T> T accept(p<T> visitor) { return visitor.a(this); }
    }
}
