/*
 * Decodes command frames from the MCU for the DVD, USB, SD, AUX, MP4, music and car-original modes
 * and the front view, back view and back car apps. It turns each frame into DataManager values,
 * client callbacks, request notifications or app mode and state events. The constructor registers
 * this handler for eleven main command numbers, and onHandleCmd dispatches on main and sub command
 * together, returning false for pairs it does not know. The ID3 sub command is passed on to
 * onHandleID3Cmd, which reads a second-level type byte and a length byte and publishes media
 * metadata, counts, times and text under state.video keys. Text is decoded with a charset chosen
 * by encoding-type message 183 through onEncodeTypeChange, so the charset used for later text
 * depends on which encoding message arrived last.
 */
package android.car.server.mcu;

import android.car.app.AppDefine;
import android.car.server.CarServiceMain;
import android.car.server.data.DataManager;
import android.car.server.eventhub.EventSender;
import android.car.server.main.GlobalValue;
import android.car.server.mcu.handler.CmdHandler;
import android.car.utils.ByteBufferWrapper;
import android.car.utils.NumberUtils;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Holds per-handler decoding state that lasts between frames: the current text charset and the two
 * reused arrays for valid encodings and media file counts.
 */
public class CmdVideoHandler extends CmdHandler {
	static final String TAG = "Car-CmdVideoHandler";
	
    /**
     * Indexed by the encoding type byte of ID3 message 183 through getCharsetByIndex. There are 22
     * entries, so valid types run 0 to 21: type 3 selects windows-936, while type 22 or -1 finds
     * no entry.
     */
    private static final String[] sEncodeTypes = {
        	"UTF-8", 
        	"windows-874", 
        	"windows-932", 
        	"windows-936", 
        	"windows-949",
        	"windows-950", 
        	"windows-1250", 
        	"windows-1251", 
        	"windows-1252", 
        	"windows-1253",
        	"windows-1254", 
        	"windows-1255", 
        	"windows-1256", 
        	"windows-1257", 
        	"windows-1258",
        	"ISO88591", 
        	"ISO88592", 
        	"ISO88595", 
        	"ISO88596", 
        	"ISO88597", 
        	"ISO88598",
        	"ISO88599"};
    
    /**
     * Reused by ID3 message 191, which writes up to eight bytes in order and publishes the whole
     * array. Slots that a shorter message does not reach keep the values of an earlier message, or
     * zero before any.
     */
    int[] mId3ValidEncoding = new int[8];
    /**
     * Filled by ID3 message 170 with three shorts in arrival order and published as one array; the
     * same array instance is written on every such message.
     */
    int[] mId3MediaFileCount = new int[3];
    /**
     * Stays GBK until the first text-encoding message; only onEncodeTypeChange replaces it.
     */
    private Charset mCurrCharset = Charset.forName("GBK");
    private String mCurrCharsetName;
    /**
     * Last encoding type handled by onEncodeTypeChange, compared there to skip a repeated type.
     */
    private int mCurrEncodeType = -1;
    private final Charset mUtf8Charset = StandardCharsets.UTF_8;
	
	/**
	 * Registers this handler with mMCH for each main command byte that onHandleCmd has cases for:
	 * 0x32 to 0x38, 0x3E, 0x46, 0x80 and 0x87.
	 */
	public CmdVideoHandler(McuCmdHandler handler, int fatherId) {
		super(handler, fatherId);
		
		mMCH.register(50, this);
		mMCH.register(51, this);
		mMCH.register(52, this);
		mMCH.register(53, this);
		mMCH.register(54, this);
		mMCH.register(56, this);
		mMCH.register(55, this);
		mMCH.register(62, this);
		mMCH.register(128, this);
		mMCH.register(70, this);
		mMCH.register(135, this);
		
		mMainInfo = GlobalValue.getMainInfo();
	}
	
	GlobalValue.MainInfo mMainInfo;
	
