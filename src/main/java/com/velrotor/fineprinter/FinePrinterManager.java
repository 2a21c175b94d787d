/*
 * Keeps one shared Bluetooth printer connection for the JS module: a Pos command object writing
 * through a BTPrinting link, and a one-thread executor that runs open, close and print jobs in the
 * order they are submitted. BTPrinting reports connection changes through the IOCallBack methods.
 * Those methods set isConnect and post code 1, 2 or 3 to a main-looper Handler, which forwards
 * each one as a named event to the callback set by SetCallBack. Close and testPrint do nothing
 * while isConnect is false.
 */
package com.velrotor.fineprinter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lvrenyang.io.BTPrinting;
import com.lvrenyang.io.IOCallBack;
import com.lvrenyang.io.Pos;
import com.velrotor.fineprinter.util.CallbackUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FinePrinterManager implements IOCallBack {
    private static FinePrinterManager instance = null;
    /**
     * Pool size 1, so jobs from this class and from FinePrinterModule run one at a time, in the
     * order submitted.
     */
    private ExecutorService mExecutorService = null;
    private Pos mPos = null;
    private BTPrinting mBTPrinting = null;
    /**
     * Changed only by the IOCallBack methods, so it turns true only after BTPrinting reports the
     * open, not when Open is called.
     */
    private boolean isConnect = false;
    /**
     * Each SetCallBack replaces it, so only the last callback passed gets connection events.
     */
    private UniJSCallback mCallback = null;
    private ArrayList<byte[]> mProcessData = new ArrayList<byte[]>();
    private Handler mHandler = null;

    private FinePrinterManager() {
        this.mExecutorService = Executors.newScheduledThreadPool(1);
        this.mPos = new Pos();
        this.mBTPrinting = new BTPrinting();
        // Pos sends its commands over mBTPrinting, and this object receives BTPrinting's open,
        // failed-open and close events.
        this.mPos.Set(this.mBTPrinting);
        this.mBTPrinting.SetCallBack(this);
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Codes 1, 2 and 3 come from OnOpen, OnOpenFailed and OnClose; any other code is
                // ignored. Because this Handler runs on the main looper, events reach JS on the
                // main thread.
                if(msg.what==1){
                    //连接成功回调
                    CallbackUtil.onCallback("OnOpen", null ,FinePrinterManager.this.mCallback);
                }else if(msg.what==2){
                    //连接失败回调
                    CallbackUtil.onCallback("OnOpenFailed", null ,FinePrinterManager.this.mCallback);
                }else if(msg.what==3){
                    //关闭连接回调
                    CallbackUtil.onCallback("OnClose", null ,FinePrinterManager.this.mCallback);
                }
                return false;
            }
        };
        this.mHandler = new Handler(Looper.getMainLooper(), handlerCallback);
    }

    public static FinePrinterManager getInstance() {
        if (instance == null) {
            synchronized (FinePrinterManager.class) {
                if (instance == null) {
                    instance = new FinePrinterManager();
                }
            }
        }
        return instance;
    }

    public void SetCallBack(UniJSCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Connects on the worker thread. jsCallback gets true or false from TaskOpen's result,
     * separately from the OnOpen or OnOpenFailed event sent to mCallback. When already connected,
     * nothing is submitted and jsCallback is never invoked.
     */
    public void Open(Context context, final String address, UniJSCallback jsCallback) {
        if (!this.isConnect) {
            Handler.Callback handlerCallback = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Boolean success = msg.what == 1;
                    if(jsCallback != null){
                        jsCallback.invoke(success);
                    }
                    return false;
                }
            };
            Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
            this.mExecutorService.submit(new TaskOpen(this.mBTPrinting, address, context, handler));
        }
    }

    public void Close() {
        if (this.isConnect) {
            this.mExecutorService.submit(new TaskClose(this.mBTPrinting));
        }
    }

    public boolean isConnected() {
        return this.isConnect;
    }

    public void testPrint() {
        if (this.isConnect) {
            this.mExecutorService.submit(new TaskTest(this.mPos));
        }
    }

    /**
     * Shared with FinePrinterModule so its jobs join the same queue as open and close.
     */
    public ExecutorService getExecutorService() {
        return this.mExecutorService;
    }


    public Pos getPos() {
        return this.mPos;
    }

    @Override
    public void OnOpen() {
        this.isConnect = true;
        this.mHandler.sendEmptyMessage(1);
    }

    @Override
    public void OnOpenFailed() {
        this.isConnect = false;
        this.mHandler.sendEmptyMessage(2);
    }

    @Override
    public void OnClose() {
        this.isConnect = false;
        this.mHandler.sendEmptyMessage(3);
    }

    public class TaskTest implements Runnable {

        Pos pos = null;

        public TaskTest(Pos pos) {
            this.pos = pos;
        }

        @Override
        public void run() {
            // isConnect was checked only when the job was queued, so the IO state is checked again
            // here. The job prints a timestamp, calls POS_TicketSucceed with index 0 and timeout
            // 30000, prints the elapsed milliseconds with Succeed or Failed, then calls
            // POS_Beep(1, 500).
            if (pos.GetIO().IsOpened()) {
                long startTime = System.currentTimeMillis();

                {
                    pos.POS_S_Align(0);

                    pos.POS_S_TextOut("POS_S_TextOut Time:" + startTime + "\r\n", 0, 0, 0, 0, 0);


                    final long startTime2 = System.currentTimeMillis();
                    boolean result = pos.POS_TicketSucceed(0, 30000);
                    final long endTime = System.currentTimeMillis();
                    pos.POS_S_TextOut("Ticket UsedTime:" + (endTime - startTime2) + " " + (result ? "Succeed" : "Failed") + "\r\n", 0, 0, 0, 0, 0);
                }

                pos.POS_Beep(1, 500);
            }
        }
    }

    public class TaskClose implements Runnable {

        BTPrinting bt = null;

        public TaskClose(BTPrinting bt) {
            this.bt = bt;
        }

        @Override
        public void run() {
            this.bt.Close();
        }

    }

    public class TaskOpen implements Runnable {

        BTPrinting bt = null;
        String address = null;
        Context context = null;
        Handler handler = null;

        public TaskOpen(BTPrinting bt, String address, Context context, Handler handler) {
            this.bt = bt;
            this.address = address;
            this.context = context;
            this.handler = handler;
        }

        @Override
        public void run() {
            boolean success = this.bt.Open(this.address, this.context);
            if (null != this.handler) {
                // Sends 1 when opened and 0 when the open failed; Open's handler maps these to
                // true and false.
                this.handler.sendEmptyMessage(success ? 1 : 0);
            }
        }

    }
}
