/*
 * Checks ZipArchive against archives built by java.util.zip and by hand, and reads every result
 * back with ZipFile so each archive is judged by an independent reader. zip and zipWithDescriptors
 * build the inputs, contents flattens an archive to "name=data " pairs in directory order, and the
 * tests cover reading, error codes, in-place edits followed by writeCentralDirectory, compact and
 * writeTo.
 */
package com.ValreRio.HummingbirdUpdater;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class ZipArchiveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Name, content pairs, STORED: the reader needs sizes in the local headers. */
    private String zip(String... pairs) throws IOException {
        File f = tmp.newFile();
        // STORED entries need size and CRC before putNextEntry, and ZipOutputStream then writes
        // them into the local header.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < pairs.length; i += 2) {
                byte[] data = pairs[i + 1].getBytes();
                ZipEntry e = new ZipEntry(pairs[i]);
                CRC32 crc = new CRC32();
                crc.update(data);
                e.setMethod(ZipEntry.STORED);
                e.setSize(data.length);
                e.setCrc(crc.getValue());
                z.putNextEntry(e);
                z.write(data);
            }
        }
        return f.getPath();
    }

    /** Like zip, with each entry's sizes both in its local header and in a data descriptor after its data. */
    private String zipWithDescriptors(String... pairs) throws IOException {
        // Each buffer holds 1000 bytes, enough for a few short entries; more overflows the
        // ByteBuffer.
        ByteBuffer local = ByteBuffer.allocate(1000).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer dir = ByteBuffer.allocate(1000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < pairs.length; i += 2) {
            byte[] name = pairs[i].getBytes(), data = pairs[i + 1].getBytes();
            CRC32 crc = new CRC32();
            crc.update(data);
            int offset = local.position(), c = (int) crc.getValue(), n = data.length;
            // Local header, little-endian: signature, needed version 20, flag 8 for a trailing
            // data descriptor, method 0 (stored), zero time and date, CRC, both sizes, name length
            // and no extra field; then name, data and the descriptor repeating CRC and sizes.
            local.putInt(0x04034b50).putShort((short) 20).putShort((short) 8).putShort((short) 0).putInt(0)
                    .putInt(c).putInt(n).putInt(n).putShort((short) name.length).putShort((short) 0).put(name).put(data)
                    .putInt(0x08074b50).putInt(c).putInt(n).putInt(n);
            // Directory record with the same flag, CRC and sizes; putLong(0) clears the extra,
            // comment, disk and internal attribute fields, then zero external attributes and the
            // local header's offset.
            dir.putInt(0x02014b50).putShort((short) 20).putShort((short) 20).putShort((short) 8).putShort((short) 0)
                    .putInt(0).putInt(c).putInt(n).putInt(n).putShort((short) name.length).putLong(0).putInt(0)
                    .putInt(offset).put(name);
        }
        short count = (short) (pairs.length / 2);
        int dirSize = dir.position(), dirOffset = local.position();
        // End record after the directory: zero disk numbers, the entry count twice, and the
        // directory's size and offset, which is where the local data ends.
        dir.putInt(0x06054b50).putInt(0).putShort(count).putShort(count).putInt(dirSize).putInt(dirOffset).putShort((short) 0);
        local.put(dir.array(), 0, dir.position());
        return file(Arrays.copyOf(local.array(), local.position()));
    }

    private String file(byte[] bytes) throws IOException {
        return Files.write(tmp.newFile().toPath(), bytes).toString();
    }

    private static String contents(String path) throws IOException {
        String s = "";
        try (ZipFile zf = new ZipFile(path)) {
            for (ZipEntry e : Collections.list(zf.entries()))
                s += e.getName() + "=" + new String(zf.getInputStream(e).readAllBytes()) + " ";
        }
        return s;
    }

    @Test
    public void readsArchiveAndReportsBadOnes() throws IOException {
        byte[] bytes = Files.readAllBytes(new File(zip("a", "alpha", "dir/b", "bravo")).toPath());
        ZipArchive z = new ZipArchive(file(bytes), "r");
        assertEquals(1, z.readArchive());
        assertEquals(2, z.compact()); // both local entries found and in the directory
        // Twenty bytes of a real archive give -2, and bytes that are no archive at all give -3.
        assertEquals(-2, new ZipArchive(file(Arrays.copyOf(bytes, 20)), "r").readArchive());
        assertEquals(-3, new ZipArchive(file("junk".getBytes()), "r").readArchive());

        // A local header after the directory makes it invalid, and then it refuses edits.
        ByteArrayOutputStream twice = new ByteArrayOutputStream();
        twice.write(bytes);
        twice.write(bytes);
        ZipArchive bad = new ZipArchive(file(twice.toByteArray()), "rw");
        // isValid is false here without readArchive having been called first.
        assertFalse(bad.isValid());
        assertNull(bad.addEntry("c", new byte[1]));
    }

    @Test
    public void readsAndEditsEntriesFollowedByDataDescriptors() throws IOException {
        String f = zipWithDescriptors("a", "alpha", "b", "bravo");
        // ZipFile reads the handmade archive first, so a wrong fixture fails here and not inside
        // ZipArchive.
        assertEquals("a=alpha b=bravo ", contents(f));
        ZipArchive z = new ZipArchive(f, "rw");
        assertEquals(1, z.readArchive());
        assertTrue(z.isValid());
        assertNotNull(z.addEntry("c", "charlie".getBytes()));
        assertTrue(z.writeCentralDirectory());
        String got = contents(f);
        assertTrue(got, got.contains("a=alpha ") && got.contains("b=bravo ") && got.contains("c=charlie "));
    }

    @Test
    public void editsInPlaceAndCompacts() throws IOException {
        String f = zip("a", "alpha", "b", "bravo"), x = "x".repeat(5000);
        ZipArchive z = new ZipArchive(f, "rw");
        z.removeEntry("a");
        assertTrue(z.writeCentralDirectory()); // shorter than the old directory
        assertEquals("b=bravo ", contents(f));

        ZipArchive.LocalEntry c = z.addEntry("c", x.getBytes());
        // Adding an existing name returns the existing entry unchanged: the contents checked later
        // still show c as the 5000 x's.
        assertSame(c, z.addEntry("c", new byte[1]));
        assertEquals(8, c.compression); // deflated, while "d" would grow: stored
        assertEquals(0, z.addEntry("d", "d".getBytes()).compression);
        assertTrue(z.writeCentralDirectory());
        // compact blanks and drops a local entry that the directory does not name
        assertNotNull(z.addEntry("orphan", "o".getBytes()));
        // Three entries stay: b, c and d.
        assertEquals(3, z.compact());
        assertTrue(z.writeCentralDirectory());
        z.close();
        String got = contents(f), raw = new String(Files.readAllBytes(new File(f).toPath()));
        assertTrue(got, got.contains("b=bravo ") && got.contains("c=" + x + " ") && got.contains("d=d "));
        // raw holds the underscore filler written into the file, and no trace of the orphan's
        // name.
        assertTrue(!got.contains("a=") && !raw.contains("orphan") && raw.contains("______"));
    }

    @Test
    public void writeToCopiesReferencedEntries() throws IOException {
        ZipArchive z = new ZipArchive(zip("a", "alpha", "b", "bravo"), "rw");
        z.removeEntry("a");
        String out = tmp.getRoot() + "/out.zip";
        int written = z.writeTo(out);
        // writeTo returns the byte count it wrote, equal to the new file's length.
        assertEquals(new File(out).length(), written);
        assertEquals("b=bravo ", contents(out));
        // An empty file gives -1 from writeTo.
        assertEquals(-1, new ZipArchive(file(new byte[0]), "r").writeTo(out));
    }
}
