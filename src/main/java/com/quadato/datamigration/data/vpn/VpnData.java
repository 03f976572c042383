/*
 * Holds one VPN profile's settings as a serializable value object: a fixed key given at
 * construction plus mutable connection, credential, DNS, routing, L2TP and IPsec fields exposed
 * through plain getters and setters. An instance initializer fills every string field with an
 * empty string, so a fresh object returns no null from a string getter until a setter stores null.
 */
package com.quadato.datamigration.data.vpn;

import java.io.Serializable;

/**
 * Only String, int and boolean fields are declared, so default Java serialization writes the whole
 * profile, password and secret fields included, as stored.
 */
public class VpnData implements Serializable {
    /**
     * Final and set only by the constructor; no setter exists, so the key stays fixed for the
     * object's life, and a null key passed in stays null.
     */
    private final String key;
    private String name;
    private int type;
    private String server;
    private String username;
    private String password;
    private String dnsServers;
    private String searchDomains;
    private String routes;
    /**
     * Defaults to true through its field initializer, unlike saveLogin, which the initializer
     * block sets to false.
     */
    private boolean mppe = true;
    private String l2tpSecret;
    private String ipsecIdentifier;
    private String ipsecSecret;
    private String ipsecUserCert;
    private String ipsecCaCert;
    private String ipsecServerCert;
    private boolean saveLogin;

    {
        // Runs before the constructor body, so these defaults are in place for every new instance;
        // type starts at 0.
        name = "";
        type = 0;
        server = "";
        username = "";
        password = "";
        dnsServers = "";
        searchDomains = "";
        routes = "";
        l2tpSecret = "";
        ipsecIdentifier = "";
        ipsecSecret = "";
        ipsecUserCert = "";
        ipsecCaCert = "";
        ipsecServerCert = "";
        saveLogin = false;
    }

    public VpnData(String key) {
        this.key = key;
    }

    public String getDnsServers() {
        return dnsServers;
    }

    public String getIpsecCaCert() {
        return ipsecCaCert;
    }

    public String getIpsecIdentifier() {
        return ipsecIdentifier;
    }

    public String getIpsecSecret() {
        return ipsecSecret;
    }

    public String getIpsecServerCert() {
        return ipsecServerCert;
    }

    public String getIpsecUserCert() {
        return ipsecUserCert;
    }

    public String getKey() {
        return key;
    }

    public String getL2tpSecret() {
        return l2tpSecret;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getRoutes() {
        return routes;
    }

    /**
     * Reads the same field as isSaveLogin, so the two getters always agree.
     */
    public boolean getSaveLogin() {
        return saveLogin;
    }

    public String getSearchDomains() {
        return searchDomains;
    }

    public String getServer() {
        return server;
    }

    public int getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public boolean isMppe() {
        return mppe;
    }

    public boolean isSaveLogin() {
        return saveLogin;
    }

    /**
     * Setters store the argument unchanged with no null or format check; passing null replaces the
     * empty-string default.
     */
    public void setDnsServers(String dnsServers) {
        this.dnsServers = dnsServers;
    }

    public void setIpsecCaCert(String ipsecCaCert) {
        this.ipsecCaCert = ipsecCaCert;
    }

    public void setIpsecIdentifier(String ipsecIdentifier) {
        this.ipsecIdentifier = ipsecIdentifier;
    }

    public void setIpsecSecret(String ipsecSecret) {
        this.ipsecSecret = ipsecSecret;
    }

    public void setIpsecServerCert(String ipsecServerCert) {
        this.ipsecServerCert = ipsecServerCert;
    }

    public void setIpsecUserCert(String ipsecUserCert) {
        this.ipsecUserCert = ipsecUserCert;
    }

    public void setL2tpSecret(String l2tpSecret) {
        this.l2tpSecret = l2tpSecret;
    }

    public void setMppe(boolean mppe) {
        this.mppe = mppe;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRoutes(String routes) {
        this.routes = routes;
    }

    public void setSaveLogin(boolean saveLogin) {
        this.saveLogin = saveLogin;
    }

    public void setSearchDomains(String searchDomains) {
        this.searchDomains = searchDomains;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
