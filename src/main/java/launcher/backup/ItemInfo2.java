/*
 * Common placement fields for one launcher item, read from a favorites row and later written as
 * JSON. Position fields start at -1 until set, and spans and counts default to one cell.
 */
package launcher.backup;

public class ItemInfo2 {

    long id = -1;

    int itemType;

    /**
     * readItems treats a value above 0 as the _id of the folder that holds this item.
     */
    long container = -1;

    long screen = -1;

    int cellX = -1;
    int cellY = -1;
    int spanX = 1;
    int spanY = 1;

    int countX = 1;
    int countY = 1;

    CharSequence title;

    int category = -1;

    boolean modified = false;

    int[] dropPos = null;

    int cloneId = 0;

    ItemInfo2() {
    }

    @Override
    public String toString() {
        return "Item(id=" + this.id + " type=" + this.itemType + " container=" + this.container
                + " screen=" + screen + " cellX=" + cellX + " cellY=" + cellY
                + " spanX=" + spanX + " spanY=" + spanY
                + " category=" + category
                + " dropPos=" + dropPos + ")";
    }
}
