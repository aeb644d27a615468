/*
 * Turns telephony broadcasts into call-lifecycle callbacks that a subclass implements.
 * Outgoing-call broadcasts only record the dialed number. Phone-state broadcasts are mapped to a
 * CALL_STATE value and compared with the previous one. The previous state, number, direction and
 * time live in static fields, so they carry over between the separate receiver instances that
 * handle each broadcast. That is how a RINGING, OFFHOOK, IDLE sequence is followed across
 * broadcasts, and callbacks fire only when the state changes.
 */
package com.evlavan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

public abstract class CPhonecallReceiver extends BroadcastReceiver
{
    /**
     * Starts at CALL_STATE_IDLE, so a first IDLE broadcast fires no callback.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date stateChangeTime;
    /**
     * True from ringing or answering until the next call starts; at IDLE it selects between the
     * incoming-ended and outgoing-ended callbacks.
     */
    private static boolean isIncoming;
    /**
     * Holds either the dialed number or the caller's number, whichever the latest ringing or
     * outgoing broadcast supplied.
     */
    private static String phoneNumber = null;

    abstract protected void onIncomingCallRinging(Context context, String number); // phone ringing
    abstract protected void onIncomingCallAnswered(String number); //  incoming call start
    abstract protected void onIncomingCallEnded(Context context, String number); // incoming call end
    abstract protected void onOutgoingCallStarted(Context context, String number); // outgoing call start
    abstract protected void onOutgoingCallEnded(Context context, String number);
    abstract protected void onMissedCall(Context context, String number);

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL"))
        {
            // Kept so that the later OFFHOOK and IDLE callbacks of an outgoing call can report the
            // dialed number, since phone-state broadcasts carry no outgoing number.
            phoneNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
        }
        else if (intent.getAction().equals("android.intent.action.PHONE_STATE"))
        {
            final String phoneState                = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            final String incomingNumber            = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

            // An unrecognised state string leaves the state at IDLE.
            int          state        = TelephonyManager.CALL_STATE_IDLE;
            if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE))
            {
                state = TelephonyManager.CALL_STATE_IDLE;
            }
            else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
            {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            }
            else if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))
            {
                state = TelephonyManager.CALL_STATE_RINGING;
            }

            // Repeated broadcasts of the same state are ignored, so each transition reports once.
            if (lastState != state)
            {
                switch (state)
                {
                  case TelephonyManager.CALL_STATE_RINGING:
                      {
                          isIncoming = true;
                          stateChangeTime = new Date();
                          // Stored so the answered, missed and ended callbacks report the caller's
                          // number.
                          phoneNumber = incomingNumber;
                          onIncomingCallRinging(context, incomingNumber);
                      }
                      break;

                  case TelephonyManager.CALL_STATE_OFFHOOK:
                      {
                          // OFFHOOK straight after IDLE means the user dialed, so IDLE to OFFHOOK
                          // gives onOutgoingCallStarted; RINGING to OFFHOOK means the ringing call
                          // was picked up.
                          if (lastState != TelephonyManager.CALL_STATE_RINGING)
                          {
                              isIncoming = false;
                              stateChangeTime = new Date();
                              onOutgoingCallStarted(context, phoneNumber);
                          }
                          else
                          {
                              isIncoming = true;
                              stateChangeTime = new Date();
                              onIncomingCallAnswered(phoneNumber);
                          }
                      }
                      break;

                  case TelephonyManager.CALL_STATE_IDLE:
                      {
                          // RINGING straight to IDLE is a missed call; otherwise isIncoming, set
                          // when the call began, picks which end callback runs, so RINGING,
                          // OFFHOOK, IDLE ends as an incoming call.
                          if (lastState == TelephonyManager.CALL_STATE_RINGING)
                          {
                              //Ring but no pickup-  a miss
                              onMissedCall(context, phoneNumber);
                          }
                          else if (isIncoming)
                          {
                              new Date();
                              onIncomingCallEnded(context, phoneNumber);
                          }
                          else
                          {
                              new Date();
                              onOutgoingCallEnded(context, phoneNumber);
                          }
                      }
                      break;
                }

                // Updated only after the switch, so the branches above still compare against the
                // previous state.
                lastState = state;
            }
        }
    }
}
