package com.daldario.chat.handler;

/**
 * Interface to send a callback when some operation is finished
 */
public interface FinishOperationHandler {

    /**
     * Called when the operation completes. It carries no result.
     */
    void onFinish();
}
