/*
 * Serializable holder for one account record: a name, a key file reference, a public key, a
 * network, a server id and an ether balance, each read and replaced through its getter and setter.
 */
package com.torrevex.cashewnut.ethereum;

import java.io.Serializable;

public class EthereumAccount implements Serializable {

    private String name, keyfile, publicKey, network, serverId;
    /**
     * As a float the balance keeps only about seven significant digits.
     */
    private float ether;

    /**
     * Values are stored as given with no checks; note that ether is the fourth argument, between
     * publicKey and network.
     */
    public EthereumAccount(String name, String keyfile, String publicKey, float ether,
                           String network, String serverId) {
        this.name = name;
        this.keyfile = keyfile;
        this.publicKey = publicKey;
        this.ether = ether;
        this.network = network;
        this.serverId = serverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public float getEther() {
        return ether;
    }

    public void setEther(float ether) {
        this.ether = ether;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getKeyfile() {
        return keyfile;
    }

    public void setKeyfile(String keyfile) {
        this.keyfile = keyfile;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}
