/*
 * Checks the register operands and literal widths of each instruction in a parsed smali tree and
 * gathers every type and member reference it meets. The visitor overrides of p dispatch per node
 * kind. When a method is visited, its parameter count and first statement of kind r.ft set
 * baseRegister and lastRegister, which parseRegister then uses for every register check in that
 * method. References collect in entries during traversal. check then optionally compares them
 * against ResultStore.getMembers and reports unknown types or members through the FileItem
 * reporter. State lives in one instance per thread, reset at the start of each check.
 */
package ru.solranor.apktool.service;

import com.bralabex.p;
import com.bralabex.r;
import com.e.a.c.w;

import jadx.core.d.j;

import java.text.MessageFormat;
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
import org.c.b.g.g;
import ru.solranor.util.SmaliReader;
import ru.solranor.apktool.fragment.editor.EditorTabAdapter;
import ru.solranor.apktool.xml.ResultStore;

public class InstructionChecker extends p<Object> {

    /**
     * Message texts come from the Messages bundle and are selected by the numeric keys "1" to "15"
     * used below.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle(Messages.class.getName());

    /**
     * Holds one checker per thread, because the checker keeps mutable traversal state that must
     * not be shared between threads.
     */
    private final static ThreadLocal<InstructionChecker> instance = new ThreadLocal<InstructionChecker>();

    /**
     * Supplies a fresh empty LinkedList for any type key that entriesFor passes to j.a.
     */
    class ListFactory implements jadx.core.d.e_2<String, List<Usage>> {

        @Override
        public List<Usage> a(final String key) {
            return new LinkedList<Usage>();
        }

    }

    /**
     * Groups what was seen under one name for one referenced type, so repeated references to the
     * same member share a single record.
     */
    private class Usage {

        /**
         * Null for bare type references, which check skips when it looks for unknown members.
         */
        String name;

        List<Object> usages;

        /**
         * Row pairs used as report locations for unknown members; bare type references add none.
         */
        List<m<Integer, Integer>> positions;

        public Usage(final String name) {
            super();
            this.name = name;
            this.usages = new LinkedList<Object>();
            this.positions = new LinkedList<m<Integer, Integer>>();
        }

    }

    /**
     * Keyed by type descriptor in first-seen order, so the reports from check come out in source
     * order of first use.
     */
    private final Map<String, List<Usage>> entries = new LinkedHashMap<String, List<Usage>>();

    private FileItem reporter;

    private l refFormatter;

    /**
     * Set by disable; suppresses member recording and traversal of org.a.a.a.d.g nodes until the
     * next check clears it.
     */
    private boolean disabled;

    /**
     * Register window of the method being visited: p registers are shifted by baseRegister, and
     * any register above lastRegister is reported.
     */
    private int baseRegister,
    lastRegister;

    /**
     * Package-private so that callers go through getInstance.
     */
    InstructionChecker() {
    }

    private static String formatMessage(final String key, final Object... value) {
        return MessageFormat.format(messages.getString(key), value);
    }

    // Returns the index of the first parameter register, or 0 if the declared count is out of range.
    private int resolveOffset(final r.ft annotation, final int pos) {
        final r.fw op = annotation.b();
        final r.em arg = op.b;
        final boolean offsetInc = op.a;
        // The declared value is taken as-is, or has pos added when op.a is set. With value 5 and
        // pos 2 the result is 5 when op.a is set, and 3 when it is not.
        long result = b(arg).longValue();
        if (offsetInc) {
            result += pos;
        }
        // Accepts the range Short.MIN_VALUE to 0xFFFF; anything outside it is reported with key
        // "8".
        if ((result < Short.MIN_VALUE) | (result > 0xFFFF)) {
            reporter.addLine(null, arg, 0, 0, formatMessage("8", refFormatter.a(arg)), null);
            return 0;
        }
        // The cast to short can yield a negative value, for example 0xFFFF becomes -1.
        // setRegisterRange masks it back with 0xFFFF.
        return (short) (result - pos);
    }

    private List<Usage> entriesFor(final String value) {
        return j.a(entries, value, new ListFactory());
    }

