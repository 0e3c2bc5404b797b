package com.valrera.android.xsbusi.module;

/**
 * Common part of the server's answers: code "0" is success, msg tells why not.
 */
public class BaseRespBean {
    /**
     * Null when the answer has no code, which BaseService reports as a server error.
     */
    public String code;
    public String msg;
}
