package com.pridador.video.db

import androidx.room.Database
import androidx.room.RoomDatabase
import core.kit.video.db.VideoEntity

/**
 * Changing VideoEntity requires raising version and supplying a Room migration.
 */
@Database(
    entities = [VideoEntity::class],
    version = 1,
    exportSchema = false
)
abstract class VideoDataBase : RoomDatabase() {

    /**
     * This is an empty companion, so it can hold extension members.
     */
    companion object
}
