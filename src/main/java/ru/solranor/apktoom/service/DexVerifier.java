/*
 * Checks a parsed smali tree for register numbers and literals that don't fit the widths its
 * instructions allow, and gathers each type and member reference so it can be compared against
 * UsageStore. verify stores the FileItem and resolver, clears the usages map and passes itself to
 * root.a, which calls back the overloaded a methods node by node. Method nodes (fa) first set
 * baseRegister and lastRegister through computeRegisters, and the register checks that follow read
 * those two fields. Register and literal problems go to fileItem.a during the walk with a message
 * from the bundle; reference problems are reported afterwards from the usages map, only when
 * addMarkers is set. get hands out one instance per thread, since all walk state lives in fields.
 */
package ru.solranor.apktoom.service;

import com.bralabex.p;
import com.bralabex.r;
import com.bralabex.r.*;
import com.e.a.c.w;

import jadx.core.d.e_2;
import jadx.core.d.j;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.a.a.a.ac;
import org.a.a.a.c.m;
import org.a.a.a.d.i;
import org.a.a.a.l;
import org.a.a.a.v;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.util.MethodUtil;
import org.jf.smali.LiteralTools;

import ru.solranor.apktoom.storage.UsageStore;
import ru.solranor.apktoom.fragment.editor.EditorPagerAdapter;
import ru.solranor.util.StringUtils;

public class DexVerifier extends p<Object> {

    /**
     * Holds one lazily created verifier per thread, because the fields below hold the state of a
     * single walk.
     */
    private static final ThreadLocal<DexVerifier> instance = new ThreadLocal<>();
    /**
     * The bundle is looked up by the class name of Messages, and message reads its format strings
     * by the keys used in this class.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle(Messages.class.getName());

    /**
     * Maps a type name to its usage entries. It is cleared at the start of each verify, and the
     * LinkedHashMap keeps keys in first-seen order, which is the order verify reports them in.
     */
    private final Map<String, List<UsageEntry>> usages = new LinkedHashMap<>();
    private FileItem fileItem;
    private l resolver;
    /**
     * Highest register allowed in the current method, equal to baseRegister + total - 1.
     * computeRegisters sets both fields and parseRegister reads them.
     */
    private int lastRegister;
    private int baseRegister;
    /**
     * Set by disable and cleared by verify. While it is set, the three overrides that test it
     * return null without collecting usages.
     */
    private boolean disabled;

    DexVerifier() {}

    // Parameter registers (pN) are numbered after the base register.
    private int parseRegister(ac reg) {
        String _reg = reg.b();
        // The text after the first character is the number, so "v5" gives 5 and "p1" with
        // baseRegister 7 gives 8.
        int r = Integer.parseInt(_reg.substring(1));
        if (_reg.charAt(0) == 'p') r += baseRegister;
        // A register past lastRegister is reported with key 15 but still returned, so the width
        // check that called this one also runs on it.
        if (r > lastRegister) fileItem.a(null, reg, 0, 0, message("15", r, lastRegister), null);
        return r;
    }

    private void checkNibbleReg(ac reg) {
        // Any set bit above the low four means the value lies outside 0..15, so v16 fails and v15
        // passes. A negative value also fails.
        if ((parseRegister(reg) & ~0b1111) != 0)
            fileItem.a(null, reg, 0, 0, message("10", reg.b()), null);
    }

    /**
     * Same test with eight bits: v255 passes and v256 fails.
     */
    private void checkByteReg(ac reg) {
        if ((parseRegister(reg) & ~0b11111111) != 0)
            fileItem.a(null, reg, 0, 0, message("11", reg.b()), null);
    }

    /**
     * Same test with sixteen bits: anything from 65536 up fails.
     */
    private void checkShortReg(ac reg) {
        if ((parseRegister(reg) & ~0b11111111_11111111) != 0)
            fileItem.a(null, reg, 0, 0, message("12", reg.b()), null);
    }