    /**
     * Linear search where two null names count as equal. A missing name is appended, so each name
     * appears at most once per type.
     */
    private Usage findOrAddEntry(final List<Usage> owner, final String name) {
        for (Usage entry : owner)
            if (((entry.name == null) && (name == null)) || ((name != null) && (entry.name != null) && entry.name.equals(name)))
                return entry;
        final Usage result = new Usage(name);
        owner.add(result);
        return result;
    }

    private void checkSmallLiteral(final int value, final v stmt) {
        // Accepts only the signed 4-bit range -8 to 7.
        if ((value < -8) || (value > 7))
            reporter.addLine(null, stmt, 0, 0, formatMessage("4", refFormatter.a(stmt)), null);
    }

    private void checkLongLiteral(final long value, final v stmt) {
        // Only the top 16 bits may be set: 0x1234000000000000 passes, but 0x1 is reported with key
        // "6".
        if ((value & 0x0000FFFFFFFFFFFFL) != 0)
            reporter.addLine(null, stmt, 0, 0, formatMessage("6", refFormatter.a(stmt)), null);
    }

    private void recordTypeRef(final String type, final v stmt) {
        // Single-letter primitive descriptors are skipped. Arrays such as "[I" are still recorded,
        // because matches must cover the whole string.
        if (!type.matches("[BCDFIJSVZ]"))
            findOrAddEntry(entriesFor(type), null).usages.add(stmt);
    }

    private void setRegisterRange(final List<r.gg> elements, final int registersUsed, final int beginRow, final int endRow) {
        // Uses only the first r.ft element. With none found, key "9" is reported over the method's
        // row span and 0xFFFF serves as the base.
        int magic = -1;
        for (r.gg element : elements)
            if (element instanceof r.ft) {
                magic = resolveOffset((r.ft) element, registersUsed) & 0xFFFF;
                break;
            }
        if (magic == -1) {
            reporter.addLine(null, new m(Integer.valueOf(beginRow), Integer.valueOf(endRow)), 0, 0, formatMessage("9"), null);
            magic = 0xFFFF;
        }
        baseRegister = magic;
        // For example, a base of 3 with 2 parameter registers gives baseRegister 3 and
        // lastRegister 4, so p0 and p1 map to 3 and 4.
        lastRegister = (magic + registersUsed) - 1;
    }

    private void checkRegisterNibble(final ac reg) {
        // The register must fit 4 bits (0 to 15); negative values also fail because their high
        // bits are set.
        if ((parseRegister(reg) & ~0x0F) != 0)
            reporter.addLine(null, reg, 0, 0, formatMessage("10", reg.b()), null);
    }

    private void checkRef(final v stmt) {
        // Records the type text that refFormatter.a gives for the node.
        recordTypeRef(refFormatter.a(stmt), stmt);
    }

    /**
     * Records a bare reference keyed by ref.n(); the null return value satisfies the visitor
     * signature.
     */
    private Object recordRef(final i ref) {
        findOrAddEntry(entriesFor(ref.n()), null).usages.add(ref.a());
        return null;
    }

    private void checkRegisterByte(final ac reg) {
        // The register must fit 8 bits (0 to 255).
        if ((parseRegister(reg) & ~0xFF) != 0)
            reporter.addLine(null, reg, 0, 0, formatMessage("11", reg.b()), null);
    }

    /**
     * Null argument lists are ignored; otherwise each register must fit 4 bits.
     */
    private void checkArgs(final r.fu args) {
        if (args != null)
            for (i item : args.b())
                checkRegisterNibble(item.a());
    }

    private void checkRegisterRange(final r.fv range) {
        if (range != null) {
            final int r1 = parseRegister(range.a),
            r2 = parseRegister(range.b);
            // The count is inclusive: v10 to v12 gives 3, while a reversed range such as v5 to v3
            // gives -1 and is reported with key "14".
            final int size = (r2 - r1) + 1;
            // Only the first register of the range is checked for 16-bit width.
            checkRegisterShort(range.a);
            if ((size & ~0xFF) != 0)
                reporter.addLine(null, range, 0, 0, formatMessage("14", size), null);
        }
    }

    private void checkByteLiteral(final int value, final v stmt) {
        // Accepts only the signed 8-bit range -128 to 127.
        if ((value < -0x80) || (value > 0x7F))
            reporter.addLine(null, stmt, 0, 0, formatMessage("13", refFormatter.a(stmt)), null);
    }

