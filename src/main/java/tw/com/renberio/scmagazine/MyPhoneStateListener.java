/*
 * Turns telephony call-state changes into two callbacks: onPhoneRinging when a call rings, and
 * onPhoneHungUp when the state returns to idle after ringing. mIsRinging makes the hang-up
 * callback fire only for calls that rang first, so idle after an outgoing call triggers nothing.
 */
package tw.com.renberio.scmagazine;

import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

public class MyPhoneStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {

    private MyPhoneStateCallback mCallback;
    private boolean mIsRinging = false;

    public MyPhoneStateListener(MyPhoneStateCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onCallStateChanged(int state) {

        if(state == TelephonyManager.CALL_STATE_RINGING){
            mIsRinging = true;
            if (mCallback != null) {
                mCallback.onPhoneRinging();
            }
        }
        else if(state == TelephonyManager.CALL_STATE_IDLE && mIsRinging){ // Incoming call hung up or handled
            mIsRinging = false;
            if (mCallback != null) {
                mCallback.onPhoneHungUp();
            }
        }
    }


    public interface MyPhoneStateCallback{
        void onPhoneRinging();
        void onPhoneHungUp();
    }
}
