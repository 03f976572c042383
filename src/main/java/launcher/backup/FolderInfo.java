/*
 * Folder record for launcher item type 2. readItems in LauncherBackupHelper fills contents with
 * the folder's member shortcuts, and writeFolder writes them as a nested contents array.
 */
package launcher.backup;

import java.util.ArrayList;

class FolderInfo extends ItemInfo2 {

    ArrayList<ShortcutInfo> contents = new ArrayList<ShortcutInfo>();

    ArrayList<Object> extras;

    FolderInfo() {
        itemType = 2;
        extras = new ArrayList<Object>();
    }

    @Override
    public String toString() {
        return "FolderInfo(id=" + this.id + " type=" + this.itemType + " container=" + this.container
                + " screen=" + screen + " cellX=" + cellX + " cellY=" + cellY
                + " spanX=" + spanX + " spanY=" + spanY
                + " dropPos=" + dropPos + " title=" + title + " category=" + category + ")";
    }
}
