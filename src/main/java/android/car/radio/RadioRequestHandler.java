/*
 * Turns string request keys into calls on radio operations that this abstract class does not
 * define itself, reading any arguments from the Bundle sent with the key. Callers send Bundle
 * commands through dispatchRequest, and concrete subclasses supply the operations.
 */
package android.car.radio;

import android.os.Bundle;

/**
 * 可以通过 bundle 命令的不做单独定义，都在这里统一分发
 */

public abstract class RadioRequestHandler implements RadioRequest {

    /**
     * 进行命令分发
     *
     * @param key    命令
     * @param extras 命令参数
     */
    public int dispatchRequest(boolean isOnBoot, String key, Bundle extras) {
        // A null key does nothing and returns the same 0 as a handled key.
        if (key == null) {
            return 0;
        }
        // An unknown key matches no case and falls out of the switch, so it also returns 0.
        switch (key) {
            case "request.radio.switch_band_am":
                switchBandAm();
                break;

            case "request.radio.switch_band_fm":
                switchBandFm();
                break;

            case "request.radio.set_main_freq":
                // Cases that read arguments need non-null extras. A key missing from the Bundle
                // reads as 0 here, so a request without "freq" passes frequency 0.
                setMainFreq(extras.getInt("band"), extras.getInt("freq"));
                break;

            case "request.radio.start_search":
                startSearch();
                break;

            case "request.radio.stop_search":
                stopSearch();
                break;

            case "request.radio.save_pos":
                savePos(extras.getInt("pos"));
                break;

            case "request.radio.select_pos":
                selectPos(extras.getInt("pos"));
                break;

            // switch_band takes no argument, while switch_to_band below reads a target from
            // "band".
            case "request.radio.switch_band":
                switchBand();
                break;

            // A missing "band" entry reads as 0 and is passed on as band 0.
            case "request.radio.switch_to_band":
                switchToBand(extras.getInt("band"));
                break;

            case "request.radio.channel_prev":
                channelPrev();
                break;

            case "request.radio.channel_next":
                channelNext();
                break;

            case "request.radio.band_dec":
                bandDec();
                break;

            case "request.radio.band_inc":
                bandInc();
                break;

            case "request.radio.start_scan":
                startScan();
                break;

            case "request.radio.stop_scan":
                stopScan();
                break;

            case "request.radio.seek_prev":
                seekPrev();
                break;

            case "request.radio.seek_next":
                seekNext();
                break;

            case "request.radio.step_next":
                stepNext();
                break;

            case "request.radio.step_prev":
                stepPrev();
                break;

            case "request.radio.seek_stop":
                seekStop();
                break;

            case "request.radio.switch_pty":
                switchPty();
                break;

            case "request.radio.pty_on":
                // A missing "on" entry reads as false, so a Bundle without it turns the option off
                // instead of leaving it unchanged.
                setPtyOn(extras.getBoolean("on"));
                break;

            // A missing "index" reads as 0, which selects the first entry.
            case "request.radio.pty_sel_index":
                setPtySelIndex(extras.getInt("index"));
                break;

            // The switch_* keys take no arguments, while the matching *_on keys set an explicit
            // state from "on".
            case "request.radio.switch_loc":
                switchLoc();
                break;

            case "request.radio.loc_on":
                setLocOn(extras.getBoolean("on"));
                break;

            case "request.radio.switch_af":
                switchAf();
                break;

            case "request.radio.switch_st":
                switchSt();
                break;

            case "request.radio.switch_ta":
                switchTa();
                break;

            case "request.radio.af_on":
                setAfOn(extras.getBoolean("on"));
                break;

            case "request.radio.st_on":
                setStOn(extras.getBoolean("on"));
                break;

            case "request.radio.ta_on":
                setTaOn(extras.getBoolean("on"));
                break;

            // This one takes its argument from the generic "arg_int" key rather than a named one.
            case "request.radio.set_radio_logic":
                setRadioLogic(extras.getInt("arg_int"));
                break;
        }

        // The result is 0 on every path, so callers cannot tell whether a key was handled.
        return 0;
    }

}
