/*
 * Holds one message record as plain mutable fields with defaults, plus an open-ended list of named
 * properties. Callers fill it through the setters and addProperty, then read it back through the
 * getters or toString. Setters simply overwrite the stored value with no checks, and nothing here
 * enforces any order of calls.
 */
package sms;

import java.util.ArrayList;
import java.util.List;

public class VMsgEntry {


    private String number;
    private int box;
    /**
     * read starts at 1 and locked at 0, so an entry that never gets setRead or setLocked reports
     * those values.
     */
    private int read =1;
    private int locked = 0;
    private int type;
    private long date;
    private String content;
    /**
     * simId and association_id start at -1 and keep that value until setSimId or setAssociationId
     * is called.
     */
    private int simId = -1;
    private String imsi;
    private int sim_slot = 0;
    private long association_id = -1;
    private String uuid;
    private int favorite;
    private int protocol = 0;
    private String groupMsgId;
    /**
     * The entry owns this list, and getProperties hands out the live list rather than a copy, so a
     * caller's changes to it show up in this entry and in toString.
     */
    private List<EntryProperty> properties = new ArrayList();
    @Override
    public String toString() {
        // The fixed fields are written first, then each property in insertion order, then a
        // closing bracket. For example, one property named a with value b ends the text with
        // "mSimId = -1,a=b]". Null strings print as "null".
        StringBuffer b = new StringBuffer();
        b.append("VMsgEntry [mNumber=" + number +
                ", mBox=" + box +
                ", mRead=" + read +
                ", mLocked="+locked +
                ", mType="+type +
                ", mDate="+ date +
                ", mContent=" + content +
                ", mSim_slot=" + sim_slot +
                ", mAssociation_id=" + association_id +
                ", mProtocol=" +protocol +
                ", mGroupMsgId=" +groupMsgId +
                ", mImsi=" + imsi +
                ", mSimId = " +simId );

        // With an empty list the loop adds nothing, and the bracket follows mSimId directly.
        for(EntryProperty name : properties) {
            b.append("," +name.getName()+ "=" +name.getValue());
        }
        b.append("]");
        return b.toString();
    }

    public void setSimId(int simId) {
        this.simId = simId;
    }
    public void setUuid(String text) {
        this.uuid = text;
    }

    /**
     * No duplicate check is made, so adding two properties with the same name lists both of them.
     */
    public void addProperty(EntryProperty property) {
        properties.add(property);
    }


    public long getAssociationId() {
        return association_id;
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

    public List<EntryProperty> getProperties() {
        return properties;
    }

    public int getFavorite() {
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

    public void setAssociationId(long id) {
        this.association_id = id;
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

    public void setGroupMsgId(String str) {
        this.groupMsgId = str;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setLocked(int locked) {
        this.locked = locked;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void setRead(int read) {
        this.read = read;
    }

    /**
     * As a non-static inner class, each EntryProperty needs an enclosing VMsgEntry to be created.
     * Its name and value stay null, and its type stays 0, until they are set.
     */
    class EntryProperty {
        private String name;
        private String value;
        private int type;

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public void setName(String text) {
            this.name = text;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

}
