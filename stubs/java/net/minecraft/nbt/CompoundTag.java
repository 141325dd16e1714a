// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: named values of the NBT types the game uses here.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /** Values are Byte, Integer, Float, String, int[] or CompoundTag. */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) { values.put(key, value); }
    public void putFloat(String key, float value) { values.put(key, value); }
    public void putInt(String key, int value) { values.put(key, value); }
    public void putBoolean(String key, boolean value) { values.put(key, (byte) (value ? 1 : 0)); }
    public void putUUID(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        values.put(key, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }
    public void put(String key, Tag tag) { values.put(key, tag); }

    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }
    public float getFloat(String key) { return values.get(key) instanceof Number n ? n.floatValue() : 0f; }
    public int getInt(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }
    public boolean getBoolean(String key) { return getInt(key) != 0; }
    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }
    public boolean hasUUID(String key) { return values.get(key) instanceof int[] a && a.length == 4; }
    public UUID getUUID(String key) {
        int[] a = (int[]) values.get(key);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public boolean contains(String key) { return values.containsKey(key); }
    /**
     * Type 99 matches no value here, unlike Minecraft, where it matches any numeric tag.
     */
    public boolean contains(String key, int type) { return values.containsKey(key) && typeOf(values.get(key)) == type; }
    public Set<String> getAllKeys() { return values.keySet(); }
    public void remove(String key) { values.remove(key); }

    private static byte typeOf(Object v) {
        if (v instanceof Byte) return TAG_BYTE;
        if (v instanceof Integer) return TAG_INT;
        if (v instanceof Float) return TAG_FLOAT;
        if (v instanceof String) return TAG_STRING;
        if (v instanceof int[]) return TAG_INT_ARRAY;
        return TAG_COMPOUND;
    }

    /** Writes the entries in the binary NBT layout, ending with TAG_END. */
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            out.writeByte(typeOf(v));
            out.writeUTF(e.getKey());
            if (v instanceof Byte b) out.writeByte(b);
            else if (v instanceof Integer i) out.writeInt(i);
            else if (v instanceof Float f) out.writeFloat(f);
            else if (v instanceof String s) out.writeUTF(s);
            else if (v instanceof int[] a) {
                out.writeInt(a.length);
                for (int i : a) out.writeInt(i);
            } else ((CompoundTag) v).write(out);
        }
        out.writeByte(TAG_END);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (byte type = in.readByte(); type != TAG_END; type = in.readByte()) {
            String key = in.readUTF();
            switch (type) {
                case TAG_BYTE -> tag.values.put(key, in.readByte());
                case TAG_INT -> tag.values.put(key, in.readInt());
                case TAG_FLOAT -> tag.values.put(key, in.readFloat());
                case TAG_STRING -> tag.values.put(key, in.readUTF());
                case TAG_INT_ARRAY -> {
                    int[] a = new int[in.readInt()];
                    for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                    tag.values.put(key, a);
                }
                case TAG_COMPOUND -> tag.values.put(key, read(in));
                default -> throw new IOException("Unknown NBT type " + type);
            }
        }
        return tag;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            Object v = e.getValue();
            sb.append(e.getKey()).append(':');
            if (v instanceof Byte b) sb.append(b).append('b');
            else if (v instanceof Float f) sb.append(f).append('f');
            else if (v instanceof String s) sb.append('"').append(s).append('"');
            else if (v instanceof int[] a) sb.append(getUUID(e.getKey()));
            else sb.append(v);
        }
        return sb.append('}').toString();
    }
}
