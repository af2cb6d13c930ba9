// Stand-in for the OLAP server's expression evaluation: parses and evaluates computing expressions (numbers, null, + - * /, parentheses, Dim@Member).
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.olap.server.Cube;

/**
 * A reference Dim@Member reads the cell at the target with that dimension moved to that member.
 * "+" and "-" treat a null side as 0 unless both are null; "*" and "/" give null for a null
 * side, and "/" for a zero divisor. A member name may hold "-" when no "@" follows the part after
 * it ("Account@A-1"); write "Account@A - 1" to subtract.
 */
final class Formula {

    interface Node {
        Object eval(Function<Cube.Member, Object> cells);
    }

    final List<Cube.Member> refs = new ArrayList<>();
    private final Node root;
    private final String text;
    private final Cube cube;
    private int pos;

    Formula(String text, Cube cube) {
        this.text = text == null ? "" : text;
        this.cube = cube;
        this.root = sum();
        skipSpaces();
        if (pos < this.text.length()) {
            throw error();
        }
    }

    Object eval(Function<Cube.Member, Object> cells) {
        return root.eval(cells);
    }

    private OlapServerRuntimeException error() {
        return new OlapServerRuntimeException("Cannot parse expression \"" + text + "\" at position " + pos + ".");
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean take(char c) {
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private Node sum() {
        return chain("+-", this::product);
    }

    private Node product() {
        return chain("*/", this::unary);
    }

    private Node chain(String operators, Supplier<Node> operand) {
        Node left = operand.get();
        while (true) {
            skipSpaces();
            if (pos >= text.length() || operators.indexOf(text.charAt(pos)) < 0) {
                return left;
            }
            char op = text.charAt(pos++);
            left = binary(left, operand.get(), op);
        }
    }

    private Node unary() {
        if (take('-')) {
            Node inner = unary();
            return cells -> {
                BigDecimal v = number(inner.eval(cells));
                return v == null ? null : v.negate();
            };
        }
        if (take('+')) {
            return unary();
        }
        if (take('(')) {
            Node inner = sum();
            if (!take(')')) {
                throw error();
            }
            return inner;
        }
        skipSpaces();
        int start = pos;
        if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            BigDecimal literal;
            try {
                literal = new BigDecimal(text.substring(start, pos));
            } catch (NumberFormatException e) {
                throw error();
            }
            return cells -> literal;
        }
        String word = name(false);
        if (word.isEmpty()) {
            throw error();
        }
        if (pos < text.length() && text.charAt(pos) == '@') {
            pos++;
            String member = name(true);
            Cube.Dim dim = cube.findDim(word);
            Cube.Member ref = cube.findMember(dim, member);
            refs.add(ref);
            return cells -> cells.apply(ref);
        }
        if ("null".equalsIgnoreCase(word)) {
            return cells -> null;
        }
        throw error();
    }

    private String name(boolean member) {
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (nameChar(c)) {
                pos++;
            } else if (member && c == '-' && dashInName(pos + 1)) {
                pos++;
            } else {
                break;
            }
        }
        return text.substring(start, pos);
    }

    private boolean dashInName(int from) {
        int end = from;
        while (end < text.length() && nameChar(text.charAt(end))) {
            end++;
        }
        return end > from && (end >= text.length() || text.charAt(end) != '@');
    }

    private static boolean nameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c > 127;
    }

    private static Node binary(Node left, Node right, char op) {
        return cells -> {
            BigDecimal a = number(left.eval(cells));
            BigDecimal b = number(right.eval(cells));
            switch (op) {
                case '+':
                case '-':
                    if (a == null && b == null) {
                        return null;
                    }
                    a = a == null ? BigDecimal.ZERO : a;
                    b = b == null ? BigDecimal.ZERO : b;
                    return op == '+' ? a.add(b) : a.subtract(b);
                case '*':
                    return a == null || b == null ? null : Cube.scale(a.multiply(b));
                default:
                    return a == null || b == null || b.signum() == 0 ? null : Cube.quotient(a, b);
            }
        };
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