    private void checkNibbleLiteral(int literal, v node) {
        if (literal < -8 || literal > 7)
            fileItem.a(null, node, 0, 0, message("4", resolver.a(node)), null);
    }

    private void checkByteLiteral(int literal, v node) {
        if (literal < -128 || literal > 127)
            fileItem.a(null, node, 0, 0, message("13", resolver.a(node)), null);
    }

    // The low 16 bits must be zero.
    private void checkLow16Zero(int literal, v node) {
        // For example, 0x7f000000 passes and 0x7f000001 fails.
        if ((literal & 0b1111_1111_1111_1111) != 0)
            fileItem.a(null, node, 0, 0, message("5", resolver.a(node)), null);
    }

    private void checkShortLiteral(int literal, v node) {
        if (literal < Short.MIN_VALUE || literal > Short.MAX_VALUE)
            fileItem.a(null, node, 0, 0, message("7", resolver.a(node)), null);
    }

    // The low 48 bits must be zero.
    private void checkHighBits(long literal, v node) {
        // For example, 0x4000000000000000L passes, and any value with a bit set in the low 48
        // fails.
        if ((literal & 0xFFFF_FFFF_FFFFL) != 0)
            fileItem.a(null, node, 0, 0, message("6", resolver.a(node)), null);
    }

    /**
     * Takes the first non-null child in the order b, d, f, c, e and parses it as a long, short,
     * byte, int, or the first char of the unescaped text. The result is widened to long, so a null
     * node, or one with no child, yields 0.
     */
    @Override
    public Number b(em node) {
        long r = 0;
        if (node != null) {
            if (node.b() != null)
                r = LiteralTools.parseLong(node.b().n());
            else if (node.d() != null)
                r = LiteralTools.parseShort(node.d().n());
            else if (node.f() != null)
                r = LiteralTools.parseByte(node.f().n());
            else if (node.c() != null)
                r = LiteralTools.parseInt(node.c().n());
            else if (node.e() != null)
                r = StringUtils.unescape(node.e()).charAt(0);
        }
        return r;
    }

    /**
     * Works like the em overload but keeps each literal in its own boxed type and adds float and
     * double. Children are tried in the order c, d, e, b, h, f, g, and the default is Integer 0.
     */
    @Override
    public Number b(af node) {
        Number r = new Integer(0);
        if (node != null) {
            if (node.c() != null)
                r = new Long(LiteralTools.parseLong(node.c().n()));
            else if (node.d() != null)
                r = new Short(LiteralTools.parseShort(node.d().n()));
            else if (node.e() != null)
                r = new Byte(LiteralTools.parseByte(node.e().n()));
            else if (node.b() != null)
                r = new Integer(LiteralTools.parseInt(node.b().n()));
            else if (node.h() != null)
                r = new Integer(StringUtils.unescape(node.h()).charAt(0));
            else if (node.f() != null)
                r = new Float(LiteralTools.parseFloat(node.f().n()));
            else if (node.g() != null)
                r = new Double(LiteralTools.parseDouble(node.g().n()));
        }
        return r;
    }

    /**
     * Works like the af overload but has no double case. Children are tried in the order b, d, e,
     * c, g, f.
     */
    @Override
    public Number b(ae node) {
        Number r = new Integer(0);
        if (node != null) {
            if (node.b() != null)
                r = new Long(LiteralTools.parseLong(node.b().n()));
            else if (node.d() != null)
                r = new Short(LiteralTools.parseShort(node.d().n()));
            else if (node.e() != null)
                r = new Byte(LiteralTools.parseByte(node.e().n()));
            else if (node.c() != null)
                r = new Integer(LiteralTools.parseInt(node.c().n()));
            else if (node.g() != null)
                r = new Integer(StringUtils.unescape(node.g()).charAt(0));
            else if (node.f() != null)
                r = new Float(LiteralTools.parseFloat(node.f().n()));
        }
        return r;
    }

