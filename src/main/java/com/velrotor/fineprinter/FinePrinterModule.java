/*
 * Exposes printer operations to uni-app JavaScript. Connection calls go straight to
 * FinePrinterManager. Each print or query call instead builds a Handler on the main looper and
 * submits a job to the manager's one-thread executor. That job calls the matching Pos method and
 * sends message 1 on success or 0 on failure, and the handler then invokes the JS callback with
 * true or false, or with the status bytes for the two query methods. All jobs share one queue, so
 * calls run in the order JS made them, and each one waits for every earlier job, including opens
 * and ticket waits.
 */
package com.velrotor.fineprinter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.velrotor.fineprinter.util.ConvertUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class FinePrinterModule extends UniModule {
    /**
     * Replaces the manager-wide event callback, so OnOpen, OnOpenFailed and OnClose events go only
     * to the callback passed last.
     */
    @UniJSMethod
    public void SetCallBack(UniJSCallback callback){
        FinePrinterManager.getInstance().SetCallBack(callback);
    }

    /**
     * With uiThread = false the SDK returns this boolean straight to the JS caller. The flag
     * reflects only the last BTPrinting event, so it stays false while an Open is still running.
     */
    @UniJSMethod(uiThread = false)
    public boolean IsConnected() {
        return FinePrinterManager.getInstance().isConnected();
    }

    /**
     * Uses the SDK instance's context for the Bluetooth connection. The callback gets true or
     * false once the attempt finishes; if the printer is already connected, it is never called.
     */
    @UniJSMethod
    public void Open(String address, UniJSCallback callback) {
        FinePrinterManager.getInstance().Open(mUniSDKInstance.getContext(), address, callback);
    }

    /**
     * Takes no callback. JS learns of the close only through the OnClose event on the SetCallBack
     * callback, and nothing happens when the printer is not connected.
     */
    @UniJSMethod
    public void Close() {
        FinePrinterManager.getInstance().Close();
    }

    /**
     * Queues the manager's test ticket; nothing is reported back to JS.
     */
    @UniJSMethod
    public void testPrint(){
        FinePrinterManager.getInstance().testPrint();
    }

    /**
     * The base64 string is decoded to a Bitmap on the calling thread before the job is queued, so
     * decoding time is spent in the JS call, not on the worker. The three int arguments go to Pos
     * unchanged.
     */
    @UniJSMethod
    public void POS_PrintPicture(final String base64, final int nWidth, final int nBinaryAlgorithm, final int nCompressMethod,UniJSCallback callback){
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Code 1 when the printer call succeeded, 0 when it failed, for example with no
                // printer connected.
                Boolean success = msg.what == 1;
                if(callback != null){
                    callback.invoke(success);
                }
                return false;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
        final Bitmap bitmap = ConvertUtil.convertToBitmap(base64);
        FinePrinterManager.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                boolean success = FinePrinterManager.getInstance().getPos().POS_PrintPicture(bitmap,nWidth,nBinaryAlgorithm,nCompressMethod);
                // Sent from the worker; the handler turns 1 into true and 0 into false.
                handler.sendEmptyMessage(success ? 1 : 0);
            }
        });
    }

    /**
     * The string, origin, width and height multipliers, font type and font style all go to Pos
     * unchanged. The callback reports only the boolean that Pos returned.
     */
    @UniJSMethod
    public void POS_S_TextOut(final String pszString, final int nOrgx, final int nWidthTimes, final int nHeightTimes,
                              final int nFontType, final int nFontStyle,UniJSCallback callback){
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Boolean success = msg.what == 1;
                if(callback != null){
                    callback.invoke(success);
                }
                return false;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
        FinePrinterManager.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                boolean success = FinePrinterManager.getInstance().getPos().POS_S_TextOut(pszString,nOrgx,nWidthTimes,nHeightTimes,nFontType,nFontStyle);
                handler.sendEmptyMessage(success ? 1 : 0);
            }
        });
    }

    /**
     * All seven barcode values go to Pos as they are; no range check is made here.
     */
    @UniJSMethod
    public void POS_S_SetBarcode(final String strCodedata, final int nOrgx, final int nType, final int nWidthX,
                                 final int nHeight, final int nHriFontType, final int nHriFontPosition,UniJSCallback callback){
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Boolean success = msg.what == 1;
                if(callback != null){
                    callback.invoke(success);
                }
                return false;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
        FinePrinterManager.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                boolean success = FinePrinterManager.getInstance().getPos().POS_S_SetBarcode(strCodedata,nOrgx,nType,nWidthX,nHeight,nHriFontType,nHriFontPosition);
                handler.sendEmptyMessage(success ? 1 : 0);
            }
        });
    }

    /**
     * Like POS_S_SetBarcode, this passes the data, module width, version and error correction
     * level straight to Pos.
     */
    @UniJSMethod
    public void POS_S_SetQRcode(final String strCodedata, final int nWidthX, final int nVersion, final int nErrorCorrectionLevel,UniJSCallback callback){
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Boolean success = msg.what == 1;
                if(callback != null){
                    callback.invoke(success);
                }
                return false;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
        FinePrinterManager.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                boolean success = FinePrinterManager.getInstance().getPos().POS_S_SetQRcode(strCodedata,nWidthX,nVersion,nErrorCorrectionLevel);
                handler.sendEmptyMessage(success ? 1 : 0);
            }
        });
    }

    /**
     * Takes no printing arguments; the job calls POS_FeedLine and reports its boolean result.
     */
    @UniJSMethod
    public void POS_FeedLine(UniJSCallback callback) {
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Boolean success = msg.what == 1;
                if(callback != null){
                    callback.invoke(success);
                }
                return false;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
        FinePrinterManager.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                boolean success = FinePrinterManager.getInstance().getPos().POS_FeedLine();
                handler.sendEmptyMessage(success ? 1 : 0);
            }
        });
    }

    /**
     * Jobs run in submission order, so an alignment queued before a text job reaches Pos before
     * that text.
     */
    @UniJSMethod
    public void POS_S_Align(final int align,UniJSCallback callback) {
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Boolean success = msg.what == 1;
                if(callback != null){
                    callback.invoke(success);
                }
                return false;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
        FinePrinterManager.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                boolean success = FinePrinterManager.getInstance().getPos().POS_S_Align(align);
                handler.sendEmptyMessage(success ? 1 : 0);
            }
        });
    }

    /**
     * nHeight is forwarded to Pos as is, with no check here.
     */
    @UniJSMethod
    public void POS_SetLineHeight(final int nHeight,UniJSCallback callback) {
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Boolean success = msg.what == 1;
                if(callback != null){
                    callback.invoke(success);
                }
                return false;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
        FinePrinterManager.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                boolean success = FinePrinterManager.getInstance().getPos().POS_SetLineHeight(nHeight);
                handler.sendEmptyMessage(success ? 1 : 0);
            }
        });
    }

    /**
     * Queued like any other job, so it does not skip ahead of pending prints and reaches Pos only
     * after them.
     */
    @UniJSMethod
    public void POS_Reset(UniJSCallback callback) {
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Boolean success = msg.what == 1;
                if(callback != null){
                    callback.invoke(success);
                }
                return false;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
        FinePrinterManager.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                boolean success = FinePrinterManager.getInstance().getPos().POS_Reset();
                handler.sendEmptyMessage(success ? 1 : 0);
            }
        });
    }

    /**
     * Both values go to Pos in the order horizontal, then vertical.
     */
    @UniJSMethod
    public void POS_SetMotionUnit(final int nHorizontalMU, final int nVerticalMU,UniJSCallback callback) {
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Boolean success = msg.what == 1;
                if(callback != null){
                    callback.invoke(success);
                }
                return false;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
        FinePrinterManager.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                boolean success = FinePrinterManager.getInstance().getPos().POS_SetMotionUnit(nHorizontalMU,nVerticalMU);
                handler.sendEmptyMessage(success ? 1 : 0);
            }
        });
    }

    /**
     * nWidth is forwarded unchanged; the callback gets Pos's boolean result.
     */
    @UniJSMethod
    public void POS_S_SetAreaWidth(final int nWidth,UniJSCallback callback) {
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Boolean success = msg.what == 1;
                if(callback != null){
                    callback.invoke(success);
                }
                return false;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
        FinePrinterManager.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                boolean success = FinePrinterManager.getInstance().getPos().POS_S_SetAreaWidth(nWidth);
                handler.sendEmptyMessage(success ? 1 : 0);
            }
        });
    }

    /**
     * Queued behind earlier jobs, so the cut reaches Pos only after everything submitted before
     * it.
     */
    @UniJSMethod
    public void POS_CutPaper(UniJSCallback callback) {
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Boolean success = msg.what == 1;
                if(callback != null){
                    callback.invoke(success);
                }
                return false;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
        FinePrinterManager.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                boolean success = FinePrinterManager.getInstance().getPos().POS_CutPaper();
                handler.sendEmptyMessage(success ? 1 : 0);
            }
        });
    }

    /**
     * The count and the milliseconds value go to Pos unchanged.
     */
    @UniJSMethod
    public void POS_Beep(final int nBeepCount, final int nBeepMillis,UniJSCallback callback) {
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Boolean success = msg.what == 1;
                if(callback != null){
                    callback.invoke(success);
                }
                return false;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
        FinePrinterManager.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                boolean success = FinePrinterManager.getInstance().getPos().POS_Beep(nBeepCount,nBeepMillis);
                handler.sendEmptyMessage(success ? 1 : 0);
            }
        });
    }

    /**
     * The drawer index and pulse time go to Pos unchanged, in that order.
     */
    @UniJSMethod
    public void POS_KickDrawer(final int nDrawerIndex, final int nPulseTime,UniJSCallback callback) {
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Boolean success = msg.what == 1;
                if(callback != null){
                    callback.invoke(success);
                }
                return false;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
        FinePrinterManager.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                boolean success = FinePrinterManager.getInstance().getPos().POS_KickDrawer(nDrawerIndex,nPulseTime);
                handler.sendEmptyMessage(success ? 1 : 0);
            }
        });
    }

    /**
     * nSpeed is forwarded as is; no range check is made here.
     */
    @UniJSMethod
    public void POS_SetPrintSpeed(final int nSpeed,UniJSCallback callback) {
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Boolean success = msg.what == 1;
                if(callback != null){
                    callback.invoke(success);
                }
                return false;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
        FinePrinterManager.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                boolean success = FinePrinterManager.getInstance().getPos().POS_SetPrintSpeed(nSpeed);
                handler.sendEmptyMessage(success ? 1 : 0);
            }
        });
    }

    /**
     * Pos fills the caller's status array on the worker, using timeout and MaxRetry. On failure
     * the callback gets false instead of the converted bytes, so JS must check which kind of value
     * it received.
     */
    @UniJSMethod
    public void POS_QueryStatus(final byte[] status, final int timeout, final int MaxRetry,UniJSCallback callback) {
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Boolean success = msg.what == 1;
                if(callback != null){
                    // The status bytes that the printer sent, read after the worker wrote them.
                    callback.invoke(success ? JSON.toJSON(status) : false);
                }
                return false;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
        FinePrinterManager.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                boolean success = FinePrinterManager.getInstance().getPos().POS_QueryStatus(status,timeout,MaxRetry);
                handler.sendEmptyMessage(success ? 1 : 0);
            }
        });
    }

    /**
     * Follows the same flow as POS_QueryStatus with an extra type argument: success yields the
     * converted status bytes, and failure yields false.
     */
    @UniJSMethod
    public void POS_RTQueryStatus(final byte[] status, final int type, final int nTimeOut, final int nMaxRetry,UniJSCallback callback) {
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Boolean success = msg.what == 1;
                if(callback != null){
                    // The status bytes that the printer sent, read after the worker wrote them.
                    callback.invoke(success ? JSON.toJSON(status) : false);
                }
                return false;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
        FinePrinterManager.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                boolean success = FinePrinterManager.getInstance().getPos().POS_RTQueryStatus(status,type,nTimeOut,nMaxRetry);
                handler.sendEmptyMessage(success ? 1 : 0);
            }
        });
    }

    /**
     * Gives JS only a boolean with no timing; the manager's testPrint is the one that also prints
     * how long the wait took.
     */
    @UniJSMethod
    public void POS_TicketSucceed(final int dwSendIndex, final int dwTimeout,UniJSCallback callback) {
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Boolean success = msg.what == 1;
                if(callback != null){
                    callback.invoke(success);
                }
                return false;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
        FinePrinterManager.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                // Blocks the single worker for up to dwTimeout, delaying every job queued after
                // it.
                boolean success = FinePrinterManager.getInstance().getPos().POS_TicketSucceed(dwSendIndex,dwTimeout);
                handler.sendEmptyMessage(success ? 1 : 0);
            }
        });
    }
}
