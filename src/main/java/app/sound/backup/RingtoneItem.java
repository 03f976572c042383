/*
 * Extends SettingItem with a ringtone type and original and target paths. readItems creates one
 * for "ringtone" items, and writeItems writes the extra fields.
 */
package app.sound.backup;

class RingtoneItem extends SettingItem {
	private int type;
	private String original;
	private String target;

	public String getTarget() {
		return target;
	}

	public String getOriginal() {
		return original;
	}

	public int getType() {
		return type;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setOriginal(String original) {
		this.original = original;
	}

	public void setType(int type) {
		this.type = type;
	}
}
