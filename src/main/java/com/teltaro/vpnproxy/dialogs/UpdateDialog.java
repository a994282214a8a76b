package com.teltaro.vpnproxy.dialogs;

public class UpdateDialog {

    /** The update link from the app data, also shared by the share buttons. */
    public static String UPDATE_LINK = "";
}
