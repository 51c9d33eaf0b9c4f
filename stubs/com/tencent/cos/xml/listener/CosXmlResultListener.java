// Stand-in for the Tencent COS SDK (not served by any registry): upload result callback.
package com.tencent.cos.xml.listener;

public interface CosXmlResultListener {
    void onSuccess(String cosPath);

    void onFail(Exception e);
}
