/*
 * Runnable that returns after logging "Network is not reachable!" when the check on its owner's
 * a_4 fails; otherwise it passes the stored flag to the owner and then sets the owner's c_3 to
 * false.
 */
package com.baidu.android.pushservice.f;

class q implements Runnable {
    final boolean flag;
    final p sender;

    q(p owner, boolean flag) {
        this.sender = owner;
        this.flag = flag;
    }

    @Override
    public void run() {
        if (!com.baidu.frontia.base.b.a.b(this.sender.a_4)) {
            com.baidu.frontia.base.a.a.a.d("Statistics-BaseSender", "Network is not reachable!");
            return;
        }
        p.access$5600(this.sender, this.flag);
        this.sender.c_3 = false;
    }
}
