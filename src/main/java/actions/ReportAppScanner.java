package actions;

import backup.action.FileHelper;

/**
 * The file helper of the report-app action (769). The report is one small XML file the action
 * writes and reads itself, so it needs no more than the file operations every action's helper
 * has.
 */
public class ReportAppScanner extends FileHelper {

    public ReportAppScanner() {
        super();
    }
}
