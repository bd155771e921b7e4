/*
 * Holds one notarised document: its local row id, server id, file name, location, group, owning
 * account and the names of those who have signed it. The long constructor rebuilds a stored
 * document, and the short one makes a new document that has no ids yet.
 */
package com.torrevex.cashewnut.ethereum;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class NotaryDocument {
    private int dbId;
    private String serverId;

    private String filename;
    private Uri uri;
    private String groupId;

    private EthereumAccount account;
    /**
     * Starts as an empty list, so documents built with the short constructor can take signers. The
     * long constructor replaces it with the caller's list, and getSigners returns that same list
     * for callers to add to.
     */
    private List<String> signers = new ArrayList<String>();

    public NotaryDocument(int dbId, String filename, Uri uri, String groupId, EthereumAccount account, List<String> signers, String serverId) {
        this.dbId = dbId;
        this.filename = filename;
        this.uri = uri;
        this.groupId = groupId;
        this.account = account;
        this.serverId = serverId;
        this.signers = signers;
    }

    /**
     * dbId stays 0 and serverId stays null until they are set.
     */
    public NotaryDocument(String filename, Uri uri, String groupId, EthereumAccount account) {
        this.filename = filename;
        this.uri = uri;
        this.groupId = groupId;
        this.account = account;
    }

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public EthereumAccount getAccount() {
        return account;
    }

    public void setAccount(EthereumAccount account) {
        this.account = account;
    }

    public List<String> getSigners() {
        return signers;
    }

    public void setSigners(List<String> signers) {
        this.signers = signers;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}