    /**
     * Creates the instance lazily on first use in each thread.
     */
    public static InstructionChecker getInstance() {
        InstructionChecker result = instance.get();
        if (result == null) {
            result = new InstructionChecker();
            instance.set(result);
        }
        return result;
    }

    private void checkShortLiteral(final int value, final v stmt) {
        // Accepts only the signed 16-bit range.
        if ((value < Short.MIN_VALUE) || (value > 0x7FFF))
            reporter.addLine(null, stmt, 0, 0, formatMessage("7", refFormatter.a(stmt)), null);
    }

    private void checkRegisterShort(final ac reg) {
        // The register must fit 16 bits (0 to 65535).
        if ((parseRegister(reg) & ~0xFFFF) != 0)
            reporter.addLine(null, reg, 0, 0, formatMessage("12", reg.b()), null);
    }

    private int parseRegister(final ac token) {
        final String value = token.b();
        // Drops the one-letter prefix and parses the number, so "p1" gives 1.
        int result = Integer.parseInt(value.substring(1));
        // With baseRegister 3, "p1" becomes 4. If lastRegister is 4, "p2" becomes 5 and is
        // reported with key "15". This check runs on every width check, so one operand can yield
        // two reports.
        if (value.charAt(0) == 'p')
            result += baseRegister;
        if (result > lastRegister)
            reporter.addLine(null, token, 0, 0, formatMessage("15", result, lastRegister), null);
        return result;
    }

    private void checkHighWordZero(final int value, final v stmt) {
        // Only the upper 16 bits may be set: 0x12340000 passes, but 0x12340001 is reported with
        // key "5".
        if ((value & 0xFFFF) != 0)
            reporter.addLine(null, stmt, 0, 0, formatMessage("5", refFormatter.a(stmt)), null);
    }

    @Override
    public Object a(r.a_2 stmt) {
        return b(stmt);
    }

    @Override
    public Object a(r.ad stmt) {
        if (disabled)
            return null;
        final String typ = stmt.a;
        // The member name is the formatted text with all spaces removed, so it can be compared to
        // the ResultStore list. A ':' after the first character later marks it as a method.
        final Usage usage = findOrAddEntry(entriesFor(typ), refFormatter.a(stmt.b().f, stmt.c().g).replace(" ", ""));
        usage.usages.add(typ);
        // Stores the row pair that check uses as the location when it reports this member as
        // unknown.
        usage.positions.add(new m(Integer.valueOf(stmt.b().f.f()), Integer.valueOf(stmt.g.g())));
        return null;
    }

    @Override
    public Object a(r.ae stmt) {
        return b(stmt);
    }

    @Override
    public Object a(r.af stmt) {
        return b(stmt);
    }

    @Override
    public Object a(r.aj stmt) {
        return recordRef(stmt.b());
    }

    @Override
    public Object a(r.ao stmt) {
        // Checks a 4-bit register followed by a signed 4-bit literal.
        final r.em short_literal = stmt.d();
        final int literal = b(short_literal).intValue();
        checkRegisterNibble(stmt.c().a());
        checkSmallLiteral(literal, short_literal);
        return null;
    }

    @Override
    public Object a(r.ap stmt) {
        checkRegisterByte(stmt.c().a());
        return null;
    }

    @Override
    public Object a(r.aq stmt) {
        for (i item : stmt.c())
            checkRegisterNibble(item.a());
        return null;
    }

    @Override
    public Object a(r.at stmt) {
        checkRegisterByte(stmt.c().a());
        a(stmt.d());
        return null;
    }

    @Override
    public Object a(r.au stmt) {
        checkRegisterByte(stmt.b().a());
        a(stmt.c());
        return null;
    }

    @Override
    public Object a(r.av stmt) {
        checkRegisterByte(stmt.c().a());
        a(stmt.d());
        return null;
    }

    @Override
    public Object a(r.aw stmt) {
        checkRegisterByte(stmt.c().a());
        b(stmt.d());
        return null;
    }

    @Override
    public Object a(r.ax stmt) {
        checkRegisterByte(stmt.c().a());
        return null;
    }

    @Override
    public Object a(r.ay stmt) {
        checkRegisterByte(stmt.c().a());
        checkRef(stmt.d());
        return null;
    }

