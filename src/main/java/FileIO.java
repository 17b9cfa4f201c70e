/*
 * Keeps sixteen channels as parallel arrays indexed by channel number: a name, a whole-file byte
 * buffer, the bytes in use, a read/write position and whether the channel was opened for input.
 * open loads an input file wholly into memory, from the MIDlet's resources or from record 1 of a
 * record store, or begins an empty growable buffer for output, and every get, put, read and write
 * then just moves the position through that buffer. Nothing reaches a record store until close,
 * which replaces the store with one holding the buffer's bytes as its only record. Every failure
 * surfaces as ProgramError 4101.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Files on channels: a file is a record store of that name holding the file's bytes;
// a name that starts with "/" is a read-only resource of the application
public class FileIO {
    private static final int CHANNELS = 16;
    /**
     * Used only for its class, through which resources are found.
     */
    private final cpu midlet;
    /**
     * A null name marks a closed channel.
     */
    private final String[] names = new String[CHANNELS];
    private final byte[][] buffers = new byte[CHANNELS][];
    /**
     * Bytes of file data in the buffer, which can be fewer than the buffer's capacity while output
     * grows it.
     */
    private final int[] lengths = new int[CHANNELS];
    private final int[] positions = new int[CHANNELS];
    private final boolean[] inputs = new boolean[CHANNELS];

    public FileIO(final cpu midlet) {
        this.midlet = midlet;
    }

    /**
     * Returns the channel so it can be checked inside an index expression.
     */
    private static int check(final int channel) {
        if (channel < 0 || channel >= CHANNELS) {
            throw new ProgramError(4101);
        }
        return channel;
    }

    // For input the channel reads the file's bytes from the start; for output it starts an empty file
    public void open(final int channel, final String name, final boolean input) {
        check(channel);
        // 256 bytes: the chunk for reading a resource, or the first capacity of an output buffer.
        byte[] data = new byte[256];
        int length = 0;
        if (input) {
            try {
                if (name.startsWith("/")) {
                    // Class.getResourceAsStream returns null for a missing resource, and the read
                    // that follows then fails inside the try, giving 4101.
                    final InputStream stream = this.midlet.getClass().getResourceAsStream(name);
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int count;
                    while ((count = stream.read(data)) != -1) {
                        out.write(data, 0, count);
                    }
                    stream.close();
                    data = out.toByteArray();
                } else {
                    // false means a missing store is not created; its exception becomes 4101.
                    final RecordStore store = RecordStore.openRecordStore(name, false);
                    // Record ids start at 1, so this is the only record that close ever adds to a
                    // new store.
                    data = store.getRecord(1);
                    store.closeRecordStore();
                    if (data == null) {
                        data = new byte[0];
                    }
                }
            } catch (Exception ex) {
                throw new ProgramError(4101);
            }
            length = data.length;
        }
        // Reopening an open channel replaces its state here without calling close, so unsaved
        // output is dropped.
        this.names[channel] = name;
        this.buffers[channel] = data;
        this.lengths[channel] = length;
        this.positions[channel] = 0;
        this.inputs[channel] = input;
    }

    public DataInput getInput(final int channel) {
        // null for a closed or output channel; reading from the returned stream does not move this
        // channel's position.
        if (this.names[check(channel)] == null || !this.inputs[channel]) {
            return null;
        }
        return this.stream(channel);
    }

    private DataInputStream stream(final int channel) {
        // A fresh stream over the bytes from the position to the length; the callers add what it
        // consumed to positions themselves.
        return new DataInputStream(new ByteArrayInputStream(this.buffers[channel], this.positions[channel],
                this.lengths[channel] - this.positions[channel]));
    }

    // Closing an output channel stores its bytes under the name, replacing any file of that name
    public void close(final int channel) {
        final String name = this.names[check(channel)];
        if (name == null) {
            return;
        }
        // Cleared before storing, so the channel counts as closed even if storing then fails.
        this.names[channel] = null;
        if (this.inputs[channel]) {
            return;
        }
        try {
            try {
                // Deleting first makes the new store hold exactly one record, with id 1, which
                // open reads; a missing store is ignored.
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreNotFoundException ex) {
            }
            final RecordStore store = RecordStore.openRecordStore(name, true);
            // Stores only lengths bytes, not the spare capacity of the buffer.
            store.addRecord(this.buffers[channel], 0, this.lengths[channel]);
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            throw new ProgramError(4101);
        }
    }

    /**
     * Closed channels return at once, so this stores every open output channel and leaves nothing
     * else to do.
     */
    public void closeAll() {
        for (int channel = 0; channel < CHANNELS; channel++) {
            this.close(channel);
        }
    }

    /**
     * Also writes into an input channel's loaded buffer in memory, though close stores only output
     * channels.
     */
    private void write(final int channel, final int value) {
        byte[] data = this.buffers[check(channel)];
        final int position = this.positions[channel];
        if (position >= data.length) {
            // Grows to twice the position plus 16: a full 256-byte buffer at position 256 becomes
            // 528 bytes, with the used bytes copied over.
            final byte[] larger = new byte[position * 2 + 16];
            System.arraycopy(data, 0, larger, 0, this.lengths[channel]);
            this.buffers[channel] = data = larger;
        }
        // Only the low 8 bits are kept.
        data[position] = (byte) value;
        this.positions[channel] = position + 1;
        // Length grows only when writing past the end, so writing after a seek back overwrites
        // bytes without shortening the file.
        if (position + 1 > this.lengths[channel]) {
            this.lengths[channel] = position + 1;
        }
    }

    public void putByte(final int channel, final int value) {
        this.write(channel, value);
    }

    public int getByte(final int channel) {
        if (this.positions[check(channel)] >= this.lengths[channel]) {
            throw new ProgramError(4101);
        }
        // Masked to give 0 to 255 rather than a signed byte.
        return this.buffers[channel][this.positions[channel]++] & 0xff;
    }

    public void writeInt(final int channel, final int value) {
        // Big-endian, as readInt's DataInputStream expects: 0x01020304 is written as bytes 1, 2,
        // 3, 4.
        for (int shift = 24; shift >= 0; shift -= 8) {
            this.write(channel, value >> shift);
        }
    }

    public int readInt(final int channel) {
        try {
            // Fewer than four bytes left raises EOFException, giving 4101, and the position then
            // stays where it was.
            final int value = this.stream(check(channel)).readInt();
            this.positions[channel] += 4;
            return value;
        } catch (IOException ex) {
            throw new ProgramError(4101);
        }
    }

    // Strings are stored as DataOutput's UTF: two bytes of length, then the characters
    public void writeString(final int channel, final String s) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // writeUTF puts two length bytes before the modified UTF-8 bytes and fails for more
            // than 65535 encoded bytes.
            new DataOutputStream(out).writeUTF(s);
        } catch (IOException ex) {
            throw new ProgramError(4101);
        }
        final byte[] bytes = out.toByteArray();
        for (int index = 0; index < bytes.length; index++) {
            this.write(channel, bytes[index]);
        }
    }

    public String readString(final int channel) {
        try {
            final DataInputStream in = this.stream(check(channel));
            // For a ByteArrayInputStream available is the bytes left, so its drop across readUTF
            // is the bytes consumed: "hi" moves the position by 4.
            final int available = in.available();
            final String s = in.readUTF();
            this.positions[channel] += available - in.available();
            return s;
        } catch (IOException ex) {
            throw new ProgramError(4101);
        }
    }

    public void seek(final int channel, final int position) {
        // No range check; getByte and eof treat any position at or past the length as the end.
        this.positions[check(channel)] = position;
    }

    public int eof(final int channel) {
        // 1 at or past the end, else 0.
        return this.positions[check(channel)] >= this.lengths[channel] ? 1 : 0;
    }

    // The names of the stored files that match the pattern, '*' matching any run of characters
    public static Enumeration list(final String pattern) {
        final Vector found = new Vector();
        // listRecordStores returns null when the MIDlet has no stores, hence the guard in the
        // loop.
        final String[] stores = RecordStore.listRecordStores();
        for (int index = 0; stores != null && index < stores.length; index++) {
            if (matches(pattern, 0, stores[index], 0)) {
                found.addElement(stores[index]);
            }
        }
        return found.elements();
    }

    /**
     * '*' either matches nothing, moving on in the pattern, or takes one more character of the
     * name; for "a*c" against "abc" it first fails to match "bc" with "c", then takes "b" and
     * matches "c". Every other character must match exactly, case included.
     */
    private static boolean matches(final String pattern, final int p, final String name, final int n) {
        if (p == pattern.length()) {
            return n == name.length();
        }
        if (pattern.charAt(p) == '*') {
            return matches(pattern, p + 1, name, n) || n < name.length() && matches(pattern, p, name, n + 1);
        }
        return n < name.length() && pattern.charAt(p) == name.charAt(n) && matches(pattern, p + 1, name, n + 1);
    }

    public static void deleteFile(final String name) {
        try {
            // A missing store raises RecordStoreNotFoundException, a kind of RecordStoreException,
            // so it gives 4101 too.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException ex) {
            throw new ProgramError(4101);
        }
    }
}
