/*
 * Pauses playback through MyApplication when a call rings or is dialed, and schedules a resume
 * when a call ends or is missed; answering changes nothing more. The pause is sent only when the
 * play status is 3 and is tagged with the call reason. The resume two seconds later fires only if
 * the status is 2 and the reason is still the call reason, so a pause made for any other reason is
 * not undone.
 */
package com.bravitra.jamssoft.jmusic;

import android.content.Context;
import android.os.Handler;

import com.evlavan.android.CPhonecallReceiver;

public class CMyCallReceiver extends CPhonecallReceiver {

    private static void pauseForCall(Context context) {
        MyApplication app = (MyApplication) context.getApplicationContext();
        if (app.cmdGetPlayStatus() == 3) {
            app.cmdSetPlayStatusToPause(CJukeBox.PLAYSTATUS_REASON_BY_CALL);
        }
    }

    private void resumeAfterCall(Context context) {
        final MyApplication app = (MyApplication) context.getApplicationContext();

        // 2초 후에 play call하게 만들기
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Status and reason are read when the delay ends, so the check reflects any change
                // made during the wait.
                int status = app.cmdGetPlayStatus();
                int reason = app.cmdGetPlayStatusReason();
                if(  status == 2
                        && reason == CJukeBox.PLAYSTATUS_REASON_BY_CALL ) {
                    app.cmdSetPlayStatusToPlay( CJukeBox.PLAYSTATUS_REASON_BY_CALL );
                }
            }
        }, 2 * 1000);

    }

    @Override
    protected final void onIncomingCallRinging(Context ctx, String number) {
        String tmpstr;
        tmpstr = String.format("onIncomingCallReceived phone num[%s]", number);
        pauseForCall(ctx);
    }

    @Override
    protected final void onIncomingCallAnswered(String number) {
        // 전화 받은거니까 아무것도 하지 않아도 됨
        String tmpstr;
        tmpstr = String.format("onIncomingCallAnswered phone num[%s]", number);
    }

    @Override
    protected final void onIncomingCallEnded(Context ctx, String number) {
        String tmpstr;
        tmpstr = String.format("onIncomingCallEnded phone num[%s]", number);

        resumeAfterCall(ctx);
    }

    @Override
    protected final void onOutgoingCallStarted(Context ctx, String number) {
        // 전화 거는 것
        String tmpstr;
        tmpstr = String.format("onOutgoingCallStarted phone num[%s]", number);
        pauseForCall(ctx);
    }

    @Override
    protected final void onOutgoingCallEnded(Context ctx, String number) {
        String tmpstr;
        tmpstr = String.format("onOutgoingCallEnded phone num[%s]", number);

        resumeAfterCall(ctx);
    }

    @Override
    protected final void onMissedCall(Context ctx, String number) {
        String tmpstr;
        tmpstr = String.format("onMissedCall phone num[%s]", number);

        resumeAfterCall(ctx);
    }

}
