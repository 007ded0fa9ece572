/*
 * Test screen that drives DSP main volume, digital-mix volume, analog input gain and digital gain
 * from seek bars and plus/minus buttons, and can request a beep. onCreate inflates the layout,
 * binds the annotated views with ViewIOCHelper (passing the click listener), fetches the DSP
 * manager and attaches one shared seek-bar listener to all four bars. Slider drags and button
 * clicks both write a shared progress field, then call a setter that converts progress to a DSP
 * argument, sends it through CarDspManager and updates the label. Buttons clamp their field and
 * move the bar themselves, so the setter runs once per click.
 */
package android.car.server.dsp.bu32107.activity

import android.app.Activity
import android.car.annotation.ViewIOC
import android.car.annotation.ViewIOCHelper
import android.car.server.CarServiceMain
import android.car.server.R
import android.car.server.dsp.bu32107.CarDspManager
import android.car.server.eventhub.EventCode
import android.car.server.eventhub.EventHub
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView

class DspTestActivity: Activity() {

    /**
     * Views stay null until bound; every use goes through a safe call, so an unbound view is
     * skipped rather than crashing.
     */
    @ViewIOC(id = R.id.dsp_test_seekbar_volume)
    var mVolumeBar: SeekBar? = null
    @ViewIOC(id = R.id.dsp_test_seekbar_dmix_volume)
    var mDMixVolumeBar: SeekBar? = null
    @ViewIOC(id = R.id.dsp_test_seekbar_value_text)
    var mVolumeValueText: TextView? = null
    @ViewIOC(id = R.id.dsp_test_seekbar_dmix_value_text)
    var mVolumeDMixValueText: TextView? = null
    /**
     * Buttons flagged click = true; onClick below dispatches on their ids.
     */
    @ViewIOC(click = true, id = R.id.dsp_test_btn_beep)
    var mBtnBeep: Button? = null
    @ViewIOC(click = true, id = R.id.dsp_test_btn_main_volume_add)
    var mBtnMainVolumeAdd: Button? = null
    @ViewIOC(click = true, id = R.id.dsp_test_btn_main_volume_sub)
    var mBtnMainVolumeSub: Button? = null
    @ViewIOC(click = true, id = R.id.dsp_test_btn_dmix_volume_add)
    var mBtnDMixVolumeAdd: Button? = null
    @ViewIOC(click = true, id = R.id.dsp_test_btn_dmix_volume_sub)
    var mBtnDMixVolumeSub:Button? = null

    @ViewIOC(click = true, id = R.id.dsp_test_btn_digital_gain_add)
    var mBtnDigitalGainAdd: Button? = null
    @ViewIOC(click = true, id = R.id.dsp_test_btn_digital_gain_sub)
    var mBtnDigitalGainSub:Button? = null
    @ViewIOC(click = true, id = R.id.dsp_test_btn_input_gain_add)
    var mBtnInputGainAdd: Button? = null
    @ViewIOC(click = true, id = R.id.dsp_test_btn_input_gain_sub)
    var mBtnInputGainSub:Button? = null

    @ViewIOC(id = R.id.dsp_test_seekbar_input_gain)
    var mSeekBarInputGain: SeekBar? = null
    @ViewIOC(id = R.id.dsp_test_seekbar_digital_gain)
    var mSeekBarDigitalGain: SeekBar? = null
    @ViewIOC(id = R.id.dsp_test_seekbar_input_gain_value_text)
    var mInputGainValueText:TextView? = null
    @ViewIOC(id = R.id.dsp_test_seekbar_digital_gain_value_text)
    var mDigitalGainValueText:TextView? = null

