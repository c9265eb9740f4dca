// Stand-in for Minecraft's NbtIo: only what this mod calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(path))) {
            writeCompressed(tag, out);
        }
    }

    /**
     * The caller's stream is left open after the gzip trailer is written; the game's version
     * closes it when done.
     */
    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(stream);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(gzip));
        write(tag, out);
        out.flush();
        gzip.finish();
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(path))) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream))), accounter);
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        output.writeUTF("");
        tag.write(output);
    }

    /**
     * The accounter is never consulted; the game charges each read tag to it, and even
     * unlimitedHeap caps nesting at 512 levels, where this just recurses.
     */
    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        byte id = input.readByte();
        if (id != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        input.readUTF();
        return (CompoundTag) readPayload(input, id);
    }

    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag == null ? Tag.TAG_END : tag.getId());
        if (tag != null) tag.write(output);
    }

    public static Tag readAnyTag(DataInput input) throws IOException {
        byte id = input.readByte();
        // An end byte gives null here, where the game returns EndTag.INSTANCE.
        return id == Tag.TAG_END ? null : readPayload(input, id);
    }

    private static Tag readPayload(DataInput in, byte id) throws IOException {
        switch (id) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: {
                String s = in.readUTF();
               
                return StringTag.valueOf(s);
            }
            case Tag.TAG_INT_ARRAY: {
                int len = in.readInt();
               
                int[] data = new int[len];
                for (int i = 0; i < len; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LIST: {
                byte type = in.readByte();
                int len = in.readInt();
                if (type == Tag.TAG_END && len > 0) throw new IOException("Missing type on ListTag");
               
                ListTag list = new ListTag();
                for (int i = 0; i < len; i++) list.add(readPayload(in, type));
                return list;
            }
            case Tag.TAG_COMPOUND: {
               
                CompoundTag tag = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                   
                    tag.put(key, readPayload(in, t));
                }
                return tag;
            }
            // Short, byte-array and long-array tags, which the game reads, fail here.
            default:
                throw new IOException("Unsupported NBT tag type " + id);
        }
    }
}
