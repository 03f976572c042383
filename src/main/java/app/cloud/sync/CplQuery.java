package app.cloud.sync;

/**
 * Request body for the asset query. Only the start rank changes, through setStartRank.
 */
public class CplQuery {
    /**
     * setStartRank writes into filters[0], so startRank must stay first and hold an IntFieldValue.
     */
    private Query filter = new Query(new QueryFilter[]{
            new QueryFilter("startRank", new IntFieldValue("INT64", 0), "EQUALS"),
            new QueryFilter("direction", new StringFieldValue("STRING", "ASCENDING"), "EQUALS")
    });
    private String pageSize = "60";
    /**
     * Of these fields, RecordsParser reads only filenameEnc and resOriginalRes. The rest are
     * requested but ignored there.
     */
    private String[] fieldNames = new String[]{
            "resJPEGFullWidth",
            "resJPEGFullHeight",
            "resJPEGFullFileType",
            "resJPEGFullFingerprint",
            "resJPEGFullRes",
            "resJPEGLargeWidth",
            "resJPEGLargeHeight",
            "resJPEGLargeFileType",
            "resJPEGLargeFingerprint",
            "resJPEGLargeRes",
            "resVidFullWidth",
            "resVidFullHeight",
            "resVidFullFileType",
            "resVidFullFingerprint",
            "resVidFullRes",
            "resSidecarRes",
            "itemType",
            "dataClassType",
            "filenameEnc",
            "originalOrientation",
            "resOriginalWidth",
            "resOriginalHeight",
            "resOriginalFileType",
            "resOriginalFingerprint",
            "resOriginalRes",
            "isDeleted",
            "isExpunged",
            "dateExpunged",
            "remappedRef",
            "recordName",
            "recordType",
            "recordChangeTag",
            "masterRef",
            "adjustmentRenderType",
            "assetDate",
            "addedDate",
            "isFavorite",
            "isHidden",
            "orientation",
            "duration",
            "assetSubtype",
            "assetSubtypeV2",
            "assetHDRType",
            "captionEnc",
            "adjustmentType",
            "timeZoneOffset",
            "customRenderedValue",
            "containerId",
            "itemId",
            "position",
            "isKeyAsset"
    };
    private ZoneInfo zoneInfo = new ZoneInfo();

    // The first filter holds the start rank
    public void setStartRank(int rank) {
        // With no filters the call does nothing.
        if (filter != null && filter.filters != null && filter.filters.length > 0) {
            filter.filters[0].value.setValue(rank);
        }
    }

    static class Query {
        private final String name = "CPLAssetAndMasterByAssetDateWithoutHiddenOrDeleted";
        QueryFilter[] filters;

        Query(QueryFilter[] filters) {
            this.filters = filters;
        }
    }

    static class QueryFilter {
        private String name;
        private FieldValue value;
        private String comparator;

        QueryFilter(String name, FieldValue value, String comparator) {
            this.name = name;
            this.value = value;
            this.comparator = comparator;
        }
    }

    /**
     * setValue takes Object so one call fits every filter. Each subclass ignores types it cannot
     * hold.
     */
    abstract static class FieldValue {
        private String name;

        public abstract void setValue(Object value);

        FieldValue(String name) {
            this.name = name;
        }
    }

    static class StringFieldValue extends FieldValue {
        private String value;

        StringFieldValue(String type, String value) {
            super(type);
            this.value = value;
        }

        @Override
        public void setValue(Object value) {
            // Null or non-String values are ignored and the previous value stays.
            if (value != null && (value instanceof String)) {
                this.value = (String) value;
            }
        }
    }

    static class IntFieldValue extends FieldValue {
        private int value;

        IntFieldValue(String name, int value) {
            super(name);
            this.value = value;
        }


        @Override
        public void setValue(Object value) {
            // Only Integer is accepted. A Long such as 60L, or null, is ignored and the old value
            // stays.
            if (value != null && value instanceof Integer) {
                this.value = (Integer) value;
            }
        }
    }

    static class ZoneInfo
    {
        private final String name = "PrimarySync";
    }
}