    /**
     * Nullable: if the proxy yields null, every DSP call is skipped while labels still update.
     */
    var mDspManager: CarDspManager? = null
    /**
     * These four fields hold the last progress sent for each control. Slider and buttons share
     * them, so a click steps from wherever the slider was left. They start at 0 and are not read
     * back from the DSP, so the first plus click sends 1.
     */
    var mDigitalGainProgressValue = 0;
    var mMainVolumeProgressValue = 0
    var mDMixVolumeProgressValue = 0
    var mInputGainProgressValue = 0
    var mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dsp_test)
        ViewIOCHelper.apply(this, window.decorView, 0, mOnClickListener, null, null)
        // The cast is to a nullable type, so a null implementation is accepted, but an object of
        // another type would throw here.
        mDspManager = CarServiceMain.getDspProxy().mImpl as CarDspManager?
        mVolumeBar?.setOnSeekBarChangeListener(mOnSeekBarChangeListener)
        mDMixVolumeBar?.setOnSeekBarChangeListener(mOnSeekBarChangeListener)
        mSeekBarInputGain?.setOnSeekBarChangeListener(mOnSeekBarChangeListener)
        mSeekBarDigitalGain?.setOnSeekBarChangeListener(mOnSeekBarChangeListener)
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    // progress 0 mutes; otherwise the shown value is the dB offset from the maximum
    private fun setMainVolume(progress: Int) {
        if(progress == 0) {
            mDspManager?.setMainVolumeDbTest(0)
            mVolumeValueText?.text = "-\u221EdB"
        } else {
            val mainVolumeValue = progress - 96
            // Worked values: progress 96 gives 0 dB and sends 64; progress 1 gives -95 dB and
            // sends 64 + 190 = 254. Louder settings send smaller numbers, and mute sends 0.
            mDspManager?.setMainVolumeDbTest((64 - mainVolumeValue * 2))
            mVolumeValueText?.text = "${mainVolumeValue}dB"
        }
    }

    // progress 0 mutes; otherwise the shown value is the dB offset from the maximum
    private fun setDmixVolume(progress: Int) {
        if(progress == 0) {
            mDspManager?.setDigitalMixVolumeTest(0)
            mVolumeDMixValueText?.text = "-\u221EdB"
        } else {
            val DMixVolumeValue = progress - 70
            // The low seven bits carry 32 minus the dB value, with every higher bit set. Progress
            // 70 gives 32, 0x20, so 0xFFFFFFA0 (-96 as Int). Progress 1 gives 101, 0x65, so
            // 0xFFFFFFE5 (-27). The range 32..101 fits in seven bits.
            val bvalue = (32 - DMixVolumeValue) or 0xffffff80.toInt()
            mDspManager?.setDigitalMixVolumeTest(bvalue)
            mVolumeDMixValueText?.text = "${DMixVolumeValue}dB"
        }
    }

    /**
     * Progress goes to the DSP unchanged and is shown as dB, with no offset and no mute case.
     */
    private fun setInputGain(progress:Int) {
        mDspManager?.setAnalogInputGainTest(progress)
        mInputGainValueText?.text = "${progress}dB"
    }

    /**
     * Same pass-through as input gain: progress is both the DSP argument and the dB label.
     */
    private fun setDigitalGain(progress:Int) {
        mDspManager?.setDigitalVolumeBoostDbTest(progress)
        mDigitalGainValueText?.text = "${progress}dB"
    }

    private val mOnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener{
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Setting progress from code, as the buttons do, also reaches this listener with
            // fromUser false. Returning here keeps a button click from sending the value a second
            // time.
            if(!fromUser) return;
            // Ids not listed are ignored.
            when(seekBar.id) {
                R.id.dsp_test_seekbar_volume -> {
                    mMainVolumeProgressValue = progress
                    setMainVolume(mMainVolumeProgressValue)
                }
                R.id.dsp_test_seekbar_dmix_volume -> {
                    mDMixVolumeProgressValue = progress
                    setDmixVolume(mDMixVolumeProgressValue)
                }
                R.id.dsp_test_seekbar_input_gain -> {
                    mInputGainProgressValue = progress
                    setInputGain(mInputGainProgressValue)
                }
                R.id.dsp_test_seekbar_digital_gain -> {
                    mDigitalGainProgressValue = progress
                    setDigitalGain(mDigitalGainProgressValue)
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
        }

    }

    private val mOnClickListener = object: View.OnClickListener {
        override fun onClick(v: View) {
            when(v.id) {
                // Beep goes out as an EventHub event, not through the DSP manager, and changes no
                // progress field.
                R.id.dsp_test_btn_beep -> EventHub.sendEvent(EventCode.EVENT_MCU_REQUEST_DSP_BEEP)
                R.id.dsp_test_btn_main_volume_add -> {
                    // The cap of 96 matches setMainVolume, where 96 is 0 dB. At the cap the value
                    // stays 96 and is sent again.
                    if(mMainVolumeProgressValue >= 96) mMainVolumeProgressValue = 96
                    else mMainVolumeProgressValue += 1
                    // Moving the bar here calls the listener with fromUser false, so it is
                    // ignored. The explicit setMainVolume call below is what sends the value.
                    mVolumeBar?.progress = mMainVolumeProgressValue
                    setMainVolume(mMainVolumeProgressValue)
                }
                R.id.dsp_test_btn_main_volume_sub -> {
                    // The floor of 0 means mute, so pressing minus at 0 resends mute.
                    if(mMainVolumeProgressValue <= 0) mMainVolumeProgressValue = 0
                    else mMainVolumeProgressValue -= 1
                    mVolumeBar?.progress = mMainVolumeProgressValue
                    setMainVolume(mMainVolumeProgressValue)
                }
                R.id.dsp_test_btn_dmix_volume_add -> {
                    // The cap of 70 matches setDmixVolume, where 70 is 0 dB.
                    if(mDMixVolumeProgressValue >= 70) mDMixVolumeProgressValue = 70
                    else mDMixVolumeProgressValue += 1
                    mDMixVolumeBar?.progress = mDMixVolumeProgressValue
                    setDmixVolume(mDMixVolumeProgressValue)
                }
                R.id.dsp_test_btn_dmix_volume_sub -> {
                    if(mDMixVolumeProgressValue <= 0) mDMixVolumeProgressValue = 0
                    else mDMixVolumeProgressValue -= 1
                    mDMixVolumeBar?.progress = mDMixVolumeProgressValue
                    setDmixVolume(mDMixVolumeProgressValue)
                }
                R.id.dsp_test_btn_input_gain_add -> {
                    // Input gain steps by 1 dB within 0..36.
                    if(mInputGainProgressValue >= 36) mInputGainProgressValue = 36
                    else mInputGainProgressValue++
                    mSeekBarInputGain?.progress = mInputGainProgressValue
                    setInputGain(mInputGainProgressValue)
                }
                R.id.dsp_test_btn_input_gain_sub -> {
                    if(mInputGainProgressValue <= 0) mInputGainProgressValue = 0
                    else mInputGainProgressValue--
                    mSeekBarInputGain?.progress = mInputGainProgressValue
                    setInputGain(mInputGainProgressValue)
                }


                R.id.dsp_test_btn_digital_gain_add -> {
                    // Digital gain uses the same 0..36 range as input gain.
                    if(mDigitalGainProgressValue >= 36) mDigitalGainProgressValue = 36
                    else mDigitalGainProgressValue++
                    mSeekBarDigitalGain?.progress = mDigitalGainProgressValue
                    setDigitalGain(mDigitalGainProgressValue)
                }
                R.id.dsp_test_btn_digital_gain_sub -> {
                    if(mDigitalGainProgressValue <= 0) mDigitalGainProgressValue = 0
                    else mDigitalGainProgressValue--
                    mSeekBarDigitalGain?.progress = mDigitalGainProgressValue
                    setDigitalGain(mDigitalGainProgressValue)
                }
            }
        }
    }
}
