/*
 * Turns a request key plus an optional Bundle into one call on the BtBaseRequest methods a
 * subclass implements. dispatchRequest switches on the key, reads named extras and calls the
 * matching method, and an unknown key does nothing. With a null Bundle, connect, disconnect and
 * call still run with all-null arguments, while dtmf, setLocalName, setPin, removePairDevice, the
 * auto flags and the firmware update are skipped.
 */
package android.car.bt;

import android.os.Bundle;

import static android.car.bt.BtDefine.*;

public abstract class BtRequestHandler implements BtBaseRequest{
    /**
     * The connected flag is not read, and every path returns 0, so the result does not show
     * whether the key matched.
     */
    public int dispatchRequest(boolean connected, String request, Bundle extra) {
        // A null key must return here because switching on a null String throws
        // NullPointerException.
        if (request == null) {
            return 0;
        }

        switch (request) {
            case BT_REQ_REJECT:
                reject();
                break;
            case BT_REQ_ANSWER:
                answer();
                break;
            case BT_REQ_HANGUP:
                hangup();
                break;
            // getString also returns null for a missing key in a non-null Bundle, so a Bundle
            // holding only addr leads to connect(addr, null, null).
            case BT_REQ_CONNECT:
                connect(
                        extra != null ? extra.getString("addr") : null,
                        extra != null ? extra.getString("name") : null,
                        extra != null ? extra.getString("password") : null);
                break;
            case BT_REQ_DISCONNECT:
                disconnect(
                        extra != null ? extra.getString("addr") : null,
                        extra != null ? extra.getString("name") : null);
                break;
            case BT_REQ_CALL:
                call(
                        extra != null ? extra.getString("number") : null,
                        extra != null ? extra.getString("name") : null);
                break;
            case BT_REQ_REDIAL:
                redial();
                break;
            case BT_REQ_A2DP_PREV:
                a2dpPrev();
                break;
            case BT_REQ_A2DP_NEXT:
                a2dpNext();
                break;
            case BT_REQ_A2DP_STOP:
                a2dpStop();
                break;
            // getInt gives 0 when arg_int is absent, so a Bundle without it sends DTMF_0, and a
            // value such as 12 is out of range and sends null.
            case BT_REQ_DTMF:
                if (extra != null) {
                    dtmf(BtDefine.BtDTMF.fromInt(extra.getInt("arg_int")));
                }
                break;
            case BT_REQ_A2DP_PLAY_PAUSE:
                a2dpPlayPause();
                break;
            case BT_REQ_SET_LOCAL_NAME:
                if (extra != null) {
                    setLocalName(extra.getString("arg_string"));
                }
                break;
            case BT_REQ_SET_PIN:
                if (extra != null) {
                    setPin(extra.getString("arg_string"));
                }
                break;
            case BT_REQ_REJECT_OR_HANGUP:
                rejectOrHangup();
                break;
            case BT_REQ_ACCEPT_WAIT_HOLD_CUR:
                acceptWaitHoldCur();
                break;
            case BT_REQ_HANGUP_CUR_ACCEPT_HOLD:
                hangupCurAcceptHold();
                break;
            case BT_REQ_HANGUP_WAIT:
                hangupWait();
                break;
            case BT_REQ_VOICE_TO_BT:
                voiceToBt();
                break;
            case BT_REQ_VOICE_TO_PHONE:
                voiceToPhone();
                break;
            case BT_REQ_VOICE_SWITCH:
                voiceSwitch();
                break;
            case BT_REQ_VOICE_ASSISTANT:
                voiceAssistant();
                break;
            case BT_REQ_RESET:
                reset();
                break;
            case BT_REQ_START_FIND_PHONE:
                startFindPhone();
                break;
            case BT_REQ_STOP_FIND_PHONE:
                stopFindPhone();
                break;
            case BT_REQ_QUERY_PAIR_LIST:
                queryPairList();
                break;
            // Either key may be missing even when the Bundle is present, so removePairDevice can
            // receive a null address.
            case BT_REQ_REMOVE_PAIR_DEVICE:
                if (extra != null) {
                    removePairDevice(
                            extra.getString("addr"),
                            extra.getString("name")
                    );
                }
                break;
            case BT_REQ_SET_AUTO_CONNECT:
                if (extra != null) {
                    // Any non-zero arg_int turns the option on, for example 2 gives true; an
                    // absent key or 0 turns it off.
                    setAutoConnect(extra.getInt("arg_int", 0) != 0);
                }
                break;
            case BT_REQ_SET_AUTO_ANSWER:
                if (extra != null) {
                    setAutoAnswer(extra.getInt("arg_int", 0) != 0);
                }
                break;
            case BT_REQ_A2DP_FORCE_PLAY:
                a2dpForcePlay();
                break;
            case BT_REQ_DOWNLOAD_CALLLOG_OUT:
                downloadCalllogOut();
                break;
            case BT_REQ_PHONEBOOK_START:
                phonebookStart();
                break;
            case BT_REQ_PHONEBOOK_STOP:
                phonebookStop();
                break;
            case BT_REQ_PHONEBOOK_REQUEST_IDLE:
                phonebookRequestIdle();
                break;
            case BT_REQ_REQUEST_UPDATE_FIRMWARE:
                if (extra != null) {
                    requestUpdateFirmware(extra.getString("bt_update_path"));
                }
                break;
            case BT_REQ_MERGE_TALKING:
                mergeTalking();
                break;
            case BT_REQ_FORCE_HANGUP:
                forceHangup();
                break;
            // Keys with no case, including request keys that are defined in BtDefine but not
            // listed here, fall through with no effect.
            default:
                break;
        }
        return 0;
    }
}
