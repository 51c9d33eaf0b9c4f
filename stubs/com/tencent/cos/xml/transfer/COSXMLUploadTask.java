// Stand-in for the Tencent COS SDK (not served by any registry): one upload, a file copy that can be cancelled or paused.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class COSXMLUploadTask {
    private volatile TransferState state = TransferState.WAITING;

    public TransferState getTaskState() {
        return state;
    }

    public void cancel() {
        if (!moveTo(TransferState.IN_PROGRESS, TransferState.CANCELED)) moveTo(TransferState.WAITING, TransferState.CANCELED);
    }

    /**
     * A paused task cannot go on here, because there is no resume and the copy thread reports the
     * pause through onFail. The COS SDK's task can be resumed.
     */
    public boolean pauseSafely() {
        return moveTo(TransferState.IN_PROGRESS, TransferState.PAUSED) || moveTo(TransferState.WAITING, TransferState.PAUSED);
    }

    private synchronized boolean moveTo(TransferState from, TransferState to) {
        if (state != from) return false;
        state = to;
        return true;
    }

    /** Copies src to dst on the calling thread; a cancel or pause stops the copy and is reported as a failure. */
    public void copy(String cosPath, File src, File dst, CosXmlProgressListener progress, CosXmlResultListener result) {
        if (moveTo(TransferState.WAITING, TransferState.IN_PROGRESS)) {
            dst.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                long target = src.length();
                long complete = 0;
                byte[] buffer = new byte[64 * 1024];
                int n;
                while (state == TransferState.IN_PROGRESS && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    complete += n;
                    if (progress != null) progress.onProgress(complete, target);
                }
            } catch (IOException e) {
                moveTo(TransferState.IN_PROGRESS, TransferState.FAILED);
                dst.delete();
                if (result != null) result.onFail(e);
                return;
            }
        }
        if (moveTo(TransferState.IN_PROGRESS, TransferState.COMPLETED)) {
            if (result != null) result.onSuccess(cosPath);
        } else {
            dst.delete();
            if (result != null) result.onFail(new IOException("upload " + state.name().toLowerCase()));
        }
    }
}
