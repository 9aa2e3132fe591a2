/*
 * Base for IO data objects, holding status, length and command; by default it reports no children.
 */
package com.pp.sdk.foundation.http.data;

import java.util.List;

/**
 * io数据的实体对象的基类
 *
 */
public abstract class RootData {
    public int status;
    public int length;
    public int command;

    public List<RootData> getChildren() {
        return null;
    }

    @Override
    public String toString() {
        // The command is printed in hex.
        return "PPRootData [length=" + length + ", command=" + Integer.toHexString(command) + ", status=" + status + "]";
    }
}
