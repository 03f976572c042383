/*
 * Holds the fields of one SMS message as read from the provider, for VMsgComposer to write out.
 * setNumber removes spaces from the address, and the other setters store their values as given.
 */
package vmsg;

import android.text.TextUtils;

public class VMsgEntry {

    private String number;
    private int box;
    /**
     * Default values are read (1) and unlocked (0).
     */
    private int read = 1;
    private int locked = 0;
    private int type;
    private long date;
    private String content;
    private int simSlot = 0;

    /**
     * Stays -1 for entries built from the basic column layout.
     */
    private long associationId = -1;

    private int protocol = 0;

    private String groupMsgId;
    private String imsi;
    /**
     * Stays -1 unless the entry came from a per-SIM query.
     */
    private int simId = -1;
    private String uuid;
    /**
     * Stored as the provider's integer and written as that number in X-ISFAVORITE.
     */
    private int favorite;

    /**
     * Only spaces are removed, so "12 34 56" becomes "123456". A null or empty value is stored
     * unchanged.
     */
    public void setNumber(String number) {
        if (!TextUtils.isEmpty(number)) {
            // 去除号码中的空格
            this.number = number.replaceAll(" ", "");
        } else {
            this.number = number;
        }
    }

    public long getAssociationId() {
        return associationId;
    }

    public int getBox() {
        return box;
    }

    public String getContent() {
        return content;
    }

    public long getDate() {
        return date;
    }

    /**
     * Returns the integer flag, not a boolean.
     */
    public int isFavorite() {
        return favorite;
    }

    public String getGroupMsgId() {
        return groupMsgId;
    }

    public String getImsi() {
        return imsi;
    }

    public int getLocked() {
        return locked;
    }

    public String getNumber() {
        return number;
    }

    public int getProtocol() {
        return protocol;
    }

    public int getRead() {
        return read;
    }

    public int getSimId() {
        return simId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setAssociationId(long associationId) {
        this.associationId = associationId;
    }

    public void setBox(int box) {
        this.box = box;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public void setGroupMsgId(String groupMsgId) {
        this.groupMsgId = groupMsgId;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setLocked(int locked) {
        this.locked = locked;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public void setSimId(int simId) {
        this.simId = simId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Leaves out uuid and favorite, and labels each field with its own tag such as mNumber.
     */
    @Override
    public String toString() {
        return "VMsgEntry [mNumber=" + number + ", mBox=" + box + ", mRead=" + read
            + ", mLocked=" + locked + ", mType=" + type + ", mDate=" + date + ", mContent="
            + content + ", mSim_slot=" + simSlot + ", mAssociation_id=" + associationId
            + ", mProtocol=" + protocol + ", mGroupMsgId=" + groupMsgId + ", mImsi=" + imsi
            + ", mSimId = " + simId + "]";
    }

}
