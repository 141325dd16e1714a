// Stand-in for Mojang's Brigadier: a cursor over the command text.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Function;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) {
            skip();
        }
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    /** Reads up to the next space or the end. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') {
            skip();
        }
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        return readNumber("integer", Integer::parseInt);
    }

    public float readFloat() throws CommandSyntaxException {
        return readNumber("float", Float::parseFloat);
    }

    // Only digits, dots and a minus sign are accepted, so "NaN" or "1f" are not numbers.
    private <T> T readNumber(String kind, Function<String, T> parser) throws CommandSyntaxException {
        int start = cursor;
        String token = readUnquotedString();
        if (token.isEmpty()) {
            throw new CommandSyntaxException("Expected " + kind);
        }
        try {
            if (token.matches("-?[0-9.]+")) {
                return parser.apply(token);
            }
        } catch (NumberFormatException e) {
            // falls through to the error below
        }
        cursor = start;
        throw new CommandSyntaxException("Invalid " + kind + " '" + token + "'");
    }
}
