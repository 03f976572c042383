package app.calllog;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for one call log row. Numeric fields default to 0 and strings to null. simId starts at
 * -1, and extendedFields is never null.
 */
public class CallLogEntry {

    /**
     * One provider column outside the fixed projection. Being an inner class, it is created
     * through an entry, as entry.new ExtendedField(). type holds the Cursor.getType code, for
     * example 3 for a string column. value is always read as a string.
     */
    class ExtendedField {
        private String name;
        private String value;
        private int type;

        public String getName() {
            return this.name;
        }

        public int getType() {
            return this.type;
        }

        public String getValue() {
            return this.value;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }

    private String number;
    private String presentation;
    private long date;
    private int duration;
    private int type;
    private int isNew;
    private String name;
    private String countryIso;
    private int isRead;
    private String geocodedLocation;
    private String normalizedNumber;
    private String formattedNumber;
    private int rejectType;
    private int callType;
    private String extType;
    private int dataUsage;
    private int netType;
    private int speedDialDelete;
    private String uuid;
    private String imsi;
    private String recordUuid;
    private int simId;
    private List<ExtendedField> extendedFields;

    /**
     * -1 marks simId as not read, and appendEntry then leaves out X-SIMID.
     */
    public CallLogEntry() {
        this.simId = -1;
        this.extendedFields = new ArrayList<>();
    }

    /**
     * For logging only. imsi and recordUuid are not included, and extended fields follow as
     * ",name=value".
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("CallLogEntry [mNumber=" + this.number + ", mPresentation="
                + this.presentation + ", mDate=" + this.date + ", mDuration="
                + this.duration + ", mType=" + this.type + ", mNew="
                + this.isNew + ", mName=" + this.name + ", mCountryISO="
                + this.countryIso + ", mIsRead=" + this.isRead
                + ", mGeocodedLocation=" + this.geocodedLocation
                + ", mNormalizedNumber=" + this.normalizedNumber
                + ", mFormattedNumber=" + this.formattedNumber
                + ", mRejectType=" + this.rejectType + ", mCallType="
                + this.callType + ", mExtType=" + this.extType
                + ", mDataUsage=" + this.dataUsage + ", mNetType="
                + this.netType + ", mSpeedDialDelete=" + this.speedDialDelete
                + ", mUUID=" + this.uuid);
        sb.append(" mSimId=" + this.simId);
        for (ExtendedField field : this.extendedFields) {
            sb.append("," + field.getName() + "=" + field.getValue());
        }
        sb.append("]");
        return sb.toString();
    }

    public void setDataUsage(int dataUsage) {
        this.dataUsage = dataUsage;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setExtType(String extType) {
        this.extType = extType;
    }

    public void setFormattedNumber(String formattedNumber) {
        this.formattedNumber = formattedNumber;
    }

    public void setGeocodedLocation(String geocodedLocation) {
        this.geocodedLocation = geocodedLocation;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public void setNormalizedNumber(String normalizedNumber) {
        this.normalizedNumber = normalizedNumber;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPresentation(String presentation) {
        this.presentation = presentation;
    }

    public void setRecordUuid(String recordUuid) {
        this.recordUuid = recordUuid;
    }

    public void setRejectType(int rejectType) {
        this.rejectType = rejectType;
    }

    /**
     * -1 is the not-read marker, so a stored value of -1 is also dropped from the output.
     */
    public void setSimId(int simId) {
        this.simId = simId;
    }

    public void setSpeedDialDelete(int speedDialDelete) {
        this.speedDialDelete = speedDialDelete;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Fields keep insertion order, which is the order they are written.
     */
    public void addExtendedField(ExtendedField field) {
        this.extendedFields.add(field);
    }

    public int getCallType() {
        return callType;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public int getDataUsage() {
        return dataUsage;
    }

    public long getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

    public String getExtType() {
        return extType;
    }

    /**
     * Returns the live list, not a copy, so changes affect this entry.
     */
    public List<ExtendedField> getExtendedFields() {
        return extendedFields;
    }

    public String getFormattedNumber() {
        return formattedNumber;
    }

    public String getGeocodedLocation() {
        return geocodedLocation;
    }

    public String getImsi() {
        return imsi;
    }

    public int getIsRead() {
        return isRead;
    }

    public String getName() {
        return name;
    }

    public int getNetType() {
        return netType;
    }

    /**
     * Returns an int, not a boolean, and the record gets the number, for example "X-NEW:1".
     */
    public int isNew() {
        return isNew;
    }

    public String getNormalizedNumber() {
        return normalizedNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getPresentation() {
        return presentation;
    }

    public String getRecordUuid() {
        return recordUuid;
    }

    public int getRejectType() {
        return rejectType;
    }

    public int getSimId() {
        return simId;
    }

    public int getSpeedDialDelete() {
        return speedDialDelete;
    }

    public int getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }
}
