// Stand-in for the platform's expression evaluator, shared by DataSet and the ORM field lists.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * One field item: "expr", "expr as alias" or "expr alias". Supports dotted identifiers, numbers
 * (Integer or Long, BigDecimal when written with a point), 'text', null, true, false, + - * /
 * (BigDecimal; a null operand gives null), unary minus, parentheses, = != <> > >= < <= (x = null
 * is true when x is null), and or not, case when .. then .. else .. end, round(x, n).
 * Keywords are case-insensitive.
 */
public final class Expr {
    private static final List<String> KEYWORDS = Arrays.asList(
            "and", "or", "not", "case", "when", "then", "else", "end", "null", "true", "false", "as");
    private static final List<String> COMPARISONS = Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">=");

    private interface Node {
        Object ev(Function<String, Object> resolver);
    }

    private final String text;
    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private final Node root;
    private final boolean identifier;
    private final String alias;

    private Expr(String text) {
        this.text = text.trim();
        lex();
        root = or();
        identifier = pos == 1 && isName(tokens.get(0));
        String name = word("as") || isName(peek()) ? next() : null;
        if (name != null && !isName(name)) throw error("alias expected");
        if (pos < tokens.size()) throw error("unexpected '" + peek() + "'");
        alias = name != null ? name : this.text;
    }

    public static Expr parse(String text) {
        return new Expr(text);
    }

    /** The alias; without one the whole text trimmed (for an identifier, its name). */
    public String getAlias() {
        return alias;
    }

    /** True when the expression is a single (dotted) identifier. */
    public boolean isIdentifier() {
        return identifier;
    }

    /** Evaluates; each identifier is passed whole (e.g. "org.name") to the resolver. */
    public Object eval(Function<String, Object> resolver) {
        return root.ev(resolver);
    }

    /** Tokens: 'text (quote kept in front, content unescaped), numbers, words, symbols. */
    private void lex() {
        String s = text;
        for (int i = 0, j, n = s.length(); i < n; i = j) {
            char c = s.charAt(i);
            j = i + 1;
            if (c == '\'') {
                StringBuilder b = new StringBuilder("'");
                while (true) {
                    if (j >= n) throw error("unclosed text");
                    if (s.charAt(j) == '\'' && (j + 1 >= n || s.charAt(j + 1) != '\'')) break;
                    j += s.charAt(j) == '\'' ? 1 : 0;
                    b.append(s.charAt(j++));
                }
                tokens.add(b.toString());
                j++;
                continue;
            }
            if (Character.isDigit(c) || c == '.') {
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
            } else if (Character.isLetter(c) || c == '_') {
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) j++;
            } else if (j < n && COMPARISONS.contains(s.substring(i, j + 1))) {
                j++;
            } else if (Character.isWhitespace(c)) {
                continue;
            } else if ("=<>+-*/(),".indexOf(c) < 0) {
                throw error("unexpected '" + c + "'");
            }
            tokens.add(s.substring(i, j));
        }
    }

    private RuntimeException error(String message) {
        return new IllegalArgumentException(message + " in expression: " + text);
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private String next() {
        if (pos >= tokens.size()) throw error("unexpected end");
        return tokens.get(pos++);
    }

    private static boolean isWord(String t) {
        return !t.isEmpty() && (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_');
    }

    private static boolean isName(String t) {
        return isWord(t) && !KEYWORDS.contains(t.toLowerCase());
    }

    /** Consumes the keyword or symbol when it comes next. */
    private boolean word(String w) {
        boolean found = isWord(w) ? peek().equalsIgnoreCase(w) : peek().equals(w);
        pos += found ? 1 : 0;
        return found;
    }

    private void expect(String w) {
        if (!word(w)) throw error("'" + w + "' expected");
    }

    private static boolean truth(Object v) {
        return v != null && Values.toBoolean(v);
    }

    private Node or() {
        Node left = and();
        while (word("or")) {
            Node a = left, b = and();
            left = r -> truth(a.ev(r)) || truth(b.ev(r));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (word("and")) {
            Node a = left, b = not();
            left = r -> truth(a.ev(r)) && truth(b.ev(r));
        }
        return left;
    }

    private Node not() {
        if (!word("not")) return comparison();
        Node a = not();
        return r -> !truth(a.ev(r));
    }

    private Node comparison() {
        Node a = arithmetic("+", "-");
        String op = peek();
        if (!COMPARISONS.contains(op)) return a;
        pos++;
        Node b = arithmetic("+", "-");
        boolean eq = op.equals("=") || op.equals("==");
        boolean ne = op.equals("!=") || op.equals("<>");
        return r -> {
            Object x = a.ev(r), y = b.ev(r);
            if (x == null || y == null) return eq ? x == y : ne && x != y;
            int c = Values.compare(x, y);
            return eq ? c == 0 : ne ? c != 0 : op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
        };
    }

    /** A chain of + - (or of * / when op1 is "*"), left to right. */
    private Node arithmetic(String op1, String op2) {
        Node left = op1.equals("+") ? arithmetic("*", "/") : unary();
        while (peek().equals(op1) || peek().equals(op2)) {
            char op = next().charAt(0);
            Node a = left, b = op1.equals("+") ? arithmetic("*", "/") : unary();
            left = r -> {
                BigDecimal x = Values.toBigDecimal(a.ev(r)), y = Values.toBigDecimal(b.ev(r));
                return x == null || y == null ? null : op == '+' ? x.add(y) : op == '-' ? x.subtract(y)
                        : op == '*' ? x.multiply(y) : x.divide(y, 10, RoundingMode.HALF_UP);
            };
        }
        return left;
    }

    private Node unary() {
        if (word("+")) return unary();
        if (!word("-")) return primary();
        Node a = unary();
        return r -> {
            Object v = a.ev(r);
            return v instanceof Integer ? (Object) (-(Integer) v) : v instanceof Long ? (Object) (-(Long) v)
                    : v == null ? null : Values.toBigDecimal(v).negate();
        };
    }

    private Node primary() {
        String t = next();
        String k = t.toLowerCase();
        char c = t.charAt(0);
        if (c == '\'' || Character.isDigit(c) || c == '.' || k.equals("null") || k.equals("true") || k.equals("false")) {
            Object v = c == '\'' ? t.substring(1) : isWord(t) ? (k.equals("null") ? null : Boolean.valueOf(k)) : number(t);
            return r -> v;
        }
        if (t.equals("(")) {
            Node a = or();
            expect(")");
            return a;
        }
        if (k.equals("case")) {
            List<Node> conditions = new ArrayList<>(), results = new ArrayList<>();
            while (word("when")) {
                conditions.add(or());
                expect("then");
                results.add(or());
            }
            if (conditions.isEmpty()) throw error("'when' expected");
            Node otherwise = word("else") ? or() : r -> null;
            expect("end");
            return r -> {
                for (int i = 0; i < conditions.size(); i++) {
                    if (truth(conditions.get(i).ev(r))) return results.get(i).ev(r);
                }
                return otherwise.ev(r);
            };
        }
        if (!isName(t)) throw error("unexpected '" + t + "'");
        if (!word("(")) return r -> r.apply(t);
        List<Node> args = new ArrayList<>();
        do {
            args.add(or());
        } while (word(","));
        expect(")");
        if (!k.equals("round") || args.size() != 2) throw error("unknown function " + t);
        return r -> {
            Object v = args.get(0).ev(r), n = args.get(1).ev(r);
            return v == null || n == null ? null : Values.toBigDecimal(v).setScale(Values.toInteger(n), RoundingMode.HALF_UP);
        };
    }

    private Object number(String t) {
        try {
            if (t.indexOf('.') >= 0 || t.length() > 18) return new BigDecimal(t);
            long v = Long.parseLong(t);
            return v == (int) v ? (Object) (int) v : (Object) v;
        } catch (NumberFormatException e) {
            throw error("bad number " + t);
        }
    }
}