    // With .locals the parameter count is added before the base register is derived.
    private short readBaseRegister(ft node, int offset) {
        // readBaseRegister example with total 3. For ".registers 10", shift is false, so 10 is
        // range-checked and the base is 10 - 3 = 7. For ".locals 7", shift is true, so 7 + 3 = 10
        // is checked and the base is 10 - 3 = 7.
        short[] res = new short[1];
        fw instr = node.b();
        em data = instr.b;
        boolean shift = instr.a;
        Number dat = b(data);
        long _dat = dat.longValue();
        // total is added only when shift is set, so both directive kinds are range-checked on the
        // full register count.
        if (shift) _dat += offset;
        // The upper bound admits the whole unsigned 16-bit range. If the check fails, res[0] stays
        // 0.
        if (_dat < Short.MIN_VALUE || _dat > 65535)
            fileItem.a(null, data, 0, 0, message("8", resolver.a(data)), null);
        else res[0] = (short) (_dat - offset);
        return res[0];
    }

    private List<UsageEntry> usagesOf(String name) {
        // The lookup goes through j.a with a ListFactory, whose a returns a new empty LinkedList
        // for the key.
        return j.a(usages, name, new ListFactory());
    }

    /**
     * A null name matches only a null entry name, and other names match by equals, so a list holds
     * at most one entry per name. A miss appends a new entry and returns it.
     */
    private UsageEntry findOrAddUsage(List<UsageEntry> list, String name) {
        for (UsageEntry entry : list) {
            if ((entry.name == null && name == null)
             || (name != null && entry.name != null && entry.name.equals(name)))
                return entry;
        }
        UsageEntry entry = new UsageEntry(name);
        list.add(entry);
        return entry;
    }

    private void addTypeOf(v node) {
        addTypeUsage(resolver.a(node), node);
    }

    private void addTypeUsage(String name, v node) {
        // The regex matches exactly one character, so single primitive and V descriptors are
        // skipped. Arrays such as "[I" and class descriptors are recorded under the null-named
        // entry.
        if (!name.matches("[BCDFIJSVZ]"))
            findOrAddUsage(usagesOf(name), null).values.add(node);
    }

    // Without a register directive the base register falls back to 65535.
    private void computeRegisters(List<gg> regs, int total, int startIndex, int stopIndex) {
        // -1 means no register directive was found, and only the first ft in the list is used. If
        // that value is out of range, readBaseRegister returns 0, and 0 becomes the base without the
        // fallback.
        int base = -1;
        Iterator<gg> ids = regs.iterator();
        while (ids.hasNext()) {
            gg item = ids.next();
            // Only the first ft counts, because the break ends the loop.
            if (item instanceof ft) {
                base = readBaseRegister((ft) item, total) & 0xFFFF;
                break;
            }
        }
        if (base == -1) {
            // The missing-directive message is placed at the pair built from startIndex and
            // stopIndex.
            fileItem.a(null, new m(new Integer(startIndex), new Integer(stopIndex)), 0 , 0, message("9"), null);
            base = 65535;
        }
        baseRegister = base;
        // For example, base 7 and total 3 give lastRegister 9, so p0..p2 map to v7..v9.
        lastRegister = baseRegister + total - 1;
    }

    private void visitArgs(fu str) {
        if (str != null) {
            // Each listed register must fit in four bits.
            for (i reg : str.b())
                checkNibbleReg(reg.a());
        }
    }

    private void checkRange(fv rng) {
        if (rng != null) {
            int count = parseRegister(rng.a);
            // count becomes last minus first plus one, so v3..v7 gives 5. A reversed pair gives
            // zero or a negative count.
            count = parseRegister(rng.b) - count + 1;
            // Only the first register of the range gets the 16-bit check.
            checkShortReg(rng.a);
            // Counts outside 0..255 are reported with key 14. For example, v0..v255 gives 256 and
            // fails.
            if ((count & ~0b1111_1111) != 0)
                fileItem.a(null, rng, 0, 0, message("14", count), null);
        }
    }