    @Override
    public Object a(r.az stmt) {
        final r.ae wide = stmt.d();
        checkRegisterByte(stmt.c().a());
        checkHighWordZero(b(wide).intValue(), wide);
        return null;
    }

    @Override
    public Object a(r.ba stmt) {
        final r.af line = stmt.d();
        checkLongLiteral(b(line).longValue(), line);
        checkRegisterByte(stmt.c().a());
        return null;
    }

    @Override
    public Object a(r.bb stmt) {
        final r.em short_literal = stmt.d();
        checkShortLiteral(b(short_literal).intValue(), short_literal);
        checkRegisterByte(stmt.c().a());
        return null;
    }

    @Override
    public Object a(r.bd stmt) {
        final r.em value = stmt.c();
        checkByteLiteral(b(value).intValue(), value);
        for (i item : stmt.d())
            checkRegisterByte(item.a());
        return null;
    }

    @Override
    public Object a(r.be stmt) {
        for (i item : stmt.d())
            checkRegisterNibble(item.a());
        a(stmt.c());
        return null;
    }

    @Override
    public Object a(r.bf stmt) {
        for (i item : stmt.c())
            checkRegisterNibble(item.a());
        a(stmt.b());
        return null;
    }

    @Override
    public Object a(r.bg stmt) {
        for (i item : stmt.d())
            checkRegisterNibble(item.a());
        checkRef(stmt.c());
        return null;
    }

    @Override
    public Object a(r.bh stmt) {
        for (i item : stmt.b())
            checkRegisterNibble(item.a());
        return null;
    }

    @Override
    public Object a(r.bi stmt) {
        final r.em value = stmt.c();
        checkShortLiteral(b(value).intValue(), value);
        for (i item : stmt.d())
            checkRegisterNibble(item.a());
        return null;
    }

    @Override
    public Object a(r.bj stmt) {
        for (i item : stmt.d())
            checkRegisterNibble(item.a());
        return null;
    }

    @Override
    public Object a(r.bk stmt) {
        // The first operand must fit 8 bits and the second 16 bits.
        checkRegisterByte(stmt.a(0).a());
        checkRegisterShort(stmt.a(1).a());
        return null;
    }

    @Override
    public Object a(r.bl stmt) {
        for (i item : stmt.c())
            checkRegisterByte(item.a());
        return null;
    }

    @Override
    public Object a(r.bn stmt) {
        checkRegisterByte(stmt.c().a());
        return null;
    }

    @Override
    public Object a(r.bo stmt) {
        checkRegisterByte(stmt.c().a());
        // Runs the width check before handing the node to the default traversal of p.
        return super.a(stmt);
    }

    @Override
    public Object a(r.bp stmt) {
        checkRegisterByte(stmt.c().a());
        return super.a(stmt);
    }

    @Override
    public Object a(r.bq stmt) {
        for (i item : stmt.c())
            checkRegisterShort(item.a());
        return super.a(stmt);
    }

    @Override
    public Object a(r.br stmt) {
        checkArgs(stmt.d());
        a(stmt.c());
        return null;
    }

    @Override
    public Object a(r.bs stmt) {
        checkArgs(stmt.d());
        a(stmt.c());
        return null;
    }

    @Override
    public Object a(r.bu stmt) {
        checkArgs(stmt.d());
        checkRef(stmt.c());
        return null;
    }

    @Override
    public Object a(r.bv stmt) {
        checkArgs(stmt.b());
        return null;
    }

    @Override
    public Object a(r.bw stmt) {
        checkArgs(stmt.b());
        return null;
    }

    @Override
    public Object a(r.bx stmt) {
        checkRegisterRange(stmt.c());
        a(stmt.d());
        return null;
    }

    @Override
    public Object a(r.by stmt) {
        checkRegisterRange(stmt.c());
        a(stmt.d());
        return null;
    }

    @Override
    public Object a(r.ca stmt) {
        checkRegisterRange(stmt.c());
        checkRef(stmt.d());
        return null;
    }

    @Override
    public Object a(r.cb stmt) {
        checkRegisterRange(stmt.b());
        return null;
    }

    @Override
    public Object a(r.cc stmt) {
        checkRegisterRange(stmt.b());
        return null;
    }

    @Override
    public Object a(r.cd stmt) {
        checkArgs(stmt.e());
        a(stmt.c());
        b(stmt.d());
        return null;
    }

