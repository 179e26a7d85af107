// Stand-in for Mojang brigadier: com.mojang.brigadier.suggestion.Suggestions (only what Draroza calls).
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A set of completions over one span of the input, sorted by text. */
public class Suggestions {
    private final StringRange range;
    private final List<Suggestion> list;

    public Suggestions(StringRange range, List<Suggestion> list) {
        this.range = range;
        this.list = list;
    }

    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) {
            return new Suggestions(StringRange.at(0), List.of());
        }
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (Suggestion s : suggestions) {
            start = Math.min(start, s.getRange().getStart());
            end = Math.max(end, s.getRange().getEnd());
        }
        StringRange range = new StringRange(start, end);
        // Every suggestion is widened to the common span so they all replace the same text.
        Map<String, Suggestion> unique = new LinkedHashMap<>();
        for (Suggestion s : suggestions) {
            String text = command.substring(start, s.getRange().getStart()) + s.getText()
                    + command.substring(s.getRange().getEnd(), end);
            unique.putIfAbsent(text, new Suggestion(range, text));
        }
        List<Suggestion> sorted = new ArrayList<>(unique.values());
        sorted.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
        return new Suggestions(range, sorted);
    }

    @Override
    public String toString() {
        return "Suggestions{range=" + range + ", list=" + list + "}";
    }
}
