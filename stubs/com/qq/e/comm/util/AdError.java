// Stand-in for the GDT (Tencent Youlianghui) ad SDK (not served by any registry): the "no ad" error (the app reads nothing from it).
package com.qq.e.comm.util;

public class AdError {
}
