// Stand-in for the Tencent COS SDK (not served by any registry): upload progress callback.
package com.tencent.cos.xml.listener;

public interface CosXmlProgressListener {
    void onProgress(long complete, long target);
}
