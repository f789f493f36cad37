package com.evrenor.evrenor.tools.NetRequestGroup;

import java.io.InputStream;

/** Result of a NetRequest, called on the request's background thread. */
public interface RequestInterface {

    /** The server replied; result holds the whole reply body. */
    void success(int responseCode, InputStream result);

    /** The HTTP status of an error reply, or -1 when no reply came. */
    void failed(int errorCode);
}
