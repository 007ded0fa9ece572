/*
 * Keeps the car radio's state in step between the MCU, the shared DataManager store and client
 * apps, and turns client requests into MCU commands. MCU callbacks (the onMcu methods) update the
 * in-memory RadioDataV2 model and copy each value into DataManager keys. Client requests arrive
 * through dispatchRequest and are either handled here or passed to an inner RadioRequestHandler.
 * Most commands branch on isV2Radio: once the MCU has sent V2 data, commands go through
 * RadioSender using values computed from the model; before that, they go as fixed key codes
 * through KeySender. A browse mode steps through a saved list one item at a time, advanced by
 * PS-state reports or a delayed task. onCreate must run before any request or MCU method, because
 * it sets the senders and callback manager.
 */
package android.car.server.radio;

import android.car.radio.RadioDefine;
import android.car.radio.RadioDefine.BandData;
import android.car.radio.RadioDefine.FreqRange;
import android.car.radio.RadioDefine.RadioDataV1;
import android.car.radio.RadioDefine.RadioDataV2;
import android.car.radio.RadioDefine.RadioOpDirection;
import android.car.radio.RadioDefine.SavedItem;
import android.car.radio.RadioDefine.SavedList;
import android.car.radio.RadioRequestHandler;
import android.car.server.CarServiceMain;
import android.car.server.ServerBean;
import android.car.server.callback.CallbackManager;
import android.car.server.data.DataManager;
import android.car.server.data.DataManager.IDataObserver;
import android.car.server.eventhub.EventHub;
import android.car.server.eventhub.EventHub.Event;
import android.car.server.eventhub.EventReceiver;
import android.car.server.main.Global;
import android.car.server.mcu.sender.KeySender;
import android.car.server.mcu.sender.RadioSender;
import android.car.server.utils.SystemHelper;
import android.car.utils.NumberUtils;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * A single process-wide instance, reached through getInstance, that owns both radio models and the
 * browse state.
 */
public class RadioCore implements ServerBean {
    private static final String TAG = "Car-RadioCore";
    /**
     * Turns on the detailed log line in onMcuMainFreqInfo.
     */
    private boolean RADIO_DEBUG = true;
    /**
     * Read once when the instance is built. When true, randomTestSave can raise save-item
     * callbacks during a search even though the MCU did not ask to save.
     */
    private boolean RADIO_V2_TEST_SAVE = SystemProperties.getBoolean("persist.car.radio_test_save", false);

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static RadioCore sInstance;

    private DataManager mDataManager = DataManager.getInstance();
    private KeySender mKeySender;
    private RadioSender mRadioSender;

    /**
     * Filled by loadInitData and by the MCU callbacks. It is read to compute V2 commands such as
     * band switching, stepping and channel changes.
     */
    private final RadioDataV2 mRadioDataV2 = new RadioDataV2();
    /**
     * Exposed through getRadioDataV1. Only its main frequency's band type is read here, to decide
     * whether V1 band-switch keys are needed.
     */
    private final RadioDataV1 mRadioDataV1 = new RadioDataV1();

    private CallbackManager mCallbackManager;

    /**
     * Last TA float state sent to the radio service, so the service is started only when the state
     * changes. It starts false, so an initial "off" sends nothing.
     */
    private boolean mNotifiedTaState = false;
    /**
     * Only the first MCU power-on event is handled; every other event is ignored.
     */
    private final EventReceiver mEventReceiver = new EventReceiver() {
        @Override
        public void onEvent(Event event) {
            switch (event.what) {
                case EVENT_MCU_FIRST_POWER_ON:
                    onFirstPowerOn();
                    break;
            }
        }
    };

    /**
     * Delay in milliseconds before the browse task moves on after the MCU reports seek state 8.
     */
    private static final int PS_5S_TIMEOUT = 5000;
    /**
     * The only keys the observer is registered for in onCreate.
     */
    private final String[] mDataFilter = new String[] {
            "data.factory.rds_enable",
            "data.factory.radio_area",
    };
    /**
     * Both keys carry an Integer value. A non-zero rds_enable counts as enabled. A null key is
     * ignored, and keys not in the switch are dropped.
     */
    private IDataObserver mDataObserver = (key, value, reason, flags) -> {
        if (key == null) {
            return;
        }
        switch (key) {
            case "data.factory.rds_enable":
                onMcuRdsEnable((Integer) value != 0);
                break;
            case "data.factory.radio_area":
                onMcuRadioArea((Integer) value);
                break;
        }
    };
    /**
     * Band and list type of the current browse. mSaveFreq is the frequency sent back with the PS
     * stop command when browsing ends.
     */
    private int mBrowseBand;
    private int mSaveFreq;
    private int mBrowseListType;
    /**
     * Index of the next list item to browse. -1 means no browse is active, and onBrowseNext checks
     * this first.
     */
    private int mBrowseListIndex = -1;
    /**
     * Latched true by mcuSendV2Data and never cleared in this class. It decides the V1/V2 branch
     * of every command.
     */
    private boolean mMcuSendV2Data = false;

    /**
     * The first call creates the instance; every later call returns the same object.
     */
    public static RadioCore getInstance() {
        if (sInstance == null) {
            synchronized (RadioCore.class) {
                if (sInstance == null) {
                    sInstance = new RadioCore();
                }
            }
        }
        return sInstance;
    }

    private RadioCore() {
    }

    @Override
    public void onCreate() {
        // The same getCmdSender call supplies both fields, and its result is used both as the key
        // sender and as the radio sender.
        mKeySender = CarServiceMain.getMcuCore().getCmdSender();
        mRadioSender = CarServiceMain.getMcuCore().getCmdSender();
        mCallbackManager = CarServiceMain.getCallbackManager();
        EventHub.registerEventListener(mEventReceiver);

        // After registering, the current stored values are replayed through the observer so the
        // model's RDS flag and radio area match the store at startup.
        mDataManager.addDataObserver("RadioCore", mDataObserver, mDataFilter);
        mDataObserver.onDataChange("data.factory.rds_enable", (mDataManager.getBoolean("data.factory.rds_enable", false) ? 1: 0), "mcu.init", 0);
        mDataObserver.onDataChange("data.factory.radio_area", mDataManager.getInt("data.factory.radio_area", 0), "mcu.init", 0);

        // Runs after the replay above and reads rdsEnable and radioArea again, with its own
        // defaults.
        loadInitData();
    }