    @Override
    public Object a(r.ce stmt) {
        checkRegisterRange(stmt.c());
        a(stmt.d());
        b(stmt.e());
        return null;
    }

    @Override
    public Object a(r.cf stmt) {
        checkRegisterByte(stmt.c().a());
        return null;
    }

    @Override
    public Object a(r.em element) {
        return b(element);
    }

    @Override
    public Object a(r.fa method) {
        final r.fh name = method.d();
        final List<CharSequence> params = b(name);
        final int flags = b(method.b());
        // Parameter register count is derived from the descriptors and whether the STATIC flag bit
        // is set.
        final int paramRegisters = g.a(params, (org.c.b.a_2.STATIC.a() & flags) > 0);
        final List<r.gg> statements = method.e();
        // Abstract and native methods skip this step and keep the previous method's register
        // window.
        if ((flags & (org.c.b.a_2.ABSTRACT.a() | org.c.b.a_2.NATIVE.a())) == 0)
            setRegisterRange(statements, paramRegisters, method.c().f.f(), name.g.g());
        // Statements are visited only after the window is set, because parseRegister depends on
        // it.
        for (r.gg op : statements)
            op.a(this);
        return null;
    }

    @Override
    public Object a(r.fh signature) {
        return b(signature);
    }

    @Override
    public Object a(r.fj stmt) {
        if (disabled)
            return null;
        final String typ = stmt.a;
        final Usage usage = findOrAddEntry(entriesFor(typ), refFormatter.a(stmt.b().f, stmt.c().g).replace(" ", ""));
        usage.usages.add(typ);
        usage.positions.add(new m(Integer.valueOf(stmt.b().f.f()), Integer.valueOf(stmt.g.g())));
        return null;
    }

    @Override
    public Object a(r.gl stmt) {
        return recordRef(stmt.b());
    }

    @Override
    public Object a(org.a.a.a.d.g stmt) {
        return (disabled ? null : super.a(stmt));
    }

    public void check(final FileItem reporter, final r.gb stmt, final l refFormatter, final boolean addIndex, final boolean checkDef) {
        // Does nothing while ResultStore reports busy, so no results from the previous run are
        // cleared.
        if (ResultStore.isBusy())
            return;
        this.reporter = reporter;
        this.refFormatter = refFormatter;
        // Resets the state left by the previous run, since the per-thread instance is reused.
        disabled = false;
        entries.clear();
        stmt.a(this);
        if (checkDef)
            for (Map.Entry<String, List<Usage>> entry : entries.entrySet()) {
                final String type = entry.getKey();
                final List<String> fields = ResultStore.getMembers(type);
                // When a type has no known members, every recorded usage of it is reported with
                // key "1".
                if (fields.size() == 0)
                    for (Usage usage : entry.getValue())
                        for (Object element : usage.usages)
                            reporter.addLine(null, element, 0, 0, formatMessage("1", entry.getKey()), null);
                else
                    for (Usage field : entry.getValue()) {
                        final String name = field.name;
                        // Bare type entries (null name) are skipped. Each position of a name
                        // absent from the list gets key "2" if it looks like a method and key "3"
                        // otherwise.
                        if ((name != null) && !fields.contains(name)) {
                            final boolean isMethod = name.indexOf(':') > 0;
                            final String key = (isMethod ? "2" : "3");
                            for (m<Integer, Integer> usage : field.positions)
                                reporter.addLine(null, usage, 0, 0, formatMessage(key, name, type), null);
                        }
                    }
            }
        // The editor view is refreshed only when errors exist and the caller asked for it.
        if ((reporter.getErrorCount() > 0) && addIndex)
            EditorTabAdapter.instance.refresh();
    }

    /**
     * Stays in effect only until the next check call resets it.
     */
    public void disable() {
        disabled = true;
    }

	@Override
	public Integer b(r.a_2 promise) {
		int i = 0;
		for (i item: promise.b()) {
			// Combines the flag value of each item's text by bitwise OR; an empty list gives 0.
			i = i | org.c.b.a_2.a(item.n()).a();
		}
		return i;
	}

