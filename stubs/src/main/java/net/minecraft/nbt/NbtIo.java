// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.NbtIo (gzip'd binary NBT files).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** A file holds: gzip( type byte 10, name "" , compound payload ). Payloads as each tag's write() lays them. */
public class NbtIo {
    /** Writes the compound to the file (gzip'd), through a temporary file beside it. */
    public static void writeCompressed(CompoundTag tag, File file) throws IOException {
        Path target = file.toPath();
        Path parent = target.toAbsolutePath().getParent();
        // Minecraft's writeCompressed writes straight into the file and does not create missing
        // folders; this stub creates them, writes a sibling .tmp file, then moves it over the
        // target.
        if (parent != null) Files.createDirectories(parent);
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(Files.newOutputStream(tmp))))) {
            write(tag, data);
        }
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Reads what writeCompressed wrote. */
    public static CompoundTag readCompressed(File file) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(Files.newInputStream(file.toPath()))))) {
            return read(data);
        }
    }

    /** Reads a gzip'd compound from a stream (a data pack's file, as the game reads a template). */
    public static CompoundTag readCompressed(java.io.InputStream in) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return read(data);
        }
    }

    /** Writes a named root compound (name "") to a plain stream. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    /** Reads what write(CompoundTag, DataOutput) wrote. */
    public static CompoundTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(in, type, 0);
    }

    private static Tag readPayload(DataInput in, byte type, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT nested too deeply");
        switch (type) {
            case Tag.TAG_BYTE:
                return new ByteTag(in.readByte());
            case Tag.TAG_INT:
                return new IntTag(in.readInt());
            case Tag.TAG_LONG:
                return new LongTag(in.readLong());
            case Tag.TAG_FLOAT:
                return new FloatTag(in.readFloat());
            case Tag.TAG_DOUBLE:
                return new DoubleTag(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_STRING:
                return StringTag.m_129297_(in.readUTF());
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(in, elementType, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    c.m_128365_(key, readPayload(in, t, depth + 1));
                }
                return c;
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            // Short tags (NBT type 2) fall here and fail in this stub, while Minecraft reads them.
            default:
                throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
