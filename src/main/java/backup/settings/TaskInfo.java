/*
 * Mutable holder that adds a path, a label and an integer code to the source, target and extra
 * values inherited from TransferParams; setters store values as given.
 */
package backup.settings;

class TaskInfo extends TransferParams {
    private String path;
    private String label;
    private int code;

    public String getPath() {
        return path;
    }

    public String getLabel() {
        return label;
    }

    public int getCode() {
        return code;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
