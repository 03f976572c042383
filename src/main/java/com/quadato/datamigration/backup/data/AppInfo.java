/*
 * Describes one installed app by its name, package, label, size, paths and ApplicationInfo.
 * createFromParcel and writeToParcel share one field order. The icon and data path are not
 * parceled, so they are null after a round trip. getFirstName derives one leading character from
 * the name, and equals compares package names only.
 */
package com.quadato.datamigration.backup.data;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quadato.datamigration.backup.utils.AppLog;

import transliteration.CharTransliterator;

public class AppInfo implements Parcelable {
	private String name;
	private String packageName;
	private String label;
	private Drawable icon;
	private long size;
	private String apkPath;
	private String dataPath;
	private String installPath;
	private ApplicationInfo applicationInfo;
	private int category;

	public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {

		@Override
		public AppInfo createFromParcel(Parcel in) {
		    AppInfo app = new AppInfo();
		    app.setInstallPath(in.readString());
		    app.setName(in.readString());
		    app.setPackageName(in.readString());
		    app.setSize(in.readLong());
		    app.setApkPath(in.readString());
		    // The ApplicationInfo is read with its own class loader, which matches the
		    // writeParcelable call in writeToParcel.
		    app.setApplicationInfo((ApplicationInfo) in.readParcelable(ApplicationInfo.class.getClassLoader()));
            app.setLabel(in.readString());
            app.setCategory(in.readInt());
		    return app;
		}

		@Override
		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
	};

	/**
	 * First character of the name without whitespace, with non-ASCII
	 * characters transliterated; "a" if nothing is left.
	 */
	public Character getFirstName() {
		String trimmedName = getNameWithoutSpaces();
		Character defaultChar = "a".toCharArray()[0];
		StringBuilder builder = new StringBuilder();
		for (char ch : trimmedName.toCharArray()) {
			// Characters above code point 0x80 go through the transliterator, while 0x80 itself
			// and everything below it are kept as they are. A null, empty or throwing conversion
			// adds nothing, so that character is skipped.
			if (ch > '\u0080') {
				try {
					String converted = CharTransliterator.transliterate(ch);
					if (converted != null && !TextUtils.isEmpty(converted)) {
						builder.append(converted);
					}
				} catch (Exception e) {
					AppLog.logDebug("getFirstName -> " + e);
				}
			} else {
				builder.append(ch);
			}
		}
		// A name of only whitespace, or only characters that fail to transliterate, leaves the
		// builder empty and yields 'a'. A name of " Maps" yields 'M'.
		if (TextUtils.isEmpty(builder.toString())) {
			return defaultChar;
		}
		return builder.toString().toCharArray()[0];
	}

	private String getNameWithoutSpaces() {
		// The pattern \s* removes every whitespace character anywhere in the name. name must be
		// non-null.
		return name.replaceAll("\\s*", "");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
    public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(installPath);
	    dest.writeString(name);
	    dest.writeString(packageName);
	    dest.writeLong(size);
	    dest.writeString(apkPath);
	    // PARCELABLE_WRITE_RETURN_VALUE is passed as the flag for the nested ApplicationInfo,
	    // whatever flags this method received.
	    dest.writeParcelable(applicationInfo, PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeString(label);
        dest.writeInt(category);
    }

	/**
	 * Overrides Object#equals(Object). Two AppInfo objects are equal if
	 * they have the same package name
	 */
	@Override
	public boolean equals(Object obj) {
		// The argument is cast directly, so it must be an AppInfo, and packageName must be
		// non-null.
		AppInfo i = (AppInfo) obj;
		return this.packageName.equals(i.packageName);
	}

	public ApplicationInfo getApplicationInfo() {
		return applicationInfo;
	}

	public String getInstallPath() {
        return installPath;
    }

	public Drawable getIcon() {
		return icon;
	}

	public int getCategory() {
		return category;
	}

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

    public String getLabel() {
        return label;
    }

	public long getSize() {
		return size;
	}

	public String getApkPath() {
		return apkPath;
	}

	@Override
	public String toString() {
		return "AppInfo [mName=" + name + "mSize=" + size + "]";
	}

	public void setApplicationInfo(ApplicationInfo applicationInfo) {
		this.applicationInfo = applicationInfo;
	}

	public void setInstallPath(String path) {
        this.installPath = path;
    }

    public void setLabel(String label) {
        this.label = label;
    }

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setDataPath(String path) {
		this.dataPath = path;
	}

	public void setApkPath(String path) {
		this.apkPath = path;
	}
}
