/*
 * Holds one backed-up setting. Its category picks the restore path, and its value is an Integer or
 * Float when collected but a String after readItems.
 */
package app.sound.backup;

public class SettingItem {
	private String category;
	private String key;
	private Object value;
	public String getCategory() {
		return category;
	}

    public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setValue(Object value) {
		this.value = value;
	}
}
