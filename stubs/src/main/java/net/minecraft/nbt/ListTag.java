// Stand-in for the host's net.minecraft.nbt.ListTag: an ordered NBT list (element types may be mixed).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Only Iterable here; the host's ListTag is a full java.util.List of tags, with set, remove and
 * add-at-index among its methods.
 */
public final class ListTag implements Tag, Iterable<Tag> {
    private final List<Tag> list = new ArrayList<>();

    public ListTag() {
    }

    public boolean add(Tag tag) {
        return list.add(tag);
    }

    public Tag get(int index) {
        return list.get(index);
    }

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public Iterator<Tag> iterator() {
        return list.iterator();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.list.add(tag.copy());
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag other && other.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) b.append(',');
            b.append(list.get(i));
        }
        return b.append(']').toString();
    }
}
