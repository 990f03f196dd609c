/*
 * Immutable record that SuspendMapWalker hands to its visitor, one per map key; index counts from
 * 0 in walk order.
 */
package app.continuation2;

/**
 * One entry of a map walk: its index, key and value.
 */
public final class MapEntry {

    public final int index;
    public final Object key;
    public final Object value;

    public MapEntry(int index, Object key, Object value) {
        this.index = index;
        this.key = key;
        this.value = value;
    }
}
