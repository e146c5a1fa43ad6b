package com.ixtevex.thingcom.mower_wifi_ble.utils;

/**
 * One mower found by the LAN search: the address and port its answer came from, and the MAC and
 * state it answered with.
 */
public class Device {
    private String ip;
    private String mac;
    private int state;
    private int port;

    public Device(String ip, String mac, int state, int port) {
        this.ip = ip;
        this.mac = mac;
        this.state = state;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }
}
