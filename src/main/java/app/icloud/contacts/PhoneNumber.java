/*
 * Number and label, both defaulting to ""; valid only when the number is non-null and non-empty.
 */
package app.icloud.contacts;

public class PhoneNumber {
    public String label = "";
    public String number = "";

    public boolean isValid() {
        return this.number != null && !this.number.isEmpty();
    }

    public String toString() {
        return "[number=" + this.number + ",label=" + this.label + "]";
    }
}
