package android.car.radio;

/**
 * Radio requests a client can make; RadioRequestHandler maps each "request.radio.*" key to one of
 * these. Bands are 0 FM, 1 OIRT and 2 AM. Positions are the one-based preset slots.
 */
public interface RadioRequest {
    void switchBandAm();

    void switchBandFm();

    void setMainFreq(int band, int freq);

    void startSearch();

    void stopSearch();

    void savePos(int pos);

    void selectPos(int pos);

    void switchBand();

    void switchToBand(int band);

    void channelPrev();

    void channelNext();

    void bandDec();

    void bandInc();

    void startScan();

    void stopScan();

    void seekPrev();

    void seekNext();

    void stepNext();

    void stepPrev();

    void seekStop();

    void switchPty();

    void setPtyOn(boolean ptyOn);

    void setPtySelIndex(int ptySelIndex);

    void switchLoc();

    void setLocOn(boolean locOn);

    void switchAf();

    void switchSt();

    void switchTa();

    void setAfOn(boolean afOn);

    void setStOn(boolean stOn);

    void setTaOn(boolean taOn);

    void setRadioLogic(int radioLogic);
}
