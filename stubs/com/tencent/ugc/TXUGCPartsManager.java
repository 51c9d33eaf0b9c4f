// Stand-in for the Tencent LiteAV UGC SDK (not served by any registry): the recorder's list of recorded parts.
package com.tencent.ugc;

public class TXUGCPartsManager {

    public void deleteAllParts() {
        // the stand-in recorder keeps no part files
    }
}
