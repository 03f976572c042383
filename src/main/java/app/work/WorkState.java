package app.work;

import androidx.lifecycle.v_2;
import androidx.work.impl.utils.futures.c_2;

import app.workapi.WorkOperation;

public class WorkState implements WorkOperation {
    private final v_2<WorkOperation.State> stateLiveData = new v_2<>();
    private final c_2<WorkOperation.State.Success> resultFuture = c_2.t();

    public WorkState() {
        setState(WorkOperation.INITIAL_STATE);
    }

    /**
     * Every state goes to stateLiveData. Success is also passed to resultFuture through p, and a
     * Failure passes its error through q. Other states touch only stateLiveData.
     */
    public void setState(WorkOperation.State state) {
        this.stateLiveData.m(state);
        if (state instanceof WorkOperation.State.Success) {
            this.resultFuture.p((WorkOperation.State.Success) state);
        } else if (state instanceof WorkOperation.State.Failure) {
            this.resultFuture.q(((WorkOperation.State.Failure) state).getError());
        }
    }
}