    private Object recordRef(i node) {
        // node.n() is the key and node.a() goes into the null-named entry, which verify reports
        // only when UsageStore has no members for that key.
        findOrAddUsage(usagesOf(node.n()), null).values.add(node.a());
        return null;
    }

    /**
     * The package-private constructor sets nothing; per-walk state is filled in by verify.
     */
    public static DexVerifier get() {
        DexVerifier verifier = instance.get();
        if (verifier == null) {
            verifier = new DexVerifier();
            instance.set(verifier);
        }
        return verifier;
    }

    @Override
    public Integer b(a_2 node) {
        int accessFlags = 0;
        // ORs the dexlib2 value of each flag, so public and static give 0x1 | 0x8 = 0x9.
        for (i flag : node.b())
            accessFlags |= AccessFlags.getAccessFlag(flag.n()).getValue();
        return accessFlags;
    }

    /**
     * These a overloads return the typed b results unchanged.
     */
    @Override
    public Object a(em node) {
        return b(node);
    }

    @Override
    public Object a(af node) {
        return b(node);
    }

    @Override
    public Object a(ae node) {
        return b(node);
    }

    /**
     * Records the b() child as a reference and returns the null from recordRef.
     */
    @Override
    public Object a(aj node) {
        return recordRef(node.b());
    }

    @Override
    public Object a(ap node) {
        checkByteReg(node.c().a());
        return null;
    }

    /**
     * The single-register overrides from here on check the register against eight bits. The ones
     * with a type child also record it through addTypeOf.
     */
    @Override
    public Object a(at node) {
        checkByteReg(node.c().a());
        addTypeOf(node.d());
        return null;
    }

    @Override
    public Object a(au node) {
        checkByteReg(node.b().a());
        addTypeOf(node.c());
        return null;
    }

    @Override
    public Object a(aw node) {
        checkByteReg(node.c().a());
        recordRef(node.d());
        return null;
    }

    @Override
    public Object a(ax node) {
        checkByteReg(node.c().a());
        return null;
    }

    @Override
    public Object a(av node) {
        checkByteReg(node.c().a());
        addTypeOf(node.d());
        return null;
    }

    @Override
    public Object a(ay node) {
        checkByteReg(node.c().a());
        addTypeOf(node.d());
        return null;
    }

    /**
     * Both the register and the literal must fit in four bits, the literal as signed -8..7, so 8
     * is reported.
     */
    @Override
    public Object a(ao node) {
        em lit = node.d();
        int literal = b(lit).intValue();
        checkNibbleReg(node.c().a());
        checkNibbleLiteral(literal, lit);
        return null;
    }

    /**
     * The literal is checked as a signed 16-bit value and the register against eight bits. For
     * example, 32768 fails.
     */
    @Override
    public Object a(bb node) {
        em literal = node.d();
        int lit = b(literal).intValue();
        checkShortLiteral(lit, literal);
        checkByteReg(node.c().a());
        return null;
    }

    /**
     * Only the high 16 bits of the int literal may be non-zero.
     */
    @Override
    public Object a(az node) {
        ae lit = node.d();
        checkByteReg(node.c().a());
        int literal = b(lit).intValue();
        checkLow16Zero(literal, lit);
        return null;
    }

    /**
     * The literal is read as a long so the low-48-bit test sees every bit.
     */
    @Override
    public Object a(ba node) {
        af lit = node.d();
        long literal = b(lit).longValue();
        checkHighBits(literal, lit);
        checkByteReg(node.c().a());
        return null;
    }

    @Override
    public Object a(aq node) {
        for (i reg : node.c()) {
            checkNibbleReg(reg.a());
        }
        return null;
    }

    /**
     * The literal must fit a signed byte, and every listed register must fit eight bits.
     */
    @Override
    public Object a(bd node) {
        em lit = node.c();
        checkByteLiteral(b(lit).intValue(), lit);
        for (i reg : node.d()) {
            checkByteReg(reg.a());
        }
        return null;
    }

