/*
 * Carries a success flag, a message and a result-type code that starts at 1; both constructors
 * fill the message with the text "NULL", never a null reference.
 */
package app.icloud.contacts;

public class BaseResult {
    public int mResultType = 1;
    public boolean mSuccess;
    public String mMessage;

    public BaseResult() {
        this.mSuccess = true;
        this.mMessage = "NULL";
    }

    public BaseResult(boolean mSuccess) {
        this.mSuccess = mSuccess;
        this.mMessage = "NULL";
    }

    @Override
    public String toString() {
        String str = "mResultType = " + mResultType;
        str += " mSuccess = " + mSuccess;
        return str + " mMessage = " + mMessage;
    }
}
