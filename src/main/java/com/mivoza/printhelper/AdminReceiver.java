package com.mivoza.printhelper;

import android.app.admin.DeviceAdminReceiver;

/** 设备管理员接收器：DeviceAdminReceiver 的方法都有空实现，继承过来就够。 */
public class AdminReceiver extends DeviceAdminReceiver {
}
