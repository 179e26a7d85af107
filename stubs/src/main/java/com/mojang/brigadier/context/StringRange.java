// Stand-in for Mojang brigadier: com.mojang.brigadier.context.StringRange (only what Draroza calls).
package com.mojang.brigadier.context;

/** A span [start, end) of the command input. */
public class StringRange {
    private final int start;
    private final int end;

    public StringRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public static StringRange at(int pos) {
        return new StringRange(pos, pos);
    }

    public static StringRange between(int start, int end) {
        return new StringRange(start, end);
    }

    public static StringRange encompassing(StringRange a, StringRange b) {
        return new StringRange(Math.min(a.start, b.start), Math.max(a.end, b.end));
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public boolean isEmpty() {
        return start == end;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringRange r && r.start == start && r.end == end;
    }

    @Override
    public int hashCode() {
        // This stub hashes as 31 * start + end, while brigadier uses Objects.hash(start, end),
        // which adds 961. Equal ranges still hash alike.
        return 31 * start + end;
    }

    @Override
    public String toString() {
        return "StringRange{start=" + start + ", end=" + end + "}";
    }
}
