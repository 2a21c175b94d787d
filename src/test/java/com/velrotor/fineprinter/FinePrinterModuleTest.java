package com.velrotor.fineprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Each job from the host's start: the hook registers "Fine-Printer-Bt", the module is created as
 * the runtime creates it, and Robolectric's Bluetooth socket plays the printer.
 */
@RunWith(RobolectricTestRunner.class)
public class FinePrinterModuleTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";

    private FinePrinterModule module;
    private PipedInputStream printed;
    private OutputStream printerReplies;
    /** What the script's callbacks and its listener got, in order. */
    private final List<Object> answers = new ArrayList<>();
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        new FinePrinterAppProxy().onCreate(application);
        module = (FinePrinterModule) UniSDKEngine.createModule("Fine-Printer-Bt", new UniSDKInstance(application));
        // Every device hands out the same socket, so this is the one the module opens.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        printed = new PipedInputStream(1 << 16);
        shadowOf(socket).setOutputStream(new PipedOutputStream(printed));
        printerReplies = shadowOf(socket).getInputStreamFeeder();
        module.SetCallBack(new Recorder(events));
    }

    @After
    public void tearDown() {
        if (module.IsConnected()) {
            module.Close();
            await(() -> events.contains(event("OnClose")));
        }
    }

    @Test
    public void connection() {
        module.Open("not an address", new Recorder(answers));
        await(() -> answers.size() == 1);
        assertEquals(false, answers.get(0));
        assertFalse(module.IsConnected());

        module.Open(ADDRESS, new Recorder(answers));
        await(() -> answers.size() == 2);
        assertEquals(true, answers.get(1));
        assertTrue(module.IsConnected());

        module.Close();
        await(() -> events.size() == 3);
        assertEquals(List.of(event("OnOpenFailed"), event("OnOpen"), event("OnClose")), events);
        assertFalse(module.IsConnected());
    }

    @Test
    public void testPrintPrintsOnlyWhileConnected() throws Exception {
        module.testPrint();
        FinePrinterManager.getInstance().getExecutorService().submit(() -> { }).get();
        assertEquals(0, printed.available());

        open();
        printerReplies.write(new byte[]{0x37, 0x22, '0', '0', '0', '0', 0});
        module.testPrint();
        byte[] beep = {0x1B, 'B', 1, 10};
        StringBuilder ticket = new StringBuilder();
        await(() -> {
            ticket.append(new String(drain(), StandardCharsets.ISO_8859_1));
            return ticket.toString().endsWith(new String(beep, StandardCharsets.ISO_8859_1));
        });
        String text = ticket.toString();
        assertTrue(text.startsWith("\u001Ba\u0000"));
        assertTrue(text.contains("POS_S_TextOut Time:"));
        assertTrue(text.contains("\u001D(H\u0006\u000000" + "0000"));
        assertTrue(text.contains(" Succeed\r\n"));
    }

    @Test
    public void textAndLayout() {
        open();
        module.POS_S_TextOut("Hi", 258, 1, 2, 1, 0x08 | 0x80, new Recorder(answers));
        module.POS_S_Align(1, new Recorder(answers));
        module.POS_SetLineHeight(30, new Recorder(answers));
        module.POS_SetMotionUnit(180, 90, new Recorder(answers));
        module.POS_S_SetAreaWidth(576, new Recorder(answers));
        module.POS_SetPrintSpeed(5, new Recorder(answers));
        module.POS_Reset(new Recorder(answers));
        await(() -> answers.size() == 7);
        assertEquals(List.of(true, true, true, true, true, true, true), answers);
        assertArrayEquals(bytes(0x1B, '$', 2, 1, 0x1D, '!', 0x12, 0x1B, 'M', 1, 0x1B, 'E', 1, 0x1B, '-', 1, 0x1D, 'B', 0, 'H', 'i',
                0x1B, 'a', 1,
                0x1B, '3', 30,
                0x1D, 'P', 180, 90,
                0x1D, 'W', 576 & 0xFF, 2,
                0x1D, '(', 'K', 2, 0, 50, 5,
                0x1B, '@'), drain());
    }

    @Test
    public void codes() {
        open();
        module.POS_S_SetBarcode("123", 0, 73, 2, 60, 0, 2, new Recorder(answers));
        module.POS_S_SetQRcode("ab", 4, 0, 1, new Recorder(answers));
        await(() -> answers.size() == 2);
        assertArrayEquals(bytes(0x1B, '$', 0, 0, 0x1D, 'w', 2, 0x1D, 'h', 60, 0x1D, 'f', 0, 0x1D, 'H', 2, 0x1D, 'k', 73, 3, '1', '2', '3',
                0x1B, 'Z', 0, 1, 4, 2, 0, 'a', 'b'), drain());
    }

    @Test
    public void picture() {
        open();
        // Left half black, right half white; the printer gets it scaled to 32 dots wide.
        Bitmap bitmap = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 8; x++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        module.POS_PrintPicture(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), 32, 0, 0, new Recorder(answers));
        await(() -> answers.size() == 1);
        byte[] raster = drain();
        assertArrayEquals(bytes(0x1D, 'v', '0', 0, 4, 0, 8, 0), Arrays.copyOf(raster, 8));
        assertEquals(8 + 4 * 8, raster.length);
        for (int row = 0; row < 8; row++) {
            assertArrayEquals(bytes(0xFF, 0xFF, 0, 0), Arrays.copyOfRange(raster, 8 + row * 4, 12 + row * 4));
        }
    }

    @Test
    public void paperAndDrawer() {
        // Without a printer the job fails, and the script is told so.
        module.POS_FeedLine(new Recorder(answers));
        await(() -> answers.size() == 1);
        open();
        module.POS_FeedLine(new Recorder(answers));
        module.POS_CutPaper(new Recorder(answers));
        module.POS_Beep(3, 200, new Recorder(answers));
        module.POS_KickDrawer(1, 100, new Recorder(answers));
        await(() -> answers.size() == 5);
        assertEquals(List.of(false, true, true, true, true), answers);
        assertArrayEquals(bytes('\n', 0x1D, 'V', 66, 0, 0x1B, 'B', 3, 4, 0x1B, 'p', 1, 100, 100), drain());
    }

    @Test
    public void statusQueriesWaitForThePrinter() throws Exception {
        open();
        byte[] status = new byte[1];
        byte[] realTime = new byte[1];
        printerReplies.write(new byte[]{0x0C, 0x12});
        module.POS_QueryStatus(status, 1000, 0, new Recorder(answers));
        module.POS_RTQueryStatus(realTime, 1, 1000, 0, new Recorder(answers));
        module.POS_TicketSucceed(7, 10000, new Recorder(answers));
        byte[] queries = bytes(0x1D, 'r', 1, 0x10, 0x04, 1, 0x1D, '(', 'H', 6, 0, 48, 48, '0', '0', '0', '7');
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        await(() -> {
            written.writeBytes(drain());
            return written.size() == queries.length;
        });
        assertArrayEquals(queries, written.toByteArray());
        assertEquals(0x0C, status[0]);
        assertEquals(0x12, realTime[0]);
        // The ticket's callback waits for the printer's answer.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[[12],[18]]", JSON.toJSONString(answers));
        printerReplies.write(new byte[]{0x37, 0x22, '0', '0', '0', '7', 0});
        await(() -> answers.size() == 3);
        assertEquals(true, answers.get(2));
    }

    private void open() {
        List<Object> opened = new ArrayList<>();
        module.Open(ADDRESS, new Recorder(opened));
        await(() -> !opened.isEmpty());
        assertEquals(true, opened.get(0));
    }

    private byte[] drain() {
        try {
            byte[] data = new byte[printed.available()];
            printed.read(data, 0, data.length);
            return data;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject event(String type) {
        JSONObject event = new JSONObject();
        event.put("type", type);
        return event;
    }

    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    /** Runs the main looper, where the module answers, until the condition holds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A script's callback: keeps each answer. */
    static class Recorder implements UniJSCallback {
        private final List<Object> answers;

        Recorder(List<Object> answers) {
            this.answers = answers;
        }

        @Override
        public void invoke(Object data) {
            answers.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            answers.add(data);
        }
    }
}
