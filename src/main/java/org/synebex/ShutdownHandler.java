/*
 * Handler that keeps re-checking the license status: each message runs exitIfExpired on the owning
 * ShutdownBundle and schedules the next message, so the loop continues once started.
 */
package org.synebex;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class ShutdownHandler extends Handler {

    final ShutdownSchedulerImpl owner;
    ShutdownHandler(ShutdownSchedulerImpl owner){
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        if (StatusHolder.getInstance().getStatus() == StatusHolder.getInstance().EXPIRED) {
            Toast.makeText(owner.owner.framework.getHostContext(), new UnauthorizedMessage().getMessage(), Toast.LENGTH_LONG).show();
        }

        owner.owner.exitIfExpired();
        // 下一次延时为1毫秒到11秒之间的随机数
        int nextTime = (int) (1 + Math.random() * 10999);
        sendEmptyMessageDelayed(0, nextTime);

        super.handleMessage(msg);
    }
}
