/*
 * Declares the Bluetooth command set a handler implements: calls and call waiting, media control,
 * pairing, phonebook, voice routing and firmware update. Each default method fills omitted
 * arguments with null and forwards to the fullest overload, so implementers write only the widest
 * connect, disconnect, call and removePairDevice forms and must accept null for any address, name,
 * password or contact name.
 */
package android.car.bt;

public interface BtBaseRequest {
    void reject();

    void answer();

    void hangup();

    default void connect() {
        connect(null, null, null);
    }

    default void connect(String btAddr, String btName) {
        connect(btAddr, btName, null);
    }

    void connect(String btAddr, String btName, String btPassword);

    default void disconnect() {
        disconnect(null, null);
    }

    void disconnect(String btAddr, String btName);

    default void call(String number) {
        call(number, null);
    }

    void call(String number, String name);

    void redial();

    void a2dpPlayPause();

    void a2dpPrev();

    void a2dpNext();

    void a2dpStop();

    /**
     * May receive null, since BtDTMF.fromInt returns null for an out-of-range index and
     * BtRequestHandler passes that result straight through.
     */
    void dtmf(BtDefine.BtDTMF dtmf);

    void setLocalName(String name);

    void setPin(String pin);

    void acceptWaitHoldCur();

    void hangupCurAcceptHold();

    void hangupWait();

    void reset();

    void startFindPhone();

    void stopFindPhone();

    void voiceToPhone();

    void voiceToBt();

    void voiceSwitch();

    void voiceAssistant();

    void queryPairList();

    default void removePairDevice(String remoteAddr) {
        removePairDevice(remoteAddr, null);
    }

    void removePairDevice(String remoteAddr, String remoteName);

    void setAutoConnect(boolean isOn);

    void setAutoAnswer(boolean isOn);

    void a2dpForcePlay();

    void downloadCalllogOut();

    void phonebookStart();

    void phonebookStop();

    void phonebookRequestIdle();

    void requestUpdateFirmware(String path);

    void rejectOrHangup();

    void forceHangup();

    void mergeTalking();
}
