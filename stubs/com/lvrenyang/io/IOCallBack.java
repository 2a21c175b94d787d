// Stand-in for the printer SDK (com.lvrenyang.io), which no registry serves: what a transport
// reports about its link.
package com.lvrenyang.io;

public interface IOCallBack {
    void OnOpen();

    void OnOpenFailed();

    void OnClose();
}
