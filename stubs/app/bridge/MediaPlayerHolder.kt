// Stand-in for a video-player library's surface holder (MediaPlayer, log tag, released/prepared flags), as app.task.TaskRunnable kind 2 uses it.
package app.bridge

import android.media.MediaPlayer

class MediaPlayerHolder(@JvmField val mediaPlayer: MediaPlayer, @JvmField val tag: String) {
    @JvmField var released: Boolean = false
    @JvmField var prepared: Boolean = false
}
