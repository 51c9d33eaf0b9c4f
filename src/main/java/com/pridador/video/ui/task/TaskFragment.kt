package com.pridador.video.ui.task

import androidx.fragment.app.Fragment
import app.core.base.ui.BaseFragment

/** 福利 tab; it has no content yet. */
class TaskFragment : BaseFragment() {

    companion object {
        fun newInstance(): Fragment {
            return TaskFragment()
        }
    }
}
