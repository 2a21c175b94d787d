// Stand-in for the printer SDK (com.lvrenyang.io), which no registry serves: each call writes its
// ESC/POS command, built from its arguments, over the IO given to Set, and answers whether the
// whole command was written; the queries read the printer's reply.
package com.lvrenyang.io;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

public class Pos {
    /** Bits of nFontStyle for POS_S_TextOut. */
    public static final int STYLE_BOLD = 0x08;
    public static final int STYLE_UNDERLINE = 0x80;
    public static final int STYLE_THICK_UNDERLINE = 0x100;
    public static final int STYLE_REVERSE = 0x400;

    private static final byte ESC = 0x1B, GS = 0x1D, DLE = 0x10;
    /** Receipt printers of this kind print Chinese text in GBK. */
    private static final Charset TEXT = Charset.forName("GBK");

    private IO mIO = null;

    public void Set(IO io) {
        mIO = io;
    }

    public IO GetIO() {
        return mIO;
    }

    private boolean write(int... command) {
        byte[] data = new byte[command.length];
        for (int i = 0; i < command.length; i++) {
            data[i] = (byte) command[i];
        }
        return send(data);
    }

    private boolean send(byte[] data) {
        return mIO.Write(data, 0, data.length) == data.length;
    }

    /** 0 left, 1 centre, 2 right. */
    public boolean POS_S_Align(int align) {
        return write(ESC, 'a', align);
    }

