/*
 * Holds three on/off audio flags (overall, navigation, and navigation actually playing) as a
 * mutable value. A caller can copy, compare field by field and clear it, so it can keep a
 * last-known state and spot changes.
 */
package android.car.server.uevent;

public class AudioFlingerState {
	public boolean totalOn;
	public boolean naviActualOn;
	public boolean naviOn;
	
	public AudioFlingerState() {
		this(false, false, false);
	}
	
	public AudioFlingerState(boolean totalOn, boolean naviOn, boolean naviActualOn) {
		this.totalOn = totalOn;
		this.naviOn = naviOn;
		this.naviActualOn = naviActualOn;
	}
	
	public void set(AudioFlingerState source) {
		this.totalOn = source.totalOn;
		this.naviOn = source.naviOn;
		this.naviActualOn = source.naviActualOn;
	}
	
	/**
	 * True when obj is this same instance or all three flags match; obj must not be null unless it
	 * is this instance.
	 */
	public boolean isSame(AudioFlingerState obj) {
		if (this == obj) {
			return true;
		}
		if (this.totalOn != obj.totalOn || this.naviOn != obj.naviOn || this.naviActualOn != obj.naviActualOn) {
			return false;
		}
		return true;
	}
	
	public void reset() {
		this.totalOn = false;
		this.naviOn = false;
		this.naviActualOn = false;
	}
}
