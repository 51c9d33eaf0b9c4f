// Stand-in for the Tencent COS SDK (not served by any registry): "uploads" by copying into <filesDir>/cos/<cosPath>.
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;

import java.io.File;

public class CosXmlSimpleService {
    private final File root;

    public CosXmlSimpleService(Context context) {
        root = new File(context.getFilesDir(), "cos");
    }

    public COSXMLUploadTask upload(String cosPath, String srcPath, CosXmlProgressListener progress, CosXmlResultListener result) {
        COSXMLUploadTask task = new COSXMLUploadTask();
        new Thread(() -> task.copy(cosPath, new File(srcPath), new File(root, cosPath), progress, result)).start();
        return task;
    }
}