    @Override
    public void onDestroy() {
        // Only the event listener is removed here. The data observer added in onCreate stays
        // registered.
        EventHub.unregisterEventListener(mEventReceiver);
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("RadioCore:");
        pw.println("  " + "isV2Radio(): " + isV2Radio());
        pw.println("  " + "RadioDataV1: " + mRadioDataV1);
        pw.println("  " + "RadioDataV2: " + mRadioDataV2);
    }

    private void onFirstPowerOn() {
        // reset radio data unless it is kept after B+ off
        if (!mDataManager.getBoolean("data.factory.bplus_off_memory", false)) {
            // Without the memory flag, every band's frequency and saved lists go back to their
            // defaults on the first power-on.
            resetRadioData();
        }
    }

    public RadioDataV1 getRadioDataV1() {
        return mRadioDataV1;
    }

    /**
     * The first call switches every later command to the V2 path and publishes protocol version 1.
     * Repeat calls do nothing.
     */
    public void mcuSendV2Data() {
        if (!mMcuSendV2Data) {
            Log.d(TAG, "mcuSendV2Data...");
            mMcuSendV2Data = true;
            mDataManager.setInt("info.radio.protocol_version", 1, 0, DataManager.VALUE_REASON_MCU);
        }
    }

    /**
     * Checked by every command that has separate V1 and V2 paths.
     */
    public boolean isV2Radio() {
        return mMcuSendV2Data;
    }

    /**
     * For each of the three bands, sets the main frequency to the range minimum and clears and
     * saves both saved lists. It then publishes defaults by calling the same onMcu handlers the
     * MCU uses, so the model and the store stay in step. Band 0 becomes current with seek state 0
     * and no save callback. ST and LOC are on, all RDS flags are off, and the PS text is empty.
     */
    private void resetRadioData() {
        for (int band = 0; band < 3; band++) {
            BandData bandData = mRadioDataV2.getBandData(band);
            bandData.mainFreq = bandData.rangeInfo.freqMin;
            mDataManager.setInt(bandData.MAIN_FREQ_KEY, bandData.mainFreq, 0, "reset");
            for (int listType = 0; listType < 2; listType++) {
                SavedList list = bandData.getList(listType);
                if (list != null) {
                    list.clear();
                }
                saveListToDataManager(band, listType, list);
            }
        }
        onCurrListTypeChanged(0);
        onMcuRdsPsText("");
        onMcuMainFreqInfo(false, 0, mRadioDataV2.getBandData(0).mainFreq, 0, false);
        onMcuFmFlag(true, true, false);
        onMcuRdsFlag(false, false, false, false, false, false, false);
        onMcuPtyIndex(0, 0);
    }

    /**
     * Restores the model from DataManager at startup. Missing keys fall back to the defaults given
     * here: band 0, list type 0, empty PS text, all flags off, PTY index 0 and radio area 1.
     */
    private void loadInitData() {
        // load band data
        for (int band = 0; band < 3; band++) {
            loadBandData(band);
        }
        // load other data
        mRadioDataV2.currBand = mDataManager.getInt("data.radio.curr_band", 0);
        mRadioDataV2.currListType = mDataManager.getInt("data.radio.curr_list_type", 0);
        mRadioDataV2.psText = mDataManager.getString("data.radio.rds_ps_text", "");
        mRadioDataV2.stOn = mDataManager.getBoolean("data.radio.st_on", false);
        mRadioDataV2.locOn = mDataManager.getBoolean("data.radio.loc_on", false);
        mRadioDataV2.ptyOn = mDataManager.getBoolean("data.radio.pty_on", false);
        mRadioDataV2.afOn = mDataManager.getBoolean("data.radio.af_on", false);
        mRadioDataV2.taOn = mDataManager.getBoolean("data.radio.ta_on", false);
        mRadioDataV2.ptySelIndex = mDataManager.getInt("data.radio.pty_sel_index", 0);
        mRadioDataV2.rdsEnable = mDataManager.getBoolean("data.factory.rds_enable", false);
        mRadioDataV2.radioArea = mDataManager.getInt("data.factory.radio_area", 1);
    }

    /**
     * A missing frequency key falls back to the band's default frequency. A missing list bundle
     * leaves the list as it is. A missing selection key gives -1, meaning no item is selected.
     */
    private void loadBandData(int band) {
        final BandData bandData = mRadioDataV2.getBandData(band);
        bandData.mainFreq = mDataManager.getInt(bandData.MAIN_FREQ_KEY, RadioDefine.getBandDefFreq(band));

        for (int listType = 0; listType < 2; listType++) {
            String listKey = RadioDefine.getListKey(band, listType);

            Bundle bundle = mDataManager.getBundle(listKey);
            SavedList list = bandData.getList(listType);
            if (bundle != null) {
                list.loadFromBundle(bundle);
            }
            list.selected = mDataManager.getInt(RadioDefine.getSelectKey(band, listType), -1);
        }
    }

