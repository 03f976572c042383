/*
 * Holds one call-log row as plain fields. CallLogExporter fills it from a cursor row in readEntry
 * and reads it back in appendEntry to write one text record. Every field has a setter and getter
 * with no checks. Flag-like columns such as isNew and isRead stay as the raw ints read from the
 * cursor. Unset fields keep Java defaults (null or 0), except simId.
 */
package app.calllog2;

public class CallLogEntry {
    private String number;
    private String presentation;
    /**
     * This is a long because the exporter reads this column with getLong; the number is written
     * unchanged on X-DATE, with no conversion to a readable date.
     */
    private long date;
    private int duration;
    private int type;
    private int isNew;
    /**
     * Stays null when the cached name column is empty, because readEntry only sets it for
     * non-empty text; appendEntry then leaves out the X-NAME line entirely.
     */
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
    /**
     * -1 marks that no SIM id was read. The exporter sets this only when the simid column was
     * queried, and skips the X-SIMID line while it stays -1, so a real 0 is still written.
     */
    private int simId = -1;
    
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

    public void setRead(int isRead) {
        this.isRead = isRead;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }

    public void setNew(int isNew) {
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

    public String getFormattedNumber() {
        return formattedNumber;
    }

    public String getGeocodedLocation() {
        return geocodedLocation;
    }

    public String getImsi() {
        return imsi;
    }

    /**
     * Returns the raw column int rather than a boolean; the exporter writes it out unchanged as
     * X-ISREAD.
     */
    public int isRead() {
        return isRead;
    }

    public String getName() {
        return name;
    }

    public int getNetType() {
        return netType;
    }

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



    @Override
    public String toString() {
        // The export record is built separately in CallLogExporter.appendEntry, not from this
        // text. The labels carry an m prefix that the fields lack, and null strings print as the
        // word null.
        return "CallLogEntry [mNumber=" + number
                + ", mPresentation=" + presentation + ", mDate=" + date
                + ", mDuration=" + duration + ", mType=" + type
                + ", mNew=" + isNew + ", mName=" + name
                + ", mCountryISO=" + countryIso + ", mIsRead=" + isRead
                + ", mGeocodedLocation=" + geocodedLocation
                + ", mNormalizedNumber=" + normalizedNumber
                + ", mFormattedNumber=" + formattedNumber +
                ", mRejectType=" + rejectType + ", mCallType=" + callType + ", mExtType=" + extType + ", mDataUsage=" + dataUsage + ", mNetType=" + netType + ", mSpeedDialDelete=" + speedDialDelete + ", mUUID=" + uuid + "" +
                " mSimId=" + simId + "]";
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

    public void setDataUsage(int dataUsage) {
        this.dataUsage = dataUsage;
    }

    public void setDate(long date) {
        this.date = date;
    }



}
