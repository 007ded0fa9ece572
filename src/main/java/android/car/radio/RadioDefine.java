package android.car.radio;

import android.car.base.BundleParcelable;
import android.car.utils.NumberUtils;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Radio data shared by the service and its clients. Bands are 0 FM, 1 OIRT and 2 AM. Each band
 * keeps a main frequency, its frequency range and two saved lists (list types 0 and 1).
 * Frequencies are in the MCU's units: 10 kHz for the FM bands (8750 is 87.50 MHz), 1 kHz for AM.
 */
public class RadioDefine {
    public static final int BAND_FM = 0;
    public static final int BAND_OIRT = 1;
    public static final int BAND_AM = 2;
    public static final int BAND_COUNT = 3;

    public static final int LIST_TYPE_COUNT = 2;

    /** Preset slots of the V1 radio. */
    public static final int SUB_FREQ_COUNT = 6;

    public static boolean checkBandValid(int band) {
        return band >= 0 && band < BAND_COUNT;
    }

    /**
     * OIRT is an FM band too.
     */
    public static boolean isFmBand(int band) {
        return band == BAND_FM || band == BAND_OIRT;
    }

    /**
     * The lower band edge of the default (Europe) area, 0 for an invalid band.
     */
    public static int getBandDefFreq(int band) {
        switch (band) {
            case BAND_FM:
                return DefaultFreqHelper.FM_EUROPE_50K_LIST[1];
            case BAND_OIRT:
                return DefaultFreqHelper.FM_RUSSIA_300K_LIST[1];
            case BAND_AM:
                return DefaultFreqHelper.AM_TYPE_2[1];
            default:
                return 0;
        }
    }

    /**
     * DataManager key of a saved list (a Bundle written by SavedList.saveToBundle).
     */
    public static String getListKey(int band, int listType) {
        return "data.radio.saved_list_" + band + "_" + listType;
    }

    /**
     * DataManager key of a saved list's selected index, -1 for none.
     */
    public static String getSelectKey(int band, int listType) {
        return "data.radio.saved_list_selected_" + band + "_" + listType;
    }

    public enum RadioOpDirection {
        Inc,
        Dec
    }

    /**
     * A frequency with its band type and the index of the band inside that type (FM1..FM3 are
     * type 0 with index 0..2). toInt packs it as type, index, then the frequency in the low 16
     * bits, the form of data.radio.composite_main_freq.
     */
    public static class FreqInfo implements BundleParcelable {
        public int bandType;
        public int bandIndex;
        public int freq;

        public FreqInfo() {
        }

        public int toInt() {
            return NumberUtils.makeIntByByte(bandType, bandIndex,
                    NumberUtils.getByteValue(freq, 1), NumberUtils.getByteValue(freq, 0));
        }

        public void fromInt(int value) {
            bandType = NumberUtils.getByteValue(value, 3);
            bandIndex = NumberUtils.getByteValue(value, 2);
            freq = NumberUtils.getLowShort(value);
        }

        @Override
        public void toBundle(Bundle bundle) {
            bundle.putInt("band_type", bandType);
            bundle.putInt("band_index", bandIndex);
            bundle.putInt("freq", freq);
        }

        public void fromBundle(Bundle bundle) {
            bandType = bundle.getInt("band_type");
            bandIndex = bundle.getInt("band_index");
            freq = bundle.getInt("freq");
        }

        public static final BundleParcelable.Creator<FreqInfo> CREATOR =
                new BundleParcelable.Creator<FreqInfo>() {
                    @Override
                    public FreqInfo createFromBundle(Bundle bundle) {
                        FreqInfo info = new FreqInfo();
                        info.fromBundle(bundle);
                        return info;
                    }
                };

        @Override
        public String toString() {
            return "FreqInfo{bandType=" + bandType + ", bandIndex=" + bandIndex + ", freq=" + freq + '}';
        }
    }

    /**
     * The tuning range of a band. A step of 0 means the MCU has not reported the range yet.
     */
    public static class FreqRange {
        public int band;
        public int step;
        public int freqMin;
        public int freqMax;

