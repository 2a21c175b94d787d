/*
 * Registers FinePrinterModule with the uni-app engine under the JS name "Fine-Printer-Bt" when the
 * application starts; a registration exception is printed and otherwise ignored.
 */
package com.velrotor.fineprinter;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;

public class FinePrinterAppProxy implements UniAppHookProxy {
    @Override
    public void onCreate(Application application) {
        try {
            UniSDKEngine.registerUniModule("Fine-Printer-Bt", FinePrinterModule.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onSubProcessCreate(Application application) {

    }
}
