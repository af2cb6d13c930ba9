// Stand-in for the OLAP client's command: runs selects, saves, computes, functions and metadata on the in-memory server of its connection.
package kd.bos.olap.dataSources;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.olap.server.Cube;
import kd.bos.olap.server.Cube.Dim;
import kd.bos.olap.server.Cube.Member;
import kd.bos.olap.server.OlapServer;

/**
 * Select rows are [value, members of the select dimensions]; distinct rows hold the members only,
 * or [count, member] with the distinct count. A filtered dimension ranges over its filter (a
 * parent there means its aggregated cell); an unfiltered one over the members that hold data.
 * Without excludeNull every combination of the filters comes back, empty ones with a null value.
 */
public class OlapCommand {

    /** Computed values must stay below 10^18 in magnitude. */
    private static final BigDecimal LIMIT = new BigDecimal("1E18");
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final OlapConnection conn;
    private final CommandInfo command;

    public OlapCommand(OlapConnection conn, CommandInfo command) {
        this.conn = conn;
        this.command = command;
    }

    public OlapDataReader executeReader(StringMetadataBuilder builder) {
        SelectCommandInfo query = as(SelectCommandInfo.class);
        OlapServer server = conn.server();
        synchronized (server) {
            return select(conn.space(), query);
        }
    }

    /** Rows of the cells the transaction changed: [members of the dimensions..., value written]. */
    public OlapDataReader executeTidTraceReader(StringMetadataBuilder builder) {
        TidTraceCommandInfo trace = as(TidTraceCommandInfo.class);
        OlapServer server = conn.server();
        synchronized (server) {
            Cube cube = conn.space();
            String id = trace.transaction == null ? null : trace.transaction.get("transactionId");
            Cube.Transaction tx = id == null ? null : cube.transaction(Long.parseLong(id.trim()));
            if (tx == null) {
                throw new OlapServerRuntimeException("Transaction " + id + " does not exist in cube \"" + cube.getName() + "\".");
            }
            List<Object[]> rows = new ArrayList<>();
            for (Map.Entry<List<Member>, Object> cell : tx.cells.entrySet()) {
                Object[] row = new Object[trace.dimensions.size() + 1];
                for (int i = 0; i < trace.dimensions.size(); i++) {
                    int index = cube.findDim(trace.dimensions.get(i)).index;
                    row[i] = index < cell.getKey().size() ? cell.getKey().get(index).name : null;
                }
                row[row.length - 1] = cell.getValue();
                rows.add(row);
            }
            return new OlapDataReader(rows, trace.dimensions.size() + 1);
        }
    }

    public void executeCompute() {
        executeComputeV2();
    }

    /** For each expression, in order, sets the left cell over the range; all or nothing. */
    public PropertyBag executeComputeV2() {
        ComputingCommandInfo compute = as(ComputingCommandInfo.class);
        OlapServer server = conn.server();
        synchronized (server) {
            Cube cube = conn.space();
            Map<Dim, List<Member>> filters = new LinkedHashMap<>();
            for (DimensionFilterItem item : compute.filter) {
                Dim dim = cube.findDim(item.dimension);
                filters.put(dim, members(cube, dim, item.members));
            }
            List<Member[]> orRows = orRows(cube, compute.orFilters);
            List<Member> lefts = new ArrayList<>();
            List<Formula> formulas = new ArrayList<>();
            for (FelLambdaExpressionItem item : compute.getExpressionItems()) {
                String left = item.expressLeft == null ? "" : item.expressLeft;
                int at = left.indexOf('@');
                if (at < 0) {
                    throw new OlapServerRuntimeException("The left side \"" + left + "\" is not Dim@Member.");
                }
                Dim dim = cube.findDim(left.substring(0, at).trim());
                lefts.add(cube.findMember(dim, left.substring(at + 1).trim()));
                formulas.add(new Formula(item.expression, cube));
            }
            Cube.Transaction tx = cube.begin(server.nextTransactionId(), traceId(compute), compute.toString());
            try {
                for (int e = 0; e < lefts.size(); e++) {
                    Formula formula = formulas.get(e);
                    Map<List<Member>, Object> results = new LinkedHashMap<>();
                    for (List<Member> target : targets(cube, lefts.get(e), formula, filters, orRows, compute.fullCompute())) {
                        Member[] coord = target.toArray(new Member[0]);
                        Object v = value(formula.eval(ref -> {
                            Member[] moved = coord.clone();
                            moved[ref.dim.index] = ref;
                            return cube.value(moved, false);
                        }));
                        if (v instanceof BigDecimal) {
                            BigDecimal number = (BigDecimal) v;
                            if (number.abs().compareTo(LIMIT) >= 0) {
                                throw new OlapServerRuntimeException("Value " + number.toPlainString() + " at " + target + " is out of range.");
                            }
                            if (compute.ignoreZeroValue && number.signum() == 0) {
                                v = null;
                            }
                        }
                        results.put(target, v);
                    }
                    results.forEach((key, v) -> cube.write(tx, key, v));
                }
            } catch (RuntimeException ex) {
                cube.rollback(tx);
                throw ex;
            }
            return bag(tx);
        }
    }