        public FreqRange() {
        }

        public FreqRange(int band, int step, int freqMin, int freqMax) {
            this.band = band;
            this.step = step;
            this.freqMin = freqMin;
            this.freqMax = freqMax;
        }

        public void copyFrom(FreqRange other) {
            band = other.band;
            step = other.step;
            freqMin = other.freqMin;
            freqMax = other.freqMax;
        }

        public boolean isValid() {
            return step > 0 && freqMin <= freqMax;
        }

        public void toBundle(Bundle bundle) {
            bundle.putInt("band", band);
            bundle.putInt("step", step);
            bundle.putInt("freq_min", freqMin);
            bundle.putInt("freq_max", freqMax);
        }

        public void fromBundle(Bundle bundle) {
            band = bundle.getInt("band");
            step = bundle.getInt("step");
            freqMin = bundle.getInt("freq_min");
            freqMax = bundle.getInt("freq_max");
        }

        @Override
        public String toString() {
            return "FreqRange{band=" + band + ", step=" + step + ", freqMin=" + freqMin
                    + ", freqMax=" + freqMax + '}';
        }
    }

    /**
     * One saved frequency. In a bundle, item i is stored under "freq_" + i, next to the list's
     * "count".
     */
    public static class SavedItem {
        public int freq;

        public SavedItem() {
        }

        public void loadFromBundle(Bundle bundle, int index) {
            freq = bundle.getInt("freq_" + index);
        }

        public void saveToBundle(Bundle bundle, int index) {
            bundle.putInt("freq_" + index, freq);
        }

        @Override
        public String toString() {
            return String.valueOf(freq);
        }
    }

    /**
     * A saved list with its selected index (-1 for none). The bundle form is "count" and one entry
     * per item, the same form as the request.radio.set_list request; the selection is stored on
     * its own (getSelectKey).
     */
    public static class SavedList {
        private final ArrayList<SavedItem> mItems = new ArrayList<>();
        public int selected = -1;

        public int size() {
            return mItems.size();
        }

        public SavedItem get(int index) {
            return mItems.get(index);
        }

        public void add(SavedItem item) {
            mItems.add(item);
        }

        public void clear() {
            mItems.clear();
        }

        public void loadFromBundle(Bundle bundle) {
            mItems.clear();
            int count = bundle.getInt("count");
            for (int i = 0; i < count; i++) {
                SavedItem item = new SavedItem();
                item.loadFromBundle(bundle, i);
                mItems.add(item);
            }
        }

        public void saveToBundle(Bundle bundle) {
            bundle.putInt("count", mItems.size());
            for (int i = 0; i < mItems.size(); i++) {
                SavedItem item = mItems.get(i);
                if (item != null) {
                    item.saveToBundle(bundle, i);
                }
            }
        }

        @Override
        public String toString() {
            return "SavedList{selected=" + selected + ", items=" + mItems + '}';
        }
    }

    /**
     * One band of the V2 radio, with the DataManager keys of its main frequency and range.
     */
    public static class BandData {
        public final int band;
        public final String MAIN_FREQ_KEY;
        public final String RANGE_INFO_KEY;
        public int mainFreq;
        public final FreqRange rangeInfo = new FreqRange();
        private final SavedList[] mLists = new SavedList[LIST_TYPE_COUNT];

        public BandData(int band) {
            this.band = band;
            MAIN_FREQ_KEY = "data.radio.main_freq_" + band;
            RANGE_INFO_KEY = "data.radio.freq_range_" + band;
            rangeInfo.band = band;
            for (int i = 0; i < LIST_TYPE_COUNT; i++) {
                mLists[i] = new SavedList();
            }
        }

        /**
         * null for a list type other than 0 and 1.
         */
        public SavedList getList(int listType) {
            if (listType < 0 || listType >= LIST_TYPE_COUNT) {
                return null;
            }
            return mLists[listType];
        }

        @Override
        public String toString() {
            return "BandData{band=" + band + ", mainFreq=" + mainFreq + ", rangeInfo=" + rangeInfo
                    + ", lists=" + Arrays.toString(mLists) + '}';
        }
    }

