/*
 * Pairs a step's outcome code with optional data, such as SynchroTask's reply JSON; the other
 * steps pass null data.
 */
package com.jalvonex.android.task;

public class TaskResult<T> {
    public enum ResultCode {
        ERROR_UNKNOWN,
        ERROR_NO_INTERNET_CONNECTION,
        ERROR_NOT_LOGGED_IN,
        CANCELLED,
        SUCCEEDED
    }

    private T data;
    private ResultCode code;

    public TaskResult(T data, ResultCode code) {
        this.data = data;
        this.code = code;
    }

    public ResultCode getCode() {
        return code;
    }
}
