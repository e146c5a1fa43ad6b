/*
 * Runs a UDP device search on a worker thread: run() opens a socket and sends one search datagram
 * to the target host, then search() collects replies until none arrives for eight seconds or
 * cancleSearch() closes the socket. analyse() checks and splits each reply, storing the MAC and
 * state in fields that search() reads straight after to build a Device. receiveMsgPool drops
 * replies already seen. Found devices, errors and the end of the search go to the optional
 * SearchDeviceCallback.
 */
package com.ixtevex.thingcom.mower_wifi_ble;

import android.util.Log;

import com.ixtevex.thingcom.mower_wifi_ble.utils.Device;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

public class DeviceSearchRunnable implements Runnable {
    // 设置线程是否继续执行
    private volatile boolean on;
    private DatagramSocket mSocket;
    private int times;
    //目标主机
    private String targetHostName = "255.255.255.255";
    /**
     * Fixed UDP port the search datagram is sent to; replies may come back from any port, which
     * search() records for each device.
     */
    private final int targetPort = 17888;
    //搜索设备的指令
    private final String searchMsg = "whereareyou\r\n";
    private static final String TAG = "DeviceSearch";
    /**
     * Set by analyse() as a side effect and read by search() for the Device it builds, so it only
     * holds a valid value right after analyse() returns true.
     */
    private String curMAC;
    private int curState;
    private String curIP;
    private int curPort;

    private SearchDeviceCallback mCallback;

    //将扫描到的设备加入到池子里，防止设备发来的信号不稳定，发送多次信息时，造成重复搜索到设备
    private Set<String> receiveMsgPool = new HashSet<>();

    public DeviceSearchRunnable(String targetHostName) {
        this.targetHostName = targetHostName;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(100);
            on = true;
            mSocket = new DatagramSocket();
            // Each receive() waits at most 8000 ms; a timeout throws and ends the receive loop.
            mSocket.setSoTimeout(8000);
            InetAddress targetAddress = InetAddress.getByName(targetHostName);
            byte[] sendBytes = searchMsg.getBytes("UTF-8"); // 指令转化为字节
            DatagramPacket dpSend = new DatagramPacket(sendBytes, sendBytes.length, targetAddress, targetPort);
            //清除缓存池
            receiveMsgPool.clear();
            search(dpSend);
        } catch (Exception e) {
            e.printStackTrace();
            // Any setup error goes to onFailed first, and cancleSearch then ends the search.
            sendFailedMsg(e.getMessage());
            cancleSearch(true);
        }
    }

    /**
     * 根据判断条件开始搜索数据
     */
    private void search(final DatagramPacket dpSend) {
        // A reply longer than 64 bytes is cut to 64, which can drop the trailing CRLF so that
        // analyse() rejects it.
        byte[] inBuff = new byte[64];
        try {
            mSocket.send(dpSend);
            DatagramPacket receivePacket = new DatagramPacket(inBuff, inBuff.length);
            Log.i(TAG, "开始搜索socket");
            //用变量on控制while循环的条件判断
            while (on) {
                //阻塞线程，直到收到了数据
                mSocket.receive(receivePacket);
                Log.i(TAG, "数据长度" + receivePacket.getLength());
                byte[] data = new byte[receivePacket.getLength()];
                System.arraycopy(receivePacket.getData(), 0, data, 0, data.length);
                String msg = new String(data);
                Log.i(TAG, "收到数据：" + msg);
                //判断数据的正常性
                if (analyse(msg)) {
                    // Address and port come from the packet's sender, not from the reply text.
                    curIP = receivePacket.getAddress().getHostAddress();
                    curPort = receivePacket.getPort();
                    Device device = new Device(curIP, curMAC, curState, curPort);
                    sendSuccessMsg(device);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();//java.net.SocketTimeoutException: Receive timed out
            // After a cancel from outside, the end has already been reported.
            if (on) {
                cancleSearch(true);
            }
        }
    }

    /**
     * 判断收到的数据的有效性
     */
    private boolean analyse(String msg) {
        try {
            // Expected reply: MAC, a comma, one state digit, then CRLF. For "AA:BB,1\r\n" the last
            // comma is at index 5, so curMAC is "AA:BB" and curState is 1.
            int start = msg.lastIndexOf(",");
            if (start == -1) {//分割错误
                return false;
            }
            //消息的结尾部分，用来过滤数据
            if (!msg.endsWith("\r\n")) {
                return false;
            }
            //字符串的信息经过多次发送后，可能会出现相同的信息
            if (receiveMsgPool.contains(msg)) {
                return false;
            }
            curMAC = msg.substring(0, start);
            start++;
            int end = start + 1;
            // Only the single character after the comma is parsed; a non-digit throws, and the
            // catch returns false.
            curState = Integer.parseInt(msg.substring(start, end));
            // Added only after a full parse, so a malformed reply is not remembered.
            receiveMsgPool.add(msg);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置扫描回调，若设置就会实时获取数据
     */
    public void setSearchCallback(SearchDeviceCallback callback) {
        mCallback = callback;
    }

    /**
     * 移除扫描回调
     */
    public void removeSearchCallback() {
        mCallback = null;
    }

    /**
     * 发送扫描错误信息
     */
    private void sendFailedMsg(String msg) {
        if (mCallback != null) {
            mCallback.onFailed(msg);
        }
    }

    /**
     * 发送扫描成功信息
     */
    private void sendSuccessMsg(Device device) {
        if (mCallback != null) {
            mCallback.onSearchDevice(device);
        }
    }

    public void cancleSearch(boolean isCall) {
        // If run() failed before the socket was created, there is nothing to close and
        // onSearchFinished is not called.
        if (mSocket == null) {
            return;
        }
        // Cleared before the close, so the exception from the blocked receive() finds on false and
        // search() does not report the end a second time.
        on = false;
        Log.i(TAG, "取消");
        mSocket.close();
        if (mCallback != null) {
            mCallback.onSearchFinished(isCall);
        }
    }

    /**
     * 添加扫描设备的回调
     */
    public interface SearchDeviceCallback {
        // 扫描结束，关闭socket之后，就会执行这个方法
        void onSearchFinished(boolean isCall);

        //这个方法，负责把扫描到的结果，反馈给页面
        void onSearchDevice(Device device);

        // 扫描出现失败的时候，调用此方法
        void onFailed(String msg);
    }
}
