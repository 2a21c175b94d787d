/*
 * A runnable example hosts both plug-ins on one page under Robolectric. It opens the printer
 * module over a shadowed Bluetooth socket, sends three commands, prints the bytes written to the
 * socket, and closes it. The module's answers arrive on the main looper, so waitForAnswers idles
 * the looper until a running count is reached. Then it creates the map component, adds a marker
 * and a polyline, plays the SDK's onMapLoaded by hand, and prints the page's events.
 */
package com.peldatix.hkx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.dorderix.gdmap.GaodeMapAppProxy;
import com.dorderix.gdmap.map.GaodeMapComponent;
import com.velrotor.fineprinter.FinePrinterAppProxy;
import com.velrotor.fineprinter.FinePrinterModule;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.UUID;

/**
 * The example: does the uni-app runtime's part for both plug-ins under Robolectric, whose
 * Bluetooth socket plays the printer, and prints what comes back. Run it with
 * mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Running total of answers from every print callback; waitForAnswers compares against it.
     */
    private int answers = 0;

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Both hooks run first so that the module name and the "gaode-map" component are
        // registered before anything is created.
        new FinePrinterAppProxy().onCreate(application);
        new GaodeMapAppProxy().onCreate(application);
        UniSDKInstance page = new UniSDKInstance(application);

        String address = "00:11:22:33:AA:BB";
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Yields the bytes written to this socket's output stream, for printing once the commands
        // are answered.
        InputStream printer = shadowOf(socket).getOutputStreamSink();
        FinePrinterModule printerModule = (FinePrinterModule) UniSDKEngine.createModule("Fine-Printer-Bt", page);
        printerModule.SetCallBack(print("listener"));
        printerModule.Open(address, print("Open"));
        // Counts are cumulative: two answers by the end of Open, five after the three commands,
        // and six after Close.
        waitForAnswers(2);
        printerModule.POS_S_Align(1, print("POS_S_Align"));
        printerModule.POS_S_TextOut("Hello\r\n", 0, 1, 1, 0, 0x08, print("POS_S_TextOut"));
        printerModule.POS_CutPaper(print("POS_CutPaper"));
        waitForAnswers(5);
        StringBuilder hex = new StringBuilder();
        // Each byte written is printed as two uppercase hex digits, separated by spaces.
        while (printer.available() > 0) {
            hex.append(String.format("%02X ", printer.read()));
        }
        System.out.println("bytes that reached the printer: " + hex.toString().trim());
        printerModule.Close();
        waitForAnswers(6);

        GaodeMapComponent map = (GaodeMapComponent) UniSDKEngine.createComponent("gaode-map", page);
        // With a callback set, map events reach it rather than the page.
        map.setMapCallback(print("map callback"));
        map.addMarker(JSON.parseObject("{\"markerId\":\"shop\",\"position\":{\"latitude\":39.9,\"longitude\":116.4}}"), print("addMarker"));
        map.getMarkerPosition("shop", print("getMarkerPosition"));
        map.addPolyline(JSON.parseObject("{\"color\":\"#3366CC\",\"width\":4,\"points\":[{\"latitude\":39.9,\"longitude\":116.4},"
                + "{\"latitude\":39.95,\"longitude\":116.5}]}"), print("addPolyline"));
        // Called by hand in place of the SDK, so the "map callback" prints the onMapLoaded event.
        map.getHostView().onMapLoaded();
        map.destroy();
        System.out.println("page events: " + page.getEvents());
    }

    private UniJSCallback print(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                answers++;
                System.out.println(name + " got " + JSON.toJSONString(data));
            }
        };
    }

    /** Runs the main looper, where the printer module answers, until that many answers came. */
    private void waitForAnswers(int count) throws InterruptedException {
        // Runs at most 1000 rounds of 10 ms, about 10 seconds; on timeout it returns without
        // failing and run goes on.
        for (int i = 0; i < 1000 && answers < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
