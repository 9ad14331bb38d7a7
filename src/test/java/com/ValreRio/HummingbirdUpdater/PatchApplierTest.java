/*
 * Checks PatchApplier's delta decoder byte by byte: every copy, literal and run form goes into one
 * delta, and the output must equal the same slices of SRC, LIT bytes and repeated bytes written to
 * want. The other tests check that copies outside a four-byte source and truncated instructions
 * are refused, and what the file variants return.
 */
package com.ValreRio.HummingbirdUpdater;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.Random;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class PatchApplierTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * SRC is large enough for copies past offset 0x10000, and LIT holds 0x10003 bytes for the
     * four-byte count.
     */
    private static final byte[] SRC = new byte[70000], LIT = new byte[0x10003];
    static {
        new Random(1).nextBytes(SRC);
        new Random(2).nextBytes(LIT);
    }

    private static ByteArrayOutputStream put(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) out.write(b);
        return out;
    }

    /**
     * The source is four bytes, so any copy must end by offset 4.
     */
    private static boolean apply(int... delta) {
        byte[] src = {1, 2, 3, 4};
        return PatchApplier.applyPatch(src, put(new ByteArrayOutputStream(), delta).toByteArray(),
                new ByteArrayOutputStream());
    }

    @Test
    public void rebuildsEveryInstructionForm() {
        ByteArrayOutputStream d = new ByteArrayOutputStream(), want = new ByteArrayOutputStream();
        put(d, 0x80, 2, 1, 0, 3); // offset, length
        want.write(SRC, 0x102, 3);
        // 3,2,1 is the three-byte offset 0x10203 and 2,1 a two-byte length, 0x102.
        put(d, 0xA0, 3, 2, 1, 2, 1);
        want.write(SRC, 0x10203, 0x102);
        // Here the length takes four bytes: 1,0,1,0 is 0x10001.
        put(d, 0xC0, 1, 0, 0, 1, 0, 1, 0);
        want.write(SRC, 1, 0x10001);
        // 5,1,0 is a three-byte length, 0x105, then 4,0,1,0 the four-byte offset 0x10004.
        put(d, 0xE0, 5, 1, 0, 4, 0, 1, 0); // length first
        want.write(SRC, 0x10004, 0x105);
        // A byte from 1 to 31 is a literal of that length; 0x00, 0x20 and 0x40 take one-, two- and
        // four-byte counts.
        int[][] literals = {{0x00, 3}, {31}, {0x20, 2, 1}, {0x40, 3, 0, 1, 0}};
        int[] counts = {3, 31, 0x102, 0x10003};
        for (int i = 0; i < counts.length; i++) {
            put(d, literals[i]).write(LIT, 0, counts[i]);
            want.write(LIT, 0, counts[i]);
        }
        put(d, 0x65, 0xAA, 0x73, 2, 0xBB); // 5 x AA, 0x302 x BB
        for (int i = 0; i < 5 + 0x302; i++) want.write(i < 5 ? 0xAA : 0xBB);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(PatchApplier.applyPatch(SRC, d.toByteArray(), out));
        assertArrayEquals(want.toByteArray(), out.toByteArray());
    }

    @Test
    public void rejectsCopyOutsideSourceAndTruncatedDelta() {
        assertTrue(apply(0x80, 0, 0, 0, 4));
        assertFalse(apply(0x80, 2, 0, 0, 3)); // past the end
        assertFalse(apply(0x80, 4, 0, 0, 0)); // starts at the end
        assertFalse(apply(0x81, 0, 0, 0, 1)); // offset 1 << 24
        assertFalse(apply(0xA0, 0, 0, 0, 1)); // cut short: copy, literal, run
        assertFalse(apply(0x05, 'a', 'b'));
        assertFalse(apply(0x73, 2));
    }

    @Test
    public void fileVariantsReturnLengthOrErrorCode() throws Exception {
        File src = tmp.newFile("src"), out = tmp.newFile("out");
        Files.write(src.toPath(), "hello".getBytes());
        Files.write(out.toPath(), new byte[100]); // replaced, not appended to
        // delta copies 3 bytes from offset 1 of "hello" ("ell") and appends a one-byte literal
        // "!"; bad starts its copy at 9, past the 5-byte source.
        byte[] delta = {(byte) 0x80, 1, 0, 0, 3, 1, '!'}, bad = {(byte) 0x80, 9, 0, 0, 1};
        assertEquals(4, PatchApplier.applyPatchFromFile(src.getPath(), delta, out.getPath()));
        assertArrayEquals("ell!".getBytes(), Files.readAllBytes(out.toPath()));
        assertEquals(-2, PatchApplier.applyPatchFromFile(src.getPath(), bad, out.getPath()));
        // -1 for a source or output that cannot be opened, -2 for a delta that does not apply.
        assertEquals(-1, PatchApplier.applyPatchFromFile(tmp.getRoot() + "/none", delta, out.getPath()));
        assertEquals(-1, PatchApplier.applyPatchToFile(new byte[4], delta, tmp.getRoot() + "/no/dir"));
    }
}
