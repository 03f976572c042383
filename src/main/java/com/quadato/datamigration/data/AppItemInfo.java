package com.quadato.datamigration.data;

import android.graphics.Bitmap;

import com.meizu.flyme.appcenter.appcentersdk.data.SdkAppItem;

/**
 * One recommended app shown in the recommendation grid: the app store's item, its name, size and
 * icon address, the icon once loaded, and whether the user ticked it for installing.
 */
public class AppItemInfo {
    private String name;
    private long size;
    private String icon;
    private Bitmap bitmap;
    private SdkAppItem sdkAppItem;
    private boolean check;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * The address of the icon in the app store.
     */
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public SdkAppItem getSdkAppItem() {
        return sdkAppItem;
    }

    public void setSdkAppItem(SdkAppItem sdkAppItem) {
        this.sdkAppItem = sdkAppItem;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
