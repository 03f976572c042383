/*
 * Shortcut entry from the launcher table that carries its parsed launch Intent, which
 * writeShortcut turns back into a URI string. The constructor sets type 1, and readItems then
 * overwrites it with the row's own 0 or 1.
 */
package launcher.backup;

import android.content.Intent;

public class ShortcutInfo extends ItemInfo2 {

    Intent intent;

    ShortcutInfo() {
        itemType = 1;
    }

    @Override
    public String toString() {
        return "ShortcutInfo(title=" + this.title.toString() + "intent=" + this.intent + "id="
                + this.id + " type=" + this.itemType + " container=" + this.container +  " screen="
                + screen + " cellX=" + cellX + " cellY=" + cellY + " spanX=" + spanX + " spanY=" + spanY +
                " category=" + category +
                " dropPos=" + dropPos + " cloneId=" + cloneId + ")";
    }
}
