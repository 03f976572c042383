/*
 * Mutable holder for a source path, a target path and an untyped extra object; each field starts
 * null, the setters store whatever they receive, and callers must cast getExtra themselves.
 */
package backup.settings;

public class TransferParams {
    private String sourcePath;
    private String targetPath;
    private Object extra;

    public String getSourcePath() {
        return sourcePath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public Object getExtra() {
        return extra;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }
}