    public void onMcuMainFreqInfo(boolean save, int currBand, int mainFreq, int seekState, boolean seekBreak) {
        if (RADIO_DEBUG) {
            Log.d(TAG, "onMcuMainFreqInfo save=" + save + ", band=" + currBand + ", freq=" + mainFreq
                    + ", seekState=" + seekState + ", seekBreak=" + seekBreak);
        }

        // An invalid band drops the whole report, so neither the model nor the store changes.
        if (!RadioDefine.checkBandValid(currBand)) {
            Log.e(TAG, "onMcuMainFreqInfo band no valid!");
            return;
        }

        // Compared before currBand is overwritten, so the range-state update below runs only on a
        // real band change.
        boolean bandChanged = mRadioDataV2.currBand != currBand;
        mRadioDataV2.currBand = currBand;
        // The raw seek state is kept in the low 16 bits, which checkSeekStateInPsState reads back
        // later, and the break flag is packed alongside it.
        mRadioDataV2.seekState = NumberUtils.makeIntByShort(seekBreak ? 1 : 0, seekState);
        BandData bandData = mRadioDataV2.getBandData(currBand);
        bandData.mainFreq = mainFreq;
        mDataManager.setInt(bandData.MAIN_FREQ_KEY, mainFreq, 0, DataManager.VALUE_REASON_MCU);
        mDataManager.setInt("data.radio.curr_band", currBand, 0, DataManager.VALUE_REASON_MCU);
        // A zero frequency leaves the composite key at its previous value. Only bytes 0 and 1 of
        // the frequency are combined with the band, so any higher bits are not carried into the
        // composite.
        if (mainFreq != 0) {
            int compositeMainFreq = NumberUtils.makeIntByByte(currBand, 0,
                    NumberUtils.getByteValue(mainFreq, 1),
                    NumberUtils.getByteValue(mainFreq, 0));
            mDataManager.setInt("data.radio.composite_main_freq", compositeMainFreq, 0, DataManager.VALUE_REASON_MCU);
        }

        // On a band change, clients get the new band's frequency range. onMcuRangeInfo publishes
        // the same key when the range of the current band itself changes.
        if (bandChanged) {
            Bundle bundle = new Bundle();
            bandData.rangeInfo.toBundle(bundle);
            mDataManager.setBundle("state.radio.curr_freq_range", bundle, 0, DataManager.VALUE_REASON_MCU);
        }

        // Clients receive the band and frequency to store, either because the MCU asked for a save
        // or because the test-save rule matched.
        if (save || randomTestSave(currBand, mainFreq, seekState)) {
            Bundle bundle = new Bundle();
            bundle.putInt("band", currBand);
            bundle.putInt("freq", mainFreq);
            mCallbackManager.callbackOneway("callback.radio.search_save_item", bundle);
        }

        mDataManager.setInt("state.radio.seek_state", mRadioDataV2.seekState, 0, DataManager.VALUE_REASON_MCU);

        // browse next
        if (seekState == 8) {
            mHandler.removeCallbacks(mBrowseNextTask);
            mHandler.postDelayed(mBrowseNextTask, PS_5S_TIMEOUT);
        }
    }

    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that builds the
     * instance.
     */
    private Handler mHandler = new Handler();
    /**
     * Advances the browse only if the seek state is still 7 or 8 when the delay ends. Otherwise
     * the browse waits for the next PS-state or seek report.
     */
    private Runnable mBrowseNextTask = new Runnable() {
        @Override
        public void run() {
            if (!checkSeekStateInPsState()) {
                return;
            }
            onBrowseNext();
        }
    };

    /**
     * Returns true only with the test property set and seek state 6. FM frequencies match when
     * they are multiples of 100. Other bands use band 2's range. For example, with freqMin 522 and
     * step 9, freq 612 gives (612-522)/9 = 10, and 10 % 10 == 0, so it matches; 531 gives 1 and
     * does not match. An invalid range gives false.
     */
    private boolean randomTestSave(int currBand, int freq, int seekState) {
        boolean test = RADIO_V2_TEST_SAVE && seekState == 6;
        if (test) {
            if (RadioDefine.isFmBand(currBand)) {
                test = freq % 100 == 0;
            } else {
                BandData bandData = mRadioDataV2.getBandData(2);
                // Assigns the range's validity to test and then branches on it, so an invalid
                // range ends with test false.
                if (test = bandData.rangeInfo.isValid()) {
                    test = (freq - bandData.rangeInfo.freqMin)/bandData.rangeInfo.step%10 == 0;
                }
            }
        }
        if (test) {
            Log.d(TAG, "randomTestSave freq=" + freq);
        }
        return test;
    }

    /**
     * The selected PTY is stored as a data key, so loadInitData reloads it. The received PTY is
     * only a state key.
     */
    public void onMcuPtyIndex(int ptySelIndex, int ptyRecvIndex) {
        mRadioDataV2.ptySelIndex = ptySelIndex;
        mRadioDataV2.ptyRecvIndex = ptyRecvIndex;
        mDataManager.setInt("data.radio.pty_sel_index", ptySelIndex, 0, DataManager.VALUE_REASON_MCU);
        mDataManager.setInt("state.radio.pty_recv_index", ptyRecvIndex, 0, DataManager.VALUE_REASON_MCU);
    }

    /**
     * The ST and LOC settings go to data keys that loadInitData reloads. The stereo signal is
     * stored only as state.
     */
    public void onMcuFmFlag(boolean stOn, boolean locOn, boolean stSignal) {
        mRadioDataV2.stOn = stOn;
        mRadioDataV2.locOn = locOn;
        mRadioDataV2.stSignal = stSignal;
        mDataManager.setBoolean("data.radio.st_on", stOn, 0, DataManager.VALUE_REASON_MCU);
        mDataManager.setBoolean("data.radio.loc_on", locOn, 0, DataManager.VALUE_REASON_MCU);
        mDataManager.setBoolean("state.radio.st_signal", stSignal, 0, DataManager.VALUE_REASON_MCU);
    }

