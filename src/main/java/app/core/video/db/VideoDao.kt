/*
 * Room access to VideoEntity rows by userId, the table's primary key.
 */
package app.core.video.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface VideoDao {

    /**
     * Returns null when the user has no stored row.
     */
    @Query("SELECT * FROM VideoEntity WHERE userId = :userId")
    fun findById(userId: Long): VideoEntity?

    @Query("DELETE FROM VideoEntity WHERE userId = :userId")
    fun deleteById(userId: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(video: VideoEntity)
}
