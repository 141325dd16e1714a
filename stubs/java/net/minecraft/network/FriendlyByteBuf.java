// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a growable byte buffer with the game's encodings.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class FriendlyByteBuf {
    private byte[] data;
    private int writeIndex;
    private int readIndex;

    public FriendlyByteBuf() {
        this(new byte[64], 0);
    }

    public FriendlyByteBuf(byte[] bytes) {
        this(bytes.clone(), bytes.length);
    }

    private FriendlyByteBuf(byte[] data, int length) {
        this.data = data;
        this.writeIndex = length;
    }

    public byte[] toByteArray() { return Arrays.copyOf(data, writeIndex); }
    public int readableBytes() { return writeIndex - readIndex; }

    public void writeByte(int b) {
        if (writeIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writeIndex++] = (byte) b;
    }

    public byte readByte() {
        if (readIndex >= writeIndex) throw new IndexOutOfBoundsException("No bytes left to read");
        return data[readIndex++];
    }

    public void writeBytes(byte[] bytes) { for (byte b : bytes) writeByte(b); }

    public byte[] readBytes(int n) {
        if (n < 0 || n > readableBytes()) throw new IndexOutOfBoundsException("Cannot read " + n + " bytes");
        byte[] out = Arrays.copyOfRange(data, readIndex, readIndex + n);
        readIndex += n;
        return out;
    }

    public void writeInt(int v) { for (int s = 24; s >= 0; s -= 8) writeByte(v >> s); }
    public int readInt() { int v = 0; for (int i = 0; i < 4; i++) v = v << 8 | readByte() & 0xFF; return v; }
    public void writeLong(long v) { writeInt((int) (v >> 32)); writeInt((int) v); }
    public long readLong() { return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL; }
    public void writeFloat(float v) { writeInt(Float.floatToIntBits(v)); }
    public float readFloat() { return Float.intBitsToFloat(readInt()); }
    public void writeBoolean(boolean v) { writeByte(v ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }

    public void writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        writeByte(v);
    }

    public int readVarInt() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    public void writeUUID(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public void writeBlockPos(BlockPos pos) { writeLong(pos.asLong()); }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }

    public void writeByteArray(byte[] bytes) { writeVarInt(bytes.length); writeBytes(bytes); }
    public byte[] readByteArray() { return readBytes(readVarInt()); }

    public void writeUtf(String s, int maxLength) {
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        writeByteArray(s.getBytes(StandardCharsets.UTF_8));
    }

    public String readUtf(int maxLength) {
        // The whole byte array is read before the length check here; Minecraft first rejects an
        // encoded length above maxLength times three.
        String s = new String(readByteArray(), StandardCharsets.UTF_8);
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("The received string is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        }
        return s;
    }

    /** A null tag is written as a lone end byte. */
    public void writeNbt(CompoundTag tag) {
        if (tag == null) {
            writeByte(0);
            return;
        }
        // A marker byte and a length-prefixed array are written here, while Minecraft writes the
        // tag's type byte and payload directly, so the wire formats differ.
        writeByte(1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            tag.write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        writeByteArray(bytes.toByteArray());
    }

    public CompoundTag readNbt() {
        if (readByte() == 0) return null;
        try {
            return CompoundTag.read(new DataInputStream(new ByteArrayInputStream(readByteArray())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
