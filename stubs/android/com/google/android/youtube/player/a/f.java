// Stand-in for the YouTube Android Player API internals (not served): the embedded (remote) player that t adapts to YouTubePlayer.
package com.google.android.youtube.player.a;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;

public interface f {
    void a(boolean flag) throws RemoteException;

    void a(Configuration configuration) throws RemoteException;

    void a(g.a_2 listener) throws RemoteException;

    boolean a(int keyCode, KeyEvent event) throws RemoteException;

    boolean a(Bundle bundle) throws RemoteException;

    void b(String text, int value) throws RemoteException;

    void b(boolean flag) throws RemoteException;

    boolean b(int keyCode, KeyEvent event) throws RemoteException;

    void c(int value) throws RemoteException;

    boolean c() throws RemoteException;

    void e(boolean flag) throws RemoteException;

    int h() throws RemoteException;

    void l() throws RemoteException;

    void m() throws RemoteException;

    void n() throws RemoteException;

    void o() throws RemoteException;

    void p() throws RemoteException;

    void q() throws RemoteException;

    Bundle r() throws RemoteException;

    w s() throws RemoteException;
}
