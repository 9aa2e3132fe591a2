package com.pp.sdk.stat.payload;

import com.pp.sdk.stat.send.Sender;

public interface StatPayload {
    ByteSink getSink();

    int getFlags();

    String getKey();

    Sender getSender();

    int getKind();

}
