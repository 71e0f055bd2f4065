/*
 * Holds the outcome of running a process: a status code string and an ErrorLogFile, each set and
 * read back unchanged through its accessors, with toString printing both and showing unset ones as
 * null.
 */
package com.fenrano.rest.api.pojo;

public class ProcessExecuteResult {

    /**
     * Kept as a raw string; nothing here checks or maps its value.
     */
    private String ProcessExecuteStatusCode;

    private ErrorLogFile ErrorLogFile;

    public String getProcessExecuteStatusCode() {
        return ProcessExecuteStatusCode;
    }

    public void setProcessExecuteStatusCode(String processExecuteStatusCode) {
        ProcessExecuteStatusCode = processExecuteStatusCode;
    }

    public ErrorLogFile getErrorLogFile() {
        return ErrorLogFile;
    }

    public void setErrorLogFile(ErrorLogFile errorLogFile) {
        ErrorLogFile = errorLogFile;
    }

    @Override
    public String toString() {
        return "ProcessExecuteResult [ProcessExecuteStatusCode=" + ProcessExecuteStatusCode + ", ErrorLogFile=" + ErrorLogFile + "]";
    }
}