    /**
     * State of the older radio protocol: one current frequency, six presets and one range.
     */
    public static class RadioDataV1 {
        public final FreqInfo mainFreq = new FreqInfo();
        public final FreqInfo[] subFreqList = new FreqInfo[SUB_FREQ_COUNT];
        public final FreqRange range = new FreqRange();
        public int selectPos;
        public int seekState;
        public boolean stOn;
        public boolean locOn;
        public boolean stSignal;
        public boolean afOn;
        public boolean taOn;
        public boolean ptyOn;
        public boolean afSignal;
        public boolean taSignal;
        public boolean tpSignal;
        public boolean ptySignal;
        public int ptyRecvIndex;
        public int ptySelIndex;
        public String psText = "";

        public RadioDataV1() {
            for (int i = 0; i < subFreqList.length; i++) {
                subFreqList[i] = new FreqInfo();
            }
        }

        @Override
        public String toString() {
            return "RadioDataV1{mainFreq=" + mainFreq
                    + ", subFreqList=" + Arrays.toString(subFreqList)
                    + ", range=" + range
                    + ", selectPos=" + selectPos
                    + ", seekState=" + seekState
                    + ", stOn=" + stOn + ", locOn=" + locOn + ", stSignal=" + stSignal
                    + ", afOn=" + afOn + ", taOn=" + taOn + ", ptyOn=" + ptyOn
                    + ", afSignal=" + afSignal + ", taSignal=" + taSignal
                    + ", tpSignal=" + tpSignal + ", ptySignal=" + ptySignal
                    + ", ptyRecvIndex=" + ptyRecvIndex + ", ptySelIndex=" + ptySelIndex
                    + ", psText='" + psText + '\'' + '}';
        }
    }

    /**
     * State of the newer radio protocol: per-band data plus the current band and flags.
     */
    public static class RadioDataV2 {
        private final BandData[] mBandData = new BandData[BAND_COUNT];
        public int currBand;
        public int currListType;
        /** Seek state in the low 16 bits, seek break flag in the high 16 bits. */
        public int seekState;
        public String psText = "";
        public boolean stOn;
        public boolean locOn;
        public boolean stSignal;
        public boolean afOn;
        public boolean taOn;
        public boolean ptyOn;
        public boolean afSignal;
        public boolean taSignal;
        public boolean tpSignal;
        public boolean ptySignal;
        public int ptySelIndex;
        public int ptyRecvIndex;
        public boolean rdsEnable;
        public int radioArea;

        public RadioDataV2() {
            for (int band = 0; band < BAND_COUNT; band++) {
                mBandData[band] = new BandData(band);
            }
        }

        /**
         * null for an invalid band.
         */
        public BandData getBandData(int band) {
            return checkBandValid(band) ? mBandData[band] : null;
        }

        public BandData getCurrBandData() {
            return getBandData(currBand);
        }

        public SavedList getList(int band, int listType) {
            BandData bandData = getBandData(band);
            return bandData != null ? bandData.getList(listType) : null;
        }

        @Override
        public String toString() {
            return "RadioDataV2{currBand=" + currBand
                    + ", currListType=" + currListType
                    + ", seekState=0x" + Integer.toHexString(seekState)
                    + ", psText='" + psText + '\''
                    + ", stOn=" + stOn + ", locOn=" + locOn + ", stSignal=" + stSignal
                    + ", afOn=" + afOn + ", taOn=" + taOn + ", ptyOn=" + ptyOn
                    + ", afSignal=" + afSignal + ", taSignal=" + taSignal
                    + ", tpSignal=" + tpSignal + ", ptySignal=" + ptySignal
                    + ", ptySelIndex=" + ptySelIndex + ", ptyRecvIndex=" + ptyRecvIndex
                    + ", rdsEnable=" + rdsEnable + ", radioArea=" + radioArea
                    + ", bands=" + Arrays.toString(mBandData) + '}';
        }
    }
}
