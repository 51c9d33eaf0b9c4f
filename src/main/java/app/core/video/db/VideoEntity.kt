package app.core.video.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The user's video waiting for upload (one per user); status 1 = saved on the server. */
@Entity
class VideoEntity(
    @PrimaryKey val userId: Long,
    var status: Int,
    val name: String,
    val duration: Long,
    var key: String,
    val coverTime: Long,
    val localPath: String,
    val tempPath: String
)
