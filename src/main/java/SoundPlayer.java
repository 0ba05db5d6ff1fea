/*
 * Wraps one MMAPI Player for the resource "/a" plus the sound id. The constructor reads the whole
 * resource into memory and builds a player over it. prepare must run before playLoop or playOnce,
 * since it realizes and prefetches the player and applies SessionHolder.volume.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

	// 資源編號
	private int soundId;

	// 播放器
    private Player player;

    public SoundPlayer(int soundId) throws Exception{
        this.soundId = soundId;

		// 獲取字節陣列
        InputStream stream = "".getClass().getResourceAsStream(new StringBuffer().append("/a").append(soundId).toString());
        this.data = new byte[stream.available()];
        stream.read(this.data);
        stream.close();

		// 創建播放器
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.data);
		// Ids below 100 are played as MIDI and others as WAV: id 5 reads "/a5" as MIDI, while id
		// 120 reads "/a120" as WAV.
		if (this.soundId < 100) {
			this.player = Manager.createPlayer(byteArrayInputStream, "audio/midi");
		} else {
			this.player = Manager.createPlayer(byteArrayInputStream, "audio/x-wav");
		}
	}

	// 音訊資料
    private byte[] data;

	// 預備播放
    public final boolean prepare() throws Exception {
        if (this.player == null) {
            return false;
        }

        this.player.realize();
        this.player.prefetch();

		// 設定音量
        VolumeControl volumeControl;
        if ((volumeControl = (VolumeControl)this.player.getControl("VolumeControl")) != null) {
            volumeControl.setLevel(SessionHolder.volume);
        }
        return true;
    }

	// 播放（循環）
    public final boolean playLoop() throws Exception {
		// Asks for 10000 plays rather than MMAPI's -1 for endless looping.
		this.player.setLoopCount(10000);
        this.player.start();
        return true;
    }

    // 播放（僅一次）
    public final boolean playOnce() throws Exception {
    	this.player.setLoopCount(1);
        this.player.start();
        return true;
    }

    // 停止
    public final void stop() throws Exception {
        if (this.player == null) return;

		this.player.stop();
    }
}
