// Stand-in for the Tencent COS SDK (not served by any registry): state of an upload task.
package com.tencent.cos.xml.transfer;

public enum TransferState { WAITING, IN_PROGRESS, PAUSED, CANCELED, COMPLETED, FAILED }
