// Stand-in for the host's com.mojang.serialization.DataResult: a value, or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;

public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) {
            onError.accept(error);
            // Errors in this stub hold no partial value, so this gives empty; DataFixerUpper
            // returns an error's partial result when it has one.
            return Optional.empty();
        }
        return Optional.ofNullable(value);
    }

    public Optional<R> result() {
        return error != null ? Optional.empty() : Optional.ofNullable(value);
    }

    public R getOrThrow() {
        if (error != null) {
            throw new IllegalStateException(error);
        }
        return value;
    }
}
