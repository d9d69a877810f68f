/*
 * Holds where and as whom to reach a Nacos server: an ip:port address, user name, password and
 * namespace, all Strings that start null and are stored by the setters as given, with no checks.
 */
package com.ai.ipu.nacos.entity;

public class Server {
    /**
     *  服务地址，ip:port
     */
    private String serverAddr;
    /**
     *  用户名
     */
    private String userName;
    /**
     *  用户密码
     */
    private String desUserPassword;
    /**
     *  命名空间
     */
    private String namespaces;

    /**
     * DiscoveryServer extends this bean and adds its own preset fields.
     */
    public Server() {
    }

    public String getServerAddr() {
        return serverAddr;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDesUserPassword() {
        return desUserPassword;
    }

    public void setDesUserPassword(String desUserPassword) {
        this.desUserPassword = desUserPassword;
    }

    public String getNamespaces() {
        return namespaces;
    }

    public void setNamespaces(String namespaces) {
        this.namespaces = namespaces;
    }
}
