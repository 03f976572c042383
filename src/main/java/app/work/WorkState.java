package app.work;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.work.impl.utils.futures.SettableFuture;

import androidx.work.Operation;
import com.google.common.util.concurrent.ListenableFuture;

public class WorkState implements Operation {
    private final MutableLiveData<Operation.State> stateLiveData = new MutableLiveData<>();
    private final SettableFuture<Operation.State.SUCCESS> resultFuture = SettableFuture.create();

    public WorkState() {
        setState(Operation.IN_PROGRESS);
    }

    /**
     * Every state goes to stateLiveData. Success is also passed to resultFuture through set, and a
     * Failure passes its error through setException. Other states touch only stateLiveData.
     */
    public void setState(Operation.State state) {
        this.stateLiveData.postValue(state);
        if (state instanceof Operation.State.SUCCESS) {
            this.resultFuture.set((Operation.State.SUCCESS) state);
        } else if (state instanceof Operation.State.FAILURE) {
            this.resultFuture.setException(((Operation.State.FAILURE) state).getThrowable());
        }
    }

    @Override
    public LiveData<Operation.State> getState() {
        return this.stateLiveData;
    }

    @Override
    public ListenableFuture<Operation.State.SUCCESS> getResult() {
        return this.resultFuture;
    }
}