    public PropertyBag executeFunction() {
        FunctionCommandInfo function = as(FunctionCommandInfo.class);
        PropertyBag in = function.parameters;
        PropertyBag out = new PropertyBag();
        OlapServer server = conn.server();
        synchronized (server) {
            switch (String.valueOf(function.functionName)) {
                case "getCubeMeasures":
                    String prefix = in.get("prefixName");
                    List<String> measures = new ArrayList<>();
                    for (String measure : conn.baseCube().measures()) {
                        if (prefix == null || measure.regionMatches(true, 0, prefix, 0, prefix.length())) {
                            measures.add(measure);
                        }
                    }
                    out.set("measures", JSON.toJSONString(measures));
                    break;
                case "queryTransactionTraceInfo":
                    traceInfo(conn.space(), in, out);
                    break;
                case "queryTransactionCommandInfo":
                    List<String> commands = new ArrayList<>();
                    for (Long id : JSON.parseArray(in.get("transactionIds"), Long.class)) {
                        Cube.Transaction tx = id == null ? null : conn.space().transaction(id);
                        commands.add(tx == null ? null : tx.command);
                    }
                    out.set("commands", JSON.toJSONString(commands));
                    break;
                case "getFactors":
                    out.set("result", JSON.toJSONString(factors(conn.space(), in.get("path"))));
                    break;
                default:
                    throw new OlapServerRuntimeException("Unknown function \"" + function.functionName + "\".");
            }
        }
        return out;
    }

    public void executeNonQuery() {
        MetadataCommandInfo meta = as(MetadataCommandInfo.class);
        OlapServer server = conn.server();
        synchronized (server) {
            if (meta.metadataType == MetadataTypes.Cube) {
                String name = meta.name != null ? meta.name : conn.catalog;
                if (meta.action == CommandTypes.create) {
                    server.createCube(name);
                } else if (meta.action == CommandTypes.alter && meta.newName != null) {
                    server.renameCube(name, meta.newName);
                } else if (meta.action == CommandTypes.drop) {
                    server.dropCube(name);
                }
                return;
            }
            String owner = meta.ownerUniqueName == null ? "" : meta.ownerUniqueName;
            int dot = owner.lastIndexOf('.');
            if (dot <= 0) {
                throw new OlapServerRuntimeException("The owner \"" + owner + "\" is not cube.dimension.");
            }
            Cube cube = conn.space(owner.substring(0, dot));
            String dimName = owner.substring(dot + 1);
            if (meta.action == CommandTypes.create) {
                Dim dim = cube.addDim(dimName);
                for (MetadataItem item : meta.getItems()) {
                    if (dim.get(item.name) == null) {
                        apply(cube.addMember(dim, item.name), item);
                    }
                }
            } else if (meta.action == CommandTypes.alter) {
                Dim dim = cube.findDim(dimName);
                if (meta.name != null && meta.newName != null) {
                    cube.renameMember(cube.findMember(dim, meta.name), meta.newName);
                }
                for (MetadataItem item : meta.getItems()) {
                    apply(cube.findMember(dim, item.name), item);
                }
            } else if (meta.action == CommandTypes.drop && cube.dim(dimName) != null) {
                for (MetadataItem item : meta.getItems()) {
                    Member member = cube.dim(dimName).get(item.name);
                    if (member != null) {
                        cube.dropMember(member);
                    }
                }
            }
        }
    }

