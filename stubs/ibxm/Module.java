/*
 * Stand-in for the IBXM tracker module player, which no registry serves: only what
 * com.vd.txviewer.tracker calls, written from those callers. A plain stand-in: it reads the song
 * name and the order and pattern structure of MOD, S3M and XM files (the commands that set speed
 * and tempo, break patterns and jump), enough to time the song; it loads no samples.
 */
package ibxm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A tracker module's song name, order sequence and pattern timing commands. */
public final class Module {
    static final int SPEED = 1;
    static final int TEMPO = 2;
    static final int JUMP = 3;
    static final int BREAK = 4;

    public final String songName;
    final int[] sequence;
    final Pattern[] patterns;
    final int initialSpeed;
    final int initialTempo;

    /** Reads a MOD, S3M or XM module; anything else gives IllegalArgumentException. */
    public Module(InputStream input) throws IOException {
        // In this stub only the song name, the order list and the timing commands are kept, and no
        // instrument or sample is read, unlike IBXM, whose Module also loads the instruments and
        // their sample data.
        byte[] data = input.readAllBytes();
        Parsed parsed;
        if (data.length > 80 && text(data, 0, 17).equals("Extended Module: ")) {
            parsed = readXm(data);
        } else if (data.length > 0x60 && text(data, 44, 4).equals("SCRM")) {
            parsed = readS3m(data);
        } else {
            parsed = readMod(data);
        }
        this.songName = parsed.name;
        this.sequence = parsed.sequence;
        this.patterns = parsed.patterns;
        this.initialSpeed = parsed.speed > 0 ? parsed.speed : 6;
        this.initialTempo = parsed.tempo >= 32 ? parsed.tempo : 125;
    }

    /** One pattern: per row, the timing commands as (kind << 8 | parameter). */
    record Pattern(int[][] rowCommands) {
        /**
         * A row in this stub holds only speed, tempo, jump and break commands, unlike IBXM, whose
         * patterns keep each channel's note, instrument, volume and effect.
         */
        int rows() {
            return rowCommands.length;
        }
    }

    private record Parsed(String name, int[] sequence, Pattern[] patterns, int speed, int tempo) {
    }

    private static Parsed readMod(byte[] data) {
        int channels = data.length >= 1084 ? modChannels(text(data, 1080, 4)) : 0;
        // Without a known signature it may be an old 15-sample module: 4 channels, no signature.
        int sampleCount = channels > 0 ? 31 : 15;
        channels = channels > 0 ? channels : 4;
        int songLengthOffset = 20 + sampleCount * 30;
        int patternStart = songLengthOffset + 2 + 128 + (sampleCount == 31 ? 4 : 0);
        if (data.length < patternStart) {
            throw new IllegalArgumentException("Not a tracker module");
        }
        int songLength = u8(data, songLengthOffset);
        int patternCount = 0;
        for (int index = 0; index < 128; index++) {
            patternCount = Math.max(patternCount, u8(data, songLengthOffset + 2 + index) + 1);
        }
        int patternBytes = 64 * channels * 4;
        if (songLength < 1 || songLength > 128
                || (sampleCount == 15 && data.length < patternStart + patternCount * patternBytes)) {
            throw new IllegalArgumentException("Not a tracker module");
        }
        Pattern[] patterns = new Pattern[patternCount];
        for (int pattern = 0; pattern < patternCount; pattern++) {
            int[][] rows = new int[64][];
            for (int row = 0; row < 64; row++) {
                List<Integer> commands = new ArrayList<>();
                for (int channel = 0; channel < channels; channel++) {
                    int offset = patternStart + pattern * patternBytes + (row * channels + channel) * 4;
                    if (offset + 3 < data.length) {
                        addCommand(commands, u8(data, offset + 2) & 0x0F, u8(data, offset + 3));
                    }
                }
                rows[row] = toArray(commands);
            }
            patterns[pattern] = new Pattern(rows);
        }
        int[] sequence = new int[songLength];
        for (int index = 0; index < songLength; index++) {
            sequence[index] = u8(data, songLengthOffset + 2 + index);
        }
        return new Parsed(text(data, 0, 20), sequence, patterns, 6, 125);
    }

