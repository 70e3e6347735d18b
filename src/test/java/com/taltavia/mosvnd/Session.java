package com.taltavia.mosvnd;

import android.app.Activity;

/** Signs in as a user would on a fresh install: Settings typed and synced with the stub server, then Login, to MainActivity. */
public final class Session {

    private Session() {
    }

    /** Fills the Settings screen that a fresh install opens, with the stub server as SERVERIP, and presses OK. */
    public static Activity settings(StubServer server, String vndno, String empid, String password) {
        Screens.launch();
        Screens.idle(600);
        Activity settings = Screens.next();
        Screens.type(settings, R.id.editVNDNO, vndno);
        Screens.type(settings, R.id.editVNDNM, "廠商" + vndno);
        Screens.type(settings, R.id.editEMPID, empid);
        Screens.type(settings, R.id.editPSWD, password);
        Screens.type(settings, R.id.editSERVERIP, server.address());
        // Settings' OK is a guarded click: the last guarded click (of the test before, too) may be under a second ago.
        Screens.pause();
        Screens.click(settings, R.id.btnOK);
        return settings;
    }

    /** Settings, the sync, InitActivity, then LoginActivity with the same account: the MainActivity reached. */
    public static Activity signIn(StubServer server, String vndno, String empid, String password) {
        settings(server, vndno, empid, password);
        Screens.awaitNext();
        Screens.idle(600);
        Activity login = Screens.next();
        Screens.type(login, R.id.editEMPID, empid);
        Screens.type(login, R.id.editPSWD, password);
        Screens.click(login, R.id.btnLogin);
        return Screens.next();
    }
}
