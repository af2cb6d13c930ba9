// Stand-in for one cube (or sandbox copy) held in memory by the OLAP server replacement: dimensions, members, cells, per-cell history and transactions.
package kd.bos.olap.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.olap.metadata.MemberStorageTypes;

/**
 * A cell is keyed by its members, one per dimension in dimension order. Names match ignoring
 * case and keep the spelling they were created (or renamed) with. The methods are called by the
 * stand-in client classes while they hold the server's lock.
 */
public final class Cube {

    /** Decimal places kept by computed values. */
    public static final int SCALE = 15;

    public static final class Dim {
        public final String name;
        public final int index;
        private final Map<String, Member> members = new LinkedHashMap<>();

        Dim(String name, int index) {
            this.name = name;
            this.index = index;
        }

        public Member get(String member) {
            return member == null ? null : members.get(key(member));
        }

        public List<Member> members() {
            return new ArrayList<>(members.values());
        }
    }

    public static final class Member {
        public final Dim dim;
        public final int ordinal;
        public String name;
        public MemberStorageTypes storage = MemberStorageTypes.Stored;
        public String aggShieldRule;
        /** Children as {name, operator}, or null when the member aggregates nothing. */
        public List<String[]> factors;

        Member(Dim dim, String name, int ordinal) {
            this.dim = dim;
            this.name = name;
            this.ordinal = ordinal;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final class Entry {
        public final long transactionId;
        public final Long traceId;
        public final long time;
        public final Object value;

        Entry(Transaction tx, Object value) {
            this.transactionId = tx.id;
            this.traceId = tx.traceId;
            this.time = tx.time;
            this.value = value;
        }
    }

    public static final class Transaction {
        public final long id;
        public final Long traceId;
        public final long time;
        public final String command;
        /** The cells the transaction changed, in write order, with the value it left. */
        public final Map<List<Member>, Object> cells = new LinkedHashMap<>();
        private final Map<List<Member>, Object> before = new HashMap<>();

        Transaction(long id, Long traceId, long time, String command) {
            this.id = id;
            this.traceId = traceId;
            this.time = time;
            this.command = command;
        }
    }

    private String name;
    private final String[] measures;
    private final Map<String, Dim> dims = new LinkedHashMap<>();
    private final Map<List<Member>, Object> cells = new LinkedHashMap<>();
    private final Map<List<Member>, List<Entry>> history = new HashMap<>();
    private final Map<Long, Transaction> transactions = new HashMap<>();
    private final Map<String, Cube> sandboxes = new LinkedHashMap<>();
    private int ordinals;

    Cube(String name) {
        this(name, new String[] {"FMONEY"});
    }

    private Cube(String name, String[] measures) {
        this.name = name;
        this.measures = measures;
    }

    static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    // ---- metadata

    public List<Dim> dims() {
        return new ArrayList<>(dims.values());
    }

    public Dim dim(String dimName) {
        return dimName == null ? null : dims.get(key(dimName));
    }

    public Dim findDim(String dimName) {
        Dim dim = dim(dimName);
        if (dim == null) {
            throw new OlapServerRuntimeException("Dimension \"" + dimName + "\" does not exist in cube \"" + name + "\".");
        }
        return dim;
    }

    public Member findMember(Dim dim, String member) {
        Member found = dim.get(member);
        if (found == null) {
            throw new OlapServerRuntimeException("Member \"" + member + "\" does not exist in dimension \"" + dim.name + "\" of cube \"" + name + "\".");
        }
        return found;
    }

    public Dim addDim(String dimName) {
        return dims.computeIfAbsent(key(dimName), k -> new Dim(dimName.trim(), dims.size()));
    }

    public Member addMember(Dim dim, String member) {
        return dim.members.computeIfAbsent(key(member), k -> new Member(dim, member.trim(), ordinals++));
    }

    public void renameMember(Member member, String newName) {
        Member other = member.dim.get(newName);
        if (other != null && other != member) {
            throw new OlapServerRuntimeException("Member \"" + newName + "\" already exists in dimension \"" + member.dim.name + "\".");
        }
        String old = member.name;
        member.dim.members.remove(key(old));
        member.name = newName.trim();
        member.dim.members.put(key(newName), member);
        for (Member m : member.dim.members.values()) {
            if (m.factors != null) {
                for (String[] f : m.factors) {
                    if (key(f[0]).equals(key(old))) {
                        f[0] = member.name;
                    }
                }
            }
        }
    }

    /** Removes the member and clears every cell (and its history) that names it. */
    public void dropMember(Member member) {
        member.dim.members.remove(key(member.name));
        cells.keySet().removeIf(k -> k.contains(member));
        history.keySet().removeIf(k -> k.contains(member));
    }

    /** A member with children whose value is computed (DynamicCalc, or DynamicCalcAndStored with no stored value). */
    public boolean isDynamic(Member m) {
        return m.factors != null && !m.factors.isEmpty() && m.storage != MemberStorageTypes.Stored;
    }

    /** The members whose data a dynamic member aggregates, at any depth. */
    public Set<Member> descendants(Member m) {
        Set<Member> found = new LinkedHashSet<>();
        Deque<Member> todo = new ArrayDeque<>(Collections.singleton(m));
        while (!todo.isEmpty()) {
            Member parent = todo.pop();
            if (!isDynamic(parent)) {
                continue;
            }
            for (String[] f : parent.factors) {
                Member child = parent.dim.get(f[0]);
                if (child != null && operator(f[1]) && child != m && found.add(child)) {
                    todo.push(child);
                }
            }
        }
        return found;
    }

    private static boolean operator(String op) {
        return "+".equals(op) || "-".equals(op) || "*".equals(op) || "/".equals(op);
    }

    // ---- cells

    public Map<List<Member>, Object> cells() {
        return Collections.unmodifiableMap(cells);
    }

    public Object stored(List<Member> key) {
        return cells.get(key);
    }

    /** The storage kind of a cell: that of its first dynamic member, else Stored. */
    public MemberStorageTypes storageOf(Member[] coord) {
        for (Member m : coord) {
            if (isDynamic(m)) {
                return m.storage;
            }
        }
        return MemberStorageTypes.Stored;
    }

    /**
     * The value of a cell. Unless storedOnly, a cell on a dynamic member is its children's values
     * combined by their operators (children without a number are left out); a DynamicCalcAndStored
     * member keeps a stored value when it has one; a member with shield rule "none" stops the
     * aggregation of its cells along the other dimensions.
     */
    public Object value(Member[] coord, boolean storedOnly) {
        return value(coord, storedOnly, 0);
    }

    private Object value(Member[] coord, boolean storedOnly, int depth) {
        Object stored = cells.get(Arrays.asList(coord));
        if (storedOnly || depth > 64) {
            return stored;
        }
        for (int i = 0; i < coord.length; i++) {
            Member m = coord[i];
            if (!isDynamic(m)) {
                continue;
            }
            if (m.storage == MemberStorageTypes.DynamicCalcAndStored && stored != null) {
                return stored;
            }
            for (int j = 0; j < coord.length; j++) {
                if (j != i && "none".equalsIgnoreCase(coord[j].aggShieldRule)) {
                    return null;
                }
            }
            BigDecimal total = null;
            for (String[] f : m.factors) {
                Member child = m.dim.get(f[0]);
                if (child == null || !operator(f[1])) {
                    continue;
                }
                Member[] at = coord.clone();
                at[i] = child;
                Object v = value(at, false, depth + 1);
                if (v instanceof BigDecimal) {
                    total = apply(total, f[1], (BigDecimal) v);
                }
            }
            return total;
        }
        return stored;
    }

    private static BigDecimal apply(BigDecimal total, String op, BigDecimal v) {
        if (total == null) {
            return "-".equals(op) ? v.negate() : v;
        }
        switch (op) {
            case "+":
                return total.add(v);
            case "-":
                return total.subtract(v);
            case "*":
                return scale(total.multiply(v));
            default:
                return v.signum() == 0 ? total : quotient(total, v);
        }
    }

    /** a / b to the kept decimal places, without trailing zeros. */
    public static BigDecimal quotient(BigDecimal a, BigDecimal b) {
        BigDecimal q = a.divide(b, SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
        return q.scale() < 0 ? q.setScale(0) : q;
    }

    public static BigDecimal scale(BigDecimal v) {
        return v.scale() > SCALE ? v.setScale(SCALE, RoundingMode.HALF_UP) : v;
    }

    // ---- transactions and history

    public Transaction begin(long id, Long traceId, String command) {
        Transaction tx = new Transaction(id, traceId, System.currentTimeMillis(), command);
        transactions.put(id, tx);
        return tx;
    }

    public Transaction transaction(long id) {
        return transactions.get(id);
    }

    /** Writes (null deletes) a cell; a write that changes it is kept in its history and in the transaction. */
    public boolean write(Transaction tx, List<Member> key, Object value) {
        Object old = cells.get(key);
        if (old == null ? value == null : same(old, value)) {
            return false;
        }
        key = Collections.unmodifiableList(new ArrayList<>(key));
        if (value == null) {
            cells.remove(key);
        } else {
            cells.put(key, value);
        }
        if (!tx.before.containsKey(key)) {
            tx.before.put(key, old);
        }
        tx.cells.put(key, value);
        List<Entry> entries = history.computeIfAbsent(key, k -> new ArrayList<>());
        if (!entries.isEmpty() && entries.get(entries.size() - 1).transactionId == tx.id) {
            entries.remove(entries.size() - 1);
        }
        entries.add(new Entry(tx, value));
        return true;
    }

    /** Undoes a transaction that failed part way. */
    public void rollback(Transaction tx) {
        tx.before.forEach((key, old) -> {
            if (old == null) {
                cells.remove(key);
            } else {
                cells.put(key, old);
            }
            List<Entry> entries = history.get(key);
            if (entries != null) {
                entries.removeIf(e -> e.transactionId == tx.id);
            }
        });
        transactions.remove(tx.id);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a.equals(b);
    }

    public List<Entry> history(List<Member> key) {
        List<Entry> entries = history.get(key);
        return entries == null ? Collections.<Entry>emptyList() : entries;
    }

    // ---- sandboxes

    /** The measures of the cube, then those of its persistent sandboxes as "sandbox.measure". */
    public List<String> measures() {
        List<String> all = new ArrayList<>(Arrays.asList(measures));
        for (Cube sandbox : sandboxes.values()) {
            for (String measure : sandbox.measures) {
                all.add(sandbox.name + "." + measure);
            }
        }
        return all;
    }

    public Cube sandbox(String sandboxName) {
        return sandboxes.get(key(sandboxName));
    }

    public void createSandbox(String sandboxName, String[] sandboxMeasures) {
        if (sandbox(sandboxName) != null) {
            throw new OlapServerRuntimeException("Sandbox \"" + sandboxName + "\" already exists in cube \"" + name + "\".");
        }
        Cube copy = copy(sandboxName.trim(), sandboxMeasures == null ? measures : sandboxMeasures);
        sandboxes.put(key(sandboxName), copy);
    }

    public void dropSandbox(String sandboxName) {
        sandboxes.remove(key(sandboxName));
    }

    /** A private copy (members, cells, history, transactions) for a sandbox. */
    public Cube copy() {
        return copy(name, measures);
    }

    private Cube copy(String copyName, String[] copyMeasures) {
        Cube copy = new Cube(copyName, copyMeasures.clone());
        copy.ordinals = ordinals;
        Map<Member, Member> map = new IdentityHashMap<>();
        for (Dim dim : dims.values()) {
            Dim d = copy.addDim(dim.name);
            for (Member m : dim.members.values()) {
                Member c = new Member(d, m.name, m.ordinal);
                c.storage = m.storage;
                c.aggShieldRule = m.aggShieldRule;
                if (m.factors != null) {
                    c.factors = new ArrayList<>();
                    for (String[] f : m.factors) {
                        c.factors.add(f.clone());
                    }
                }
                d.members.put(key(m.name), c);
                map.put(m, c);
            }
        }
        cells.forEach((k, v) -> copy.cells.put(remap(k, map), v));
        history.forEach((k, v) -> copy.history.put(remap(k, map), new ArrayList<>(v)));
        transactions.forEach((id, tx) -> {
            Transaction t = new Transaction(tx.id, tx.traceId, tx.time, tx.command);
            tx.cells.forEach((k, v) -> t.cells.put(remap(k, map), v));
            copy.transactions.put(id, t);
        });
        return copy;
    }

    private static List<Member> remap(List<Member> key, Map<Member, Member> map) {
        List<Member> mapped = new ArrayList<>(key.size());
        for (Member m : key) {
            mapped.add(map.getOrDefault(m, m));
        }
        return Collections.unmodifiableList(mapped);
    }
}
