// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): a task's failure listener.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
