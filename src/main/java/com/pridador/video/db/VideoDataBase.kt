package com.pridador.video.db

import androidx.room.Database
import androidx.room.RoomDatabase
import app.core.video.db.VideoEntity
import app.core.video.db.VideoDao

/**
 * Changing VideoEntity requires raising version and supplying a Room migration.
 */
@Database(
    entities = [VideoEntity::class],
    version = 1,
    exportSchema = false
)
abstract class VideoDataBase : RoomDatabase() {

    abstract fun videoDao(): VideoDao

    /**
     * This is an empty companion, so it can hold extension members.
     */
    companion object
}

@Volatile
private var db: VideoDataBase? = null

// The one database of the process; its callers build it on first use.
var VideoDataBase.Companion.instance: VideoDataBase?
    get() = db
    set(value) {
        db = value
    }