    /**
     * Each register must fit four bits, and then the b() child is recorded as a type.
     */
    @Override
    public Object a(bf node) {
        for (i reg : node.c()) {
            checkNibbleReg(reg.a());
        }
        addTypeOf(node.b());
        return null;
    }

    @Override
    public Object a(be node) {
        for (i reg : node.d()) {
            checkNibbleReg(reg.a());
        }
        addTypeOf(node.c());
        return null;
    }

    @Override
    public Object a(bg node) {
        for (i reg : node.d()) {
            checkNibbleReg(reg.a());
        }
        addTypeOf(node.c());
        return null;
    }

    @Override
    public Object a(bh node) {
        for (i reg : node.b()) {
            checkNibbleReg(reg.a());
        }
        return null;
    }

    /**
     * Pairs a signed 16-bit literal check with four-bit register checks.
     */
    @Override
    public Object a(bi node) {
        em lit = node.c();
        int literal = b(lit).intValue();
        checkShortLiteral(literal, lit);
        for (i reg : node.d()) {
            checkNibbleReg(reg.a());
        }
        return null;
    }

    @Override
    public Object a(bj node) {
        for (i reg : node.d()) {
            checkNibbleReg(reg.a());
        }
        return null;
    }

    /**
     * Every register in this list gets the eight-bit check.
     */
    @Override
    public Object a(bl node) {
        for (i reg : node.c()) {
            checkByteReg(reg.a());
        }
        return null;
    }

    /**
     * The first operand gets the eight-bit check and the second the 16-bit check.
     */
    @Override
    public Object a(bk node) {
        checkByteReg(node.a(0).a());
        checkShortReg(node.a(1).a());
        return null;
    }

    /**
     * After the register check, the result of the base class's a is returned.
     */
    @Override
    public Object a(bp node) {
        checkByteReg(node.c().a());
        return super.a(node);
    }

    @Override
    public Object a(bo node) {
        checkByteReg(node.c().a());
        return super.a(node);
    }

    @Override
    public Object a(bn node) {
        checkByteReg(node.c().a());
        return null;
    }

    /**
     * Each register is checked against 16 bits before the call is passed to the base class.
     */
    @Override
    public Object a(bq node) {
        for (i reg : node.c()) {
            checkShortReg(reg.a());
        }
        return super.a(node);
    }

    /**
     * For a register range, the first register must fit 16 bits and the count must be at most 255,
     * and then the c() child is recorded as a type.
     */
    @Override
    public Object a(bs node) {
        checkRange(node.d());
        addTypeOf(node.c());
        return null;
    }

    @Override
    public Object a(bu node) {
        checkRange(node.d());
        addTypeOf(node.c());
        return null;
    }

    /**
     * The argument list may be null, in which case visitArgs does nothing.
     */
    @Override
    public Object a(bv node) {
        visitArgs(node.b());
        return null;
    }

    @Override
    public Object a(bw node) {
        visitArgs(node.b());
        return null;
    }

    @Override
    public Object a(cc node) {
        visitArgs(node.b());
        return null;
    }

    @Override
    public Object a(cb node) {
        visitArgs(node.b());
        return null;
    }

    @Override
    public Object a(r.br node) {
        checkRange(node.d());
        addTypeOf(node.c());
        return null;
    }

    /**
     * Checks four-bit argument registers and records the d() child as a type.
     */
    @Override
    public Object a(by node) {
        visitArgs(node.c());
        addTypeOf(node.d());
        return null;
    }

    @Override
    public Object a(bx node) {
        visitArgs(node.c());
        addTypeOf(node.d());
        return null;
    }

    @Override
    public Object a(ca node) {
        visitArgs(node.c());
        addTypeOf(node.d());
        return null;
    }

    @Override
    public Object a(cf node) {
        checkByteReg(node.c().a());
        return null;
    }