    /** Channels named by the signature at offset 1080, or 0 when it is no known signature. */
    private static int modChannels(String signature) {
        switch (signature) {
            case "M.K.", "M!K!", "M&K!", "FLT4", "N.T." -> {
                return 4;
            }
            case "FLT8", "CD81", "OKTA", "OCTA" -> {
                return 8;
            }
            default -> {
                if (signature.matches("[1-9]CHN")) {
                    return signature.charAt(0) - '0';
                }
                if (signature.matches("[0-9][0-9]C[HN]")) {
                    return Integer.parseInt(signature.substring(0, 2));
                }
                return 0;
            }
        }
    }

    private static Parsed readS3m(byte[] data) {
        int orderCount = u16(data, 0x20);
        int instrumentCount = u16(data, 0x22);
        int patternCount = u16(data, 0x24);
        int pointerTable = 0x60 + orderCount + instrumentCount * 2;
        if (data.length < pointerTable + patternCount * 2) {
            throw new IllegalArgumentException("Truncated S3M module");
        }
        List<Integer> sequence = new ArrayList<>();
        for (int index = 0; index < orderCount; index++) {
            int order = u8(data, 0x60 + index);
            if (order == 255) {
                break;
            }
            // 254 is a marker that players skip.
            if (order < patternCount) {
                sequence.add(order);
            }
        }
        Pattern[] patterns = new Pattern[patternCount];
        for (int pattern = 0; pattern < patternCount; pattern++) {
            int[][] rows = new int[64][];
            List<List<Integer>> rowCommands = new ArrayList<>();
            for (int row = 0; row < 64; row++) {
                rowCommands.add(new ArrayList<>());
            }
            // The pattern sits at the paragraph pointer times 16, behind a 2-byte packed length.
            int offset = u16(data, pointerTable + pattern * 2) * 16;
            if (offset > 0) {
                offset += 2;
                int row = 0;
                while (row < 64 && offset < data.length) {
                    int what = u8(data, offset++);
                    if (what == 0) {
                        row++;
                        continue;
                    }
                    offset += (what & 0x20) != 0 ? 2 : 0;
                    offset += (what & 0x40) != 0 ? 1 : 0;
                    if ((what & 0x80) != 0 && offset + 1 < data.length) {
                        // Commands A (speed), B (jump), C (break) and T (tempo, from 32 BPM); a
                        // disabled channel (setting 128 or more) plays none.
                        int command = u8(data, 0x40 + (what & 0x1F)) < 128 ? u8(data, offset) : 0;
                        int parameter = u8(data, offset + 1);
                        List<Integer> commands = rowCommands.get(row);
                        if (command == 1 && parameter > 0) {
                            commands.add(SPEED << 8 | parameter);
                        } else if (command == 20 && parameter >= 32) {
                            commands.add(TEMPO << 8 | parameter);
                        } else if (command == 2) {
                            commands.add(JUMP << 8 | parameter);
                        } else if (command == 3) {
                            commands.add(BREAK << 8 | breakRow(parameter));
                        }
                        offset += 2;
                    }
                }
            }
            for (int row = 0; row < 64; row++) {
                rows[row] = toArray(rowCommands.get(row));
            }
            patterns[pattern] = new Pattern(rows);
        }
        int speed = u8(data, 0x31);
        int tempo = u8(data, 0x32);
        return new Parsed(text(data, 0, 28), sequence.stream().mapToInt(Integer::intValue).toArray(), patterns,
                speed == 255 ? 0 : speed, tempo);
    }

