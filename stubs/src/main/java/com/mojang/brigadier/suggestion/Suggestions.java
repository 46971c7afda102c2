// Stand-in for the host's com.mojang.brigadier.suggestion.Suggestions: an ordered list of distinct completion texts.
package com.mojang.brigadier.suggestion;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<String> list;

    Suggestions(List<String> texts) {
        // Unsorted, unlike Brigadier.
        this.list = List.copyOf(new LinkedHashSet<>(texts));
    }

    public List<String> getList() {
        return list;
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(List.of()));
    }
}
