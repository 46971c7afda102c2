// Stand-in for the host's net.minecraft.nbt.TagParser: reads SNBT text (via adventure-nbt) into our tags.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.IOException;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.ByteArrayBinaryTag;
import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.DoubleBinaryTag;
import net.kyori.adventure.nbt.FloatBinaryTag;
import net.kyori.adventure.nbt.IntArrayBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.LongArrayBinaryTag;
import net.kyori.adventure.nbt.LongBinaryTag;
import net.kyori.adventure.nbt.ShortBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;
import net.kyori.adventure.nbt.TagStringIO;

/**
 * Parsing goes through adventure-nbt's TagStringIO rather than the host's own SNBT reader, so the
 * accepted syntax and the error messages follow that library.
 */
public final class TagParser {
    private static final TagStringIO IO = TagStringIO.builder().acceptHeterogeneousLists(true).build();

    private TagParser() {
    }

    /** Parses exactly one SNBT compound; anything else (other tag types, trailing data, bad syntax) throws. */
    public static CompoundTag parseCompoundFully(String snbt) throws CommandSyntaxException {
        if (snbt == null || snbt.isBlank()) throw new CommandSyntaxException("Invalid NBT: no data given");
        try {
            return (CompoundTag) convert(IO.asCompound(snbt));
        } catch (IOException | RuntimeException e) {
            throw new CommandSyntaxException("Invalid NBT: " + message(e));
        }
    }

    private static String message(Throwable e) {
        while (e.getCause() != null && e.getCause() != e) e = e.getCause();
        if (e instanceof IndexOutOfBoundsException) return "unexpected end of data";
        String msg = e.getMessage();
        return msg == null || msg.isBlank() ? e.getClass().getSimpleName() : msg.replace("(at position", " (at position");
    }

    private static Tag convert(BinaryTag tag) {
        if (tag instanceof ByteBinaryTag t) return ByteTag.valueOf(t.value());
        if (tag instanceof ShortBinaryTag t) return ShortTag.valueOf(t.value());
        if (tag instanceof IntBinaryTag t) return IntTag.valueOf(t.value());
        if (tag instanceof LongBinaryTag t) return LongTag.valueOf(t.value());
        if (tag instanceof FloatBinaryTag t) return FloatTag.valueOf(t.value());
        if (tag instanceof DoubleBinaryTag t) return DoubleTag.valueOf(t.value());
        if (tag instanceof StringBinaryTag t) return StringTag.valueOf(t.value());
        if (tag instanceof CompoundBinaryTag t) {
            CompoundTag compound = new CompoundTag();
            // adventure keeps the whitespace after an unquoted key ("{a :1}" gives "a "), so strip it.
            for (String key : t.keySet()) compound.put(key.stripTrailing(), convert(t.get(key)));
            return compound;
        }
        ListTag list = new ListTag();
        if (tag instanceof ListBinaryTag t) {
            t.forEach(element -> list.add(convert(element)));
            return list;
        }
        // A typed array ([B;..], [I;..], [L;..]) is kept as a list of its numbers.
        if (tag instanceof ByteArrayBinaryTag t) {
            for (byte b : t.value()) list.add(ByteTag.valueOf(b));
            return list;
        }
        if (tag instanceof IntArrayBinaryTag t) {
            IntStream.of(t.value()).forEach(i -> list.add(IntTag.valueOf(i)));
            return list;
        }
        if (tag instanceof LongArrayBinaryTag t) {
            LongStream.of(t.value()).forEach(l -> list.add(LongTag.valueOf(l)));
            return list;
        }
        throw new IllegalArgumentException("unsupported tag type " + tag.type());
    }
}
