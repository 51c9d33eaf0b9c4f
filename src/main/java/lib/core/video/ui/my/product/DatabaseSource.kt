package lib.core.video.ui.my.product

import app.core.video.db.VideoEntity
import com.pridador.video.ui.my.fragment.MyProductFragment
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe

/** The signed-in user's local video record (none, or one: records are keyed by user). */
class DatabaseSource(private val fragment: MyProductFragment) : ObservableOnSubscribe<List<VideoEntity>> {
    override fun subscribe(emitter: ObservableEmitter<List<VideoEntity>>) {
        emitter.onNext(listOfNotNull(fragment.mVideoDao.findById(fragment.userId)))
        emitter.onComplete()
    }
}
