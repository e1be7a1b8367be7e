// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): a task's success listener.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
