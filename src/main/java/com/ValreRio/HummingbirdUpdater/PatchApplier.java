/*
 * Rebuilds a file from a source byte array and a delta made of instructions, writing the result to
 * a stream. applyPatch decodes each instruction byte: a set high bit copies a range of the source,
 * values 0 to 31 insert literal bytes from the delta, and 32 to 127 select longer literals or a
 * repeated byte. applyPatchToFile wraps this with a fresh target file and returns its size, -2 for
 * a rejected delta or -1 on an exception; applyPatchFromFile reads the source from disk first.
 */
package com.ValreRio.HummingbirdUpdater;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

class PatchApplier {
    // Instructions with the high bit set copy a range of the source; the others insert literal bytes or a repeated byte
    public static boolean applyPatch(byte[] source, byte[] delta, OutputStream output) {
        // ip indexes the next instruction byte in delta; every branch moves it past the
        // instruction and all its operands.
        int ip = 0;
        try {
            while (ip < delta.length) {
                int instruction = delta[ip] & 0xFF;
                if ((instruction & 0x80) != 0) {
                    int offset, length;
                    // Bits 5 and 6 choose the operand layout; the low five bits become bits 24 to
                    // 28 of the first little-endian value.
                    switch ((instruction & 0x60) >> 5) {
                        // Example: 80 10 00 00 20 copies 32 bytes from source offset 16 and
                        // advances ip by 5.
                        case 0:
                            offset = ((delta[ip + 1] & 0xFF) | (delta[ip + 2] & 0xFF) << 8 |
                                    (delta[ip + 3] & 0xFF) << 16 | (instruction & 0x1F) << 24);
                            length = delta[ip + 4] & 0xFF;
                            ip += 5;
                            break;
                        // Same offset, but a two-byte length of up to 65535.
                        case 1:
                            offset = ((delta[ip + 1] & 0xFF) | (delta[ip + 2] & 0xFF) << 8 |
                                    (delta[ip + 3] & 0xFF) << 16 | (instruction & 0x1F) << 24);
                            length = ((delta[ip + 4] & 0xFF) | (delta[ip + 5] & 0xFF) << 8);
                            ip += 6;
                            break;
                        // Four-byte length after the three-byte offset.
                        case 2:
                            offset = ((delta[ip + 1] & 0xFF) | (delta[ip + 2] & 0xFF) << 8 |
                                    (delta[ip + 3] & 0xFF) << 16 | (instruction & 0x1F) << 24);
                            length = ((delta[ip + 4] & 0xFF) | (delta[ip + 5] & 0xFF) << 8 | (delta[ip + 6] & 0xFF) << 16 |
                                    (delta[ip + 7] & 0xFF) << 24);
                            ip += 8;
                            break;
                        // Order is swapped here: the 29-bit value is the length and the following
                        // four bytes are the offset.
                        case 3:
                            length = ((delta[ip + 1] & 0xFF) | (delta[ip + 2] & 0xFF) << 8 |
                                    (delta[ip + 3] & 0xFF) << 16 | (instruction & 0x1F) << 24);
                            offset = ((delta[ip + 4] & 0xFF) | (delta[ip + 5] & 0xFF) << 8 | (delta[ip + 6] & 0xFF) << 16 |
                                    (delta[ip + 7] & 0xFF) << 24);
                            ip += 8;
                            break;
                        default:
                            return false;
                    }
                    // A range outside the source fails the whole patch; bytes already written to
                    // output stay there.
                    if (offset >= source.length || offset + length > source.length)
                        return false;
                    output.write(source, offset, length);
                    continue;
                }
                // Instruction 0 takes a one-byte count: 00 03 41 42 43 writes ABC and advances ip
                // by 5.
                if (instruction == 0) {
                    instruction = delta[ip + 1] & 0xFF;
                    ip += 2;
                    output.write(delta, ip, instruction);
                    ip += instruction;
                    continue;
                }
                // Values 1 to 31 are their own count: 02 41 42 writes AB and advances ip by 3.
                if (instruction < 32) {
                    output.write(delta, ip + 1, instruction);
                    ip += instruction + 1;
                    continue;
                }
                // Only 32 to 127 reach here, so bits 5 and 6 are 1, 2 or 3.
                switch ((instruction & 0x60) >> 5) {
                    // Literal with a two-byte count after the instruction.
                    case 1:
                        instruction = (delta[ip + 1] & 0xFF) | (delta[ip + 2] & 0xFF) << 8;
                        ip += 3;
                        output.write(delta, ip, instruction);
                        ip += instruction;
                        break;
                    // Literal with a four-byte count after the instruction.
                    case 2:
                        instruction = (delta[ip + 1] & 0xFF) | (delta[ip + 2] & 0xFF) << 8 | (delta[ip + 3] & 0xFF) << 16 |
                                (delta[ip + 4] & 0xFF) << 24;
                        ip += 5;
                        output.write(delta, ip, instruction);
                        ip += instruction;
                        break;
                    case 3:
                        byte run;
                        // Bit 4 selects a 12-bit count: 71 00 FF writes 256 bytes of FF; otherwise
                        // the low nibble counts, so 65 07 writes 07 five times.
                        if ((instruction & 0x10) != 0) {
                            instruction = (instruction & 0xF) << 8 | delta[ip + 1] & 0xFF;
                            run = delta[ip + 2];
                            ip += 3;
                        } else {
                            instruction &= 0xF;
                            run = delta[ip + 1];
                            ip += 2;
                        }
                        for (int j = 0; j < instruction; j++)
                            output.write(run);
                        break;
                    default:
                        return false;
                }
            }
            output.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the byte length of the written file on success.
     */
    public static int applyPatchToFile(byte[] source, byte[] delta, String targetFile) {
        try {
            File f = new File(targetFile);
            // Any existing target is removed before writing.
            if (f.exists())
                f.delete();
            BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(targetFile));
            try {
                if (!applyPatch(source, delta, output)) {
                    // The finally block still flushes and closes, so a rejected patch leaves a
                    // partial target file on disk.
                    return -2;
                }
            } finally {
                output.flush();
                output.close();
            }
            // The length is read after close, so buffered bytes are already counted.
            return (int)f.length();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Same result codes as applyPatchToFile; an error opening or reading the source also gives -1.
     */
    public static int applyPatchFromFile(String sourceFile, byte[] delta, String targetFile) {
        File f = new File(sourceFile);
        try {
            FileInputStream in = new FileInputStream(sourceFile);
            try {
                // Sized from the file's current length, cast to int.
                byte[] buffer = new byte[(int)f.length()];
                in.read(buffer);
                return applyPatchToFile(buffer, delta, targetFile);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Unlike the other methods, no stack trace is printed here.
            return -1;
        }
    }
}
