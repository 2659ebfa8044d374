/*
 * Wraps a request type code. getName maps CONNECT to "connect" and every other type, REQ_COUNT
 * included, to an empty string.
 */
package com.cytavex.hss.data;

public class HSSRequest
{
    public static final int CONNECT = 0;
    public static final int REQ_COUNT = 1;
    public int type;

    public HSSRequest(final int type) {
        super();
        this.type = 0;
        this.type = type;
    }

    public String getName() {
        if (this.type != 0) {
            return "";
        }
        return "connect";
    }
}