    private static Parsed readXm(byte[] data) {
        int headerSize = (int) u32(data, 60);
        int songLength = Math.min(u16(data, 64), 256);
        int channels = u16(data, 68);
        int patternCount = u16(data, 70);
        int[] sequence = new int[songLength];
        for (int index = 0; index < songLength; index++) {
            sequence[index] = Math.min(u8(data, 80 + index), Math.max(0, patternCount));
        }
        // An order past the stored patterns plays an empty 64-row pattern.
        Pattern[] patterns = new Pattern[patternCount + 1];
        patterns[patternCount] = new Pattern(emptyRows(64));
        int offset = 60 + headerSize;
        for (int pattern = 0; pattern < patternCount; pattern++) {
            if (offset + 9 > data.length) {
                throw new IllegalArgumentException("Truncated XM module");
            }
            int patternHeader = (int) u32(data, offset);
            int rowCount = u16(data, offset + 5);
            int packedSize = u16(data, offset + 7);
            int position = offset + patternHeader;
            int end = Math.min(data.length, position + packedSize);
            int[][] rows = emptyRows(Math.max(1, rowCount));
            for (int row = 0; row < rowCount && packedSize > 0; row++) {
                List<Integer> commands = new ArrayList<>();
                for (int channel = 0; channel < channels && position < end; channel++) {
                    int flags = u8(data, position);
                    int effect = 0;
                    int parameter = 0;
                    if ((flags & 0x80) != 0) {
                        position++;
                        position += Integer.bitCount(flags & 0x07);
                        if ((flags & 0x08) != 0) {
                            effect = u8(data, position++);
                        }
                        if ((flags & 0x10) != 0) {
                            parameter = u8(data, position++);
                        }
                    } else {
                        effect = u8(data, position + 3);
                        parameter = u8(data, position + 4);
                        position += 5;
                    }
                    addCommand(commands, effect, parameter);
                }
                rows[row] = toArray(commands);
            }
            patterns[pattern] = new Pattern(rows);
            offset += patternHeader + packedSize;
        }
        return new Parsed(text(data, 17, 20), sequence, patterns, u16(data, 76), u16(data, 78));
    }

    /**
     * Adds the timing command of a MOD or XM cell: effect F sets ticks per row below 32 and the
     * tempo (BPM) from 32, B jumps to an order, D breaks to a row of the next pattern.
     */
    private static void addCommand(List<Integer> commands, int effect, int parameter) {
        if (effect == 0x0F && parameter > 0) {
            commands.add((parameter < 32 ? SPEED : TEMPO) << 8 | parameter);
        } else if (effect == 0x0B) {
            commands.add(JUMP << 8 | parameter);
        } else if (effect == 0x0D) {
            commands.add(BREAK << 8 | breakRow(parameter));
        }
    }

    /** The break row is written as two decimal digits: 0x12 is row 12. */
    private static int breakRow(int parameter) {
        return Math.min(63, (parameter >> 4) * 10 + (parameter & 0x0F));
    }

    private static int[][] emptyRows(int count) {
        int[][] rows = new int[count][];
        Arrays.fill(rows, new int[0]);
        return rows;
    }

    private static int[] toArray(List<Integer> commands) {
        return commands.stream().mapToInt(Integer::intValue).toArray();
    }

    private static String text(byte[] data, int offset, int length) {
        int end = Math.min(data.length, offset + length);
        int stop = offset;
        while (stop < end && data[stop] != 0) {
            stop++;
        }
        return offset >= end ? "" : new String(data, offset, stop - offset, StandardCharsets.ISO_8859_1);
    }

    private static int u8(byte[] data, int offset) {
        return offset < data.length ? data[offset] & 0xFF : 0;
    }

    private static int u16(byte[] data, int offset) {
        return u8(data, offset) | u8(data, offset + 1) << 8;
    }

    private static long u32(byte[] data, int offset) {
        return u16(data, offset) | (long) u16(data, offset + 2) << 16;
    }
}