    /**
     * The af/ta/pty on flags are stored as data keys and the signal flags as state keys. The TA
     * float state is true only when TA is on and a TA signal is present at the same time.
     */
    public void onMcuRdsFlag(boolean afOn, boolean taOn, boolean ptyOn, boolean afSignal, boolean taSignal, boolean tpSignal, boolean ptySignal) {
        boolean taFloatState = taOn && taSignal;
        mRadioDataV2.afOn = afOn;
        mRadioDataV2.taOn = taOn;
        mRadioDataV2.ptyOn = ptyOn;
        mRadioDataV2.afSignal = afSignal;
        mRadioDataV2.taSignal = taSignal;
        mRadioDataV2.tpSignal = tpSignal;
        mRadioDataV2.ptySignal = ptySignal;
        mDataManager.setBoolean("data.radio.af_on", afOn, 0, DataManager.VALUE_REASON_MCU);
        mDataManager.setBoolean("data.radio.ta_on", taOn, 0, DataManager.VALUE_REASON_MCU);
        mDataManager.setBoolean("data.radio.pty_on", ptyOn, 0, DataManager.VALUE_REASON_MCU);

        mDataManager.setBoolean("state.radio.af_signal", afSignal, 0, DataManager.VALUE_REASON_MCU);
        mDataManager.setBoolean("state.radio.ta_signal", taSignal, 0, DataManager.VALUE_REASON_MCU);
        mDataManager.setBoolean("state.radio.tp_signal", tpSignal, 0, DataManager.VALUE_REASON_MCU);
        mDataManager.setBoolean("state.radio.pty_signal", ptySignal, 0, DataManager.VALUE_REASON_MCU);
        onTaFloatState(taFloatState);
    }

    /**
     * Starts the service only when the state changes. Because startRadioTaFloatService catches its
     * own exceptions, the new state is recorded even if the start failed.
     */
    public void onTaFloatState(boolean taFloatState) {
        if (mNotifiedTaState != taFloatState) {
            Log.d(TAG, "onTaFloatState taFloatState=" + taFloatState);
            startRadioTaFloatService(taFloatState);
            mNotifiedTaState = taFloatState;
        }
    }