    public OlapDataWriter CreateWriter() {
        return new OlapDataWriter(conn, as(SaveCommandInfo.class));
    }

    public OlapDataWriterV2 createWriterV2() {
        return new OlapDataWriterV2(conn, as(SaveCommandInfo.class));
    }

    private <T extends CommandInfo> T as(Class<T> type) {
        if (!type.isInstance(command)) {
            throw new OlapServerRuntimeException("A " + (command == null ? null : command.getClass().getSimpleName()) + " cannot run as " + type.getSimpleName() + ".");
        }
        return type.cast(command);
    }

    // ---- shared with the writer

    /** The bag of a committed transaction: its id and the number of cells it changed. */
    static PropertyBag bag(Cube.Transaction tx) {
        PropertyBag bag = new PropertyBag();
        bag.set("transactionId", tx == null ? "0" : String.valueOf(tx.id));
        bag.set("validWriteCount", tx == null ? "0" : String.valueOf(tx.cells.size()));
        return bag;
    }

    static Long traceId(CommandInfo info) {
        String trace = info.getExtProperties() == null ? null : info.getExtProperties().get("traceId");
        try {
            return trace == null ? null : Long.valueOf(trace.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A cell value as stored: numbers as BigDecimal, anything else as text. */
    static Object value(Object v) {
        if (v == null || v instanceof BigDecimal || v instanceof String) {
            return v instanceof BigDecimal ? Cube.scale((BigDecimal) v) : v;
        }
        return v instanceof Number ? Cube.scale(new BigDecimal(v.toString())) : v.toString();
    }

    // ---- select

    private static OlapDataReader select(Cube cube, SelectCommandInfo query) {
        List<Dim> dims = cube.dims();
        List<Dim> shown = new ArrayList<>();
        for (String name : query.dimensions) {
            shown.add(cube.findDim(name));
        }
        Map<Dim, List<Member>> filters = new LinkedHashMap<>();
        query.filters.forEach((name, members) -> {
            Dim dim = cube.findDim(name);
            filters.put(dim, members(cube, dim, members));
        });
        List<Member[]> orRows = orRows(cube, query.orFilters);
        boolean distinct = query instanceof DistinctSelectCommandInfo || query instanceof StandardDistinctSelectCommandInfo;
        boolean storedOnly = query.excludeDynamicCalcResult || query instanceof DistinctSelectCommandInfo;
        boolean dense = !(query.excludeNull || query.excludeNullOrDefault || distinct);
        List<List<Member>> choices = choices(dims, filters, orRows);

        Map<Member, Set<Member>> below = new HashMap<>();
        Set<List<Member>> found = new LinkedHashSet<>();
        for (List<Member> key : cube.cells().keySet()) {
            List<List<Member>> options = new ArrayList<>();
            for (int i = 0; i < dims.size() && key.size() == dims.size(); i++) {
                Member at = key.get(i);
                List<Member> hits = new ArrayList<>();
                for (Member m : choices.get(i) == null ? Collections.singletonList(at) : choices.get(i)) {
                    if (m == at || !storedOnly && cube.isDynamic(m) && below.computeIfAbsent(m, cube::descendants).contains(at)) {
                        hits.add(m);
                    }
                }
                if (hits.isEmpty()) {
                    break;
                }
                options.add(hits);
            }
            if (options.size() == dims.size()) {
                product(options, found::add);
            }
        }
        Set<List<Member>> coords = found;
        if (dense) {
            Set<List<Member>> free = new LinkedHashSet<>();
            for (List<Member> coord : found) {
                Member[] tuple = new Member[dims.size()];
                for (int i = 0; i < tuple.length; i++) {
                    tuple[i] = choices.get(i) == null ? coord.get(i) : null;
                }
                free.add(Arrays.asList(tuple));
            }
            if (!choices.contains(null)) {
                free = Collections.singleton(Arrays.asList(new Member[dims.size()]));
            }
            coords = new LinkedHashSet<>();
            for (List<Member> tuple : free) {
                List<List<Member>> options = new ArrayList<>();
                for (int i = 0; i < dims.size(); i++) {
                    options.add(choices.get(i) != null ? choices.get(i) : Collections.singletonList(tuple.get(i)));
                }
                product(options, coords::add);
            }
        }

        List<Object[]> rows = new ArrayList<>();
        Map<List<String>, long[]> groups = new LinkedHashMap<>();
        for (List<Member> coord : ordered(coords, choices, orRows)) {
            Object v = cube.value(coord.toArray(new Member[0]), storedOnly);
            if (v == null && (query.excludeNull || distinct) || query.excludeNullOrDefault && isDefault(v)) {
                continue;
            }
            List<String> names = new ArrayList<>();
            for (Dim dim : shown) {
                names.add(coord.get(dim.index).name);
            }
            if (distinct) {
                groups.computeIfAbsent(names, k -> new long[1])[0]++;
            } else {
                List<Object> row = new ArrayList<>(names);
                row.add(0, v);
                rows.add(row.toArray());
            }
        }
        boolean counted = query instanceof DistinctSelectCommandInfo && ((DistinctSelectCommandInfo) query).includeDistinctCount;
        groups.forEach((names, count) -> {
            List<Object> row = new ArrayList<>(names);
            if (counted) {
                row.add(0, count[0]);
            }
            rows.add(row.toArray());
        });
        if (query.top > 0 && rows.size() > query.top) {
            rows.subList(query.top, rows.size()).clear();
        }
        return new OlapDataReader(rows, shown.size() + (distinct && !counted ? 0 : 1));
    }

    private static boolean isDefault(Object v) {
        return v == null || v instanceof BigDecimal && ((BigDecimal) v).signum() == 0 || "".equals(v);
    }

    // ---- compute

    /**
     * The cells an expression sets: with full compute mode every combination of the range
     * (unfiltered dimensions over their members without children); otherwise the cells of the
     * range that stored data reaches, i.e. the left cell itself or a cell the expression reads.
     */
    private static Set<List<Member>> targets(Cube cube, Member left, Formula formula, Map<Dim, List<Member>> filters,
            List<Member[]> orRows, boolean full) {
        List<Dim> dims = cube.dims();
        List<List<Member>> choices = choices(dims, filters, orRows);
        choices.set(left.dim.index, Collections.singletonList(left));
        Set<List<Member>> found = new LinkedHashSet<>();
        if (full) {
            List<List<Member>> options = new ArrayList<>();
            for (Dim dim : dims) {
                options.add(choices.get(dim.index) != null ? choices.get(dim.index) : leaves(cube, dim));
            }
            product(options, found::add);
            return ordered(found, choices, orRows);
        }
        Map<Integer, Set<Member>> reach = new HashMap<>();
        reach.computeIfAbsent(left.dim.index, k -> new LinkedHashSet<>()).add(left);
        for (Member ref : formula.refs) {
            Set<Member> set = reach.computeIfAbsent(ref.dim.index, k -> new LinkedHashSet<>());
            set.add(ref);
            set.addAll(cube.descendants(ref));
        }
        for (List<Member> key : cube.cells().keySet()) {
            List<List<Member>> options = new ArrayList<>();
            for (int i = 0; i < dims.size() && key.size() == dims.size(); i++) {
                Member at = key.get(i);
                Set<Member> opts = new LinkedHashSet<>();
                if (i == left.dim.index) {
                    if (reach.get(i).contains(at)) {
                        opts.add(left);
                    }
                } else {
                    opts.add(at);
                    if (reach.containsKey(i) && reach.get(i).contains(at)) {
                        opts.addAll(choices.get(i) != null ? choices.get(i) : leaves(cube, dims.get(i)));
                    }
                    if (choices.get(i) != null) {
                        opts.retainAll(choices.get(i));
                    }
                }
                if (opts.isEmpty()) {
                    break;
                }
                options.add(new ArrayList<>(opts));
            }
            if (options.size() == dims.size()) {
                product(options, found::add);
            }
        }
        return ordered(found, choices, orRows);
    }

    private static List<Member> leaves(Cube cube, Dim dim) {
        List<Member> leaves = new ArrayList<>();
        for (Member m : dim.members()) {
            if (!cube.isDynamic(m)) {
                leaves.add(m);
            }
        }
        return leaves;
    }

    // ---- ranges

    private static List<Member> members(Cube cube, Dim dim, List<String> names) {
        Set<Member> members = new LinkedHashSet<>();
        for (String name : names) {
            members.add(cube.findMember(dim, name));
        }
        return new ArrayList<>(members);
    }

    private static List<Member[]> orRows(Cube cube, List<AndDimensionFilterItemCollection> filters) {
        List<Member[]> rows = new ArrayList<>();
        for (AndDimensionFilterItemCollection filter : filters) {
            Member[] row = new Member[cube.dims().size()];
            for (String[] item : filter.items) {
                Dim dim = cube.findDim(item[0]);
                row[dim.index] = cube.findMember(dim, item[1]);
            }
            rows.add(row);
        }
        return rows;
    }

    /** Per dimension: its filter, or the members of the OR-rows when each names one, or null (free). */
    private static List<List<Member>> choices(List<Dim> dims, Map<Dim, List<Member>> filters, List<Member[]> orRows) {
        List<List<Member>> choices = new ArrayList<>();
        for (Dim dim : dims) {
            List<Member> choice = filters.get(dim);
            if (choice == null && !orRows.isEmpty()) {
                Set<Member> named = new LinkedHashSet<>();
                for (Member[] row : orRows) {
                    named.add(row[dim.index]);
                }
                choice = named.contains(null) ? null : new ArrayList<>(named);
            }
            choices.add(choice);
        }
        return choices;
    }

    /** The coordinates that match an OR-row (if any), in the order of the filters, else of the members. */
    private static Set<List<Member>> ordered(Set<List<Member>> coords, List<List<Member>> choices, List<Member[]> orRows) {
        List<List<Member>> list = new ArrayList<>();
        for (List<Member> coord : coords) {
            boolean match = orRows.isEmpty();
            for (int r = 0; r < orRows.size() && !match; r++) {
                match = true;
                for (int i = 0; i < coord.size(); i++) {
                    match &= orRows.get(r)[i] == null || orRows.get(r)[i] == coord.get(i);
                }
            }
            if (match) {
                list.add(coord);
            }
        }
        Comparator<List<Member>> order = (a, b) -> {
            for (int i = 0; i < a.size(); i++) {
                List<Member> choice = choices.get(i);
                int x = choice == null ? a.get(i).ordinal : choice.indexOf(a.get(i));
                int y = choice == null ? b.get(i).ordinal : choice.indexOf(b.get(i));
                if (x != y) {
                    return Integer.compare(x, y);
                }
            }
            return 0;
        };
        list.sort(order);
        return new LinkedHashSet<>(list);
    }

    private static void product(List<List<Member>> options, Consumer<List<Member>> sink) {
        int[] at = new int[options.size()];
        for (List<Member> option : options) {
            if (option.isEmpty()) {
                return;
            }
        }
        while (true) {
            Member[] coord = new Member[at.length];
            for (int i = 0; i < at.length; i++) {
                coord[i] = options.get(i).get(at[i]);
            }
            sink.accept(Collections.unmodifiableList(Arrays.asList(coord)));
            int i = at.length - 1;
            while (i >= 0 && ++at[i] == options.get(i).size()) {
                at[i--] = 0;
            }
            if (i < 0) {
                return;
            }
        }
    }

    // ---- functions

    private static void traceInfo(Cube cube, PropertyBag in, PropertyBag out) {
        Map<String, Object> cellKey = JSON.parseObject(in.get("cellKey"));
        List<Dim> dims = cube.dims();
        Member[] coord = new Member[dims.size()];
        for (Map.Entry<String, Object> e : cellKey.entrySet()) {
            Dim dim = cube.findDim(e.getKey());
            coord[dim.index] = cube.findMember(dim, String.valueOf(e.getValue()));
        }
        for (Dim dim : dims) {
            if (coord[dim.index] == null) {
                throw new OlapServerRuntimeException("The cell key names no member of dimension \"" + dim.name + "\".");
            }
        }
        Long deadline = time(in.get("deadlineTime"));
        String limitText = in.get("limit");
        int limit = limitText == null || limitText.trim().isEmpty() ? 0 : Integer.parseInt(limitText.trim());
        List<Cube.Entry> entries = cube.history(Arrays.asList(coord));
        List<Map<String, Object>> history = new ArrayList<>();
        for (int i = entries.size() - 1; i >= 0 && (limit <= 0 || history.size() < limit); i--) {
            Cube.Entry entry = entries.get(i);
            if (deadline != null && entry.time / 1000 > deadline / 1000) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("transactionId", entry.transactionId);
            item.put("traceId", entry.traceId);
            item.put("time", new SimpleDateFormat(TIME_FORMAT).format(entry.time));
            item.put("value", entry.value);
            history.add(item);
        }
        out.set("history", JSON.toJSONString(history, SerializerFeature.WriteMapNullValue));
        out.set("currentStorage", cube.storageOf(coord).name());
    }

    /** A time as epoch milliseconds: digits, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or Date.toString(); blank is none. */
    private static Long time(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        if (t.chars().allMatch(Character::isDigit)) {
            return Long.valueOf(t);
        }
        for (String pattern : new String[] {TIME_FORMAT, "yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(t).getTime();
            } catch (ParseException e) {
                // try the next form
            }
        }
        throw new OlapServerRuntimeException("Cannot read the time \"" + text + "\".");
    }

    /** "dim@member" gives that member, "dim" every member: [{name, storageType, factors:[{name, operator}]}]. */
    private static List<Map<String, Object>> factors(Cube cube, String path) {
        List<Map<String, Object>> result = new ArrayList<>();
        String p = path == null ? "" : path.trim();
        int at = p.indexOf('@');
        Dim dim = cube.dim(at < 0 ? p : p.substring(0, at));
        if (dim == null) {
            return result;
        }
        List<Member> members = dim.members();
        if (at >= 0) {
            Member one = dim.get(p.substring(at + 1));
            members = one == null ? Collections.<Member>emptyList() : Collections.singletonList(one);
        }
        for (Member m : members) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", m.name);
            String storage = m.storage.name();
            item.put("storageType", Character.toLowerCase(storage.charAt(0)) + storage.substring(1));
            if (m.factors != null && !m.factors.isEmpty()) {
                List<Map<String, Object>> factors = new ArrayList<>();
                for (String[] f : m.factors) {
                    Member child = dim.get(f[0]);
                    Map<String, Object> factor = new LinkedHashMap<>();
                    factor.put("name", child == null ? f[0] : child.name);
                    factor.put("operator", f[1]);
                    factors.add(factor);
                }
                item.put("factors", factors);
            }
            result.add(item);
        }
        return result;
    }

    private static void apply(Member member, MetadataItem item) {
        if (!(item instanceof MemberMetadataItem)) {
            return;
        }
        MemberMetadataItem m = (MemberMetadataItem) item;
        if (m.storageType != null) {
            member.storage = m.storageType;
        }
        if (m.aggShieldRule != null) {
            member.aggShieldRule = m.aggShieldRule;
        }
        if (m.factors != null) {
            member.factors = new ArrayList<>();
            for (String[] f : m.factors) {
                member.factors.add(f.clone());
            }
        }
    }
}
