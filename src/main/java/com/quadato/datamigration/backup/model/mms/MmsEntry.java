/*
 * Holds one backed-up MMS record's values between readPdu, which fills it from a provider row, and
 * writeXml, which writes those values out as attributes. The fields are plain values with getters
 * and setters, and isAttachment is derived from protocol.
 */
package com.quadato.datamigration.backup.model.mms;

public class MmsEntry {
    private String messageId;
    private String id;
    private int protocol;
    private int read;
    private int seen;
    private String dateSent;
    private int simId;
    private int msgBox;
    private String date;
    private int size;
    private int locked;
    private long associationId;
    private int favorite;
    private String imsi;
    private String fileLink ;
    private String slideshowDescription ;
    private long recordTime ;
    private String uuid;
    private String address;

    /**
     * Defaults mark unset values: -1 for read, msgBox, simId, associationId and recordTime.
     * protocol is 1, so a fresh entry is not an attachment. imsi, uuid, fileLink,
     * slideshowDescription and address start as empty strings, so writeXml's emptiness checks skip
     * or blank them. messageId, id, date and dateSent start null.
     */
    public MmsEntry() {
        this.messageId = null;
        this.id = null;
        this.read = -1;
        this.seen = 0;
        this.msgBox = -1;
        this.size  = 0;
        this.simId = -1;
        this.locked = 0;
        this.associationId = -1 ;
        this.protocol = 1;
        this.favorite = 0;
        this.imsi = "";
        this.uuid = "";
        this.recordTime = -1;
        this.fileLink = "";
        this.slideshowDescription = "";
        this.address = "";
    }


    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public void setSeen(int seen) {
        this.seen = seen;
    }

    public void setDateSent(String dateSent) {
        this.dateSent = dateSent;
    }

    public void setSimId(int simId) {
        this.simId = simId;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setSlideshowDescription(String slideshowDescription) {
        this.slideshowDescription = slideshowDescription;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getAssociationId() {
        return associationId;
    }

    public int getMsgBox() {
        return msgBox;
    }

    public String getDate() {
        return date;
    }

    public String getFileLink() {
        return fileLink;
    }

    public String getImsi() {
        return imsi;
    }

    public int getFavorite() {
        return favorite;
    }

    public int getLocked() {
        return locked;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getAddress() {
        return address;
    }

    public String getId() {
        return id;
    }

    public int getProtocol() {
        return protocol;
    }

    public int getRead() {
        return read;
    }

    public int getSeen() {
        return seen;
    }

    public String getDateSent() {
        return dateSent;
    }

    public int getSimId() {
        return simId;
    }

    public int getSize() {
        return size;
    }

    public String getSlideshowDescription() {
        return slideshowDescription;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Protocol 2 marks an attachment; readPdu reads file_link only in that case, and writeXml
     * writes file_link and slideshow_description only in that case.
     */
    public boolean isAttachment() {
        return this.protocol == 2;
    }
    public void setAssociationId(long associationId) {
        this.associationId = associationId;
    }

    public void setMsgBox(int msgBox) {
        this.msgBox = msgBox;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setFileLink(String fileLink) {
        this.fileLink = fileLink;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public void setLocked(int locked) {
        this.locked = locked;
    }

    /**
     * Leaves out id, seen, dateSent, uuid, address and the attachment fields.
     */
    @Override
    public String toString() {
        return "MmsEntry [mMsgId=" + messageId + ", mRead=" + read
                + ", mBoxId=" + msgBox + ", mDate=" + date
                + ", mSize=" + size + ", mSimId=" + simId
                + ", mLock=" + locked + ", mAssociationId="
                + associationId + ", mProtocol=" + protocol
                + ", mIsFavorite=" + favorite
                + ", mImsi=" + imsi + "]";
    }
}