    /**
     * Sends an implicit service intent whose radio_cmd extra carries the on or off command. Any
     * exception is printed and swallowed, so the MCU callback that triggered it carries on.
     */
    private void startRadioTaFloatService(boolean taState) {
        try {
            final String action = "android.car.action.RADIO_SERVICE";
            Intent intent = new Intent(action);
            intent.putExtra("radio_cmd", taState ?
                    "ta_state_on" : "ta_state_off");
            SystemHelper.startImplicitService(Global.getContext(), intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored as a data key, so loadInitData restores the last PS text.
     */
    public void onMcuRdsPsText(String psText) {
        mRadioDataV2.psText = psText;
        mDataManager.setString("data.radio.rds_ps_text", psText, 0, DataManager.VALUE_REASON_MCU);
    }

    /**
     * Each range is copied into the band named by its own band field and stored under that band's
     * range key. The current band's range is also republished as state. An empty list changes
     * nothing.
     */
    public void onMcuRangeInfo(ArrayList<FreqRange> list) {
        for (FreqRange rangeInfo : list) {
            BandData bandData = mRadioDataV2.getBandData(rangeInfo.band);
            bandData.rangeInfo.copyFrom(rangeInfo);
            Log.d(TAG, "onMcuRangeInfo: " + rangeInfo);

            Bundle bundle = new Bundle();
            bandData.rangeInfo.toBundle(bundle);
            mDataManager.setBundle(bandData.RANGE_INFO_KEY, bundle, 0, DataManager.VALUE_REASON_MCU);

            if (bandData.band == mRadioDataV2.currBand) {
                Bundle stateBundle = new Bundle();
                bandData.rangeInfo.toBundle(stateBundle);
                mDataManager.setBundle("state.radio.curr_freq_range", stateBundle, 0, DataManager.VALUE_REASON_MCU);
            }
        }
    }

    /**
     * Only a true report advances the browse. onBrowseNext itself does nothing when no browse is
     * active.
     */
    public void onMcuPsState(boolean psState) {
        if (psState) {
            onBrowseNext();
        }
    }

    /**
     * Updates only the model. The value comes from the data observer, and nothing is written back
     * to the store.
     */
    public void onMcuRadioArea(int radioArea) {
        mRadioDataV2.radioArea = radioArea;
    }

    /**
     * Updates only the model. The value comes from the data observer.
     */
    public void onMcuRdsEnable(boolean rdsEnable) {
        mRadioDataV2.rdsEnable = rdsEnable;
    }

    /**
     * Returns 0 for every action handled in this switch, including requests rejected for an
     * invalid list. Unknown actions go to mRequestHandler, and its result is returned.
     */
    public int dispatchRequest(boolean oneway, String action, Bundle bundle) {
        switch (action) {
            case "request.radio.ps_cmd":
                requestPsCmd(bundle.getBoolean("on"), bundle.getInt("band"), bundle.getInt("freq"));
                break;
            case "request.radio.browse_begin":
                requestBrowseStart(bundle.getInt("band"), bundle.getInt("freq"), bundle.getInt("list_type"));
                break;
            case "request.radio.browse_stop":
                // The browse fields are overwritten with the request's band and frequency before
                // the stop command is sent.
                mBrowseBand = bundle.getInt("band");
                mSaveFreq = bundle.getInt("freq");
                requestBrowseStop(mBrowseBand, mSaveFreq);
                break;

            // radio data
            case "request.radio.set_curr_list_type":
                onCurrListTypeChanged(bundle.getInt("list_type"));
                break;
            // Replaces the whole list with count items, read from the bundle at indices 0 to
            // count-1, then saves it. A missing count reads as 0 and empties the list.
            case "request.radio.set_list": {
                int band = bundle.getInt("band");
                int listType = bundle.getInt("list_type");
                if (!isListValid(band, listType)) {
                    Log.e(TAG, "RADIO_REQ_SET_LIST band " + band + " list_type " + listType + " no valid!");
                    break;
                }
                SavedList list = mRadioDataV2.getBandData(band).getList(listType);
                list.clear();
                int count = bundle.getInt("count");
                for (int i = 0; i < count; i++) {
                    SavedItem item = new SavedItem();
                    item.loadFromBundle(bundle, i);
                    list.add(item);
                }
                saveListToDataManager(band, listType, list);
                break;
            }
            // The position is stored without a range check against the list size.
            case "request.radio.set_list_selected":
                requestSetListSelected(bundle.getInt("band"), bundle.getInt("list_type"), bundle.getInt("pos"));
                break;
            // Updates an existing item in place from the bundle's index 0 and saves the list. A
            // position outside 0 to size-1 is ignored silently, so this request cannot add items.
            case "request.radio.set_list_item": {
                int band = bundle.getInt("band");
                int listType = bundle.getInt("list_type");
                int pos = bundle.getInt("pos");
                if (!isListValid(band, listType)) {
                    Log.e(TAG, "RADIO_REQ_SET_LIST_ITEM band " + band + " list_type " + listType + " no valid!");
                    break;
                }
                SavedList list = mRadioDataV2.getBandData(band).getList(listType);
                if (pos >= 0 && pos < list.size()) {
                    SavedItem item = list.get(pos);
                    if (item != null) {
                        item.loadFromBundle(bundle, 0);
                        saveListToDataManager(band, listType, list);
                    } else {
                        Log.e(TAG, "RADIO_REQ_SET_LIST_ITEM mBrowseListIndex[" + pos + "] is null!");
                    }
                }
                break;
            }

            default:
                return mRequestHandler.dispatchRequest(oneway, action, bundle);
        }
        return 0;
    }

    /**
     * There are exactly two list types, 0 and 1, for each valid band. Both the band data and the
     * list must exist.
     */
    private boolean isListValid(int band, int listType) {
        return RadioDefine.checkBandValid(band) && listType >= 0 && listType < 2
                && mRadioDataV2.getBandData(band) != null
                && mRadioDataV2.getBandData(band).getList(listType) != null;
    }

    /**
     * Stores the list as a bundle under its band and list-type key, with the client reason, even
     * when called from resetRadioData.
     */
    private void saveListToDataManager(int band, int listType, SavedList list) {
        Bundle bundle = new Bundle();
        list.saveToBundle(bundle);
        String listKey = RadioDefine.getListKey(band, listType);
        mDataManager.setBundle(listKey, bundle, 0, DataManager.VALUE_REASON_CLIENT);
    }

    /**
     * Values outside 0 and 1 are ignored, leaving the current list type unchanged.
     */
    private void onCurrListTypeChanged(int currListType) {
        if (currListType >= 0 && currListType < 2) {
            mRadioDataV2.currListType = currListType;
            mDataManager.setInt("data.radio.curr_list_type", currListType, 0, DataManager.VALUE_REASON_CLIENT);
        }
    }

    /**
     * Adapts RadioRequestHandler calls to this class's methods, so requests forwarded by
     * dispatchRequest follow the same V1/V2 branching.
     */
    private final RadioRequestHandler mRequestHandler = new RadioRequestHandler() {
        @Override
        public void setMainFreq(int band, int freq) {
            requestSetMainFreq(band, freq);
        }

        @Override
        public void setRadioLogic(int radioLogic) {

        }

        @Override
        public void switchBand() {
            RadioCore.this.switchBand();
        }

        @Override
        public void switchToBand(int band) {
            RadioCore.this.switchToBand(band);
        }

        @Override
        public void switchBandFm() {
            RadioCore.this.switchBandFm();
        }

        @Override
        public void switchBandAm() {
            RadioCore.this.switchBandAm();
        }

        @Override
        public void switchSt() {
            RadioCore.this.switchSt();
        }

        @Override
        public void switchLoc() {
            RadioCore.this.switchLoc();
        }

        @Override
        public void switchTa() {
            RadioCore.this.switchTa();
        }

        @Override
        public void switchAf() {
            RadioCore.this.switchAf();
        }

        @Override
        public void switchPty() {
            RadioCore.this.switchPty();
        }

        @Override
        public void selectPos(int pos) {
            // Only V1 mode with positions 1 to 6 sends anything. Position 1 sends key 2 and
            // position 6 sends key 7. In V2 mode the call does nothing.
            if (!isV2Radio() && pos >= 1 && pos <= 6) {
                mKeySender.sendKey(2 + pos - 1);
            }
        }

        @Override
        public void savePos(int pos) {
            // Position 1 sends key 115 and position 6 sends key 120, again only in V1 mode.
            if (!isV2Radio() && pos >= 1 && pos <= 6) {
                mKeySender.sendKey(115 + pos - 1);
            }
        }

        @Override
        public void setPtySelIndex(int ptySelIndex) {
            requestPtyIndex(ptySelIndex);
        }

        @Override
        public void setLocOn(boolean locOn) {
            requestLocOn(locOn);
        }

        @Override
        public void setStOn(boolean stOn) {
            requestStOn(stOn);
        }

        @Override
        public void setPtyOn(boolean ptyOn) {
            requestPtyOn(ptyOn);
        }

        @Override
        public void setAfOn(boolean afOn) {
            requestAfOn(afOn);
        }

        @Override
        public void setTaOn(boolean taOn) {
            requestTaOn(taOn);
        }

        @Override
        public void stepPrev() {
            requestStepPrev();
        }

        @Override
        public void stepNext() {
            requestStepNext();
        }

        @Override
        public void startSearch() {
            requestSearchBegin();
        }

        @Override
        public void stopSearch() {
            requestSearchStop();
        }

        @Override
        public void startScan() {
            requestScanBegin();
        }

        @Override
        public void stopScan() {
            requestScanStop();
        }

        @Override
        public void seekPrev() {
            requestSeekPrev();
        }

        @Override
        public void seekNext() {
            requestSeekNext();
        }

        @Override
        public void seekStop() {
            requestSeekStop();
        }

        @Override
        public void channelPrev() {
            requestPrevChannel();
        }

        @Override
        public void channelNext() {
            requestNextChannel();
        }

        @Override
        public void bandDec() {
            requestBandDec();
        }

        @Override
        public void bandInc() {
            requestBandInc();
        }
    };

    /**
     * Steps through the three bands with wrap-around and skips any band whose range step is 0. For
     * example, from band 0 with offset -1: (0-1)%3 = -1, and (-1+3)%3 = 2. If band 2 has step 0,
     * the loop goes on to band 1. The current band is reached again only after three steps.
     */
    private void switchBandV2ByOffset(int offset) {
        int band = mRadioDataV2.currBand;
        do {
            // keep the band index non-negative when stepping backwards
            band = ((band + offset) % 3 + 3) % 3;
        } while (mRadioDataV2.getBandData(band).rangeInfo.step == 0);
        switchToBandV2(band);
    }

    /**
     * In V2 mode, when the switch_band_by_ui property is set, the UI is asked to change the band
     * instead of a band being chosen here. The property is read on every call.
     */
    public void switchBand() {
        if (isV2Radio()) {
            if (SystemProperties.getBoolean("car.switch_band_by_ui", false)) {
                mCallbackManager.callbackOneway("callback.radio.band_change", null);
            } else {
                switchBandV2ByOffset(1);
            }
        } else {
            mKeySender.sendKey(141);
        }
    }

    public void switchToBand(int band) {
        if (isV2Radio()) {
            switchToBandV2(band);
        } else {
            switchToBandV1(band);
        }
    }

    /**
     * Sends a key only when the requested band differs from the V1 band type. Only bands 0 and 2
     * have keys, so any other band does nothing.
     */
    private void switchToBandV1(int band) {
        if (band != mRadioDataV1.mainFreq.bandType) {
            if (band == 0) {
                mKeySender.sendKey(123);
            } else if (band == 2) {
                mKeySender.sendKey(124);
            }
        }
    }

    /**
     * Uses the band's saved frequency, falling back to the range minimum when the saved value is 0
     * or outside the range. For example, with range 8750 to 10800, a saved 0 becomes 8750. The
     * band number sent is taken from the band data itself.
     */
    private void switchToBandV2(int band) {
        if (SystemProperties.getBoolean("car.switch_band_by_ui", false)) {
            mCallbackManager.callbackOneway("callback.radio.band_change", null);
        } else {
            BandData bandData = mRadioDataV2.getBandData(band);
            if (bandData != null) {
                int freq = bandData.mainFreq;
                if (freq == 0 || freq < bandData.rangeInfo.freqMin || freq > bandData.rangeInfo.freqMax) {
                    freq = bandData.rangeInfo.freqMin;
                }
                requestSetMainFreq(bandData.band, freq);
            }
        }
    }

    public void switchBandFm() {
        if (isV2Radio()) {
            switchToFm();
        } else {
            mKeySender.sendKey(123);
        }
    }

    public void switchBandAm() {
        if (isV2Radio()) {
            switchToAm();
        } else {
            mKeySender.sendKey(124);
        }
    }

    public void switchToFm() {
        switchToBand(0);
    }

    public void switchToOirt() {
        switchToBand(1);
    }

    public void switchToAm() {
        switchToBand(2);
    }

    /**
     * In V2 mode, steps to the previous band that has a non-zero step. In V1 mode, sends a fixed
     * key.
     */
    public void requestBandDec() {
        if (isV2Radio()) {
            switchBandV2ByOffset(-1);
        } else {
            mKeySender.sendKey(142);
        }
    }

    public void requestBandInc() {
        if (isV2Radio()) {
            switchBandV2ByOffset(1);
        } else {
            mKeySender.sendKey(141);
        }
    }

    public void requestNextChannel() {
        if (isV2Radio()) {
            changedChannelIndexByOffset(1);
        } else {
            mKeySender.sendKey(131);
        }
    }

    public void requestPrevChannel() {
        if (isV2Radio()) {
            changedChannelIndexByOffset(-1);
        } else {
            mKeySender.sendKey(132);
        }
    }

    /**
     * Moves the selection in the current saved list by offset, with wrap-around, and skips empty
     * slots (null or frequency 0). For example, with size 6, selected 5 and offset +1, index 6
     * becomes realIndex 0. At most size slots are tried. If all are empty, or the slot found is
     * already selected, nothing is sent. An empty list does nothing.
     */
    private void changedChannelIndexByOffset(int offset) {
        SavedList list = mRadioDataV2.getList(mRadioDataV2.currBand, mRadioDataV2.currListType);
        int prevIndex = list.selected;
        int index = list.selected == -1 ? offset : list.selected + offset;
        for (int i = 0; i < list.size(); i++) {
            int realIndex = index % list.size();
            if (realIndex < 0) {
                realIndex += list.size();
            }
            SavedItem savedItem = list.get(realIndex);
            if (savedItem == null || savedItem.freq == 0) {
                index += offset;
                continue;
            }

            if (prevIndex != realIndex) {
                // Tunes first, then records the new selection.
                requestSetMainFreq(mRadioDataV2.currBand, savedItem.freq);
                requestSetListSelected(mRadioDataV2.currBand, mRadioDataV2.currListType, realIndex);
            }
            break;
        }
    }

    /**
     * In V2 mode, each switch toggles the model's last value reported by the MCU. The model
     * changes only when the MCU reports back, so two quick calls can send the same value twice.
     */
    public void switchTa() {
        if (isV2Radio()) {
            requestTaOn(!mRadioDataV2.taOn);
        } else {
            mKeySender.sendKey(129);
        }
    }

    public void switchSt() {
        if (isV2Radio()) {
            requestStOn(!mRadioDataV2.stOn);
        } else {
            mKeySender.sendKey(112);
        }
    }

    public void switchLoc() {
        if (isV2Radio()) {
            requestLocOn(!mRadioDataV2.locOn);
        } else {
            mKeySender.sendKey(113);
        }
    }

    public void switchAf() {
        if (isV2Radio()) {
            requestAfOn(!mRadioDataV2.afOn);
        } else {
            mKeySender.sendKey(126);
        }
    }

    public void switchPty() {
        if (isV2Radio()) {
            requestPtyOn(!mRadioDataV2.ptyOn);
        } else {
            mKeySender.sendKey(128);
        }
    }

    /**
     * In V2 mode, seek state 1 is sent for next, 2 for previous and 0 for stop. In V1 mode, a
     * fixed key is sent.
     */
    public void requestSeekNext() {
        if (isV2Radio()) {
            mRadioSender.setRadioSeekState(1);
        } else {
            mKeySender.sendKey(175);
        }
    }

    public void requestSeekPrev() {
        if (isV2Radio()) {
            mRadioSender.setRadioSeekState(2);
        } else {
            mKeySender.sendKey(174);
        }
    }

    /**
     * Sends seek state 0 through RadioSender in either mode.
     */
    public void requestSeekStop() {
        mRadioSender.setRadioSeekState(0);
    }

    /**
     * In V1 mode, the same key is sent to begin and to stop a search. Scan does the same with its
     * own key.
     */
    public void requestSearchBegin() {
        if (isV2Radio()) {
            mRadioSender.setRadioSearchState(true);
        } else {
            mKeySender.sendKey(121);
        }
    }

    public void requestSearchStop() {
        if (isV2Radio()) {
            mRadioSender.setRadioSearchState(false);
        } else {
            mKeySender.sendKey(121);
        }
    }

    public void requestScanBegin() {
        if (isV2Radio()) {
            mRadioSender.setRadioScanState(true);
        } else {
            mKeySender.sendKey(125);
        }
    }

    public void requestScanStop() {
        if (isV2Radio()) {
            mRadioSender.setRadioScanState(false);
        } else {
            mKeySender.sendKey(125);
        }
    }

    /**
     * In V2 mode, a band of -1 means the current band. In V1 mode, the band is switched first if
     * it differs, and then the frequency is sent as its byte 1 and byte 0. For example, 9850
     * (0x267A) is sent as 0x26 and 0x7A, so bits above 16 are dropped.
     */
    public void requestSetMainFreq(int band, int freq) {
        if (isV2Radio()) {
            if (band == -1) {
                band = mRadioDataV2.currBand;
            }
            mRadioSender.setRadioMainFreq(band, freq);
        } else {
            if (band != -1 && mRadioDataV1.mainFreq.bandType != band) {
                if (band == 0) {
                    switchToFm();
                } else if (band == 2) {
                    switchToAm();
                }
            }
            mRadioSender.setRadioFreq(NumberUtils.getByteValue(freq, 1), NumberUtils.getByteValue(freq, 0));
        }
    }

    /**
     * Rejects an invalid band or list type. The position is not checked against the list size, and
     * -1 clears the selection.
     */
    private void requestSetListSelected(int band, int listType, int pos) {
        if (!isListValid(band, listType)) {
            Log.e(TAG, "requestSetListSelected band " + band + " list_type " + listType + " no valid!");
            return;
        }
        mRadioDataV2.getBandData(band).getList(listType).selected = pos;
        mDataManager.setInt(RadioDefine.getSelectKey(band, listType), pos, 0, DataManager.VALUE_REASON_CLIENT);
    }

    /**
     * The two modes use different RadioSender commands for the PTY index.
     */
    public void requestPtyIndex(int index) {
        if (isV2Radio()) {
            mRadioSender.setRadioPtyIndexNew(index);
        } else {
            mRadioSender.setRadioPtyIndex(index);
        }
    }

    /**
     * The on/off setters send the value in either mode and leave the model to be updated by the
     * MCU's later report.
     */
    public void requestPtyOn(boolean on) {
        mRadioSender.setRadioPtyOn(on);
    }

    public void requestAfOn(boolean on) {
        mRadioSender.setRadioAfOn(on);
    }

    public void requestTaOn(boolean on) {
        mRadioSender.setRadioTaOn(on);
    }

    public void requestStOn(boolean on) {
        mRadioSender.setRadioStOn(on);
    }

    public void requestLocOn(boolean on) {
        mRadioSender.setRadioLocOn(on);
    }

    /**
     * Starts or stops PS playback of the given band and frequency. Browsing uses start for each
     * item and stop at the end.
     */
    public void requestPsCmd(boolean start, int band, int freq) {
        mRadioSender.sendRadioPsCmd(start, band, freq);
    }

    /**
     * In V2 mode, moves up by one step and wraps to the minimum after the maximum. For example,
     * with 8750 to 10800 and step 50, 10800 goes to 10850, which is above the maximum, so 8750 is
     * sent. The base is the last frequency the MCU reported.
     */
    public void requestStepNext() {
        if (isV2Radio()) {
            BandData bandData = mRadioDataV2.getBandData(mRadioDataV2.currBand);
            int freq = bandData.mainFreq + bandData.rangeInfo.step;
            if (freq > bandData.rangeInfo.freqMax) {
                freq = bandData.rangeInfo.freqMin;
            }
            requestSetMainFreq(bandData.band, freq);
        } else {
            mKeySender.sendKey(133);
        }
    }

    /**
     * Moves down by one step and wraps to the maximum below the minimum. For example, 8750 - 50 =
     * 8700 goes to 10800.
     */
    public void requestStepPrev() {
        if (isV2Radio()) {
            BandData bandData = mRadioDataV2.getBandData(mRadioDataV2.currBand);
            int freq = bandData.mainFreq - bandData.rangeInfo.step;
            if (freq < bandData.rangeInfo.freqMin) {
                freq = bandData.rangeInfo.freqMax;
            }
            requestSetMainFreq(bandData.band, freq);
        } else {
            mKeySender.sendKey(134);
        }
    }

    /**
     * Browses list type 0 of the current band and stops on its current frequency.
     */
    public void requestBrowseStart() {
        requestBrowseStart(mRadioDataV2.currBand, mRadioDataV2.getCurrBandData().mainFreq, 0);
    }

    /**
     * Stores where to return when browsing ends, stops any running search, and plays item 0 at
     * once. Later items follow on PS-state reports or the delayed task after seek state 8.
     */
    public void requestBrowseStart(int band, int freq, int listType) {
        mBrowseBand = band;
        mSaveFreq = freq;
        mBrowseListType = listType;
        mBrowseListIndex = 0;
        requestSearchStop();
        onBrowseNext();
    }

    /**
     * Clears the browse index before sending the stop command, so a pending timer or a PS-state
     * report arriving later does nothing.
     */
    public void requestBrowseStop(int band, int freq) {
        mBrowseListIndex = -1;
        requestPsCmd(false, band, freq);
    }

    /**
     * Plays the item at mBrowseListIndex and moves the index forward. For example, with three
     * items: the start plays item 0, the next two advances play items 1 and 2, and the following
     * call finds index 3 >= size and stops. A null or non-positive item also ends the browse. A
     * missing or empty list returns without a stop, so browse mode stays set.
     */
    private void onBrowseNext() {
        // not browsing
        if (mBrowseListIndex < 0) {
            return;
        }

        SavedList list = mRadioDataV2.getBandData(mBrowseBand).getList(mBrowseListType);
        if (list == null || list.size() <= 0) {
            return;
        }

        if (mBrowseListIndex >= list.size()) {
            // browse end
            requestBrowseStop(mBrowseBand, mSaveFreq);
            return;
        }

        int freq = -1;
        SavedItem savedItem = list.get(mBrowseListIndex);
        if (savedItem != null) {
            freq = savedItem.freq;
        }

        if (freq <= 0) {
            // browse end
            requestBrowseStop(mBrowseBand, mSaveFreq);
            return;
        }
        Log.d(TAG, "onBrowseNext: browseBand " + mBrowseBand + " browseIndex " + list.selected);
        // switch to the next freq
        requestSetListSelected(mBrowseBand, mBrowseListType, mBrowseListIndex);
        requestPsCmd(true, mBrowseBand, freq);
        mBrowseListIndex++;
    }

    /**
     * Reads back the low 16 bits packed by onMcuMainFreqInfo. Only states 7 and 8 count as PS
     * states.
     */
    private boolean checkSeekStateInPsState() {
        int seekState = NumberUtils.getLowShort(mRadioDataV2.seekState);
        return seekState == 7 || seekState == 8;
    }

    /**
     * When keyEvent is true, nothing is sent and the key is reported as used. Otherwise funcType
     * 2, 1 and 3 map to the same key pairs as the V1 seek, step and channel requests. The result
     * is true in every case.
     */
    private boolean handleRadioFuncV1(int funcType, RadioOpDirection direction, boolean keyEvent) {
        boolean keyEventUse = true;
        if (keyEvent) {
            return keyEventUse;
        }

        switch (funcType) {
            case 2:
                mKeySender.sendKey(direction == RadioOpDirection.Dec ?
                        174 : 175);
                break;
            case 1:
                mKeySender.sendKey(direction == RadioOpDirection.Dec ?
                        134 : 133);
                break;
            case 3:
                mKeySender.sendKey(direction == RadioOpDirection.Dec ?
                        132 : 131);
                break;
            default:
                break;
        }
        return keyEventUse;
    }

    /**
     * keyEvent is not read here. Steps (1) and seeks (2) report the key as used, channel changes
     * (3) do not, and any other funcType does nothing and returns false.
     */
    private boolean handleRadioFuncV2(int funcType, RadioOpDirection direction, boolean keyEvent) {
        boolean keyEventUse = false;
        switch (funcType) {
            case 3:
                if (direction == RadioOpDirection.Dec) {
                    requestPrevChannel();
                } else {
                    requestNextChannel();
                }
                break;
            case 1:
                if (direction == RadioOpDirection.Dec) {
                    requestStepPrev();
                } else {
                    requestStepNext();
                }
                keyEventUse = true;
                break;
            case 2:
                if (direction == RadioOpDirection.Dec) {
                    requestSeekPrev();
                } else {
                    requestSeekNext();
                }
                keyEventUse = true;
                break;
        }
        return keyEventUse;
    }

    private boolean handleRadioFunc(int funcType, RadioOpDirection direction, boolean keyEvent) {
        if (isV2Radio()) {
            return handleRadioFuncV2(funcType, direction, keyEvent);
        } else {
            return handleRadioFuncV1(funcType, direction, keyEvent);
        }
    }

    /**
     * A funcType of 0 falls back to 2. The handler's result is ignored, so this always returns
     * true, as onKeyFf does too.
     */
    public boolean onKeyRew(int funcType, boolean keyEvent) {
        if (funcType == 0) {
            funcType = 2;
        }
        handleRadioFunc(funcType, RadioOpDirection.Dec, keyEvent);
        return true;
    }

    public boolean onKeyFf(int funcType, boolean keyEvent) {
        if (funcType == 0) {
            funcType = 2;
        }
        handleRadioFunc(funcType, RadioOpDirection.Inc, keyEvent);
        return true;
    }

    /**
     * A funcType of 0 falls back to 3. Unlike rew and ff, the handler's result is returned, so in
     * V2 mode a channel change reports false.
     */
    public boolean onKeyPrev(int funcType, boolean keyEvent) {
        if (funcType == 0) {
            funcType = 3;
        }
        return handleRadioFunc(funcType, RadioOpDirection.Dec, keyEvent);
    }

    public boolean onKeyNext(int funcType, boolean keyEvent) {
        if (funcType == 0) {
            funcType = 3;
        }
        return handleRadioFunc(funcType, RadioOpDirection.Inc, keyEvent);
    }
}
