package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads what the track-info dialog shows of an MPEG audio file from its first bytes: the title of
 * its ID3v2 tag (TIT2) and the first frame header (bitrate, sample rate, channels).
 */
final class AudioHeader {
    /** How far to look for the first frame after the tag. */
    private static final int SCAN_LIMIT = 64 * 1024;

    private static final int[][] BITRATES = {
            {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // MPEG 1 layer I
            {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384}, // MPEG 1 layer II
            {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}, // MPEG 1 layer III
            {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256}, // MPEG 2 and 2.5 layer I
            {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}, // MPEG 2 and 2.5 layers II, III
    };
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    private AudioHeader() {
    }

    /**
     * Info of a file of the given size in bytes (negative when unknown): live 0, bitrate,
     * sample rate, channels, duration in seconds (worked out from the size and the bitrate) and
     * size. ItemInfo.empty() when no frame header is found.
     */
    static ItemInfo read(InputStream in, long size) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        String title = "";
        long offset = 0;
        byte[] head = new byte[10];
        data.readFully(head, 0, 4);
        if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            data.readFully(head, 4, 6);
            int tagSize = syncSafe(head, 6);
            byte[] tag = new byte[tagSize];
            data.readFully(tag);
            title = findTitle(tag, head[3]);
            offset = 10 + tagSize;
            data.readFully(head, 0, 4);
        }
        for (int scanned = 0; scanned < SCAN_LIMIT; scanned++) {
            int b1 = head[1] & 0xFF;
            int b2 = head[2] & 0xFF;
            int version = (b1 >> 3) & 3; // 3 MPEG 1, 2 MPEG 2, 0 MPEG 2.5
            int layer = (b1 >> 1) & 3; // 3 layer I, 2 layer II, 1 layer III
            int bitrateIndex = b2 >> 4;
            int rateIndex = (b2 >> 2) & 3;
            if ((head[0] & 0xFF) == 0xFF && (b1 & 0xE0) == 0xE0 && version != 1 && layer != 0
                    && bitrateIndex != 0 && bitrateIndex != 15 && rateIndex != 3) {
                int table = version == 3 ? 3 - layer : layer == 3 ? 3 : 4;
                int bitrate = BITRATES[table][bitrateIndex - 1];
                int sampleRate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
                int channels = ((head[3] & 0xFF) >> 6) == 3 ? 1 : 2;
                long audioBytes = size - offset - scanned;
                int seconds = size < 0 ? 0 : (int) (audioBytes * 8 / (bitrate * 1000L));
                return new ItemInfo(title, 0, bitrate, sampleRate, channels, seconds,
                        (int) Math.max(size, 0));
            }
            System.arraycopy(head, 1, head, 0, 3);
            try {
                head[3] = data.readByte();
            } catch (EOFException e) {
                break;
            }
        }
        return ItemInfo.empty();
    }

    /** The text of the TIT2 frame of an ID3v2.3 or v2.4 tag body, or "". */
    private static String findTitle(byte[] tag, int majorVersion) {
        int pos = 0;
        while (majorVersion >= 3 && pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            int frameSize = majorVersion == 4 ? syncSafe(tag, pos + 4) : readInt(tag, pos + 4);
            if (frameSize <= 0 || pos + 10 + frameSize > tag.length) {
                break;
            }
            if (id.equals("TIT2")) {
                return decodeText(tag, pos + 10, frameSize);
            }
            pos += 10 + frameSize;
        }
        return "";
    }

    /** An ID3 text frame: one encoding byte, then the text, maybe ending in a zero. */
    private static String decodeText(byte[] tag, int start, int length) {
        Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        int encoding = tag[start];
        if (encoding < 0 || encoding > 3) {
            return "";
        }
        String value = new String(tag, start + 1, length - 1, charsets[encoding]);
        int end = value.indexOf('\0');
        return end >= 0 ? value.substring(0, end) : value;
    }

    private static int syncSafe(byte[] b, int pos) {
        return (b[pos] & 0x7F) << 21 | (b[pos + 1] & 0x7F) << 14 | (b[pos + 2] & 0x7F) << 7 | (b[pos + 3] & 0x7F);
    }

    private static int readInt(byte[] b, int pos) {
        return (b[pos] & 0xFF) << 24 | (b[pos + 1] & 0xFF) << 16 | (b[pos + 2] & 0xFF) << 8 | (b[pos + 3] & 0xFF);
    }
}
