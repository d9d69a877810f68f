package com.ai.ipu.basic.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 替身（stand-in）：代替 ipu-basic 中的 IP 工具类，只含本项目调用的成员。
 */
public class IpUtil {

    /**
     * 本机第一个非回环的 IPv4 地址，没有时返回 127.0.0.1
     */
    public static String getHostAddress() throws SocketException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                    return address.getHostAddress();
                }
            }
        }
        return "127.0.0.1";
    }
}
