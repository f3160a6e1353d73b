// Stand-in for the Baidu push SDK's statistics sender p: only what q uses.
package com.baidu.android.pushservice.f;

import android.content.Context;

class p {
    Context a_4;
    boolean c_3;

    static boolean access$5600(p x0, boolean x1) {
        return x0.c_3 = x1;
    }
}
