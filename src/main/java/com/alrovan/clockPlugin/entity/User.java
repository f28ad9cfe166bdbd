/*
 * An immutable bundle of five strings handed in together at construction: the user's name and
 * pass, and the service name, base URL and header that locate the clock service. Nothing here
 * validates or combines them, and each is read back only through its getter.
 */
package com.alrovan.clockPlugin.entity;

/** The signed-in user the clock screen is opened for, and where its clock service is. */
public class User {

    private String name;
    private String pass;
    private String serviceName;
    private String baseUrl;
    private String header;

    public User(String name, String pass, String serviceName, String baseUrl, String header) {
        this.name = name;
        this.pass = pass;
        this.serviceName = serviceName;
        this.baseUrl = baseUrl;
        this.header = header;
    }

    public String getName() {
        return name;
    }

    public String getPass() {
        return pass;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getHeader() {
        return header;
    }
}