	/**
	 * Returns false only from the default case. A known main/sub pair returns true even when the
	 * nested ID3 decode reports false.
	 */
	@Override
	public boolean onHandleCmd(int main, int subCmd, ByteBufferWrapper byteBuffer) {
		// Reads start at offset 2, past the two leading bytes, and every read below advances from
		// there.
		byteBuffer.seek(2);
		// Checked before any read, so it tells whether the first payload byte exists. The mode
		// cases use it to default their value to 1 when the frame carries no payload.
		boolean hasCase = byteBuffer.testLen(1);
		int intTmp = 0;
		// main command in the high byte, sub command in the low byte
		switch (main << 8 | subCmd) {
		// For example, main 0x32 (50) with sub 0x10 selects this case. The first four cases
		// forward one payload byte into a state key or a client callback.
		case 0x3210:
			mDataManager.setInt(
					"state.video.video_is_ready", 
					byteBuffer.getByteAsInt(), DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			break;
			
		case 0x3212:
			mDataManager.setInt(
					"state.video.play_type", 
					byteBuffer.getByteAsInt(), DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			break;
			
		case 0x3213:
			intTmp = byteBuffer.getByteAsInt();
			mDataManager.setInt(
					"state.video.disc_type", 
						intTmp, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			break;
			
		case 0x3214:
			intTmp = byteBuffer.getByteAsInt();
			mCallbackManager.callbackClientRequest(
					"request.video_arm_request.switch_video_channel_result", 
					intTmp, null);
			break;
			
		// The text decoding exception is caught and printed here rather than propagated, and the
		// boolean result is ignored, so an unknown ID3 type still counts as handled.
		case 0x3220:
			try {
				onHandleID3Cmd(main, subCmd, byteBuffer);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
			
		case 0x3301:
			// The mode changes for DVD, USB, SD, AUX, MP4, car-original and music all take the
			// first payload byte as the value, or 1 when the frame has none.
			intTmp = 1;
			if (hasCase)
				intTmp = byteBuffer.getByteAsInt();
			sendMcuAppModeChangedV0(
				AppDefine.APP_ID_DVD, 
						intTmp);
			break;
			
		case 0x3310:
			mDataManager.setInt(
					"state.video.disc_state", 
					byteBuffer.getByteAsInt(), DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			break;
			
		case 0x3311:
			// When the play state is 0, the factory area code (default 0) is sent to the MCU
			// first, and only then is the state published with a forced notify.
			int state = byteBuffer.getByteAsInt();
			if (state == 0) {
				int areaCode = mDataManager.getInt("data.factory.dvd_area_code", 0);
				CarServiceMain.getMcuCore().getCmdSender().setId3DvdAreaCode(areaCode);
			}
			mDataManager.setInt(
					"state.video.play_state", 
					state, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			break;
			
		case 0x3320:
			onMcuRequest(
					"request.video_mcu_request.dvd_update_state", 
					byteBuffer.getByteAsInt(0), null);
			break;
			
		case 0x3401:
			sendMcuAppModeChangedV0(
					AppDefine.APP_ID_USB, 
					hasCase ? byteBuffer.getByteAsInt() : 1);
			break;
			
		case 0x3501:
			sendMcuAppModeChangedV0(
					AppDefine.APP_ID_SD, 
					hasCase ? byteBuffer.getByteAsInt() : 1);
			break;
			
		case 0x3601:
			sendMcuAppModeChangedV0(
					AppDefine.APP_ID_AUX, 
					hasCase ? byteBuffer.getByteAsInt() : 1);
			break;
			
		case 0x4601:
			sendMcuAppModeChangedV0(
					AppDefine.APP_ID_MP4, 
					hasCase ? byteBuffer.getByteAsInt() : 1);
			break;
			
		case 0x8701:
			sendMcuAppModeChangedV0(
					AppDefine.APP_ID_CarOriginal, 
					hasCase ? byteBuffer.getByteAsInt() : 1);
			break;
			
		// Sub command 0x81 of each mode main byte reports value 3 for that app and reads no
		// payload.
		case 0x3381:
			sendMcuAppModeChangedV0(
					AppDefine.APP_ID_DVD, 
					3);
			break;
			
		case 0x3481:
			sendMcuAppModeChangedV0(
					AppDefine.APP_ID_USB, 
					3);
			break;
			
		case 0x3581:
			sendMcuAppModeChangedV0(
					AppDefine.APP_ID_SD, 
					3);
			break;
			
		case 0x3681:
			sendMcuAppModeChangedV0(
					AppDefine.APP_ID_AUX, 
					3);
			break;
			
		case 0x4681:
			sendMcuAppModeChangedV0(
					AppDefine.APP_ID_MP4, 
					3);
			break;
			
		case 0x8781:
			sendMcuAppModeChangedV0(
					AppDefine.APP_ID_CarOriginal, 
					3);
			break;
			
		// Sub command 0x0F reports that the app could not be entered, passing the first payload
		// byte along.
		case 0x330F:
			EventSender.sendCannotEnterApp(
					AppDefine.APP_ID_DVD, 
							byteBuffer.getByteAsInt(0));
			break;
			
		case 0x340F:
			EventSender.sendCannotEnterApp(
					AppDefine.APP_ID_USB, 
							byteBuffer.getByteAsInt(0));
			break;
			
		case 0x350F:
			EventSender.sendCannotEnterApp(
					AppDefine.APP_ID_SD, 
							byteBuffer.getByteAsInt(0));
			break;
			
		case 0x360F:
			EventSender.sendCannotEnterApp(
					AppDefine.APP_ID_AUX, 
							byteBuffer.getByteAsInt(0));
			break;
			
		// Sub command 0x02 sends the first payload byte as a boolean enable flag for that app.
		case 0x3302:
			EventSender.sendMcuAppModeAble(
					AppDefine.APP_ID_DVD, 
							byteBuffer.getByteAsBoolean());
			break;
			
		case 0x3402:
			EventSender.sendMcuAppModeAble(
					AppDefine.APP_ID_USB, 
							byteBuffer.getByteAsBoolean());
			break;
			
		case 0x3502:
			EventSender.sendMcuAppModeAble(
					AppDefine.APP_ID_SD, 
							byteBuffer.getByteAsBoolean());
			break;
			
		case 0x8002:
			EventSender.sendMcuAppModeAble(
					AppDefine.APP_ID_MUSIC, 
							byteBuffer.getByteAsBoolean());
			break;
			
		case 0x3E01:
			// Front view takes the first byte as the state (1 if absent) and an optional second
			// byte as the view mode (0 if absent). The mode is stored only when the state is 1,
			// without forced notify, while the state event is sent in every case.
			intTmp = 1;
			int viewMode;
			if (hasCase)
				intTmp = byteBuffer.getByteAsInt();
			viewMode = 0;
			if (byteBuffer.testLen(1))
				viewMode = byteBuffer.getByteAsInt();
			Log.d(TAG, "enterFrontView viewMode=" + viewMode);
			if (intTmp == 1)
				mDataManager.setInt("info.video.front_view_mode",
						viewMode, 0, DataManager.VALUE_REASON_MCU);

			sendMcuAppStateChangedV0(AppDefine.APP_ID_FrontView, intTmp);
			break;
			
		case 0x3E81:
			sendMcuAppStateChangedV0(AppDefine.APP_ID_FrontView, 3);
			break;
			
		case 0x3701:
			// Back view follows the same two-byte layout and rules as the front view case.
			intTmp = 1;
			if (hasCase)
				intTmp = byteBuffer.getByteAsInt();
			viewMode = 0;
			if (byteBuffer.testLen(1))
				viewMode = byteBuffer.getByteAsInt();
			Log.d(TAG, "enterBackView viewMode=" + viewMode);
			if (intTmp == 1)
				mDataManager.setInt("info.video.back_view_mode",
						viewMode, 0, DataManager.VALUE_REASON_MCU);

			sendMcuAppStateChangedV0(
					AppDefine.APP_ID_BackView, intTmp);
			break;
			
		case 0x3781:
			sendMcuAppStateChangedV0(AppDefine.APP_ID_BackView, 3);
			break;
			
		case 0x3801:
			// Unlike the other entry cases, the back car state is read without checking hasCase.
			sendMcuAppStateChangedV0(AppDefine.APP_ID_BackCar, byteBuffer.getByteAsInt());
			break;
			
		case 0x3881:
			sendMcuAppStateChangedV0(AppDefine.APP_ID_BackCar, 3);
			break;
			
		case 0x3E10:
			// Forwards an exit request with value 0; no payload is read.
			onMcuRequest(
					"request.video_arm_request.exit_front_view",
							0, null);
			break;
			
		case 0x8001:
			sendMcuAppModeChangedV0(
					AppDefine.APP_ID_MUSIC, 
					hasCase ? byteBuffer.getByteAsInt() : 1);
			break;
			
		case 0x8081:
			sendMcuAppModeChangedV0(
					AppDefine.APP_ID_MUSIC, 
					3);
			break;
			
		default:
			return false;
		}
		return true;
	}
	
	
	/**
	 * Decodes one ID3 frame: a type byte, a length byte, then a type-specific body. Only the song,
	 * artist and album cases use the length byte to size a read; every other case reads exactly
	 * the fields its layout lists.
	 */
	public boolean onHandleID3Cmd(int main, int subCmd, ByteBufferWrapper byteBuffer) throws UnsupportedEncodingException {
		int intTmp;
		String strTmp;
		
		int videoId3Cmd = byteBuffer.getByteAsInt();
		int payloadLen = byteBuffer.getByteAsInt();
		
		switch (videoId3Cmd) {
		case 162 :
			// The directory count arrives as one short.
			intTmp = byteBuffer.getShortAsInt();
			mDataManager.setInt(
					"state.video.dir_count", 
					intTmp, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 160 :
			// Each directory entry is published under its own key, so index 3 gives
			// state.video.dir_info.3.bundle. The bundle holds the index, a short argument and a
			// string decoded with the current charset.
			int index = byteBuffer.getShortAsInt();
			int arg_int1 = byteBuffer.getShortAsInt();
			String argString = byteBuffer.getString(mCurrCharset);
			String dataKey = String.format(Locale.ROOT,
					"state.video.dir_info.%d.bundle", 
					index);
			Bundle bundle = new Bundle();
			bundle.putInt("index", index);
			bundle.putInt("arg_int", arg_int1);
			bundle.putString("arg_string", argString);
			mDataManager.setBundle(
					dataKey, 
					bundle, 
					DataManager.FLAG_FORCE_NOTIFY, 
					DataManager.VALUE_REASON_MCU);
			return true;
		case 161 :
			// File entries carry fileIndex (short), mediaIndex (byte), argInt (byte), dirIndex
			// (short) and a string, in that order. For example, fileIndex 5, dirIndex 2 and
			// mediaIndex 1 give state.video.file_info.5.dir_2.media_1.bundle, which
			// clearCurrentFileInfo later removes by prefix.
			int fileIndex = byteBuffer.getShortAsInt(0);
			int mediaIndex = byteBuffer.getByteAsInt(0);
			int argInt = byteBuffer.getByteAsInt(0);
			int dirIndex = byteBuffer.getShortAsInt(0);
			argString = byteBuffer.getString(mCurrCharset);
			dataKey = String.format(Locale.ROOT,
					"state.video.file_info.%d.dir_%d.media_%d.bundle", 
					 fileIndex,
					 dirIndex,
					 mediaIndex);
			bundle = new Bundle();
			bundle.putInt("index", fileIndex);
			bundle.putInt("index1", dirIndex);
			bundle.putInt("arg_int1", mediaIndex);
			bundle.putInt("arg_int", argInt);
			bundle.putString("arg_string", argString);
			mDataManager.setBundle(
					dataKey, 
					bundle, 
					DataManager.FLAG_FORCE_NOTIFY, 
					DataManager.VALUE_REASON_MCU);
			return true;
		case 163 :
			intTmp = byteBuffer.getShortAsInt();
			mDataManager.setInt(
					"state.video.file_count", 
					intTmp, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 164 :
			// The text is payloadLen - 2 bytes long. For example, payloadLen 12 reads 10 bytes.
			byte[] textBytes = byteBuffer.getByteArray(payloadLen - 2);
			// UTF-8 is tried first with a strict decoder, and bytes that are not valid UTF-8 fall
			// back to the current charset. ASCII text therefore reads the same either way, and a
			// payloadLen of 2 gives an empty name.
			String strSongName = tryDecodeUtf8(textBytes);
			if (strSongName == null) {
				strSongName = new String(textBytes, mCurrCharset);
			}
			mDataManager.setString(
					"state.video.song_name", 
					strSongName, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 165 :
			// Artist and album use the same length rule and the same UTF-8-then-current-charset
			// fallback as the song name.
			textBytes = byteBuffer.getByteArray(payloadLen - 2);
			String strArtistName = tryDecodeUtf8(textBytes);
			if (strArtistName == null) {
				strArtistName = new String(textBytes, mCurrCharset);
			}
			mDataManager.setString(
					"state.video.artist_name", 
					strArtistName, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 166 :
			textBytes = byteBuffer.getByteArray(payloadLen - 2);
			String strAlbumName = tryDecodeUtf8(textBytes);
			if (strAlbumName == null) {
				strAlbumName = new String(textBytes, mCurrCharset);
			}
			mDataManager.setString(
					"state.video.album_name", 
					strAlbumName, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 167 :
			intTmp = byteBuffer.getShortAsInt();
			mDataManager.setInt(
					"state.video.curr_dir", 
					intTmp, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 168 :
			// Two shorts: the current file index and an absolute index. Both are published, with
			// curr_file first.
			intTmp = byteBuffer.getShortAsInt();
			// the absolute index falls back to the relative one
			int absCurrFile = byteBuffer.getShortAsInt(intTmp);
			mDataManager.setInt(
					"state.video.curr_file", 
					intTmp, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			mDataManager.setInt(
					"state.video.abs_curr_file", 
					absCurrFile, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 169 :
			intTmp = byteBuffer.getByteAsInt();
			mDataManager.setInt(
					"state.video.media_type", 
					intTmp, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 170 :
			mId3MediaFileCount[0] = byteBuffer.getShortAsInt(0);
			mId3MediaFileCount[1] = byteBuffer.getShortAsInt(0);
			mId3MediaFileCount[2] = byteBuffer.getShortAsInt(0);
			mDataManager.setIntArray(
					"state.video.media_file_count", 
					mId3MediaFileCount, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 171 :
			// The three bytes arrive low first (low, mid, high) and are passed to makeIntByByte in
			// reverse, after a leading 0.
			int totalTimeLow = byteBuffer.getByteAsInt(0);
			int totalTimeMid = byteBuffer.getByteAsInt(0);
			int totalTimeHigh = byteBuffer.getByteAsInt(0);
			mDataManager.setInt(
					"state.video.total_time", 
					NumberUtils.makeIntByByte(
							0, totalTimeHigh, totalTimeMid, totalTimeLow), 
							DataManager.FLAG_FORCE_NOTIFY,	DataManager.VALUE_REASON_MCU);
			return true;
		case 172 :
			// The file name is decoded with the current charset directly, with no UTF-8 attempt,
			// and trimmed of surrounding whitespace.
			String currFilename = byteBuffer.getString(mCurrCharset).trim();
			mDataManager.setString(
					"state.video.curr_filename", 
					currFilename, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 173 :
			// The byte read first is passed as the low part, and the short read after it as the
			// high part, of the combined value.
			int loadProgressLo = byteBuffer.getByteAsInt(0);
			int loadProgressHi = byteBuffer.getShortAsInt(0);
			mDataManager.setInt(
					"state.video.load_progress", 
					NumberUtils.makeIntByShort(loadProgressHi, loadProgressLo), DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 174 :
			intTmp = byteBuffer.getShortAsInt(0);
			mDataManager.setInt(
					"state.video.curr_dir_file_count", 
					intTmp, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 175 :
			// Speed and status, one byte each, are combined with speed in the first position.
			int speed = byteBuffer.getByteAsInt(0);
			int status = byteBuffer.getByteAsInt(0);
			mDataManager.setInt(
					"state.video.seek_state", 
					NumberUtils.makeIntByShort(speed, status), DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 176 :
			intTmp = byteBuffer.getByteAsInt(0);
			mDataManager.setInt(
					"state.video.not_support_type", 
					intTmp, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 177 :
			onMcuRequest(
					"state.video.key_not_valid", 
					byteBuffer.getByteAsInt(0), null);
			return true;
		case 178 :
			intTmp = byteBuffer.getByteAsInt(0);
			mDataManager.setInt(
					"state.video.list_state", 
					intTmp, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 181 :
			// Current play time uses the same low, mid, high byte order and packing as total time
			// (type 171).
			int currPlayTimeLow = byteBuffer.getByteAsInt(0);
			int currPlayTimeMid = byteBuffer.getByteAsInt(0);
			int currPlayTimeHigh = byteBuffer.getByteAsInt(0);
			mDataManager.setInt(
					"state.video.curr_play_time", 
					NumberUtils.makeIntByByte(
							0, currPlayTimeHigh, currPlayTimeMid, currPlayTimeLow), 
							DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 180 :
			// Repeat flag packs three bytes the same way, with the first byte read passed last.
			intTmp = byteBuffer.getByteAsInt(0);
			int repeatByte1 = byteBuffer.getByteAsInt(0);
			int repeatByte2 = byteBuffer.getByteAsInt(0);
			mDataManager.setInt(
					"state.video.repeat_flag", 
					NumberUtils.makeIntByByte(0, repeatByte2, repeatByte1, intTmp), 
					DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 182 :
			intTmp = byteBuffer.getByteAsInt();
			mDataManager.setInt(
					"state.video.ipod_connect_state", 
					intTmp, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 183 :
			// The charset is switched before the value is published, so text in later frames
			// decodes with the new charset. The value is published even when the type is
			// unchanged.
			intTmp = byteBuffer.getByteAsInt();
			onEncodeTypeChange(intTmp);
			mDataManager.setInt(
					"state.video.text_encoding", 
					intTmp, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 184 :
			// Current and total are combined with current in the first position. Type 184 reads
			// two shorts, while types 185 to 187 read one byte each.
			intTmp = byteBuffer.getShortAsInt();
			int total = byteBuffer.getShortAsInt();
			mDataManager.setInt(
					"state.video.title_info", 
					NumberUtils.makeIntByShort(intTmp, total), 
					DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 185 :
			intTmp = byteBuffer.getByteAsInt();
			total = byteBuffer.getByteAsInt();
			mDataManager.setInt(
					"state.video.audio_lang_info", 
					NumberUtils.makeIntByShort(intTmp, total), 
					DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 186 :
			intTmp = byteBuffer.getByteAsInt();
			total = byteBuffer.getByteAsInt();
			mDataManager.setInt(
					"state.video.degree_info", 
					NumberUtils.makeIntByShort(intTmp, total), 
					DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 187 :
			intTmp = byteBuffer.getByteAsInt();
			total = byteBuffer.getByteAsInt();
			mDataManager.setInt(
					"state.video.subtitle_info", 
					NumberUtils.makeIntByShort(intTmp, total), 
					DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 188 :
			mDataManager.setInt(
					"state.video.need_touch", 
					byteBuffer.getByteAsInt(), DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 189 :
			onMcuRequest(
					"request.video_mcu_request.touch_handled", 
					byteBuffer.getByteAsInt(), null);
			return true;
		case 190 :
			// The info type goes as the request value, and a four-byte int goes as arg_int in the
			// bundle.
			int infoType = byteBuffer.getByteAsInt();
			int infoValue = byteBuffer.getInt();
			bundle = new Bundle();
			bundle.putInt("arg_int", infoValue);
			onMcuRequest(
					"request.video_mcu_request.show_info", 
					infoType, bundle);
			return true;
		case 191 :
			// Stops after eight bytes or when the frame runs out, whichever comes first.
			for (int i = 0; (i < mId3ValidEncoding.length)
					&& byteBuffer.testLen(1); i++) {
				mId3ValidEncoding[i] = byteBuffer.getByteAsInt();
			}
			mDataManager.setIntArray(
					"state.video.dvd_valid_encodeing", 
					mId3ValidEncoding, 2, "mcu");
			return true;
		case 192 :
			// Version strings are read with getString() without the current charset and are
			// trimmed.
			strTmp = byteBuffer.getString().trim();
			mDataManager.setString(
					"info.video.dvd_version", 
					strTmp, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 193 :
			strTmp = byteBuffer.getString().trim();
			mDataManager.setString(
					"info.video.servo_version", 
					strTmp, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;

		case 213 :
			// The iPod clear requests read no payload and forward value 0.
			onMcuRequest(
					"state.video.ipod_clear_list", 
					0, null);
			return true;
		case 214 :
			onMcuRequest(
					"state.video.ipod_clear_info", 
					0, null);
			return true;
		case 208 :
			// iPod names are read with getString() and, unlike the version strings, are not
			// trimmed.
			strTmp = byteBuffer.getString();
			mDataManager.setString(
					"state.video.ipod_item_name", 
					strTmp, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 209 :
			strTmp = byteBuffer.getString();
			mDataManager.setString(
					"state.video.ipod_item_name_now", 
					strTmp, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 210 :
			strTmp = byteBuffer.getString();
			mDataManager.setString(
					"state.video.ipod_curr_track_name", 
					strTmp, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 211 :
			// The first short read is the low value and the second the total; they are passed as
			// (total, low), the reverse of the order used by the title and language info cases.
			int low = byteBuffer.getShortAsInt();
			total = byteBuffer.getShortAsInt();
			mDataManager.setInt(
					"state.video.ipod_track_time", 
					NumberUtils.makeIntByShort(total, low), 
					DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		case 212 :
			low = byteBuffer.getShortAsInt();
			total = byteBuffer.getShortAsInt();
			mDataManager.setInt(
					"state.video.ipod_file_index", 
					NumberUtils.makeIntByShort(total, low), 
					DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
			return true;
		}
		return false;
	}
	
	/**
	 * Removes every file entry key written by ID3 type 161, whatever its file, directory and media
	 * index.
	 */
	void clearCurrentFileInfo() {
		mDataManager.removeValueByPrefix("state.video.file_info.");
	}
	
	/**
	 * Maps the type to a charset name and replaces mCurrCharset; for example, type 8 selects
	 * windows-1252. An index outside 0 to 21 yields the platform default charset rather than GBK.
	 */
	private void onEncodeTypeChange(int encodeType) {
		// No type has been reported at first (-1), so the first one, 0 included, replaces GBK.
		if (mCurrEncodeType == encodeType) {
			return;
		}
		mCurrEncodeType = encodeType;
		mCurrCharsetName = getCharsetByIndex(encodeType);
		if (mCurrCharsetName == null) {
			mCurrCharset = Charset.defaultCharset();
		} else {
			mCurrCharset = Charset.forName(mCurrCharsetName);
		}
	}
	
	/**
	 * Bounds-checked lookup into sEncodeTypes; a negative or too-large index returns null instead
	 * of throwing.
	 */
	private static String getCharsetByIndex(int i) {
		if ((i >= 0) && (i < sEncodeTypes.length)) {
			return sEncodeTypes[i];
		}
		return null;
	}
	
	/**
	 * The decoder from newDecoder() reports malformed input instead of replacing it, so decode
	 * throws on bytes that are not valid UTF-8. tryDecodeUtf8 relies on that to return null.
	 */
	private static CharsetDecoder sUtf8Decoder = StandardCharsets.UTF_8.newDecoder();
	
	// returns null when the data is not valid UTF-8
	private static String tryDecodeUtf8(byte[] data) {
		// decode(ByteBuffer) resets the decoder and decodes the whole input in one call. Catching
		// Exception turns any decode failure into null, which callers take as the cue to use the
		// current charset.
		try {
			return sUtf8Decoder.decode(ByteBuffer.wrap(data)).toString();
		} catch (Exception e) {
			return null;
		}
	}
	
}
