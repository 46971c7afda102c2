// Stand-in for the host's net.minecraft.network.chat.Component: a tree of styled chat text.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** A new component holding the given text, with an empty style and no children. */
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** A new component with no text, an empty style and no children. */
    static MutableComponent empty() {
        return new MutableComponent("");
    }

    /** This component's own text (children not included). */
    String getContents();

    Style getStyle();

    /** The children, in order; children inherit this component's unset style fields. */
    List<Component> getSiblings();

    /** Plain text of the whole tree: own text, then each child's, depth first. */
    default String getString() {
        StringBuilder sb = new StringBuilder();
        appendString(this, sb);
        return sb.toString();
    }

    private static void appendString(Component c, StringBuilder sb) {
        sb.append(c.getContents());
        for (Component child : c.getSiblings()) {
            appendString(child, sb);
        }
    }

    /** A new component with the same text and style and a new list holding the same children. */
    default MutableComponent copy() {
        MutableComponent out = new MutableComponent(getContents()).setStyle(getStyle());
        for (Component child : getSiblings()) {
            out.append(child);
        }
        return out;
    }
}