    /** nOrgx in motion units from the line's start; width and height times 0 to 7 (1x to 8x). */
    public boolean POS_S_TextOut(String pszString, int nOrgx, int nWidthTimes, int nHeightTimes, int nFontType, int nFontStyle) {
        int underline = (nFontStyle & STYLE_THICK_UNDERLINE) != 0 ? 2 : (nFontStyle & STYLE_UNDERLINE) != 0 ? 1 : 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{ESC, '$', (byte) nOrgx, (byte) (nOrgx >> 8),
                GS, '!', (byte) ((nWidthTimes & 7) << 4 | (nHeightTimes & 7)),
                ESC, 'M', (byte) nFontType,
                ESC, 'E', (byte) ((nFontStyle & STYLE_BOLD) != 0 ? 1 : 0),
                ESC, '-', (byte) underline,
                GS, 'B', (byte) ((nFontStyle & STYLE_REVERSE) != 0 ? 1 : 0)});
        out.writeBytes(pszString.getBytes(TEXT));
        return send(out.toByteArray());
    }

    /** nType is the code system of GS k's second form (65 UPC-A to 73 CODE128). */
    public boolean POS_S_SetBarcode(String strCodedata, int nOrgx, int nType, int nWidthX, int nHeight,
                                    int nHriFontType, int nHriFontPosition) {
        byte[] data = strCodedata.getBytes(TEXT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{ESC, '$', (byte) nOrgx, (byte) (nOrgx >> 8),
                GS, 'w', (byte) nWidthX, GS, 'h', (byte) nHeight,
                GS, 'f', (byte) nHriFontType, GS, 'H', (byte) nHriFontPosition,
                GS, 'k', (byte) nType, (byte) data.length});
        out.writeBytes(data);
        return send(out.toByteArray());
    }

    /** ESC Z: version (0 chooses one), error correction level, module width in dots, data. */
    public boolean POS_S_SetQRcode(String strCodedata, int nWidthX, int nVersion, int nErrorCorrectionLevel) {
        byte[] data = strCodedata.getBytes(TEXT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{ESC, 'Z', (byte) nVersion, (byte) nErrorCorrectionLevel, (byte) nWidthX,
                (byte) data.length, (byte) (data.length >> 8)});
        out.writeBytes(data);
        return send(out.toByteArray());
    }

    /**
     * Scales the picture to nWidth dots and prints it as a GS v 0 raster; nBinaryAlgorithm 0
     * thresholds each dot, any other value diffuses the error (Floyd-Steinberg). The raster is
     * sent uncompressed whatever nCompressMethod asks.
     */
    public boolean POS_PrintPicture(Bitmap bitmap, int nWidth, int nBinaryAlgorithm, int nCompressMethod) {
        int height = Math.max(1, bitmap.getHeight() * nWidth / bitmap.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, nWidth, height, true);
        int[] pixels = new int[nWidth * height];
        scaled.getPixels(pixels, 0, nWidth, 0, 0, nWidth, height);
        int[] gray = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int luma = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
            int alpha = p >>> 24;
            gray[i] = 255 - alpha * (255 - luma) / 255;
        }
        int rowBytes = (nWidth + 7) / 8;
        byte[] raster = new byte[8 + rowBytes * height];
        System.arraycopy(new byte[]{GS, 'v', '0', 0, (byte) rowBytes, (byte) (rowBytes >> 8),
                (byte) height, (byte) (height >> 8)}, 0, raster, 0, 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < nWidth; x++) {
                int i = y * nWidth + x;
                boolean black = gray[i] < 128;
                if (nBinaryAlgorithm != 0) {
                    int error = gray[i] - (black ? 0 : 255);
                    spread(gray, nWidth, x + 1, y, error * 7 / 16);
                    spread(gray, nWidth, x - 1, y + 1, error * 3 / 16);
                    spread(gray, nWidth, x, y + 1, error * 5 / 16);
                    spread(gray, nWidth, x + 1, y + 1, error / 16);
                }
                if (black) {
                    raster[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return send(raster);
    }

    private static void spread(int[] gray, int width, int x, int y, int error) {
        if (x >= 0 && x < width && y * width + x < gray.length) {
            gray[y * width + x] += error;
        }
    }

    public boolean POS_FeedLine() {
        return write('\n');
    }

    public boolean POS_SetLineHeight(int nHeight) {
        return write(ESC, '3', nHeight);
    }

    public boolean POS_Reset() {
        return write(ESC, '@');
    }

    public boolean POS_SetMotionUnit(int nHorizontalMU, int nVerticalMU) {
        return write(GS, 'P', nHorizontalMU, nVerticalMU);
    }

    public boolean POS_S_SetAreaWidth(int nWidth) {
        return write(GS, 'W', nWidth, nWidth >> 8);
    }

    /** Feeds to the cutter, then cuts partially. */
    public boolean POS_CutPaper() {
        return write(GS, 'V', 66, 0);
    }

    /** ESC B: nBeepCount beeps of nBeepMillis each, sent in units of 50 ms. */
    public boolean POS_Beep(int nBeepCount, int nBeepMillis) {
        return write(ESC, 'B', nBeepCount, nBeepMillis / 50);
    }

    /** ESC p: a pulse of nPulseTime units of 2 ms on the drawer's pin (0: pin 2, 1: pin 5). */
    public boolean POS_KickDrawer(int nDrawerIndex, int nPulseTime) {
        return write(ESC, 'p', nDrawerIndex, nPulseTime, nPulseTime);
    }

    /** GS ( K, function 50. */
    public boolean POS_SetPrintSpeed(int nSpeed) {
        return write(GS, '(', 'K', 2, 0, 50, nSpeed);
    }

    /** GS r 1: the paper sensor status, one byte into status[0]. */
    public boolean POS_QueryStatus(byte[] status, int timeout, int MaxRetry) {
        return query(new byte[]{GS, 'r', 1}, status, timeout, MaxRetry);
    }

    /** DLE EOT: the real-time status of the given type (1 to 4), one byte into status[0]. */
    public boolean POS_RTQueryStatus(byte[] status, int type, int nTimeOut, int nMaxRetry) {
        return query(new byte[]{DLE, 0x04, (byte) type}, status, nTimeOut, nMaxRetry);
    }

    /** Sends the query once and then once per retry, until a reply comes within the timeout. */
    private boolean query(byte[] command, byte[] status, int timeout, int maxRetry) {
        for (int i = 0; i <= maxRetry; i++) {
            if (send(command) && mIO.Read(status, 0, 1, timeout) == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * GS ( H, function 48: the printer answers 37 22 and the four digits of dwSendIndex, then 00,
     * once everything sent before has printed. Waits up to dwTimeout ms for that answer.
     */
    public boolean POS_TicketSucceed(int dwSendIndex, int dwTimeout) {
        byte[] id = String.format("%04d", dwSendIndex % 10000).getBytes(TEXT);
        if (!write(GS, '(', 'H', 6, 0, 48, 48, id[0], id[1], id[2], id[3])) {
            return false;
        }
        byte[] expected = {0x37, 0x22, id[0], id[1], id[2], id[3], 0};
        byte[] reply = new byte[expected.length];
        long end = System.currentTimeMillis() + dwTimeout;
        int got = 0;
        while (got < reply.length) {
            int left = (int) (end - System.currentTimeMillis());
            int n = left > 0 ? mIO.Read(reply, got, reply.length - got, left) : 0;
            if (n <= 0) {
                return false;
            }
            got += n;
        }
        return Arrays.equals(reply, expected);
    }
}