    /**
     * Does the same range check and type recording, and also calls b on the d() child, dropping
     * its result.
     */
    @Override
    public Object a(cd node) {
        checkRange(node.e());
        addTypeOf(node.c());
        b(node.d());
        return null;
    }

    @Override
    public Object a(ce node) {
        visitArgs(node.c());
        addTypeOf(node.d());
        b(node.e());
        return null;
    }

    /**
     * As in the aj override, the b() child goes to recordRef.
     */
    @Override
    public Object a(gl node) {
        return recordRef(node.b());
    }

    /**
     * While disabled, the base class's a is not called for this node and null is returned.
     */
    @Override
    public Object a(org.a.a.a.d.g node) {
        return disabled ? null : super.a(node);
    }

    @Override
    public Object a(fa node) {
        fh proto = node.d();
        List<CharSequence> _param = b(proto);
        int modifiers = b(node.b());
        boolean static_ = (modifiers & AccessFlags.STATIC.getValue()) > 0;
        // MethodUtil counts J and D as two registers and adds one for the receiver unless the
        // method is static. For example, an instance method taking (I J) gives 1 + 1 + 2 = 4.
        int total = MethodUtil.getParameterRegisterCount(_param, static_);
        List<gg> regs = node.e();
        // Only the ABSTRACT and NATIVE bits are kept, so register bounds are computed only when
        // neither is set.
        modifiers &= AccessFlags.ABSTRACT.getValue() | AccessFlags.NATIVE.getValue();
        if (modifiers == 0)
            computeRegisters(regs, total, node.c().f.f(), proto.g.g());
        // computeRegisters has to run before this loop, because the checks inside it read
        // baseRegister and lastRegister. For abstract or native methods those fields keep their
        // earlier values.
        for (gg instr : regs) instr.a(this);
        return null;
    }

    @Override
    public Object a(fh node) {
        return b(node);
    }

    // Splits the parameter descriptor into single type descriptors.
    @Override
    public java.util.List<java.lang.CharSequence> b(fh node) {
        w.a_2<CharSequence> builder = new w.a_2<>();
        fn descriptorNode = node.b();
        if (descriptorNode != null) {
            String par = node.b().n();
            int len = par.length();
            int f = 0;
            int start = -1;
            // start marks where a multi-character descriptor began, and f is 1 inside an L...;
            // descriptor so that capitals in a class name aren't read as primitives. For example,
            // "I[Ljava/lang/String;J" gives I, [Ljava/lang/String; and J.
            for (int i = 0; i < len; i++) {
                char param = par.charAt(i);
                switch (param) {
                    case 'Z': case 'C':
                    case 'B': case 'S': case 'I':
                    case 'F': case 'J': case 'D':
                        // A primitive outside any descriptor is a whole parameter. After '[' with
                        // f at 0 it closes the array, so "[[I" is added as one entry.
                        if (start == -1) {
                            builder.c(String.valueOf(param));
                        } else if (f == 0) {
                            builder.c(par.substring(start, i + 1));
                            f = 0;
                            start = -1;
                        }
                        break ;
                    // 'L' falls through to '[', so it also sets start unless an array prefix has
                    // already set it.
                    case 'L':
                        f = 1;
                    case '[':
                        if (start == -1) start = i;
                        break ;
                    case ';':
                        // ';' ends a class descriptor, whether or not it has an array prefix.
                        builder.c(par.substring(start, i + 1));
                        f = 0;
                        start = -1;
                        break ;
                }
            }
        }
        w<CharSequence> list = builder.a();
        // Every parameter type is recorded against descriptorNode. A missing descriptor gives an empty
        // list. The type from node.c() is recorded as well.
        for (CharSequence type : list) addTypeUsage(type.toString(), descriptorNode);
        addTypeOf(node.c());
        return list;
    }

    @Override
    public Object a(a_2 node) {
        return b(node);
    }

