package app.model;

/**
 * The backend's answer: errCode 0 on success, with its data.
 */
public class ApiResponse<T> {

    public int errCode;
    public String errMsg;
    public T data;

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public T getData() {
        return data;
    }
}
