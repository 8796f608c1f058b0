/*
 * Shared integer codes and string keys, all as static constants in a final class. The MESSAGE_
 * codes run 1 to 5, the MSG_ codes sit in the 1000s, and the two error codes sit in the 2000s, so
 * no two codes collide. ChatFragment sets MSG_PUSHOUT_DATA as the what of a handler message that
 * carries an outgoing chat message.
 */
package com.torvetia.android.Constant;

public final class Constants {
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String DEVICE_ID = "device_id";

    public static final String TOAST = "toast";

    /**
     * Resolved once, when the class loads, from this class's own package. It therefore follows the
     * package declaration above rather than a fixed string.
     */
    public static final String PACKAGE_NAME = Constants.class.getPackage().getName();


    public static final int MSG_SIZE = 50;

    public static final int MSG_NULL = 0;
    public static final int MSG_STARTSERVER = 1001;
    public static final int MSG_STARTCLIENT = 1002;
    public static final int MSG_CONNECT = 1003;
    public static final int MSG_DISCONNECT = 1004;
    public static final int MSG_PUSHOUT_DATA = 1005;
    public static final int MSG_NEW_CLIENT = 1006;
    public static final int MSG_FINISH_CONNECT = 1007;
    public static final int MSG_PULLIN_DATA = 1008;
    public static final int MSG_PULLIN_PROFILE_DATA = 1009;

    // 选择出错
    public static final int MSG_SELECT_ERROR = 2001;
    // 连接断开
    public static final int MSG_BROKEN_CONN = 2002;

}