    @Override
    public Object a(ad node) {
        if (disabled) return null;
        String typeStr = node.a;
        // The key is node.a. The entry name is resolver.a's text for node.b().f and node.c().g
        // with every space removed, so "foo : I" and "foo:I" share one entry.
        UsageEntry entry = findOrAddUsage(usagesOf(typeStr), resolver.a(node.b().f, node.c().g).replace(" ", ""));
        entry.values.add(typeStr);
        // Each occurrence adds a position pair, and verify places its report there when the name
        // is missing from UsageStore.
        entry.positions.add(new m(new Integer(node.b().f.f()), new Integer(node.g.g())));
        return null;
    }

    /**
     * Does the same as the ad override, for fj nodes.
     */
    @Override
    public Object a(fj node) {
        if (disabled) return null;
        String typeStr = node.a;
        UsageEntry entry = findOrAddUsage(usagesOf(typeStr), resolver.a(node.b().f, node.c().g).replace(" ", ""));
        entry.values.add(typeStr);
        entry.positions.add(new m(new Integer(node.b().f.f()), new Integer(node.g.g())));
        return null;
    }

    public void verify(FileItem fileItem, gb root, l resolver, boolean updateUi, boolean addMarkers) {
        // Nothing is walked or reported until UsageStore is loaded.
        if (UsageStore.isNotLoaded()) return ;
        this.fileItem = fileItem;
        this.resolver = resolver;
        // Resetting disabled and usages here keeps results of an earlier call from carrying over.
        disabled = false;
        usages.clear();
        // Register and literal problems are reported during this walk whether or not addMarkers is
        // set.
        root.a(this);
        if (addMarkers) {
            for (Map.Entry<String, List<UsageEntry>> enter : usages.entrySet()) {
                String key = enter.getKey();
                List<String> members = UsageStore.getMembers(key);
                // With no members known for the key, every stored value of every entry under it is
                // reported with key 1.
                if (members.size() == 0) {
                    for (UsageEntry entry : enter.getValue()) {
                        for (Object node : entry.values) {
                            fileItem.a(null, node, 0, 0, message("1", enter.getKey()), null);
                        }
                    }
                } else {
                    for (UsageEntry entry : enter.getValue()) {
                        String name = entry.name;
                        // Null-named entries are skipped here, and a named entry missing from
                        // members is reported at each of its positions.
                        if (name != null && !members.contains(name)) {
                            // A ':' after the first character selects key 2 and any other name key
                            // 3, so "x:I" uses 2 and "foo(I)V" uses 3.
                            boolean isField = name.indexOf(':') > 0;
                            for (m<Integer, Integer> item : entry.positions) {
                                fileItem.a(null, item, 0, 0, message(isField ? "2" : "3", name, key), null);
                            }
                        }
                    }
                }
            }
        }
        // The pager is notified only when fileItem holds errors and the caller asked for UI
        // updates.
        if (fileItem.getErrorCount() > 0 && updateUi)
            EditorPagerAdapter.INSTANCE.notifyChanged();
    }

    /**
     * Takes effect from the next node the walk reaches that tests the flag, and lasts until verify
     * runs again.
     */
    public void disable() {
        disabled = true;
    }

    private static String message(String name, Object... args) {
        // MessageFormat formats numbers for the default locale, so 65535 may appear with grouping,
        // such as "65,535".
        return MessageFormat.format(messages.getString(name), args);
    }

    /**
     * Stores one name under a type key. name is null for bare references, values holds the nodes
     * or type strings to report, and positions is filled only by the ad and fj overrides.
     */
    private class UsageEntry {

        String name;
        List<Object> values;
        List<m<Integer, Integer>> positions;

        public UsageEntry(String name) {
            this.name = name;
            values = new LinkedList<>();
            positions = new LinkedList<>();
        }
    }

    /**
     * Each call to its a yields a separate empty list, so no two keys share one.
     */
    class ListFactory implements e_2<String, List<UsageEntry>> {

        @Override
        public List<UsageEntry> a(String key) {
            return new LinkedList<>();
        }
    }
}
