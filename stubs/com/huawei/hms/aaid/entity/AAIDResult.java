// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): an anonymous application id.
package com.huawei.hms.aaid.entity;

public class AAIDResult {
    private final String id;

    public AAIDResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
