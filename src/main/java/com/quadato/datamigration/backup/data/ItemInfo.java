/*
 * Describes one content category in a backup: its item type, the directory its files go in, an
 * action type, a count and view types. The constructor turns an item type and a base directory
 * into the category's own subfolder. It also derives the action type from
 * ActionRequest.actionTypeOf. The JSON and Parcel forms carry the same six fields under fixed keys
 * and in a fixed order. Equality and hash code depend only on the directory, so two items with the
 * same directory count as the same item.
 */
package com.quadato.datamigration.backup.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.SimUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfo implements Parcelable{
	private String baseFileDir;
	private int itemType;
	private int actionType;
	private int count;
	private int viewType;
	private int subViewType;

	/**
	 * Reads the fields in the order that writeToParcel writes them.
	 */
	public static final Creator<ItemInfo> CREATOR = new Creator<ItemInfo>() {

		@Override
		public ItemInfo createFromParcel(Parcel in) {
			ItemInfo info= new ItemInfo();
			info.setBaseFileDir(in.readString());
			info.setItemType(in.readInt());
			info.setActionType(in.readInt());
			info.setCount(in.readInt());
			info.setViewType(in.readInt());
			info.setSubViewType(in.readInt());
			return info;
		}

		@Override
		public ItemInfo[] newArray(int size) {
			return new ItemInfo[size];
		}
	};

	/**
	 * Any missing or mistyped key logs the error and returns null, not a half-filled item, so
	 * callers must check for null.
	 */
	public static ItemInfo fromJson(JSONObject jsonItemInfo){
		ItemInfo record = new ItemInfo();
		try {
			record.setBaseFileDir(jsonItemInfo.getString("mItemBaseFileDir"));
			record.setItemType(jsonItemInfo.getInt("mItemType"));
			record.setActionType(jsonItemInfo.getInt("mActionType"));
			record.setCount(jsonItemInfo.getInt("mCount"));
			record.setViewType(jsonItemInfo.getInt("mViewType"));
			record.setSubViewType(jsonItemInfo.getInt("mSubViewType"));
		} catch (JSONException e) {
			record = null;
			AppLog.logThrowable(e);
		}
		return record;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("mItemBaseFileDir", baseFileDir);
			json.put("mItemType", itemType);
			json.put("mActionType", actionType);
			json.put("mCount", count);
			json.put("mViewType", viewType);
			json.put("mSubViewType", subViewType);
		} catch (JSONException e) {
			AppLog.logThrowable(e);
		}
		return json;
	}

	// Label string resource id of an item type; settings items give a small index instead.
	public static int getLabelResId(int itemType) {
		// Item types pair up and share a value: 0 to 6 with 13 to 19, 8 to 12 with 20 to 24, and
		// 25 with 26. Any type not listed, such as 7 or 27, returns -1.
		switch (itemType) {
			case 0:
			case 13: {
				return 2131821411;
			}
			case 1:
			case 14: {
				return 2131821154;
			}
			case 2:
			case 15: {
				return 2131820712;
			}
			case 3:
			case 16: {
				return 2131820695;
			}
			case 4:
			case 17: {
				return 2131820696;
			}
			case 5:
			case 18: {
				return 0;
			}
			case 6:
			case 19: {
				return 1;
			}
			case 8:
			case 20: {
				return 2;
			}
			case 9:
			case 21: {
				return 3;
			}
			case 10:
			case 22: {
				return 4;
			}
			case 12:
			case 24: {
				return 2131820662;
			}
			case 11:
			case 23: {
				return 2131821345;
			}
			case 25:
			case 26: {
				return 2131820785;
			}
			default:
				return -1;
		}
	}

	public ItemInfo() {}

	public int getCount() {
		return count;
	}

	public String getBaseFileDir() {
		return baseFileDir;
	}

	public int getItemType() {
		return itemType;
	}

	@Override
	public boolean equals(Object object) {
		boolean isEqual = false;
		if (object instanceof ItemInfo) {
			// baseFileDir must be non-null on this object. hashCode has the same requirement and
			// matches this rule.
			isEqual = this.baseFileDir.equals(((ItemInfo) object).baseFileDir);
		} else {
			isEqual = super.equals(object);
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		return baseFileDir.hashCode();
	}

	public int getSubViewType() {
		return subViewType;
	}

	public int getViewType() {
		return viewType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(baseFileDir);
		dest.writeInt(itemType);
		dest.writeInt(actionType);
		dest.writeInt(count);
		dest.writeInt(viewType);
		dest.writeInt(subViewType);
	}

	/**
	 * With SimUtils.isShopDemo set, baseDir is used unchanged. Otherwise a subfolder is appended
	 * by type pair. For example, base directory B and type 15 give B/Contact with action type 1. A
	 * type outside the listed pairs leaves baseFileDir null, and count and subViewType start at 0.
	 */
	public ItemInfo(String baseDir, int itemType, int viewType) {
		this.itemType = itemType;
		this.viewType = viewType;
		if (SimUtils.isShopDemo) {
			this.baseFileDir = baseDir;
		} else {
			switch (itemType) {
				case 0:
				case 13: {
					baseFileDir = baseDir + File.separator + "Sms";
					break;
				}
				case 1:
				case 14: {
					baseFileDir = baseDir + File.separator + "Mms";
					break;
				}
				case 2:
				case 15: {
					baseFileDir = baseDir + File.separator + "Contact";
					break;
				}
				case 3:
				case 16: {
					baseFileDir = baseDir + File.separator + "Calendar";
					break;
				}
				case 4:
				case 17: {
					baseFileDir = baseDir + File.separator + "CallLog";
					break;
				}
				case 5:
				case 18: {
					baseFileDir = baseDir + File.separator + "WlanPwd";
					break;
				}
				case 6:
				case 19: {
					baseFileDir = baseDir + File.separator + "SoundVibration";
					break;
				}
				case 8:
				case 20: {
					baseFileDir = baseDir + File.separator + "DisplaySettings";
					break;
				}
				case 9:
				case 21: {
					baseFileDir = baseDir + File.separator + "AlarmClock";
					break;
				}
				case 10:
				case 22: {
					baseFileDir = baseDir + File.separator + "BookMarks";
					break;
				}
				case 12:
				case 24: {
					baseFileDir = baseDir + File.separator + "App";
					break;
				}
				case 11:
				case 23: {
					baseFileDir = baseDir + File.separator
							+ ".Gallery";
					break;
				}
				case 25:
				case 26: {
					baseFileDir = baseDir + File.separator + "Launcher";
					break;
				}
			}
		}
		// Types 0 to 12 give action type 0, types 13 to 24 give 1, and types 25 and 26 give -1.
		this.actionType = ActionRequest.actionTypeOf(itemType);
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setBaseFileDir(String baseFileDir) {
		this.baseFileDir = baseFileDir;
	}

	@Override
	public String toString() {
		return "ItemInfo [mItemBaseFileDir=" + baseFileDir + ", mItemType=" + itemType
				+ ", mActionType=" + actionType + ", mCount=" + count + ", mViewType=" + viewType
				+ ", mSubViewType=" + subViewType + "]";
	}

	public void setItemType(int type) {
		this.itemType = type;
	}

	/**
	 * Has the same effect as setBaseFileDir: it replaces the whole path rather than appending to
	 * it.
	 */
	public void resetBaseFileDir(String subStr) {
		this.baseFileDir = subStr;
	}

	public void setSubViewType(int subViewType) {
		this.subViewType = subViewType;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}
}