	@Override
	public Number b(r.ae literal) {
		// Null input, or a node with no alternative present, yields 0. The alternatives are tried
		// in a fixed order and the first non-null one wins.
		Number value = 0;
		if (literal != null) {
			if (literal.b() != null) {
				value = org.c.c.a_2.d(literal.b().n());
			} else if (literal.d() != null) {
				value = org.c.c.a_2.b(literal.d().n());
			} else if (literal.e() != null) {
				value = org.c.c.a_2.a(literal.e().n());
			} else if (literal.c() != null) {
				value = org.c.c.a_2.c(literal.c().n());
			} else if (literal.g() != null) {
				// For a character literal, the value is the code of the first character after
				// unescaping.
				value = (int)SmaliReader.unescape(literal.g()).charAt(0);
			} else if (literal.f() != null) {
				value = org.c.c.a_2.e(literal.f().n());
			}
		}
		return value;
	}

	@Override
	public Number b(r.af literal) {
		Number value = 0;
		if (literal != null) {
			if (literal.c() != null) {
				value = org.c.c.a_2.d(literal.c().n());
			} else if (literal.d() != null) {
				value = org.c.c.a_2.b(literal.d().n());
			} else if (literal.e() != null) {
				value = org.c.c.a_2.a(literal.e().n());
			} else if (literal.b() != null) {
				value = org.c.c.a_2.c(literal.b().n());
			} else if (literal.h() != null) {
				value = (int)SmaliReader.unescape(literal.h()).charAt(0);
			} else if (literal.f() != null) {
				value = org.c.c.a_2.e(literal.f().n());
			} else if (literal.g() != null) {
				// This kind has one alternative more than b(r.ae), handled last.
				value = org.c.c.a_2.f(literal.g().n());
			}
		}
		return value;
	}

	@Override
	public Number b(r.em literal) {
		// Kept as a long, so wide values survive; callers narrow it with intValue where they need
		// to.
		long value = 0;
		if (literal != null) {
			if (literal.b() != null) {
				value = org.c.c.a_2.d(literal.b().n());
			} else if (literal.d() != null) {
				value = org.c.c.a_2.b(literal.d().n());
			} else if (literal.f() != null) {
				value = org.c.c.a_2.a(literal.f().n());
			} else if (literal.c() != null) {
				value = org.c.c.a_2.c(literal.c().n());
			} else if (literal.e() != null) {
				value = SmaliReader.unescape(literal.e()).charAt(0);
			} 
		}
		return value;
	}

	// Splits the parameter part of a method prototype into single type descriptors.
	@Override
	public List<CharSequence> b(r.fh proto) {
		final w.a_2<CharSequence> params = new w.a_2<CharSequence>();
		final r.fn args = proto.b();
		if (args != null) {
			final String s = proto.b().n();
			// r marks the start of the pending array or reference descriptor, and is -1 when none
			// is open. referenceEnd is true while inside an L...; name, where capital letters
			// belong to the name.
			int r = -1, length = s.length();
			boolean referenceEnd = false;
			for (int i = 0; i < length; i++) {
				char c = s.charAt(i);
				switch (c) {
					// Closes a reference descriptor from its start: "[Ljava/lang/Object;" is
					// emitted whole.
					case ';': {
						params.c(s.substring(r, i + 1));
						referenceEnd = false;
						r = -1;
						break;
					}
					case 'F':
					case 'D':
					case 'B':
					case 'S':
					case 'C':
					case 'I':
					case 'J':
					case 'Z': {
						// With nothing pending, a letter is a primitive parameter on its own, as
						// the "I" in "I[J".
						if (r == -1) {
							params.c(String.valueOf(c));
						} else if (!referenceEnd) {
							referenceEnd = false;
							params.c(s.substring(r, i + 1));
							r = -1;
						}
						break;
					}
					// Falls through so that a bare L opens a descriptor, while "[L" keeps the
					// start at the '['.
					case 'L': {
						referenceEnd = true;
					}
					case '[': {
						if (r == -1) {
							r = i;
						}
						break;
					}
				}
			}
		}
		final w<CharSequence> result = params.a();
		for (CharSequence element: result) {
			// Each parameter descriptor is recorded as a type reference located at the argument
			// node; primitives are dropped by recordTypeRef.
			recordTypeRef(element.toString(), args);
		}
		// The return type is checked separately from the parameters.
		checkRef(proto.c());
		return result;
	}

}
