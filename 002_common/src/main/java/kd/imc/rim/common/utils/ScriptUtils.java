package kd.imc.rim.common.utils;

/**
 * 条件脚本求值：由 true、false、括号、!、&&、|| 组成的布尔表达式(校验规则的过滤条件拼成的脚本)，
 * 运算优先级 ! 高于 && 高于 ||；表达式不合法时抛出 IllegalArgumentException
 */
public class ScriptUtils {

    private ScriptUtils() {
    }

    public static Object eval(String script) {
        if (script == null) {
            throw new IllegalArgumentException("script is null");
        }
        Parser parser = new Parser(script);
        boolean value = parser.parseOr();
        parser.skipBlank();
        if (!parser.isEnd()) {
            throw new IllegalArgumentException("unexpected '" + script.charAt(parser.pos) + "' at " + parser.pos + ": " + script);
        }
        return Boolean.valueOf(value);
    }

    private static final class Parser {

        private final String text;

        private int pos;

        Parser(String text) {
            this.text = text;
        }

        boolean parseOr() {
            boolean value = parseAnd();
            while (consume("||")) {
                boolean right = parseAnd();
                value = value || right;
            }
            return value;
        }

        boolean parseAnd() {
            boolean value = parseUnary();
            while (consume("&&")) {
                boolean right = parseUnary();
                value = value && right;
            }
            return value;
        }

        boolean parseUnary() {
            skipBlank();
            if (peek('!')) {
                pos++;
                return !parseUnary();
            }
            if (peek('(')) {
                pos++;
                boolean value = parseOr();
                if (!consume(")")) {
                    throw new IllegalArgumentException("missing ')' at " + pos + ": " + text);
                }
                return value;
            }
            if (consume("true")) {
                return true;
            }
            if (consume("false")) {
                return false;
            }
            throw new IllegalArgumentException("operand expected at " + pos + ": " + text);
        }

        boolean consume(String token) {
            skipBlank();
            if (text.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        boolean peek(char c) {
            return pos < text.length() && text.charAt(pos) == c;
        }

        void skipBlank() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        boolean isEnd() {
            return pos >= text.length();
        }
    }
}
